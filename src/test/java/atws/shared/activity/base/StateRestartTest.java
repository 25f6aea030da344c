package atws.shared.activity.base;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import atws.activity.login.LoginSteps;

@RunWith(RobolectricTestRunner.class)
public class StateRestartTest {

    /**
     * The login's second-factor step is started again with the device list while its code step still shows
     * (the user asked for another device before the new code's step came): the started step shows again.
     */
    @Test public void aStateStartedAgainWhileItShowsShowsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityBase<Activity> base = new ActivityBase<>(activity);
        AtomicInteger shows = new AtomicInteger();
        ActivityBase<Activity>.State state = base.new State() {
            @Override protected void doAction() {
            }

            @Override public void show() {
                shows.incrementAndGet();
            }

            @Override public void hide() {
            }
        };
        base.activityResumed(activity);
        state.start();
        assertTrue(LoginSteps.waitFor(() -> shows.get() == 1));
        state.start();
        assertTrue(LoginSteps.waitFor(() -> shows.get() == 2));
    }
}
