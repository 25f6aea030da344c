package atws.activity.config;

/**
 * The settings that can be changed before logging in: the configuration screen opened from the
 * login screen.
 */
public class LoginOptionsActivity extends ConfigurationActivity {
    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
