package atws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import atws.activity.base.BaseActivity;
import atws.activity.links.MobileTourActivity;
import atws.app.R;
import atws.ibkey.platform.IbKeyPlatformContext;
import atws.shared.persistent.PersistentSettings;
import com.connection.connect.ConnectionSettings;
import stubs.authenticator.AuthenticatorServer;
import stubs.brokerage.BrokerageServer;
import stubs.upload.LogUploadServer;

/**
 * The start command (README "Start", {@code mvn -B test -Pstart}): starts the stand-ins, points the app's settings
 * at them, runs the program from its manifest's launcher and walks a person's steps, printing each activity it
 * reaches and saving each screen as target/start-NN-Activity.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    private int m_shots;

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BrokerageServer brokerage = new BrokerageServer();
        LogUploadServer upload = new LogUploadServer();
        AuthenticatorServer authenticator = new AuthenticatorServer();
        ConnectionSettings.setAll("127.0.0.1", brokerage.start(0));
        upload.start(0);
        PersistentSettings.instance.setLogUploadUrl(upload.url());
        new IbKeyPlatformContext(ctx).putString(IbKeyPlatformContext.SERVER_URL, authenticator.start(0));
        brokerage.login().setAuthenticator(authenticator);
        try {
            Activity launcher = open(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
            Activity startup = open(shadowOf(launcher).getNextStartedActivity());
            screenshot(startup);

            startup.findViewById(R.id.tradeButton).performClick();
            Activity login = open(shadowOf(startup).getNextStartedActivity());
            screenshot(login);

            // a wrong password is refused with the server's reason
            logIn(login, "alice", "wrong-password");
            for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            screenshot(refused.getWindow().getDecorView(), "LoginActivity-refused");
            refused.dismiss();

            // log in as alice: the screen after login opens the main screen (its watchlist page); its menu button
            // opens the drawer
            logIn(login, "alice", "alice123");
            // the first login opens the mobile tour over the login screen: it is closed, and the login goes on
            Intent tour = null;
            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent; (intent = shadowOf(login).getNextStartedActivity()) != null; ) {
                    if (intent.getComponent().getClassName().equals(MobileTourActivity.class.getName())) {
                        tour = intent;
                    } else {
                        next = intent;
                    }
                }
                Thread.sleep(20);
            }
            if (tour != null) {
                Activity t = open(tour);
                screenshot(t);
                t.findViewById(R.id.tourCloseIcon).performClick();
            }
            Activity blank = open(next);
            BaseActivity<?> main = (BaseActivity<?>) open(nextStarted(blank));
            screenshot(main.getWindow().getDecorView(), "QuotesActivity-watchlist");
            main.getTwsToolbar().getNavigationView().performClick();
            for (int i = 0; i < 60 && !main.navigationDrawer().isShown(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
                main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            screenshot(main);
        } finally {
            brokerage.stop();
            upload.stop();
            authenticator.stop();
        }
    }

    /** Starts the activity that the intent names, takes it to the resumed state and prints its name. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Activity: " + c.getName());
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits (up to 10 s, the login runs on the app's threads) for the activity to start another one. */
    private static Intent nextStarted(Activity a) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(a).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException(a.getClass().getSimpleName() + " started nothing");
    }

    private static void logIn(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.edit_username)).setText(user);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Draws the activity's window into a PNG under target/. */
    private void screenshot(Activity a) throws Exception {
        screenshot(a.getWindow().getDecorView(), a.getClass().getSimpleName());
    }

    private void screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", String.format("start-%02d-%s.png", ++m_shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
