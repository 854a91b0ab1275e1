package stubs.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.webservice.ResidentWebService;

/**
 * The start command (see README): starts the stand-in web service, launches the app from its launcher activity in
 * Robolectric, follows the intents that the app fires, signs in with -Dusername and -Dpassword and prints each screen
 * that it reaches with the texts it shows. The host's part only: it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ResidentWebService service = AppHost.startWebService();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
            Activity screen = AppHost.start(SplashActivity.class, launch);
            print(screen);

            screen = AppHost.follow(screen);
            if (screen == null) {
                System.out.println("The splash screen opened nothing.");
                return;
            }
            print(screen);

            ((EditText) screen.findViewById(R.id.txt_activity_login_username)).setText(System.getProperty("username", ""));
            ((EditText) screen.findViewById(R.id.txt_activity_login_password)).setText(System.getProperty("password", ""));
            System.out.println("-> sign in as " + System.getProperty("username", ""));
            screen.findViewById(R.id.btn_activity_login_sign_in).performClick();

            Activity signIn = screen;
            screen = AppHost.follow(signIn);
            if (screen != null) {
                print(screen);
                // a screen that the one reached opens over itself once its calls are done (the home screen's pop-ups)
                AppHost.runUntilCallsDone();
                if (Shadows.shadowOf(screen).peekNextStartedActivity() != null) {
                    screen = AppHost.follow(screen);
                    AppHost.runUntilCallsDone();
                    print(screen);
                }
            } else {
                Dialog dialog = AppHost.shownDialog();
                System.out.println("== " + signIn.getClass().getSimpleName() + " (still) ==");
                for (String text : AppHost.texts(dialog != null ? dialog.getWindow().getDecorView() : signIn.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
            System.out.println("web service requests: " + service.requestTypes());
        } finally {
            service.stop();
        }
    }

    private static void print(final Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
