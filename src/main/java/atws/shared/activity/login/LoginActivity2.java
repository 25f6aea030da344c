/*
 * Lets the login logic reach the screen: finding views, its activity, whether access is full,
 * tinting for read-only access, paid-login taps and dialogs.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.connection.auth2.AuthHandler;

/**
 * The login screen as LoginActLogic drives it.
 */
public interface LoginActivity2 {
    <T extends View> T findViewById(int id);

    Activity getActivity();

    boolean isFullAccessLogin();

    void applyBackgroundColorFilter(boolean readOnlyAccess);

    void onPaidLoginClick(View view, AuthHandler handler);

    boolean showDialog(int id, Bundle args);
}
