/*
 * Supplies the dialog's context and receives the credentials it builds.
 */
package atws.shared.activity.login;

import android.content.Context;

import config.ServerConfig;

public interface DemoMailHost {
    Context getActivityContext();

    void onCredentialsEntered(ServerConfig server);
}
