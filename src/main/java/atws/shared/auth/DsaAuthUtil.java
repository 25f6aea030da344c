package atws.shared.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.connection.auth2.SdsaAuthProcessor;
import com.connection.auth2.TokenChallengeRequest;
import com.ib.ibkey.model.IbKeyInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import utils.AppLog;

/**
 * The login's hand-over of a token challenge to the authenticator on this device (sDSA): whether
 * it can answer, launching it with the challenge, and reading its answer back.
 */
public class DsaAuthUtil {
    /** Receives the authenticator's answer. */
    public interface DsaAuthListener {
        void onAuthCodeSubmit(String authCode);

        void onChangeDevice();
    }

    /** Whether the authenticator of this device can answer a user's challenge. */
    public enum SdsaStatus {
        MERGED(true), NOT_ACTIVATED(false);

        private final boolean available;

        SdsaStatus(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /** Whether the authenticator is built in (merged) or a separate app, and activated. */
    public enum DsaAuthState {
        MERGED(true), STANDALONE(true), MERGED_NOT_ACTIVATED(false);

        private final boolean available;

        DsaAuthState(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /** Token subtype of challenges the authenticator answers. */
    public static final int DSA_SUBTYPE = 5;
    static final String SCHEME = "authapp";

    private static volatile String s_errorText;
    private static volatile boolean s_adsAcknowledged;
    private static volatile boolean s_adsHidden;

    public static boolean isDsaSubType(SdsaAuthProcessor p) {
        return p != null && p.getTokenSubtype() == DSA_SUBTYPE;
    }

    public static boolean isDsaEnabled(SdsaAuthProcessor p) {
        return isDsaSubType(p) && p.getVerifier() != null;
    }

    public static boolean isSdsaCandidate(TokenChallengeRequest r) {
        return isDsaEnabled(r);
    }

    /** The authenticator of this device answers the challenge when the verifier shows it was made for this device. */
    public static SdsaStatus sdsaStatus(String challenge, String verifier) {
        return IbKeyInfo.isIbKeyActivated() && IbKeyInfo.defaultSdk().verifyChallenge(challenge, verifier) ? SdsaStatus.MERGED : SdsaStatus.NOT_ACTIVATED;
    }

    public static DsaAuthState getState(String challenge, String verifier) {
        return IbKeyInfo.isIbKeyActivated() ? DsaAuthState.MERGED : DsaAuthState.MERGED_NOT_ACTIVATED;
    }

    public static String toBase64(String json) {
        return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the standalone authenticator with the Base64 JSON challenge. */
    public static void launchKeyApp(Activity activity, String base64) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "://sdsa?data=" + base64));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLog.err("DsaAuthUtil.launchKeyApp: no authenticator app", e);
            s_errorText = e.getMessage();
        }
    }

    /**
     * Reads the authenticator's answer: "response" is submitted as the code, "chgdev" asks for
     * another device, "error" is kept for the login error message.
     */
    public static void handleResponse(Uri uri, DsaAuthListener listener) {
        String response = uri.getQueryParameter("response");
        boolean changeDevice = (response == null || response.isEmpty()) && uri.getQueryParameter("chgdev") != null;
        authenticate(changeDevice, response, listener);
        String error = uri.getQueryParameter("error");
        if (error != null) {
            s_errorText = error;
        }
    }

    /**
     * The authenticator's result for the login's challenge: another device, the passcode, or none: the empty answer
     * ends the attempt (the server refuses it), and the login error shows the authenticator's reason (setErrorText).
     */
    public static void authenticate(boolean changeDevice, String passcode, DsaAuthListener listener) {
        if (changeDevice) {
            listener.onChangeDevice();
        } else if (passcode != null && !passcode.isEmpty()) {
            listener.onAuthCodeSubmit(passcode);
        } else {
            AppLog.warning("DsaAuthUtil.authenticate: no passcode from the authenticator: " + s_errorText);
            listener.onAuthCodeSubmit("");
        }
    }

    /** Keeps the authenticator's reason for failing the login's challenge, for the login error message. */
    public static void setErrorText(String text) {
        s_errorText = text;
    }

    /** The authenticator's error text, once. */
    public static String consumeErrorText() {
        String t = s_errorText;
        s_errorText = null;
        return t;
    }

    public static void reset() {
        s_errorText = null;
    }

    /** Whether the screens advertise the authenticator (until the user closes the note). */
    public static boolean shouldShowAds() {
        return !s_adsAcknowledged;
    }

    public static boolean showDsaAds() {
        return !s_adsHidden && shouldShowAds();
    }

    public static void acknowledgeAds() {
        s_adsAcknowledged = true;
    }

    public static void hideAds() {
        s_adsHidden = true;
    }
}
