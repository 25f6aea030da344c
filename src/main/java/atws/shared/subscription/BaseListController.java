package atws.shared.subscription;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import account.Account;
import atws.activity.base.ActivityListener;
import atws.shared.activity.base.BaseSubscription;
import model.ActivityModel;

/**
 * Data side of a list screen (news headlines, ...): the items loaded so far, kept under a cache key
 * that tells which list they belong to, and the view that shows them.
 */
public abstract class BaseListController<T extends Activity> extends BaseSubscription<T> {
    /**
     * Kinds of news lists.
     */
    public enum ListType {
        NEWS,
        REPORTS
    }

    private final List<String[]> m_items = new ArrayList<>();
    private String m_types;
    private String m_loadedKey;

    protected BaseListController(SubscriptionKey key) {
        super(key);
    }

    public abstract int getViewType();

    public abstract String getCacheKey();

    protected abstract void onCleared();

    public abstract ActivityModel getDataModel();

    public abstract String getTypeSuffix();

    public abstract int getLoadMoreTextId();

    /**
     * Reads the list kinds once the subclass has its own state.
     */
    protected void initTypes() {
        m_types = getTypeSuffix();
    }

    /**
     * The selected account: a list is kept per account.
     */
    protected String cacheKeySuffix() {
        Account account = Control.getInstance().getSelectedAccount();
        return account == null ? "" : account.getId();
    }

    /**
     * Lines of the list (title, then details).
     */
    public List<String[]> getItems() {
        return m_items;
    }

    public void clear() {
        m_items.clear();
        m_loadedKey = null;
        onCleared();
    }

    protected void bindView(ActivityListener listener) {
    }

    protected void unbindView(ActivityListener listener) {
    }

    @Override
    protected void bindFragment(ActivityListener fragment) {
        bindView(fragment);
    }

    @Override
    protected void unbindFragment(ActivityListener fragment) {
        unbindView(fragment);
    }
}
