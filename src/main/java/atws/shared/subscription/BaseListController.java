package atws.shared.subscription;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.control.Control;
import account.Account;
import atws.activity.base.ActivityListener;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import model.ActivityModel;

/**
 * Data side of a list screen (news headlines, ...): the items loaded so far, kept under a cache key
 * that tells which list they belong to, and the view that shows them. The headlines come from the
 * server (type "nh": the contract of the data model, or with none the contracts held in the
 * account; one block per headline starting at ID, with TITLE, SOURCE, TIME and SYMBOL).
 */
public abstract class BaseListController<T extends Activity> extends BaseSubscription<T> {
    public static final String HEADLINES = "nh";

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

    /** Loads the headlines; the views are bound to them once they are here. */
    @Override
    protected void subscribe() {
        super.subscribe();
        ActivityModel model = getDataModel();
        final String key = getCacheKey();
        requestHeadlines(model != null ? model.getConidExchange() : null, cacheKeySuffix(), m_types, items -> postToUi(() -> {
            m_items.clear();
            m_items.addAll(items);
            m_loadedKey = key;
            for (ActivityListener l : getListeners()) {
                bindView(l);
            }
        }));
    }

    /**
     * Asks for the headlines of the contract (or, with none, of the account's contracts); the
     * callback gets them, on the channel's thread, as the lines of a list (title, details, id).
     */
    public static void requestHeadlines(String conidEx, String account, String types, final Consumer<List<String[]>> callback) {
        MessageRequest request = new MessageRequest(HEADLINES);
        request.addStandardTags();
        request.add(FieldKeys.CONID_EX.create(conidEx));
        request.add(FieldKeys.ACCOUNT.create(account));
        request.add(FieldKeys.CATEGORY.create(types));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                final List<String[]> items = new ArrayList<>();
                for (MessageBlock b : MessageParser.parse(FieldKeys.ID.getKey(), message.getBody())) {
                    items.add(new String[]{FieldKeys.TITLE.get(b), FieldKeys.SYMBOL.get(b) + " \u00B7 " + FieldKeys.SOURCE.get(b) + " \u00B7 " + FieldKeys.TIME.get(b), FieldKeys.ID.get(b)});
                }
                callback.accept(items);
            }
        });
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
