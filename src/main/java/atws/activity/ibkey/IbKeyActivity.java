package atws.activity.ibkey;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

import com.ib.ibkey.IbKeyLogger;

import java.util.Collections;
import java.util.List;

/**
 * Activity of an authenticator screen: hosts the screen's controller, which puts its fragments
 * into the activity's content container, and hands it the lifecycle and back presses.
 */
public abstract class IbKeyActivity<C extends IbKeyFragmentController> extends BaseActivity<BaseSubscription<?>> implements ConfigItemsHost {
    public static final IbKeyLogger LOG = new IbKeyLogger("IbKeyActivity");

    private static final String TITLE = "atws.ibkey.activity.title";

    private C m_controller;

    protected abstract C createController(Bundle savedInstanceState, IbKeyActivity activity, int containerId);

    public C controller() {
        return m_controller;
    }

    /** The screen's menu items; none by default. */
    @Override
    public List<ConfigItem<? extends Object>> configItemsList() {
        return Collections.emptyList();
    }

    /** A screen whose toolbar shows the drawer's button has the drawer, once logged in. */
    @Override
    protected boolean showNavMenu() {
        return getTwsToolbar() != null && getTwsToolbar().getNavigationType() == TwsToolbar.NavigationType.HAMBURGER
                && AppInstance.instance().isNavMenuAvailable();
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int getThemeId() {
        return ViewUtils.isDarkTheme() ? R.style.IbKeyThemeDarkTransparentTitle : R.style.IbKeyThemeLightTransparentTitle;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.ibkey_activity);
        // A step that keeps the screen's title (an alert with none of its own) keeps it after a rebuild too.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getCharSequence(TITLE));
        }
        m_controller = createController(savedInstanceState, this, R.id.ibkey_content);
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_controller != null) {
            m_controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (m_controller != null) {
            m_controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (m_controller != null) {
            m_controller.onDestroy(isFinishing());
        }
        super.onDestroy();
    }

    /** Results of activities the controller started, e.g. the check camera. */
    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        if (m_controller != null) {
            m_controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putCharSequence(TITLE, getTitle());
        if (m_controller != null) {
            m_controller.onSaveInstanceState(outState);
        }
    }

    /** The screen runs in a task of its own, which closes with it. */
    protected boolean runInSeparateTask() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        if (runInSeparateTask() && isTaskRoot()) {
            finishAndRemoveTask();
        }
    }

    @Override
    public void onBackPressed() {
        IbKeyFragmentController.PinResult result = m_controller == null ? IbKeyFragmentController.PinResult.NOTHANDLED_AND_BACK : m_controller.handleBack();
        if (result.allowsBack) {
            super.onBackPressed();
        }
    }
}
