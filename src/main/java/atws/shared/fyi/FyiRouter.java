package atws.shared.fyi;

import android.app.Activity;
import android.content.Intent;

/**
 * Looks at the intents the screens start: one that opens an FYI notification marks it read, here
 * and on the server.
 */
public class FyiRouter {

    public static final String FYI_ID_EXTRA = "atws.fyi.id";

    public static void route(Activity from, Intent intent) {
        if (intent != null && intent.hasExtra(FYI_ID_EXTRA)) {
            FyiUnreadCounter counter = FyiUnreadCounter.instance();
            counter.setCount(counter.getCount() - 1);
            FyiController.instance().markRead(intent.getStringExtra(FYI_ID_EXTRA));
            intent.removeExtra(FYI_ID_EXTRA);
        }
    }
}
