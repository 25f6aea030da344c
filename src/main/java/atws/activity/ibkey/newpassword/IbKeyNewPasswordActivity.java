/*
 * Opens the new-password flow from a VIEW intent whose URI path carries the session id, and runs
 * in a separate task. createController strips one leading slash, so path "/abc" gives session
 * "abc", and logs a warning when the slash is absent. Without ACTION_VIEW it logs an error,
 * finishes, and returns null instead of a controller.
 */
package atws.activity.ibkey.newpassword;

import android.content.Intent;
import android.os.Bundle;

import utils.AppLog;

import atws.activity.ibkey.IbKeyActivity;

public class IbKeyNewPasswordActivity extends IbKeyActivity<IbKeyNewPasswordController> {

    @Override
    protected IbKeyNewPasswordController createController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int mainContainerId) {
        String action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String session = getIntent().getData().getPath();
            // isEmpty is tested first so charAt(0) cannot throw; an empty path falls to the
            // warning branch and is used as the session id as it is.
            if (!session.isEmpty() && session.charAt(0) == '/') {
                session = session.substring(1); // remove SLASH character
            } else {
                LOG.warning(getClass().getSimpleName() + " is started and received \"path\" that"
                        + " doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
            return new IbKeyNewPasswordController(savedInstanceState, ibKeyActivity, mainContainerId, session);

        } else {
            String message = "IbKeyNewPasswordActivity has been started without Intent.ACTION_VIEW.";
            AppLog.error(message);
            finish();
            return null;
        }
    }

    @Override
    protected boolean runInSeparateTask() {
        return true;
    }
}
