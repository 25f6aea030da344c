/*
 * Supplies the post trade web app screen with its own subscription type, built from the fragment's
 * subscription key.
 */
package atws.activity.webdrv.restapiwebapp.posttrade;

import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;

public class PostTradeWebAppFragment extends RestWebAppFragment {
    @Override
    protected RestWebAppSubscription newSubscriptionInstance() {
        return new PostTradeWebAppSubscription(createSubscriptionKey());
    }
}
