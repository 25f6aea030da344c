/*
 * Calls onRepeat again and again while a view is held. The calls come faster the longer the press
 * lasts or the farther the finger slides outside the view. Ticks come from one daemon Timer shared
 * by the listeners, and each tick runs a RepeatTask on the timer thread, which posts onRepeat back
 * to the view's thread. touchEnded is set on the UI thread and stops repeats that are already
 * queued.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import utils.AppLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class RepeatTouchListener implements View.OnTouchListener {
    /**
     * The timer is held weakly, so it is reused while any listener keeps it in its timer field.
     */
    private static WeakReference<Timer> sharedTimerRef;
    private static int thresholdPx = -1;    // area start making repeat acceleration outside of touch point
    private Rect hitRect = new Rect();
    private boolean touchEnded;
    private final Timer timer = obtainTimer();
    private RepeatTask activeTask;

    public abstract void onRepeat(View v);

    private static Timer obtainTimer() {
        if (sharedTimerRef != null) {
            Timer t = sharedTimerRef.get();
            if (t != null) {
                return t;
            }
        }
        Timer newOne = new Timer("Repeatable touch listener", true);
        sharedTimerRef = new WeakReference<>(newOne);
        return newOne;
    }

    /**
     * Gives the distance from p to the span [a, b] along one axis, or 0 when p lies strictly
     * inside. Example: a=100, b=200, p=250 gives da=-150 and db=50, so the result is 50.
     */
    private int axisDistance(int a, int b, int p) {
        int da = a - p;
        int db = p - b;

        if (da < 0 && db < 0) {
            return 0;
        } else if (da > 0 && db > 0) {
            return Math.min(da, db);
        }
        return Math.max(da, db);
    }

    private int distanceToRect(Rect r, int x, int y) {
        int dx = axisDistance(r.left, r.right, x);
        int dy = axisDistance(r.top, r.bottom, y);

        double hypo = Math.sqrt(dx * dx + dy * dy);
        return (int) hypo;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getVisibility() != View.VISIBLE) {
            int action = event.getAction();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && activeTask != null) {
                touchEnded = true;
                activeTask.cancel();
            }
            return false;
        }
        // This is computed once from the first view's display metrics and then shared by all
        // listeners.
        if (thresholdPx == -1) {
            thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, v.getResources().getDisplayMetrics());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchEnded = false;
                if (activeTask != null) {
                    activeTask.cancel();
                }
                // Ticks come every 100 ms after a 250 ms delay, so repeats fire at 750 ms and then
                // after gaps of 500, 400, 300 and 200 ms, and finally on every tick.
                activeTask = new RepeatTask(v, 5, true);
                timer.schedule(activeTask, 250, 100);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEnded = true;
                activeTask.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                touchEnded = false;
                v.getHitRect(hitRect);
                // Touch coordinates are relative to the view while the hit rect is in parent
                // coordinates, so the view's left and top are added.
                if (!hitRect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                    // Sliding outside the view stops the time-based speed-up, and from then on the
                    // distance alone sets the rate.
                    if (activeTask.accelerate) {
                        activeTask.accelerate = false;
                    }
                    int distanceToHit = distanceToRect(hitRect, (int) event.getX() + +v.getLeft(), (int) event.getY() + +v.getTop());
                    int clipped;
                    // A distance of 0 is raised to 1 so that the division below cannot divide by
                    // zero.
                    if (distanceToHit == 0) {
                        clipped = 1;
                    } else  {
                        clipped = distanceToHit;
                    }
                    // the farther the finger is from the view, the shorter the gap between repeats
                    int repeatInterval = Math.min(thresholdPx / clipped, 5);
                    // Example: with thresholdPx 400, a finger 100 px away gives 4, a repeat every
                    // 500 ms; at 500 px it gives 0, a repeat on every tick; at 50 px it is capped
                    // at 5.
                    if (activeTask.repeatCount != repeatInterval) {
                        activeTask.repeatCount = repeatInterval;
                    }
                }
                break;
            default:
                touchEnded = true;
                activeTask.cancel();
                AppLog.e("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
        }
        return false;
    }

    private class RepeatTask extends TimerTask {
        private int tickCount = 0;
        private final View view;
        public volatile boolean accelerate;
        public volatile int repeatCount;

        public RepeatTask(View v, int repeatInterval, final boolean accelerate) {
            view = v;
            repeatCount = repeatInterval;
            this.accelerate = accelerate;
        }

        @Override
        public void run() {
            // A repeat fires every repeatCount + 1 ticks. repeatCount and accelerate are volatile
            // because the UI thread changes them during a move.
            if (tickCount++ >= repeatCount) {
                tickCount = 0;
                if (accelerate) {
                    repeatCount = Math.max(repeatCount - 1, 0);
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked on the UI thread, so repeats that were already posted
                        // when the touch ended are dropped.
                        if (!touchEnded) {
                            onRepeat(view);
                        }
                    }
                });
            }
        }
    }
}
