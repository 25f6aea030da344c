/*
 * Drives farm authentication over a transport supplied by a Host. handleMessage takes each
 * incoming frame: when a type string is present it parses auth parameters and starts
 * authentication through the base class, then dispatch routes the frame by class id, answering
 * challenges, rejecting secure-switch requests and passing everything else through MessageFactory
 * into the Session. The Session callback forwards outgoing messages and status changes back to the
 * Host. The base class's migration and secure-switch hooks are refused by reporting them
 * unsupported.
 */
package com.connection.auth2;

import com.connection.connect.Transport;
import com.connection.errors.ConnectionError;
import com.connection.util.HexParser;
import com.connection.util.Log;
import com.connection.util.StringUtils;
import com.connection.util.Tokenizer;

import java.util.Map;

/**
 * Simple, The farm authorization automation
 */
public class SimpleAuthHandler  extends BaseAuthHandler {
    private final Host host;
    private final MessageFactory messageFactory = new MessageFactory();
    private final Session session;
    private final Integer farmId;
    /**
     * Set true by the first message that carries a type string and not reset in this class;
     * sendAuthQuery reads it.
     */
    private boolean sessionSet;

    /** Callback handler aware of types encapsulating the framing */
    Session.Callback callback = new Session.Callback() {
        @Override
        public void onMessage(XyzMessage smsg) {
            if(smsg!=null)
                sendXyzMessage(smsg);
            // Checked after every message, so host.onReady may be called many times.
            if(session.isConnected() || session.isClosed())
                host.onReady();
        }

        @Override
        public void onVerified() {
            host.onVerified();
        }

        @Override
        public void onRetry() {
            host.onRetry();
        }

        @Override
        public void onTouch(AuthProcessor tevt) {
        }

        @Override
        public void onUpdate(AuthProcessor tevt, PortfolioData.Update update) {
        }

        @Override
        public void onUrl(UrlFactory url) {

        }

        @Override
        public void onCertificate(CertificateChecker cert) {

        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onError(String cause)  {
            host.reportError(new ConnectionError(cause, "farm auth:internal error"));
        }

        @Override
        public void onProtocolError(Session.ProtocolError error)  {
            host.reportProtocolError(error);
        }

        @Override
        public void onLog(String msg) {
            Log.error(msg);
        }
    };

    public SimpleAuthHandler(Host host, Integer farmId, String serverUrl) {
        this.host = host;
        // The Session takes the host's transport at construction, so the host must already supply
        // one then.
        this.session = new Session(this.host.getTransport(), serverUrl);
        this.farmId = farmId;
    }

    public Integer getFarmId() {
        return farmId;
    }

    private boolean isPermanentUnverified() {
        // True only while the host uses the permanent type and the base class has not yet marked
        // the handler verified.
        return host.getAuthType()== AuthType.permanentType && !isVerified();
    }

    public void handleMessage(byte[] msg, String type, Map<String, String> header) {
        if(StringUtils.hasText(type)) {
            // Set before the parameters are handled; from then on sendAuthQuery stores the token
            // settings but no longer installs the callback.
            sessionSet = true;
            handleSimpleAuth(type,header);
        }
        // Dispatch runs for every message, including the one whose type string just started
        // authentication.
        dispatch(msg);
    }

    private void dispatch(byte[] msg) {
        final int classId = Frame.classIdOf(msg);
        if(Log.isDebug())
            Log.info("Received MD auth msg classid = "+Integer.toString(classId));

        // While a permanent login is unverified, every frame, challenges included, is dropped
        // here.
        if(isPermanentUnverified()){
            Log.warn("Farm authentication protocol not verified! Jamming authentication to retry!");
            return;
        }

        // challenge message
        if (classId == 1691) {
            ChallengeMessage ch = new ChallengeMessage();
            boolean ok = ch.parse(msg.length, msg, 0);
            // A challenge that fails to parse is dropped without a reply; on success the answer is
            // sent before the host is told it is ready.
            if (!ok)
                return;

            sendChallengeAnswer(ch);
            host.onReady();
        // secure switch request
        } else if(classId == 1693) {
            SecureSwitchMessage ch = new SecureSwitchMessage();
            // The switch request is parsed from offset 8 and rejected whatever the parse returns.
            ch.parse(msg.length, msg, 8);
            ch.reject();
        }
        else {
            XyzMessage smsg = messageFactory.create(msg);
            try {
                // Processing errors are logged at info level and the frame is dropped.
                smsg.process(session, callback);
            } catch (Exception e) {
                Log.info(e);
            }
        }

    }

    /**
     * Encrypts the password bytes, XORs their first 16 bytes with the first 16 payload bytes,
     * encrypts that block and sends it with the challenge nonce as frame 1692; a payload or cipher
     * output under 16 bytes throws, which is caught and logged, and no answer is sent.
     */
    private void sendChallengeAnswer(ChallengeMessage msg) {
        try {
            byte[] data = msg.getPayload();
            final CryptoHelper instance = CryptoHelper.getInstance();

            // String.getBytes() uses the platform default charset.
            byte[] ppo = host.getTransport().getPassword().getBytes();
            final byte[] out = instance.encrypt(ppo);
            byte[] mixed = new byte[16];
            for (int i = 0; i < 16; i++)
                mixed[i] = (byte)(data[i] ^ out[i]);

            final byte[] encrypt = instance.encrypt(mixed);
            data = new ChallengeAnswer(encrypt, msg.getNonce()).toBytes();
            // challenge answer frame
            byte[] msgBytes = new Frame(1692,data).toBytes();
            host.sendBytes(msgBytes);
        } catch (Exception e) {
            Log.info("fail to send ChallengeAnswer", e);
        }
    }

    private void sendXyzMessage(XyzMessage msg) {
        try {
            byte[] msgBytes = msg.getPayload();
            // Session messages go through sendFrame as payloads, while challenge answers are
            // framed here and sent with sendBytes.
            host.sendFrame(msgBytes);
        } catch (Exception e) {
            Log.error("Failed to send XYZ message - "+e);
        }
    }

    public void handleSimpleAuth(String authParameters,Map<String, String> header) {
        // Parameters are ';'-separated: the first token is the numeric auth type, the second is
        // skipped and the rest go to buildCredentials, e.g. "4;x;..." gives authT 4; a non-numeric
        // type throws NumberFormatException to the caller.
        Tokenizer st = new Tokenizer(authParameters, ";");

        String authType = st.nextToken();
        st.nextToken();

        int authT = Integer.parseInt(authType);
        byte[] token = buildCredentials(authT, st,header);
        startAuth(authT, token, null, host.createMessage(), isPermanentUnverified(), false);
    }

    @Override
    protected void queryAuth(int verT, HexParser farmCookie, Context context) {
        SessionToken token = getSessionToken();
        // The session token is used only when the context has a non-zero auth type id and a token
        // exists; otherwise a password query goes out with mode 1, auth type 0 and flags 0.
        if(context.getAuthTypeId() != 0 && token != null) {
            Log.info("authenticating to mkt farm with session token",true);
            sendAuthQuery(verT, context.getUserType(), context.getAuthTypeId(), context.getFlags(), token,null);
        } else {
            Log.info("authenticating to mkt farm with pwd",true);
            sendAuthQuery(verT, 1, 0, 0, null,null);
        }
    }

    protected void sendAuthQuery(final int verT, final int usrT, final int idT, final int flags, final SessionToken token,HexParser sh1userName) {
        try {
            // The settings are written before sessionSet is checked, so they apply either way;
            // only the callback install depends on the flag.
            session.setToken(token);
            session.setVersion(verT);
            session.setMode(usrT);
            session.setFlags(flags);
            session.setAuthType(idT);
            final boolean set = sessionSet;
            if(set)
                return;
            else
                session.setCallback(callback);
        } catch (Exception e) {
            Log.error("Failed to send AUTH_QUERY - "+e);
        }
    }

    @Override
    protected void onError(String message, Exception e) {
        onFailure(new ConnectionError(message, "farm auth:internal error"));
    }

    @Override
    protected void onFailure(ConnectionError error) {
        host.reportError(error);
    }

    @Override
    protected void onProtocolError(Session.ProtocolError error) {
        host.reportProtocolError(error);
    }

    @Override
    protected void migrateStToTst(int usrT, Context context, HexParser farmCookie) {
        Log.error("SimpleAuthHandler requested to migrate from ST to TST!");
        // Each migration hook logs and reports an unsupported operation instead of switching.
        reportUnsupported("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected void migrateStToPst(int usrT, Context context, HexParser farmCookie) {
        Log.error("SimpleAuthHandler requested to migrate from ST to PST!");
        reportUnsupported("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected void migrateToSt(int usrT, Context context, HexParser farmCookie) {
        Log.error("SimpleAuthHandler requested to migrate to ST!");
        reportUnsupported("Simple authentication can not switch to secure connect!");
    }

    @Override
    protected boolean rejectSecureSwitch(int usrT, Context context, HexParser farmCookie) {
        Log.error("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
        reportUnsupported("Simple authentication can not switch to secure connect!");
        // Returns false after reporting the switch unsupported.
        return false;
    }

    /**
     * Interface used to implement handler host object
     */
    public interface Host {
        Transport getTransport();
        void reportProtocolError(Session.ProtocolError error);
        void reportError(ConnectionError error);
        void sendBytes(byte[] msg);
        AuthType getAuthType();

        void sendFrame(byte[] msg);

        void onReady();
        void onVerified();
        void onRetry();
        HttpTransport createMessage();
    }
}
