package app.control;

import static org.junit.Assert.*;

import android.os.Looper;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's ALLOWED_FEATURES turn the session's AllowedFeatures bits on and off. */
@RunWith(RobolectricTestRunner.class)
public class FeatureSwitchesJobTest {
    private StandInSession s;

    @Before public void setUp() throws Exception {
        s = new StandInSession();
    }

    @After public void tearDown() {
        s.stop();
    }

    @Test public void serverFeaturesTurnBitsOnAndOff() throws Exception {
        s.login();
        AllowedFeatures f = Control.getInstance().getReadOnlyState();
        assertTrue(f.isAllowMobileTelemetry() && f.isAllowNews());
        assertFalse(f.isReadOnlyAccess() || f.isAllowPdf());
        // One-slot array so the anonymous listener can record, from inside the callback, the
        // thread it was called on.
        final Thread[] notified = new Thread[1];
        f.addListener(new StatusListener() {
            @Override public void onResult(AllowedFeatures features, boolean loaded) {
                notified[0] = Thread.currentThread();
            }

            @Override public boolean isReady() {
                return true;
            }
        });

        // (1L << 1) | (1L << 12) is 2 + 4096, sent as the text "4098". The asserts below expect
        // read-only access and PDF on, and the telemetry and news flags, which were on after
        // login, now off.
        s.server.pushFeatures(String.valueOf((1L << 1) | (1L << 12)));
        StandInSession.waitFor("the new features", () -> notified[0] != null);
        assertTrue(f.isReadOnlyAccess() && f.isAllowPdf());
        assertFalse(f.isAllowMobileTelemetry() || f.isAllowNews());
        assertSame("screens' listeners are told on the UI thread", Looper.getMainLooper().getThread(), notified[0]);
    }

    @Test public void parserRulesAndRejectedValues() throws Exception {
        s.server.state().setAllowedFeatures("$x");
        s.login();
        AllowedFeatures f = Control.getInstance().getReadOnlyState();
        assertFalse("a rejected value keeps the defaults", f.featuresLoaded() || f.isAllowMobileTelemetry() || f.isReadOnlyAccess());

        // encoded form: bits 71 (top bit of the first byte) and 1
        byte[] bits = new byte[9];
        // Nine bytes give 72 bits, with the last byte holding bits 0 to 7. So 0x80 in byte 0 is
        // the top bit, and 2 in byte 8 is bit 1.
        bits[0] = (byte) 0x80;
        bits[8] = 2;
        s.server.pushFeatures("$" + Base64.getEncoder().encodeToString(bits));
        StandInSession.roundTrip();
        assertTrue(f.featuresLoaded() && f.isGfisAttributionEnabled() && f.isReadOnlyAccess());
        assertFalse(f.isAllowNews());

        s.server.pushFeatures("$x");
        StandInSession.roundTrip();
        assertTrue("a rejected value changes nothing", f.isGfisAttributionEnabled() && f.isReadOnlyAccess());

        // A lone "$" is accepted as an encoded value with no bits set: the features count as
        // loaded and each flag checked here goes off.
        s.server.pushFeatures("$");
        StandInSession.roundTrip();
        assertTrue(f.featuresLoaded());
        assertFalse(f.isGfisAttributionEnabled() || f.isReadOnlyAccess());
    }
}
