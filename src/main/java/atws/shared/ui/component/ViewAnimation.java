package atws.shared.ui.component;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.control.OrderRecord;

/**
 * The animation of a view while a snapshot of market data is requested: subclasses colour the view
 * as it runs (applyTransformation) and set its final colours at the end (applyFinalColors). The
 * runnable given is run when it ends.
 */
public class ViewAnimation extends Animation {
    private static final long DURATION = 1000L;
    private final View m_view;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_running;
    private Runnable m_onEnd;

    public ViewAnimation(View view) {
        m_view = view;
        setDuration(DURATION);
        setAnimationListener(new AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public boolean isRunning() {
        return m_running;
    }

    /** Starts after the delay; onEnd runs once it has ended. */
    public void startDelayed(long delay, Runnable onEnd) {
        m_onEnd = onEnd;
        m_running = true;
        m_handler.postDelayed(() -> {
            m_view.startAnimation(this);
            // where no frame is drawn (a hidden view) the animation ends at once
            if (!m_view.isShown()) {
                finish();
            }
        }, delay);
    }

    /**
     * Whether a snapshot of the record may be asked for now: not without a record, nor while the animation of the one
     * asked for runs (onEnd then runs when it has ended, so that the caller checks again).
     */
    public boolean requestSnapshot(OrderRecord record, Runnable onEnd) {
        if (record == null) {
            return false;
        }
        if (m_running) {
            m_onEnd = onEnd;
            return false;
        }
        return true;
    }

    private void finish() {
        if (m_running) {
            m_running = false;
            applyFinalColors();
            Runnable onEnd = m_onEnd;
            m_onEnd = null;
            if (onEnd != null) {
                onEnd.run();
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
    }

    /** The view's colours at the end. */
    protected void applyFinalColors() {
    }
}
