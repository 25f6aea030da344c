package com.connection.auth2;

import com.ib.auth.SecondFactorDevice;

import java.util.List;

/**
 * The server asks which second-factor device to use; respond() takes the device id.
 */
public class SecondFactorSelectionRequest extends AuthProcessor {
    public SecondFactorSelectionRequest(AuthSession session, List<SecondFactorDevice> devices) {
        super(session, "Selection", devices);
    }

    @Override
    public void respond(String deviceId) {
        session().answer(AuthSession.ANSWER_SELECT, deviceId);
    }
}
