package atws.shared.ui.table;

import android.app.Activity;

import atws.activity.base.ActivityListener;

/**
 * What a table needs from the screen that shows it.
 */
public interface ScrollableTableHost {
    Activity activity();

    void runOnUiThread(Runnable r);

    /**
     * Host backed by an activity listener (activity or fragment); runs nothing once the screen is gone.
     */
    class ActivityHost implements ScrollableTableHost {
        private final ActivityListener m_listener;

        public ActivityHost(ActivityListener listener) {
            m_listener = listener;
        }

        @Override
        public Activity activity() {
            return m_listener.getActivity();
        }

        @Override
        public void runOnUiThread(Runnable r) {
            Activity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(r);
            }
        }
    }
}
