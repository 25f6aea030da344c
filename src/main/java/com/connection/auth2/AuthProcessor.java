package com.connection.auth2;

import com.ib.auth.SecondFactorDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A pending authentication step of the login: the user's answer goes back to the server through
 * the session that raised it.
 */
public class AuthProcessor {
    private final AuthSession session;
    private final String challengeType;
    private final List<SecondFactorDevice> devices;

    public AuthProcessor(AuthSession session, String challengeType, List<SecondFactorDevice> devices) {
        this.session = session;
        this.challengeType = challengeType;
        this.devices = devices == null ? new ArrayList<SecondFactorDevice>() : devices;
    }

    protected AuthSession session() {
        return session;
    }

    public String challengeType() {
        return challengeType;
    }

    public List<SecondFactorDevice> secondFactorDevices() {
        return devices;
    }

    /** Sends the user's code (or, for a device selection, the chosen device id). */
    public void respond(String response) {
        session.answer(AuthSession.ANSWER_CODE, response);
    }

    /** Continues the login with read-only access instead of the second factor. */
    public void respondReadOnly() {
        session.answer(AuthSession.ANSWER_READ_ONLY, "");
    }
}
