package atws.activity.config;

import app.control.Control;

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

    /** A release build offers only the production options. */
    @Override
    protected ActivityListener createFragment() {
        return Control.isReleaseBuild() ? new ProdLoginOptionsFragment() : new LoginOptionsFragment();
    }
}
