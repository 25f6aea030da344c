/*
 * Shared base for the farm authentication handlers. Subclasses supply the query, failure and
 * migration steps through the abstract methods. The base records the auth type and verified flag
 * in startAuth and builds credential bytes. Until startAuth runs, authType() is 0 and isVerified()
 * is false. startAuth then passes control to the subclass's queryAuth.
 */
package com.connection.auth2;

import com.connection.errors.ConnectionError;
import com.connection.util.HexParser;
import com.connection.util.Tokenizer;

import java.util.Map;

import utils.AppLog;

/**
 * Common part of the farm authentication handlers: builds the credentials of an auth start and
 * keeps the session token and the verified state.
 */
public abstract class BaseAuthHandler {
    private boolean verified;
    private int authType;

    protected SessionToken getSessionToken() {
        return AuthSession.getSessionToken();
    }

    protected boolean isVerified() {
        return verified;
    }

    /** The remaining ";"-separated parameters (and the header's user, if any) as credential bytes. */
    protected byte[] buildCredentials(int authT, Tokenizer st, Map<String, String> header) {
        // This loop consumes every token left in the tokenizer, joining them with ";"; e.g.
        // remaining "a" and "b" give "a;b".
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(st.nextToken());
        }
        String user = header != null ? header.get("user") : null;
        // The layout is auth type, then the joined parameters, then the user only when the header
        // has one, so the result holds two or three entries.
        TlvBuilder tlv = TlvBuilder.create().append(String.valueOf(authT)).append(sb.toString());
        if (user != null) {
            tlv.append(user);
        }
        return tlv.build();
    }

    protected void startAuth(int authT, byte[] token, HexParser farmCookie, HttpTransport message, boolean unverified, boolean secure) {
        authType = authT;
        verified = !unverified;
        if (message != null) {
            // The message body is set before queryAuth runs, so the query sees it.
            message.setBody(authT, token);
        }
        if (unverified) {
            AppLog.log("Farm auth started before verification, type=" + authT, true);
        }
        // A secure start queries with version 2, otherwise version 1.
        int version = secure ? 2 : 1;
        queryAuth(version, farmCookie, new Context(1, authT, 0));
    }

    public int authType() {
        return authType;
    }

    protected void reportUnsupported(String message) {
        onFailure(new ConnectionError(message, "farm auth:unsupported"));
    }

    protected void onError(String message, Exception e) {
        AppLog.err(message, e);
    }

    protected abstract void queryAuth(int verT, HexParser farmCookie, Context context);

    protected abstract void onFailure(ConnectionError error);

    protected abstract void onProtocolError(Session.ProtocolError error);

    protected abstract void migrateStToTst(int usrT, Context context, HexParser farmCookie);

    protected abstract void migrateStToPst(int usrT, Context context, HexParser farmCookie);

    protected abstract void migrateToSt(int usrT, Context context, HexParser farmCookie);

    protected abstract boolean rejectSecureSwitch(int usrT, Context context, HexParser farmCookie);
}
