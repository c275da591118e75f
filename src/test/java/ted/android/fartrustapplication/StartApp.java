package ted.android.fartrustapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.keystore.AndroidKeyStoreProvider;
import standin.rp.RpStandInServer;
import standin.ws.WsServer;

/**
 * The start (README "## Start"): launches LoginActivity under Robolectric with the web service
 * stand-in and the FIDO RP stand-in running on 127.0.0.1, prints what the screen shows and writes target/start/login.png.
 * Its name matches no test pattern, so the normal test run leaves it out:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Installed before any activity is built.
        AndroidKeyStoreProvider.install();
        WsServer server = new WsServer();
        RpStandInServer rp = new RpStandInServer();
        rp.start();
        System.setProperty("fartrust.ws.url", server.url());
        System.setProperty("fartrust.rp.url", rp.url());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Waits until describe reports an input field, so the form has been laid out.
            Screen.await(() -> activity.findViewById(R.id.layout) != null
                    && !Screen.describe(activity).isEmpty() && Screen.describe(activity).contains("[input"), "the login form");
            // Gives the screen 500 ms more before the picture is taken.
            Screen.settle(500);
            File png = new File("target/start/login.png");
            Screen.png(activity, png);
            System.out.println("=== LoginActivity (stand-in at " + server.url() + ") ===");
            System.out.print(Screen.describe(activity));
            System.out.println("=== picture: " + png.getAbsolutePath());
        } finally {
            rp.stop();
            server.stop();
        }
    }
}
