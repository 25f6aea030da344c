package atws.ibkey.sdsa;

import android.app.Activity;
import android.content.Intent;

import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;

/**
 * Intents of the second-factor step of login answered by this device's authenticator.
 */
public class SdsaIntents {
    /**
     * The challenge screen for the login's challenge. A user with several second factors may
     * switch device there; read-only login is offered unless the login came from enrollment.
     */
    public static Intent createIntent(String challenge, boolean hasMultipleTokens, String verifier, boolean fromEnrollActivity, Activity activity) {
        Intent intent = new Intent(activity, IbKeyChallengeActivity.class);
        intent.putExtra("atws.auth.challenge", challenge == null ? "" : challenge);
        intent.putExtra("atws.auth.verifier", verifier);
        intent.putExtra("atws.auth.multiplesecondfactor", hasMultipleTokens);
        intent.putExtra("atws.form.login.ro", !fromEnrollActivity);
        return intent;
    }

    /** The landing screen that offers the second-factor options. */
    public static void showLanding(Activity activity) {
        activity.startActivity(new Intent(activity, IbKeyLandingActivity.class));
    }
}
