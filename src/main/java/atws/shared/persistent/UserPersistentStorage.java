package atws.shared.persistent;

import android.content.Context;

import java.util.List;

import atws.shared.app.AccountInfo;
import atws.shared.app.AppHolder;

/**
 * The storage of the logged-in user's own settings and watchlist pages. Null while no user is logged in.
 */
public class UserPersistentStorage extends PersistentSettings2 {

    private static UserPersistentStorage s_instance;

    private final String m_user;
    private int m_pagesVersion;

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

    /** The stored pages changed: the pages' version goes up, so readers holding old pages know to read again. */
    public synchronized void notifyPagesChanged() {
        m_pagesVersion++;
    }

}
