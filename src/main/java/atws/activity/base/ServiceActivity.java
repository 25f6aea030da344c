package atws.activity.base;

import atws.app.UiThread;

/**
 * An activity that offers the app's UI service.
 */
public interface ServiceActivity extends PaperDisclaimerHost {
    UiThread service();
}
