package com.connection.auth2;

import com.connection.connect.ConnectionInfo;
import com.connection.errors.ConnectionError;
import com.connection.util.HexParser;
import com.ib.auth.SecondFactorDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.control.LoginError;
import atws.shared.app.AccountInfo;
import atws.shared.app.DemoEmailState;
import atws.activity.login.LoginCallback;
import credentials.LoginCredentials;
import login.LoginResponse;
import utils.AppLog;

/**
 * Client side of the login on a freshly opened connection: sends the auth query, answers the
 * password challenge, hands second-factor steps to the LoginCallback and waits for the user's
 * answers, and returns the server's LoginResponse.
 */
public class AuthSession {
    static final String ANSWER_CODE = "code";
    static final String ANSWER_SELECT = "select";
    static final String ANSWER_RESEND = "resend";
    static final String ANSWER_READ_ONLY = "ro";
    static final String ANSWER_CHANGE_DEVICE = "change";

    /** Query modes: password challenge or stored token. */
    public static final int MODE_PASSWORD = 1;
    public static final int MODE_TOKEN = 2;
    /** Query flags. */
    public static final int FLAG_PAPER = 1;
    public static final int FLAG_READ_ONLY = 2;
    public static final int FLAG_REMEMBER = 4;

    public static final int VERSION = 1;

    private static volatile SessionToken s_sessionToken;

    private final LoginCallback callback;
    private final LoginTransport transport;
    private DataOutputStream out;
    private LoginCredentials credentials;
    private volatile AuthProcessor pending;

    public AuthSession(LoginCallback callback) {
        this(callback, new LoginTransport());
    }

    public AuthSession(LoginCallback callback, LoginTransport transport) {
        this.callback = callback;
        this.transport = transport;
    }

    /** Token of the current login session, or null before a login. */
    public static SessionToken getSessionToken() {
        return s_sessionToken;
    }

    public static boolean isTokenLoggingEnabled() {
        return AuthDebug.isEnabled();
    }

    public LoginTransport transport() {
        return transport;
    }

    /**
     * Runs the login; blocks until the server accepts (returns its response) or refuses (reports
     * the error to the callback and returns null).
     */
    public LoginResponse login(DataInputStream in, DataOutputStream out, LoginCredentials creds) throws IOException {
        this.out = out;
        this.credentials = creds;
        callback.onAuthStarted();
        SessionToken token = unlockToken(creds);
        if (creds.getAuthHandler() != null && creds.getAuthHandler().needsUnlock() && token == null) {
            fail(LoginError.TST_FAILED);
            return null;
        }
        int flags = (creds.isPaperTrading() ? FLAG_PAPER : 0) | (creds.isReadOnly() ? FLAG_READ_ONLY : 0) | (creds.isRememberMe() ? FLAG_REMEMBER : 0);
        send(Frame.AUTH_QUERY, TlvBuilder.create().append(String.valueOf(VERSION)).append(creds.getUsername())
                .append(String.valueOf(token != null ? MODE_TOKEN : MODE_PASSWORD)).append(String.valueOf(flags))
                .append(token != null ? token.getStoredToken().getBytes() : null)
                .append(creds.getServerConfig() != null ? creds.getServerConfig().getEmail() : null).build());
        while (true) {
            byte[] frame = Frame.read(in);
            int classId = Frame.classIdOf(frame);
            if (classId == Frame.CHALLENGE) {
                ChallengeMessage ch = new ChallengeMessage();
                if (!ch.parse(frame.length, frame, 0)) {
                    fail(new LoginError(LoginError.UNKNOWN.getCode(), LoginError.UNKNOWN.getUserMessage(), "auth:bad challenge"));
                    return null;
                }
                byte[] answer = CryptoHelper.getInstance().answer(ch.getPayload(), creds.getPassword() == null ? "" : creds.getPassword());
                send(Frame.CHALLENGE_ANSWER, new ChallengeAnswer(answer, ch.getNonce()).toBytes());
                callback.onProgress(30);
            } else if (classId == Frame.SECURE_SWITCH) {
                SecureSwitchMessage sw = new SecureSwitchMessage();
                sw.parse(frame.length, frame, Frame.HEADER);
                sw.reject();
            } else if (classId == Frame.SECOND_FACTOR) {
                onSecondFactor(TlvBuilder.parse(Frame.dataOf(frame), 0));
            } else if (classId == Frame.AUTH_RESULT) {
                pending = null;
                AuthResponse r = AuthResponse.parse(Frame.dataOf(frame));
                String expiry = r.values().get("passwordExpiry");
                if (!r.isOk()) {
                    if (token != null) {
                        TokenStore.getInstance().forget();
                    }
                    if ("-1".equals(expiry)) {
                        // the password has expired: the callback refuses the login with its own message
                        callback.onPasswordExpiry(-1);
                    } else {
                        fail(r.toError());
                    }
                    if ("1".equals(r.values().get("contactUs"))) {
                        // the user is to call the help desk, who identifies the user by the authenticator's PIN
                        AccountInfo.post(callback::onContactUsPin);
                    }
                    return null;
                }
                String tokenHex = r.values().get("token");
                if (tokenHex != null && tokenHex.length() > 0) {
                    s_sessionToken = SessionToken.create(new HexParser(tokenHex, 16), TokenType.TST_TOKEN, 0);
                    if (creds.isRememberMe()) {
                        TokenStore.getInstance().remember(creds.getUsername(), s_sessionToken);
                    }
                }
                callback.onProgress(60);
                String demoEmail = r.values().get("demoEmailState");
                if (demoEmail != null) {
                    // the demo account's state of the e-mail the demo login gave: the login form shows it
                    DemoEmailState state = new DemoEmailState(Collections.singletonMap(creds.getServerConfig().getEmail(), DemoEmailState.Status.valueOf(demoEmail)));
                    AccountInfo.post(() -> callback.onDemoEmailState(state));
                }
                if (expiry != null) {
                    // the warning shows before the login's next steps, which go on once it is closed
                    callback.onPasswordExpiry(Long.parseLong(expiry));
                }
                return r.loginResponse();
            } else {
                AppLog.warning("AuthSession: unexpected frame " + classId);
            }
        }
    }

    /** The stored token to log in with, after the user unlocked it; null for a password login. */
    private SessionToken unlockToken(LoginCredentials creds) {
        AuthHandler handler = creds.getAuthHandler();
        if (handler == null || handler.isEmpty()) {
            return null;
        }
        if (handler.needsUnlock()) {
            PermanentTokenRequest request = new PermanentTokenRequest(new ConnectionInfo(creds.getUsername(), transport.host(), null));
            callback.onPermanentTokenRequest(request);
            handler = request.awaitAuthProcessors();
            if (handler == null || handler.isEmpty() || handler.needsUnlock()) {
                return null;
            }
        }
        return handler.token();
    }

    private void onSecondFactor(List<byte[]> v) {
        String kind = TlvBuilder.string(v, 0);
        String challenge = TlvBuilder.string(v, 1);
        List<SecondFactorDevice> devices = SecondFactorDevice.parseList(TlvBuilder.string(v, 2));
        String device = TlvBuilder.string(v, 3);
        List<String> methods = new ArrayList<>();
        String m = TlvBuilder.string(v, 4);
        if (m != null && m.length() > 0) {
            for (String s : m.split(",")) {
                methods.add(s);
            }
        }
        // The step goes to the UI thread, where the user's answer to the last one was given: the
        // answer's bookkeeping (LoginSubscription.submitAuthResponse clears the answered step)
        // is done before the next step arrives.
        if ("temp".equals(kind)) {
            // a temporary code the user was given (type 2)
            AuthProcessor r = new AuthProcessor(this, device, devices);
            pending = r;
            AccountInfo.post(() -> callback.onAuthentication(r));
        } else if ("grid".equals(kind)) {
            GridChallengeRequest r = new GridChallengeRequest(this, v.get(1));
            pending = r;
            AccountInfo.post(() -> callback.onGridChallenge(r));
        } else if ("select".equals(kind)) {
            SecondFactorSelectionRequest r = new SecondFactorSelectionRequest(this, devices);
            pending = r;
            AccountInfo.post(() -> callback.onSecondFactorSelection(r));
        } else if ("token".equals(kind)) {
            String subtype = TlvBuilder.string(v, 6);
            TokenChallengeRequest r = new TokenChallengeRequest(this, challenge, TlvBuilder.string(v, 5),
                    subtype == null || subtype.isEmpty() ? 0 : Integer.parseInt(subtype), devices);
            pending = r;
            AccountInfo.post(() -> callback.onTokenChallenge(r));
        } else {
            SecureDeviceAuthProcessor r = new SecureDeviceAuthProcessor(this, device, devices,
                    new OtpDelivery.Options(challenge, methods), false);
            pending = r;
            AccountInfo.post(() -> callback.onSecondFactorChallenge(r, new SecondFactorChallenge.Options(!methods.isEmpty(), false)));
        }
    }

    /** Sends the user's answer to the pending step, off the calling (UI) thread. */
    void answer(String action, String value) {
        new Thread(() -> {
            try {
                send(Frame.SECOND_FACTOR_ANSWER, TlvBuilder.create().append(action).append(value).build());
            } catch (IOException e) {
                AppLog.err("AuthSession: failed to send answer " + action, e);
                callback.onLoginError(LoginError.CONNECTION_LOST, transport);
            }
        }, "AuthSession.answer").start();
    }

    /** Asks the server for the list of the user's devices, so the user can pick another one. */
    public void changeDevice() {
        pending = new ChangeDeviceProcessor(this);
        answer(ANSWER_CHANGE_DEVICE, "");
    }

    /** Drops the pending step before its answer is sent. */
    public void cancelPending() {
        pending = null;
    }

    private void send(int classId, byte[] data) throws IOException {
        DataOutputStream o = out;
        if (o == null) {
            throw new IOException("AuthSession: not connected");
        }
        synchronized (o) {
            o.write(new Frame(classId, data).toBytes());
            o.flush();
        }
    }

    private void fail(ConnectionError error) {
        transport.recordError(error);
        callback.onLoginError(error, transport);
    }

    /** Forgets the session token at logout. */
    public static void reset() {
        s_sessionToken = null;
    }
}
