/*
 * Base activity for configuration screens. onCreate applies the saved locale and theme, then
 * checks ConfigItemsHelper. When the screen is allowed, it creates a BaseLogic with fixed
 * callbacks, lets the subclass set its content and calls onCreateGuarded. Otherwise it either
 * restarts through CrashHandler or hands off to handleNotAllowed. Later lifecycle, dialog and key
 * callbacks forward to m_logic and record marks in m_states. setContentView wraps the view through
 * m_logic when the subclass is a PortfolioViewportHost.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseLogic;
import atws.activity.base.KeyHandlingHost;
import atws.activity.base.PaperDisclaimerHost;
import atws.activity.base.ServiceActivity;
import atws.app.R;
import atws.app.UiThread;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.ActivityStates;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

public abstract class BaseConfigurationActivity extends AppCompatActivity implements PaperDisclaimerHost, KeyHandlingHost, ServiceActivity {
    /**
     * Records lifecycle marks: resumed, paused, saved and destroyed.
     */
    private final ActivityStates m_states = new ActivityStates();

    protected abstract void setupConfigContentView();

    @Override
    public UiThread service() {
        // Valid only after onCreate took the allowed path; otherwise m_logic is null.
        return m_logic.getService();
    }

    @Override
    public ActivityStates states() {
        return m_states;
    }

    @Override
    public BaseLogic baseLogic() {
        return m_logic;
    }

    /**
     * Override it to run the code once the app is known to be configured.
     */
    protected abstract void onCreateGuarded(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle icicle) {
        // Locale and theme are applied before super.onCreate and before any content view, so the
        // views inflated later pick them up.
        LanguageManager.applySavedLocale(this);
        setTheme(ViewUtils.isDarkTheme()
                ? R.style.NewTwsConfigThemeDark
                : R.style.NewTwsConfigTheme);
        super.onCreate(icicle);
        if (ConfigItemsHelper.isAllowedToShow(this)) {
            // The callbacks give BaseLogic this activity, the EMPTY subscription, no BaseActivity,
            // and no nav menu or toolbar support.
            m_logic = new BaseLogic(new BaseLogic.Callbacks() {
                @Override
                public Activity activity() {
                    return BaseConfigurationActivity.this;
                }

                @Override
                public BaseSubscription<?> subscription() {
                    return BaseSubscription.EMPTY;
                }

                @Override
                public BaseActivity baseActivity() {
                    return null;
                }

                @Override
                public boolean supportsNavMenu() {
                    return false;
                }

                @Override
                public boolean supportsToolbar() {
                    return false;
                }
            });
            // Runs after m_logic is assigned so the setContentView overrides below can wrap the
            // layout, and before onCreateGuarded so subclasses find their views.
            setupConfigContentView();

            onCreateGuarded(icicle);
        } else if (CrashHandler.shouldReportCrash()) {
            CrashHandler.getInstance();
            // This path finishes the activity without creating m_logic or calling onCreateGuarded.
            CrashHandler.restartNow(true);
            finish();
        } else {
            ConfigItemsHelper.handleNotAllowed(this);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Wrapping needs both the PortfolioViewportHost marker and an existing m_logic; otherwise
        // the layout is set unwrapped.
        if (this instanceof PortfolioViewportHost) {
            if (m_logic != null) {
                super.setContentView(m_logic.wrapContentView(layoutResId, this));
                return;
            }
        }
        super.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        if (this instanceof PortfolioViewportHost) {
            if (m_logic != null) {
                super.setContentView(m_logic.wrapContentView(view, this));
                return;
            }
        }
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (this instanceof PortfolioViewportHost) {
            if (m_logic != null) {
                super.setContentView(m_logic.wrapContentView(view, this, params));
                return;
            }
        }
        super.setContentView(view, params);
    }

    @Override
    protected void onDestroy() {
        // m_logic exists only if onCreate took the allowed path, hence the null check here and in
        // the other callbacks.
        if (m_logic != null) {
            m_logic.onDestroyed();
        }
        super.onDestroy();
        m_states.markDestroyed();
    }

    @Override
    protected final void onResume() {
        m_states.markResumed();
        super.onResume();
        if (ConfigItemsHelper.isAllowedToShow(this)) {
            onResumeGuarded();
        } else {
            ConfigItemsHelper.handleNotAllowed(this);
        }
    }

    protected void onResumeGuarded() {
        // Also records this class as the main activity class in the user storage, when that
        // storage exists.
        m_logic.onResumed();
        PersistentSettings2 settings = UserPersistentStorage.instance();
        if (settings != null) {
            settings.setMainActivityClass(getClass());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            m_logic.onPostResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_states.markPaused();
        if (m_logic != null) {
            m_logic.onPaused();
            // State is saved on every pause, right after m_logic is told about the pause.
            m_logic.onSaveState();
        }
    }

    /**
     * Delegates to onCreateDialogAct so that sub-classes can override it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialogAct(id);
    }

    public Dialog onCreateDialogAct(int id) {
        Dialog dialog = m_logic.createDialog(id, null);
        // m_logic gets the first chance to build the dialog; a null result falls back to the
        // platform default.
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int i, Bundle bundle) {
        Dialog dialog = m_logic.createDialog(i, bundle);
        return dialog == null ? super.onCreateDialog(i, bundle) : dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);
        // The base is called with the two-argument form; the args bundle reaches only m_logic.
        m_logic.prepareDialog(id, dialog, args);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.m_states.markSaved();
        if (this.m_logic != null) {
            this.m_logic.onSaveState();
        }
        BaseActivity.addFakeValue(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys go to m_logic first; its result is ignored and default handling still runs.
        m_logic.handleKey(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        if (m_logic != null && !m_logic.needsPaperAccountDisclaimer(this)) {
            m_logic.showPaperAccountDisclaimer(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!BaseActivity.isKeyDownAllowed(keyCode, this, this, m_logic.getNavigationDrawer())) {
            // Returning true consumes the key, so the platform never sees a key-down that
            // isKeyDownAllowed rejects.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created in onCreate only on the allowed path; it stays null otherwise.
     */
    private BaseLogic m_logic;
}
