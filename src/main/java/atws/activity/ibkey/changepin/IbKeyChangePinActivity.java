/*
 * Hosts the authenticator PIN change flow: the static starter launches it by a plain explicit
 * intent, and the base activity's createController hook builds the IbKeyChangePinController that
 * runs the screen in the given container.
 */
package atws.activity.ibkey.changepin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Changes the authenticator's PIN.
 */
public class IbKeyChangePinActivity extends IbKeyActivity<IbKeyChangePinController> {

    /**
     * The intent carries no extras, so the controller gets state only from savedInstanceState.
     */
    public static void startIbKeyChangePinActivity(Context context) {
        context.startActivity(new Intent(context, IbKeyChangePinActivity.class));
    }

    @Override
    protected IbKeyChangePinController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyChangePinController(savedInstanceState, activity, containerId);
    }
}
