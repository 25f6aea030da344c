package atws.shared.persistent;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.SubscriptionKeys;
import atws.shared.app.AccountInfo;
import atws.shared.app.AppHolder;
import atws.shared.util.ViewUtils;

/**
 * The storage of the logged-in user's own settings and watchlist pages. Null while no user is logged in.
 */
public class UserPersistentStorage extends PersistentSettings2 {

    private static UserPersistentStorage s_instance;

    private final String m_user;

    private UserPersistentStorage(Context context, String user) {
        super(context, user);
        m_user = user;
    }

    /** The current user's storage, or null when no user is logged in. */
    public static synchronized UserPersistentStorage instance() {
        String user = AccountInfo.getCurrentUser();
        if (user == null || AppHolder.instance() == null) {
            return null;
        }
        if (s_instance == null || !s_instance.m_user.equals(user)) {
            s_instance = new UserPersistentStorage(AppHolder.instance().getContext(), user);
        }
        return s_instance;
    }

    /** A new application object starts a new process: the storage of an earlier one (its context) is not kept. */
    public static synchronized void clear() {
        s_instance = null;
    }

    /** Stores the pages (with reset, they replace everything stored, sync state included) and runs onSaved. */
    public void savePages(List<WatchlistPage> pages, boolean reset, Runnable onSaved) {
        if (reset) {
            setCurrentPage(0);
        }
        savePages(pages, onSaved);
    }

    /**
     * The stored pages changed (the cloud answered): the quotes screen reads them again, and shows them when it is in
     * front; the pages the user changed and has yet to store keep the change (it stores them when it pauses).
     */
    public void notifyPagesChanged() {
        final QuotesSubscription quotes = SubscriptionKeys.getQuotesSubscription();
        if (quotes != null) {
            ViewUtils.runOnUiThread(() -> {
                if (instance() != this) {
                    return; // the user logged out meanwhile: nothing of hers is read or shown
                }
                String shown = quotes.getSorter().getPageName(quotes.getSorter().getCurrentPage());
                quotes.reloadPages(false);
                quotes.getSorter().setCurrentIndex(quotes.getSorter().indexOfPage(shown)); // the page the user shows stays shown
                Activity activity = AppHolder.instance().getCurrentActivity();
                if (activity instanceof QuotesActivity) {
                    ((QuotesActivity) activity).refreshIfNeeded();
                }
            });
        }
    }

}
