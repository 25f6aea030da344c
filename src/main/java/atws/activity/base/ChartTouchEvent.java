package atws.activity.base;

import android.app.Activity;
import android.view.View;

/**
 * The hidden hot key of the screens: five quick taps on the screen's hot-key view (within
 * 3 seconds) open the login options screen.
 */
public class ChartTouchEvent {
    static final int CLICKS = 5;
    static final long WINDOW_MILLIS = 3000;

    private ChartTouchEvent() {
    }

    /**
     * Counts the taps on the screen's hot-key view, when the screen wants the hot key.
     */
    public static void install(final AppContext context) {
        if (!context.installFifthClick()) {
            return;
        }
        final View view = context.fifthClickView();
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            private final long[] m_taps = new long[CLICKS];
            private int m_next;

            @Override
            public void onClick(View v) {
                final long now = System.currentTimeMillis();
                m_taps[m_next % CLICKS] = now;
                m_next++;
                if (m_next >= CLICKS && now - m_taps[m_next % CLICKS] <= WINDOW_MILLIS) {
                    m_next = 0;
                    context.onFifthClick();
                }
            }
        });
    }

    public static void launch(Activity activity) {
        BaseActivity.showBackdoorScreen(activity);
    }
}
