/*
 * Supplies a session's account, username and password.
 */
package app.control;

import model.ActivityModel;

public interface SessionInfo {
    ActivityModel getAccount();

    String getUsername();

    String getPassword();
}
