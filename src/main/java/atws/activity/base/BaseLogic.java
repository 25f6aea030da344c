package atws.activity.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import atws.shared.activity.base.BaseSubscription;

/**
 * BaseActivityLogic for a screen that is no BaseActivity (BaseConfigurationActivity): the screen
 * tells it through Callbacks what it is and has.
 */
public class BaseLogic extends BaseActivityLogic {

    /** What the screen tells its logic. */
    public interface Callbacks {
        Activity activity();

        BaseSubscription<?> subscription();

        /** Null for a screen that is no BaseActivity. */
        BaseActivity baseActivity();

        boolean supportsNavMenu();

        boolean supportsToolbar();
    }

    private final Callbacks m_callbacks;

    public BaseLogic(final Callbacks callbacks) {
        super(new Host() {
            @Override public Activity getActivity() {
                return callbacks.activity();
            }

            @Override public BaseActivity<?> getBaseActivity() {
                return callbacks.baseActivity();
            }

            @Override public BaseSubscription<?> getSubscription() {
                return callbacks.subscription();
            }

            @Override public boolean isTransparent() {
                return false;
            }

            @Override public boolean supportsTheming() {
                return false;
            }
        });
        m_callbacks = callbacks;
    }

    /** The screen's content: in the navigation drawer when the screen has a navigation menu, else as it is. */
    public View wrapContentView(View view, AppCompatActivity activity) {
        return m_callbacks.supportsNavMenu() ? wrapContent(view, null, activity) : view;
    }

    public View wrapContentView(int layoutResId, AppCompatActivity activity) {
        return wrapContentView(activity.getLayoutInflater().inflate(layoutResId, null), activity);
    }

    public View wrapContentView(View view, AppCompatActivity activity, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        return wrapContentView(view, activity);
    }
}
