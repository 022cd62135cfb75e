/*
 * Shows the phone-verification waiting screen with a 59-second countdown. The arguments from
 * newInstance decide in onCreate whether the screen opens as already verified. The timer is
 * created in onCreate but only runs once restartCountdown is called. When it runs out, the screen
 * shows a timeout message and enables the activity's back button, which cancels the login. Callers
 * must let onCreate and onCreateView finish before calling restartCountdown or startChecking,
 * because both use the timer and the views.
 */
package com.alvator.nautamessenger.LoginFragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvator.nautamessenger.CustomViews.RobotoTextView;
import com.alvator.nautamessenger.LoginWizardActivity;
import com.alvator.nautamessenger.R;

public class LoginPhoneVerifyFragment extends Fragment {

    private static final String ARG_PHONE = "ARG_PHONE";
    private static final int COUNTDOWN= 59;
    private static final String ARG_VERIFIED = "ARG_VERIFIED";
    /**
     * The timer is created once per fragment and reused, with cancel followed by start, on every
     * restart.
     */
    public CountDownTimer ct;
    String phone;
    boolean verified;
    public RobotoTextView countDownTimer;
    public RobotoTextView verifyingText;
    public RobotoTextView verifyingTitle;

    public LoginPhoneVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle rather than fields, so they survive when the
     * fragment is recreated.
     */
    public static LoginPhoneVerifyFragment newInstance(boolean verified, String phone) {
        LoginPhoneVerifyFragment vf = new LoginPhoneVerifyFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_VERIFIED, verified);
        args.putString(ARG_PHONE, phone);
        vf.setArguments(args);
        return vf;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            verified = getArguments().getBoolean(ARG_VERIFIED);
            phone = getArguments().getString(ARG_PHONE);
        }

        // The timer lasts 59000 ms and ticks each second. A tick with 58500 ms left shows "0:58".
        ct = new CountDownTimer(59000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTimer.setText("0:" + (int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // On timeout, the countdown is hidden, a timeout message is shown, and the
                // activity's previous button becomes visible with a handler that cancels the
                // login.
                countDownTimer.setText("-:--");
                ct.cancel();
                countDownTimer.setVisibility(View.GONE);
                verifyingText.setText("La verificación está tardando demasiado. Puede seguir esperando o volver atrás para intentarlo nuevamente");
                verifyingTitle.setText(R.string.check_number);
                ((LoginWizardActivity)getActivity()).previousButton.setVisibility(View.VISIBLE);
                ((LoginWizardActivity)getActivity()).previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LoginWizardActivity)getActivity()).cancelLogin();
                    }
                });
            }};
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stopping the timer on detach keeps onFinish from running without an activity, since it
        // casts getActivity().
        if(ct!=null)
            ct.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_login_fragment_phone_verify, container, false);

        countDownTimer = (RobotoTextView) rootView.findViewById(R.id.countdown);
        verifyingText = (RobotoTextView) rootView.findViewById(R.id.verifyingText);
        verifyingTitle = (RobotoTextView) rootView.findViewById(R.id.verifyingTitle);
        // A verified start hides the countdown and shows the success text instead of waiting.
        if(verified) {
            countDownTimer.setVisibility(View.GONE);
            verifyingText.setText("Su teléfono ha sido verificado, ya puede iniciar sesión");
            verifyingTitle.setText("Verificación correcta.");
        }
        return rootView;
    }
    /**
     * Resets the text and visibility, then cancels before starting, so a restart always counts the
     * full 59 seconds again.
     */
    public void restartCountdown(){
        countDownTimer.setText("0:59");
        countDownTimer.setVisibility(View.VISIBLE);
        verifyingText.setText(R.string.le_enviaremos_confirmacion);
        verifyingTitle.setText(R.string.check_number);
        ct.cancel();
        ct.start();
    }
    public void startChecking(){
        // Cancelling here stops onFinish from later replacing the sign-in message with the timeout
        // message.
        ct.cancel();
        countDownTimer.setVisibility(View.GONE);
        verifyingText.setText("Estamos iniciando sesión, solo tomará un momento.");
        verifyingTitle.setText("Iniciando sesion.");
    }

}
