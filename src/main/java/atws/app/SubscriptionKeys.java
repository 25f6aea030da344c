/*
 * Names the screens' subscriptions with shared key constants and sends lookups, registrations and
 * removals of subscriptions to the single SubscriptionMgr instance, so callers need not reach the
 * manager directly. A separate set collects keys passed to register(key), with no subscription
 * attached to them. The typed getters give other screens the quotes, combo and portfolio
 * subscriptions: getQuotesSubscription scans the manager's subscriptions by type, while the combo
 * lookup and the portfolio removal work by key.
 */
package atws.app;

import java.util.LinkedHashSet;
import java.util.Set;

import atws.activity.combo.ComboSubscription;
import atws.activity.quotes.QuotesSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionMgr;

/**
 * The keys of the app's screens' subscriptions, and the registry the screens find their subscription in (the
 * subscription manager), with shortcuts for the subscriptions other screens look for.
 */
public class SubscriptionKeys {

    /**
     * Each key is its own object built from a name string; find and the manager's removal by key
     * are given these constants.
     */
    public static final BaseSubscription.SubscriptionKey ACCOUNT = new BaseSubscription.SubscriptionKey("ACCOUNT");
    public static final BaseSubscription.SubscriptionKey CONVERTER = new BaseSubscription.SubscriptionKey("CONVERTER");
    public static final BaseSubscription.SubscriptionKey DEBUG_PING = new BaseSubscription.SubscriptionKey("DEBUG_PING");
    public static final BaseSubscription.SubscriptionKey HOMEPAGE = new BaseSubscription.SubscriptionKey("HOMEPAGE");
    public static final BaseSubscription.SubscriptionKey IBBOT = new BaseSubscription.SubscriptionKey("IBBOT");
    public static final BaseSubscription.SubscriptionKey NEWS_AND_VIDEO = new BaseSubscription.SubscriptionKey("NEWS_AND_VIDEO");
    public static final BaseSubscription.SubscriptionKey NEWS_DETAILS = new BaseSubscription.SubscriptionKey("NEWS_DETAILS");
    public static final BaseSubscription.SubscriptionKey PORTFOLIO = new BaseSubscription.SubscriptionKey("PORTFOLIO");
    public static final BaseSubscription.SubscriptionKey SCANNERS_LIBRARY = new BaseSubscription.SubscriptionKey("SCANNERS_LIBRARY");
    public static final BaseSubscription.SubscriptionKey SWIFT_ORDER = new BaseSubscription.SubscriptionKey("SWIFT_ORDER");
    public static final BaseSubscription.SubscriptionKey TRADES = new BaseSubscription.SubscriptionKey("TRADES");
    public static final BaseSubscription.SubscriptionKey TRADE_DETAILS = new BaseSubscription.SubscriptionKey("TRADE_DETAILS");
    public static final BaseSubscription.SubscriptionKey BOOK_TRADER = new BaseSubscription.SubscriptionKey("BOOK_TRADER");
    public static final BaseSubscription.SubscriptionKey BOOK_TRADER_ORDER_ENTRY = new BaseSubscription.SubscriptionKey("BOOK_TRADER_ORDER_ENTRY");
    public static final BaseSubscription.SubscriptionKey BOOK_TRADER_MODIFY_ORDER = new BaseSubscription.SubscriptionKey("BOOK_TRADER_MODIFY_ORDER");
    public static final BaseSubscription.SubscriptionKey TRADING_SETTINGS = new BaseSubscription.SubscriptionKey("TRADING_SETTINGS");
    public static final BaseSubscription.SubscriptionKey WATCHLIST_LIBRARY = new BaseSubscription.SubscriptionKey("WATCHLIST_LIBRARY");
    public static final BaseSubscription.SubscriptionKey QUOTES = new BaseSubscription.SubscriptionKey("QUOTES");
    public static final BaseSubscription.SubscriptionKey CLOSE_ALL_POSITIONS = new BaseSubscription.SubscriptionKey("CLOSE_ALL_POSITIONS");
    public static final BaseSubscription.SubscriptionKey OPTION_EXERCISE_LIST = new BaseSubscription.SubscriptionKey("OPTION_EXERCISE_LIST");
    public static final BaseSubscription.SubscriptionKey COMBO = new BaseSubscription.SubscriptionKey("COMBO");
    public static final BaseSubscription.SubscriptionKey OPTION_EXERCISE = new BaseSubscription.SubscriptionKey("OPTION_EXERCISE");
    public static final BaseSubscription.SubscriptionKey COLUMNS_CHOOSER = new BaseSubscription.SubscriptionKey("COLUMNS_CHOOSER");
    public static final BaseSubscription.SubscriptionKey SCANNERS_LIST = new BaseSubscription.SubscriptionKey("SCANNERS_LIST");
    public static final BaseSubscription.SubscriptionKey CHART_PRICE_SELECT = new BaseSubscription.SubscriptionKey("CHART_PRICE_SELECT");
    public static final BaseSubscription.SubscriptionKey EXIT_STRATEGY = new BaseSubscription.SubscriptionKey("EXIT_STRATEGY");
    public static final BaseSubscription.SubscriptionKey SCANNER_QUOTES = new BaseSubscription.SubscriptionKey("SCANNER_QUOTES");
    public static final BaseSubscription.SubscriptionKey QUOTES_FROM_SCANNER = new BaseSubscription.SubscriptionKey("QUOTES_FROM_SCANNER");

    /** The keys of the quotes pages registered so far. */
    public static final Set<BaseSubscription.SubscriptionKey> keys = new LinkedHashSet<>();

    /**
     * The result is cast to whatever type the caller assigns it to; as the cast is erased, a
     * subscription of another type under the key fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseSubscription<?>> T find(BaseSubscription.SubscriptionKey key) {
        return (T) SubscriptionMgr.instance().findSubscription(key);
    }

    /**
     * Hands the subscription itself to the manager; unlike the key overload, it leaves the keys
     * set untouched.
     */
    public static void register(BaseSubscription<?> subscription) {
        SubscriptionMgr.instance().register(subscription);
    }

    /**
     * Only records the key in the insertion-ordered keys set; a key already there is not added
     * twice, and nothing is registered with the manager.
     */
    public static void register(BaseSubscription.SubscriptionKey key) {
        keys.add(key);
    }

    /**
     * Removes by subscription object, whereas setPortfolioSubscription uses the manager's removal
     * by key.
     */
    public static void remove(BaseSubscription<?> subscription) {
        SubscriptionMgr.instance().remove(subscription);
    }

    /** The newest watchlist screen's subscription (an older screen, of a session before a new login, lies beneath it). */
    public static QuotesSubscription getQuotesSubscription() {
        // Stays null when the manager holds no QuotesSubscription, and the caller then gets null.
        QuotesSubscription newest = null;
        // Every subscription is visited and the last QuotesSubscription in the manager's iteration
        // order wins: with A then B held, B is returned.
        for (BaseSubscription<?> s : SubscriptionMgr.instance().subscriptions()) {
            if (s instanceof QuotesSubscription) {
                newest = (QuotesSubscription) s;
            }
        }
        return newest;
    }

    public static ComboSubscription getComboSubscription() {
        // The result type is inferred from the return type, so find casts to ComboSubscription.
        return find(COMBO);
    }

    public static void removeComboSubscription(ComboSubscription subscription) {
        remove(subscription);
    }

    /**
     * Null means there is no object to remove, so the portfolio subscription is removed by the
     * PORTFOLIO key; otherwise the given one is registered.
     */
    public static void setPortfolioSubscription(BaseSubscription<?> subscription) {
        if (subscription != null) {
            register(subscription);
        } else {
            SubscriptionMgr.instance().remove(PORTFOLIO);
        }
    }

    /**
     * Registered like any other subscription, under whatever key the controller carries.
     */
    public static void setDebugPingController(BaseSubscription<?> controller) {
        register(controller);
    }
}
