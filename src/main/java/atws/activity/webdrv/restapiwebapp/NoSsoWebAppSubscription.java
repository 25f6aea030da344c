package atws.activity.webdrv.restapiwebapp;

import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.WebDrivenContext;

/**
 * Web app processor with the request queue disabled.
 */
public class NoSsoWebAppSubscription extends WebAppProcessor {

    public NoSsoWebAppSubscription(WebDrivenContext context) {
        super(context);
    }

    /**
     * Disables the request queue for this processor; everything else is inherited unchanged.
     */
    @Override
    protected boolean isQueueEnabled() {
        return false;
    }
}
