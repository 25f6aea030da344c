/*
 * Holds one login flow's state for its callback and owning screen: the pending auth processor, the
 * login transport and the server's demo e-mail answer. Setting the processor or the transport, and
 * cancelling, recompute whether a login is in progress and pass that to the registered auth
 * listener. The fields are volatile, so a value set on one thread is seen by the next read on
 * another.
 */
package atws.shared.app;

import app.auth.digest.Md5Hasher;
import app.auth.digest.Sha1Hasher;
import atws.activity.login.LoginCallback;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.login.LoginStateProvider;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthSession;
import com.connection.auth2.AuthState;
import com.connection.auth2.CertificateChecker;
import com.connection.auth2.Digest;
import com.connection.auth2.IncrementalDigest;
import com.connection.auth2.LoginTransport;

import java.security.cert.X509Certificate;

import app.control.Control;
import app.control.DisconnectReason;
import utils.AppLog;

/**
 * State of the login flow for atws.app.LoginSubscription: the pending auth step, the login's
 * transport, the demo account's mail state, and the login's cancel.
 */
public class LoginManager implements LoginStateProvider {
    private final LoginCallback callback;
    private final ActivityBase<?> owner;
    private volatile AuthProcessor authProcessor;
    private volatile LoginTransport transport;
    private volatile DemoEmailState demoEmailState;
    private volatile AuthState.Listener authListener;
    private volatile boolean fromEnrollActivity;

    public LoginManager(LoginCallback callback, ActivityBase<?> owner) {
        this.callback = callback;
        this.owner = owner;
        // The hashers are installed only when none is registered yet, so creating another
        // LoginManager keeps the ones already in place.
        if (!Digest.isRegistered()) {
            Md5Hasher.install();
        }
        if (!IncrementalDigest.isRegistered()) {
            Sha1Hasher.install();
        }
    }

    public AuthProcessor authProcessor() {
        return authProcessor;
    }

    public void setAuthProcessor(AuthProcessor processor) {
        authProcessor = processor;
        notifyListener();
    }

    public void setTransport(LoginTransport transport) {
        this.transport = transport;
        notifyListener();
    }

    public LoginTransport transport() {
        return transport;
    }

    public void setDemoEmailState(DemoEmailState state) {
        demoEmailState = state;
    }

    /**
     * Before the server's answer is set this returns null, not NEW; once it is set, an address the
     * answer lacks counts as NEW.
     */
    public DemoEmailState.Status demoEmailStatus(String email) {
        DemoEmailState s = demoEmailState;
        return s != null ? s.status(email) : null;
    }

    public boolean isFromEnrollActivity() {
        return fromEnrollActivity;
    }

    public void setAuthListener(AuthState.Listener listener) {
        authListener = listener;
    }

    /** A login is in progress from its start until its transport is set (login done) or it ends. */
    @Override
    public boolean isLoginInProgress() {
        // For example, no processor while connected and not yet logged in gives true; no processor
        // and not connected gives false.
        return authProcessor != null || (Control.getInstance().isConnected() && !Control.getInstance().isLoggedIn());
    }

    /** Cancels the login in progress: the pending step is dropped and the connection closed. */
    @Override
    public void cancelLogin() {
        AppLog.log("LoginManager.cancelLogin", true);
        // The processor is cleared before notifyListener runs, so the listener's recomputed state
        // no longer counts a pending step.
        authProcessor = null;
        AuthSession.reset();
        Control.getInstance().disconnect("login cancelled", false);
        DisconnectTracker.onDisconnect(DisconnectReason.INTERRUPTED);
        notifyListener();
    }

    /** Handles certificate problems of the login connection. */
    public CertificateChecker.Listener certificateHandler() {
        return new CertificateChecker.Listener() {
            @Override
            public void onCertificateProblem(String hostName, X509Certificate certificate, String issueDescr) {
                AppLog.warning("Certificate problem for " + hostName + ": " + issueDescr);
                // Without a transport yet, one is built from the host name, so the callback always
                // receives a transport.
                callback.onLoginError(app.control.LoginError.INVALID_CERTIFICATE, transport != null ? transport : new LoginTransport(hostName));
            }
        };
    }

    /**
     * Unlike the setters this does not notify the listener, and it keeps the demo e-mail state and
     * the listener.
     */
    public void reset() {
        authProcessor = null;
        transport = null;
        fromEnrollActivity = false;
    }

    private void notifyListener() {
        // The listener is read once into a local, so a concurrent setAuthListener(null) cannot
        // empty it between the check and the call.
        AuthState.Listener l = authListener;
        if (l != null) {
            l.onAuthStateChanged(isLoginInProgress());
        }
    }

}
