/*
 * Hosts ConfigurationFragment as the single fragment of the configuration screen.
 * startConfigurationActivityForResult starts the activity with REQUEST_CODE, a nav-menu flag and
 * an optional preference key. onCreateGuarded reads the key and picks a hamburger or back toolbar
 * icon, and the next onResumeGuarded scrolls the fragment to that preference once. Dialog creation
 * and auto-reconnect syncing are forwarded to the fragment, and the nav button either opens the
 * menu or goes back, depending on fromNavMenu().
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavMenuHost;
import atws.app.R;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ViewUtils;

public class ConfigurationActivity extends BaseSingleFragmentActivity implements NavMenuHost, PortfolioViewportHost {
    public static final int REQUEST_CODE = 112;
    private static final String CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE = "CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE";
    /**
     * A null fragment casts to null; any other ActivityListener type throws ClassCastException.
     */
    private static ConfigurationFragment configurationFragment(ActivityListener fragment) { return (ConfigurationFragment)fragment; }
    private String m_preferenceToScrollTo;

    public static void startConfigurationActivityForResult(Activity activity, String preferenceToScrollTo, boolean fromNavMenu) {
        Intent intent = new Intent(activity, ConfigurationActivity.class)
                .putExtra("from_nav_menu", fromNavMenu)
                .putExtra(CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE, preferenceToScrollTo);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override protected int getThemeId() {
        return ViewUtils.isDarkTheme()
                ? R.style.NewTwsConfigThemeDark
                : R.style.NewTwsConfigTheme;
    }

    @Override
    protected void preOnCreateGuarded(Bundle savedInstanceState) {
        LanguageManager.applySavedLocale(this);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Read from the intent on each create, so a recreated activity scrolls again.
        m_preferenceToScrollTo = getIntent().getStringExtra(CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE);
        getTwsToolbar().setNavigationType(fromNavMenu() ? TwsToolbar.NavigationType.HAMBURGER : TwsToolbar.NavigationType.BACK);
    }

    @Override
    protected ActivityListener createFragment() {
        return new ConfigurationFragment();
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_preferenceToScrollTo != null) {
            scrollToPreference(m_preferenceToScrollTo);
            // Cleared after the first scroll so later resumes keep the user's position.
            m_preferenceToScrollTo = null;
        }
    }

    protected void scrollToPreference(String prefKey) {
        configurationFragment(fragment()).scrollToPreference(prefKey);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Assumes the fragment already exists when a dialog is requested.
        return configurationFragment(fragment()).onCreateDialog(id);
    }

    public void syncAutoReconnectPreference() {
        ConfigurationFragment fragment = configurationFragment(fragment());
        // The null check works because the cast helper passes null through.
        if (fragment != null) {
            fragment.syncRequiredPreference();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        if (fromNavMenu()) {
            super.onNavMenuClick(view);
        } else {
            // When not opened from the nav menu, the nav button acts as a plain back press.
            super.onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        // The screen counts as a navigation root only when it was opened from the nav menu.
        return fromNavMenu();
    }
}
