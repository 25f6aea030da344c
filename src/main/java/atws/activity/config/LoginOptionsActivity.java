package atws.activity.config;

import atws.activity.base.ActivityListener;

/**
 * The settings that can be changed before logging in: the configuration screen opened from the
 * login screen.
 */
public class LoginOptionsActivity extends ConfigurationActivity {
    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    protected ActivityListener createFragment() {
        return new LoginOptionsFragment();
    }
}
