package atws.activity.ibkey.enableuser;

import atws.activity.ibkey.challenge.IbKeyHelpActivity;

/**
 * Help on logging in with the authenticator as second factor, opened from the login screen.
 */
public class IbKeySecondAuthHelpActivity extends IbKeyHelpActivity {
}
