package com.connection.auth2;

/**
 * Stands for the pending step while the user's device change is on its way to the server; screens
 * for the old device close when they see it.
 */
public class ChangeDeviceProcessor extends AuthProcessor {
    public ChangeDeviceProcessor(AuthSession session) {
        super(session, "ChangeDevice", null);
    }
}
