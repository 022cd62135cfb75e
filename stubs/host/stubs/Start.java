/*
 * The start (stubs/): the host's part only. It starts the stand-in mail and messenger servers
 * with the demo users, sets the device up as a user's phone (-Dcountry, -Dphone), opens the
 * launcher activity as Robolectric creates it, prints the texts on the screen and writes
 * target/start.png.
 */
package stubs;

import android.os.Looper;

import com.alvator.nautamessenger.LoginWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MailServer mail = new MailServer();
        MessengerServer server = new MessengerServer(mail);
        Demo.users(mail, server);
        new Phone(System.getProperty("country", "cu"), System.getProperty("phone", "+5351234567"));
        LoginWizardActivity activity = Robolectric.setupActivity(LoginWizardActivity.class);
        // a second passes: the screen is drawn a frame at a time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        System.out.print(Screen.texts(activity));
        System.out.println("---- " + Screen.shot(activity, "start"));
        server.stop();
        mail.stop();
    }
}
