/*
 * Fragment for the fundamentals screen whose only change is to create a
 * FundamentalsWebAppSubscription under the key from createSubscriptionKey.
 */
package atws.activity.webdrv.restapiwebapp.fundamentals;

import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;

public class FundamentalsWebAppFragment extends RestWebAppFragment {

    @Override
    protected RestWebAppSubscription newSubscriptionInstance() {
        return new FundamentalsWebAppSubscription(createSubscriptionKey());
    }
}
