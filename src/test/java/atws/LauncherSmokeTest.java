package atws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import atws.activity.launcher.LauncherActivity;
import atws.app.TwsApp;
import atws.shared.persistent.PersistentSettings;
import stubs.upload.LogUploadServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherSmokeTest {

    @Test public void startGoesToStartup() {
        ShadowLog.stream = System.out;
        assertNull(TwsApp.instance().getStartupError());
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        System.out.println("NEXT=" + next + " err=" + TwsApp.instance().getStartupError());
        if (TwsApp.instance().getStartupError() != null) TwsApp.instance().getStartupError().printStackTrace(System.out);
        assertNotNull(next);
        assertEquals("atws.activity.image.StartupActivity", next.getComponent().getClassName());
    }

    @Test public void crashScreenUploads() throws Exception {
        LogUploadServer server = new LogUploadServer();
        server.start(0);
        PersistentSettings.instance.setLogUploadUrl(server.url());
        TwsApp.instance().setStartupError(new IllegalStateException("boom at start"));
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        TextView log = a.findViewById(atws.app.R.id.logContentTextView);
        assertTrue(log.getText().toString().contains("boom at start"));
        a.findViewById(atws.app.R.id.copyButton).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("CLIP=" + cm.getPrimaryClip().getItemAt(0).getText().toString().replace("\n"," | ").substring(0, 150));
        a.findViewById(atws.app.R.id.uploadButton).performClick();
        for (int i = 0; i < 50 && server.uploads().isEmpty(); i++) Thread.sleep(100);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.uploads().size());
        assertTrue(server.uploads().get(0).contains("boom at start"));
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("AFTER UPLOAD NEXT=" + next);
        server.stop();
    }

    @Test public void crashOnInitAndUploadFailure() throws Exception {
        PersistentSettings.instance.setCrashOnInit(true);
        PersistentSettings.instance.setLogUploadUrl("http://127.0.0.1:1/upload");
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        assertNotNull(TwsApp.instance().getStartupError());
        TextView log = a.findViewById(atws.app.R.id.logContentTextView);
        assertTrue(log.getText().toString().contains("Simulated crash"));
        assertEquals(View.VISIBLE, a.findViewById(atws.app.R.id.simulateCrashOnInit).getVisibility());
        a.findViewById(atws.app.R.id.emailButton).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        System.out.println("MAIL=" + mail + " extras=" + (mail != null ? mail.getExtras() : null));
        a.findViewById(atws.app.R.id.uploadButton).performClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG=" + d + " showing=" + (d != null && d.isShowing()));
        assertTrue(d != null && d.isShowing());
        ((android.widget.CheckBox) a.findViewById(atws.app.R.id.simulateCrashOnInit)).setChecked(false);
        assertFalse(PersistentSettings.instance.isCrashOnInit());
    }
}
