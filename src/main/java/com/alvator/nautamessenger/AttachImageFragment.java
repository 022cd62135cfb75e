/*
 * Preview panel for a picture about to be sent from ChatActivity. The host supplies a file path
 * with setImagePath and draws into getImageView. The panel's buttons open the file in an external
 * viewer, collapse the attach panel, or pass the path to ChatActivity.sendImage. The activity
 * field is set only when the fragment is attached to a ChatActivity.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvator.nautamessenger.CustomViews.MaterialDesignIconsTextView;
import com.alvator.nautamessenger.CustomViews.SlidingPanel.SlidingUpPanelLayout;

import java.io.File;

public class AttachImageFragment extends Fragment {
    /**
     * Null when the host is not a ChatActivity; every button handler goes through it.
     */
    ChatActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatActivity)
            activity = (ChatActivity) context;
    }

    /**
     * Needs to be set with setImagePath before the view or send button is used.
     */
    private String image_path;
    private ImageView imageView;

    /**
     * The arguments bundle is empty; the fragment's state arrives later through setImagePath.
     */
    public static AttachImageFragment newInstance() {
        AttachImageFragment fragment = new AttachImageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.attachment_fragment_take_picture, container, false);
        imageView = (ImageView) v.findViewById(R.id.imageview);
        MaterialDesignIconsTextView cancelButton = (MaterialDesignIconsTextView) v.findViewById(R.id.cancel_button);
        MaterialDesignIconsTextView sendButton = (MaterialDesignIconsTextView) v.findViewById(R.id.send_button);

        // The record_video_button view opens the current image in an external app that handles
        // R.string.image_mimetype.
        FrameLayout recordVideoButton = (FrameLayout) v.findViewById(R.id.record_video_button);
        recordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FileProvider uses the package name as its authority, and the read-permission
                // flag lets the viewer open the content URI. resolveActivity skips the launch when
                // no app can handle the intent.
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), new File(image_path));
                intent.setDataAndType(uri, getString(R.string.image_mimetype));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    activity.startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.attach_view.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.sendImage(image_path);
            }
        });
        return v;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImagePath(String path) {
        image_path = path;
    }


}
