package atws.shared.auth.token;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.connection.auth2.AuthHandler;
import com.ib.fingerprint.FingerprintAuthCallback;

import java.util.Map;

import credentials.LoginCredentials;
import utils.AppLog;

/**
 * Asks the user to unlock the stored tokens (fingerprint or PIN) for a token login; onComplete()
 * gets credentials with the unlocked tokens, or CANCELLED.
 */
public abstract class TokenAuthDialog implements FingerprintAuthCallback {
    private static long s_nextUid = 1;

    private final AuthHandler processors;
    private final FragmentManager fragmentManager;
    private final long uid = s_nextUid++;
    private String userName;
    private String host;
    private Map<String, String> properties;
    private boolean completed;

    public TokenAuthDialog(AuthHandler processors, FragmentManager fragmentManager) {
        this.processors = processors;
        this.fragmentManager = fragmentManager;
    }

    public abstract void onComplete(LoginCredentials credentials);

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String userName() {
        return userName;
    }

    public String host() {
        return host;
    }

    /** Shows the fingerprint (or PIN) dialog; without tokens completes at once as cancelled. */
    public void show() {
        if (processors == null || processors.isEmpty()) {
            complete(LoginCredentials.CANCELLED);
            return;
        }
        new TokenAuth(fragmentManager, this).startAuth();
    }

    private void complete(LoginCredentials credentials) {
        if (!completed) {
            completed = true;
            onComplete(credentials);
        }
    }

    @Override
    public void authSucceedWithFingerprint(long callUid) {
        complete(new LoginCredentials(userName, "", processors.unlocked(), true));
    }

    @Override
    public void authSucceedWithPin(long callUid) {
        complete(new LoginCredentials(userName, "", processors.unlocked(), true));
    }

    /**
     * A failure that the fingerprint prompt reports while it is only paused (its screen left for a moment, before
     * its authentication started) ends nothing: the prompt starts again when it resumes, and its answer counts.
     */
    @Override
    public void authFailed(String message, long callUid, boolean triggerLockAuth) {
        AppLog.log("TokenAuthDialog: auth failed: " + message + (triggerLockAuth ? "; trying PIN" : ""), true);
        Fragment prompt = fragmentManager.findFragmentByTag("fingerprint");
        if (triggerLockAuth && TokenAuth.isLockEnabled()) {
            new TokenAuth(fragmentManager, this).startPinAuth();
        } else if (prompt == null || prompt.isResumed() || prompt.isRemoving()
                || prompt.getActivity() == null || prompt.getActivity().isFinishing()) {
            complete(LoginCredentials.CANCELLED);
        }
    }

    @Override
    public long callUid() {
        return uid;
    }
}
