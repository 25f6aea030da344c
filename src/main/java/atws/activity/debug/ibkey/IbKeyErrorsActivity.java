/*
 * Sets up a debug screen for activation errors: the window title is passed through
 * TemplateFormatter with the ${keyApp} template before the base activity creates, through
 * createController, an IbKeyErrorsController bound to the given container.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

public class IbKeyErrorsActivity extends IbKeyActivity<IbKeyErrorsController> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        String substitutedText = text.TemplateFormatter.format(getTitle().toString(), new String[]{"${keyApp}"});
        setTitle(substitutedText);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected IbKeyErrorsController createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId) {
        return new IbKeyErrorsController(savedInstanceState, activity, containerId);
    }
}
