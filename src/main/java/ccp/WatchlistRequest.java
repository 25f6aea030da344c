package ccp;

import java.util.Collections;
import java.util.List;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * A request to the cloud storage of watchlists ("wl"): ACTION, then one block per watchlist (ID,
 * SERVER_NAME, HASH, PARAMS; list, get and remove requests send only ID and HASH). The reply echoes
 * ACTION and lists the watchlists the same way, with TYPE_CODE (bit 1: read-only).
 */
public class WatchlistRequest extends MessageRequest {
    public static final String TYPE = "wl";

    public enum WatchlistAction {
        INIT_SETUP("I"),
        LIST_WATCHLIST("L"),
        GET_AND_SUBSCRIBE("G"),
        SNAPSHOT("N"),
        SUBSCRIBE("S"),
        SAVE("V"),
        UPGRADE("U"),
        REMOVE("R"),
        UNSUBSCRIBE("X");

        private final String m_code;

        WatchlistAction(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }

        public boolean isInitialSetup() {
            return this == INIT_SETUP;
        }

        /** After these the current watchlist is subscribed again. */
        public boolean isSubscribe() {
            return this == SUBSCRIBE || this == INIT_SETUP || this == LIST_WATCHLIST || this == UPGRADE;
        }

        /** Replies to requests that carried our own content keep the local state when merged. */
        public boolean keepsLocalState() {
            return this == SAVE || this == UPGRADE || this == SUBSCRIBE;
        }
    }

    private final WatchlistAction m_action;

    private WatchlistRequest(WatchlistAction action, List<? extends WatchlistItem> items, boolean content) {
        super(TYPE);
        m_action = action;
        addStandardTags();
        add(FieldKeys.ACTION.create(action.code()));
        addItems(this, items, content);
    }

    /** Adds one block per item: ID and HASH, with SERVER_NAME and PARAMS when content is wanted. */
    static void addItems(MessageRequest message, List<? extends WatchlistItem> items, boolean content) {
        for (WatchlistItem item : items) {
            message.add(FieldKeys.ID.create(item.getId() == null ? "" : item.getId()));
            if (content) {
                message.add(FieldKeys.SERVER_NAME.create(item.getName()));
            }
            message.add(FieldKeys.HASH.create(item.getHash()));
            if (content) {
                message.add(FieldKeys.PARAMS.create(item.getParams()));
            }
        }
    }

    public WatchlistAction getAction() {
        return m_action;
    }

    public static WatchlistRequest initialSetupMessage() {
        return new WatchlistRequest(WatchlistAction.INIT_SETUP, Collections.<WatchlistItem>emptyList(), false);
    }

    public static WatchlistRequest listMessage(List<WatchlistItem> items) {
        return new WatchlistRequest(WatchlistAction.LIST_WATCHLIST, items, false);
    }

    public static WatchlistRequest upgradeMessage(List<WatchlistItem> items) {
        return new WatchlistRequest(WatchlistAction.UPGRADE, items, true);
    }

    public static WatchlistRequest saveMessage(List<WatchlistItem> items) {
        return new WatchlistRequest(WatchlistAction.SAVE, items, true);
    }

    public static WatchlistRequest removeMessage(List<WatchlistItem> items) {
        return new WatchlistRequest(WatchlistAction.REMOVE, items, false);
    }

    public static WatchlistRequest getMessage(WatchlistItem item) {
        return new WatchlistRequest(WatchlistAction.GET_AND_SUBSCRIBE, Collections.singletonList(item), false);
    }

    public static WatchlistRequest snapshotMessage(WatchlistItem item) {
        return new WatchlistRequest(WatchlistAction.SNAPSHOT, Collections.singletonList(item), false);
    }

    /** Saves the item's content and subscribes to its changes. */
    public static WatchlistRequest subscribeMessage(WatchlistItem item) {
        return new WatchlistRequest(WatchlistAction.SUBSCRIBE, Collections.singletonList(item), true);
    }

    /** Stops the changes of the item that a get-and-subscribe asked for. */
    public static WatchlistRequest unsubscribeMessage(WatchlistItem item) {
        return new WatchlistRequest(WatchlistAction.UNSUBSCRIBE, Collections.singletonList(item), false);
    }

    /** The action of an ACTION code; null when unknown. */
    public static WatchlistAction fromString(String code) {
        for (WatchlistAction action : WatchlistAction.values()) {
            if (action.code().equals(code)) {
                return action;
            }
        }
        return null;
    }

    /** The read-only flag of a TYPE_CODE. */
    public static boolean typeFromCode(long typeCode) {
        return (typeCode & 1L) != 0;
    }

    public static boolean isPlaceholder(WatchlistItem item) {
        return item != null && item.isPlaceholder();
    }
}
