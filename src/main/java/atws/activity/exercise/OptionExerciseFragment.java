/*
 * Fragment for the option exercise screen. It reuses the subscription registered under
 * SubscriptionKeys.OPTION_EXERCISE or creates one, and on every call sets that subscription's
 * conidExchange from the fragment arguments. It also supplies the privacy-mode warning text and
 * dialog id.
 */
package atws.activity.exercise;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.resources.ResourceStrings;

public class OptionExerciseFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {


    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle arguments) {
        OptionExerciseSubscription s = (OptionExerciseSubscription) locateSubscription(SubscriptionKeys.OPTION_EXERCISE);
        if( s != null ) {
            s = (OptionExerciseSubscription) s;
        } else {
            s = new OptionExerciseSubscription(SubscriptionKeys.OPTION_EXERCISE);

        }

        // Arguments must be set, as OptionExerciseActivity does from the intent extras. The value
        // is written even to a reused subscription, so it always follows the current arguments.
        Bundle fragmentBundle = getArguments();
        String conidExchange = fragmentBundle.getString("atws.activity.conidExchange");

        s.setConidExchange(conidExchange);
        return s;
    }


    @Override
    protected String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, new Object[]{ResourceStrings.getString(R.string.EXERCISE_LAPSE)});
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 173;
    }

}
