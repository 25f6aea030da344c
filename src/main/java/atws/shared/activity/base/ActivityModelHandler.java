package atws.shared.activity.base;

import android.app.Activity;

/**
 * The handler of a controller that shows a selectable model (the presenter of the controller).
 */
public class ActivityModelHandler<T extends Activity, Key, Param> extends ActivityLifecycleHandler<T, Key, Param> {
    private final DelegatingActivityController<?, ?, ?> m_host;

    public ActivityModelHandler(DelegatingActivityController<?, ?, ?> host) {
        m_host = host;
    }

    public DelegatingActivityController<?, ?, ?> host() {
        return m_host;
    }
}
