/*
 * Builds the items of an Android navigation drawer and handles taps on them, using the feature
 * flags, build type and session state in force when the menu is built. buildMenu adds each entry
 * through a small set of add helpers. Each helper creates a MenuItem with a sequential id, an
 * action view for a counter or a chevron, and a NavItem holding the Intent to run; the items map
 * joins the two by menu item id. onNavItemSelected looks up the tapped id in that map and branches
 * on the Intent's extras, and subclasses decide how fragments and activities are shown. When
 * listening, feature or web app changes run rebuildMenu on the UI thread, which clears the
 * generated items, resets the id counter and builds the menu again.
 */
package atws.activity.menu;

import account.Account;
import account.AccountManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import utils.AppLog;
import core.ClientSession;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.base.SingleFragmentMode;
import atws.activity.calendar.CalendarActivity;
import atws.activity.calendar.CalendarFragment;
import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.config.ConfigurationActivity;
import atws.activity.config.ConfigurationFragment;
import atws.activity.converter.ConverterActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.debug.DebugActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.homepage.HomepageActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.ibbot.IBBotFragment;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import atws.activity.links.AboutLinksActivity;
import atws.activity.links.AccountLinksActivity;
import atws.activity.links.LinksListActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.PortfolioNewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.privatelabel.PrivateLabelInfoActivity;
import atws.activity.quotes.QuotesFragment;
import atws.activity.rating.RatingActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.video.VideoActivity;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.app.AppInstance;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.ibkey.platform.IbKeyPlatformContext;
import atws.shared.analytics.AnalyticsTracker;
import atws.shared.analytics.FeedbackManager;
import atws.shared.app.ChatLegend;
import atws.shared.app.LogoutConfirmation;
import atws.shared.app.NotificationsLegend;
import atws.shared.fyi.FyiUnreadCounter;
import atws.shared.fyi.NotificationMode;
import atws.shared.app.AppHolder;
import atws.shared.ibpush.client.PushClient;
import atws.shared.trades.TradesContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.ChevronState;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.RowPredicate;
import atws.shared.util.ActivityIntentBuilder;
import atws.shared.util.PipUtil;
import atws.shared.util.SelectContractArgs;
import atws.shared.util.ViewUtils;

import app.control.AllowedFeatures;
import app.control.Control;
import app.control.DisconnectReason;
import app.control.StatusListener;

import com.google.android.material.navigation.NavigationView;

import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.RecoveryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import contract.ContractInfo;

/**
 * Navigation menu builder.
 */
public abstract class NavMenuBuilder implements StatusListener {

    /**
     * Inflates the action views and supplies the Context for every Intent the add helpers build.
     */
    private final LayoutInflater inflater;
    private final NavigationView navigationView;
    /**
     * Maps each generated menu item id, plus the footer group id used for logout, to the NavItem
     * that says what a tap does. It is cleared and refilled on each rebuild.
     */
    private final HashMap<Integer, NavItem> items = new HashMap<Integer, NavItem>();
    /**
     * Id for the next generated menu item. It starts at 1, goes up with each add, and rebuildMenu
     * resets it to 1 so the ids match a freshly cleared map.
     */
    private int nextItemId = 1;
    /**
     * The hosting activity. Its class decides which item starts checked, and it runs the UI-thread
     * rebuild and the logout dialog.
     */
    private final Activity activity;

    /**
     * Resolved once when the class loads and shared by every builder instance.
     */
    private static final String tradingAssistantTitle = ResourceStrings.getString(R.string.TRADING_ASSISTANT);
    private static final String portfolioNewsTitle = ResourceStrings.getString(R.string.PORTFOLIO_NEWS);
    private static final String notificationsTitle = ResourceStrings.getString(R.string.NOTIFICATIONS);

    /**
     * Shared sentinel Intent for section headers. onNavItemSelected recognises a header by
     * identity with this object, so it must never get extras or serve as a launchable item's
     * Intent.
     */
    public static final Intent emptyIntent = new Intent();

    /**
     * Registered both as a web app descriptor listener and, through onResult, as the feature-state
     * rebuild path. It posts the rebuild to the UI thread, because menu views may only be changed
     * there.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildMenu();
                }
            });
        }
    };

    /**
     * True when SingleFragmentMode is on. In that case launchFragmentOrActivity always starts an
     * activity, even for items that have a fragment class.
     */
    private final boolean collapseEnabled;

    /**
     * Records whether the constructor registered listeners, so unregisterListeners removes only
     * what was added.
     */
    private boolean listening;

    protected HashMap<Integer, NavItem> getItems() {
        return items;
    }

    /**
     * Builds the menu at once. When listening is true it also subscribes to feature-state results
     * and web app descriptor changes, and the owner must later call unregisterListeners.
     */
    NavMenuBuilder(Activity activity, NavigationView navigationView, boolean listening) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.navigationView = navigationView;

        // buildMenu reads inflater, activity and navigationView, so they are assigned before this
        // call.
        buildMenu(activity);
        collapseEnabled = SingleFragmentMode.isEnabled();

        this.listening = listening;
        if (listening) {
            Control.getInstance().getReadOnlyState().addListener(this);
            RestWebAppDescriptor.addListener(refreshRunnable);
        }
    }

    /**
     * Adds every item. Each item goes into the group named by its group id (trade, monitor, app
     * settings), and within a group the order of calls here is the display order. Conditional
     * items depend on flags and settings read at this moment, so a later change shows up only
     * after rebuildMenu. Logout is stored last under the footer group id, without creating a menu
     * item.
     */
    private void buildMenu(final Context context) {

        Control control = Control.getInstance();
        final AllowedFeatures features = control.getReadOnlyState();

        AppInstance application = AppInstance.instance();

        // Base extras that ask the target to collapse the stack when done. The order ticket copies
        // this bundle, so the base stays unchanged.
        Bundle bundle = new Bundle();
        bundle.putBoolean("atws.intent.collapse.stack.on.done", Boolean.TRUE);

        if (HomepageActivity.isHomePageAllowed()) {
            HomepageItem homepageCounter = new HomepageItem();
            // Integer.MAX_VALUE is passed as the group id. When no menu item has that id,
            // addFilteredMenuItem adds Home at the top level under that group instead of inside a
            // submenu. The HOMEPAGE_EXTRA extra makes onNavItemSelected record the homepage
            // analytics category before launching.
            addCounterActivityItem(ResourceStrings.getString(R.string.HOMEPAGE),
                    R.drawable.home,
                    homepageCounter,
                    HomepageActivity.class,
                    "HOMEPAGE_EXTRA",
                    "HOMEPAGE_EXTRA",
                    "Home page",
                    Integer.MAX_VALUE
            );
        }

        // order ticket: the contract picked opens its ticket
        //
        Bundle orderTicketExtras = new Bundle(bundle);
        // QueryContractActivity receives this class name as the screen to open once a contract is
        // picked.
        orderTicketExtras.putString("atws.selectcontract.redirect_to", OrderEditActivity.class.getName());
        addBundledActivityItem(ResourceStrings.getString(R.string.ORDER_TICKET),
                R.drawable.orderticket,
                QueryContractActivity.class,
                orderTicketExtras,
                "OrderTicket",
                R.id.trade_group);

        // Order wheel
        //
        if (hasSingleAccount() && isTradingAllowed() && !Control.getInstance().getReadOnlyState().isOrderWheelDisabled()) {
            // The order wheel is shown only with fewer than two accounts, unrestricted trading and
            // the wheel not disabled. FULLAUTH_EXTRA routes the tap through the
            // full-authentication check. It also lets FullAuthFilter tell this item apart from the
            // order ticket, which opens the same QueryContractActivity. The secType filter limits
            // the contract search to wheel and company-search types.
            Bundle orderWheelExtras = new Bundle();
            orderWheelExtras.putString("FULLAUTH_EXTRA", "FULLAUTH_EXTRA");
            orderWheelExtras.putBoolean("atws.intent.collapse.stack.on.done", Boolean.TRUE);
            orderWheelExtras.putString("atws.selectcontract.redirect_to", SwiftOrderActivity.class.getName());
            orderWheelExtras.putStringArray("atws.form.selectcontract.secTypeFilter", new String[] {ContractInfo.ORDER_WHEEL_TYPE.toString(), ContractInfo.COMPANY_SEARCH_TYPE.toString()});
            orderWheelExtras.putString("atws.form.selectcontract.companySearchSecTypes", ContractInfo.joinSecTypes(ContractInfo.companySearchSecTypes()));

            addBundledActivityItem(ResourceStrings.getString(R.string.ORDER_WHEEL),
                    R.drawable.orderwheel,
                    QueryContractActivity.class,
                    orderWheelExtras,
                    "OrderWheel",
                    R.id.trade_group);
        }

        // Portfolio
        //
        addActivityItem(ResourceStrings.getString(R.string.PORTFOLIO),
                R.drawable.portfolio,
                features.isAllowPartitionPortfolio()
                        ? PartitionedPortfolioActivity.class
                        : PortfolioActivity.class,
                "Portfolio",
                R.id.trade_group);

        // IBBot
        //
        if (features.isAllowIbBot()) {
            // The counter shows the unread chat count, and the fragment class lets IBot open in
            // place when single-fragment mode is off.
            IBotCounter ibotCounter = new IBotCounter();
            addCounterActivityItem(ResourceStrings.getString(R.string.IBOT),
                    R.drawable.ibmarketb,
                    ibotCounter,
                    IBBotActivity.class,
                    null,
                    null,
                    "IBot",
                    R.id.trade_group).setFragmentClass(IBBotFragment.class);
        }

        // Convert currency
        //
        if (control.getReadOnlyState().isFxConversionAllowed()) {
            // CONVERT_EXTRA makes onNavItemSelected open the converter through
            // ConverterActivity.startActivity, so this Intent is never launched.
            Bundle extras = new Bundle();
            extras.putString("no_collapse", "true");
            extras.putString("CONVERT_EXTRA", "CONVERT_EXTRA");

            addBundledLeafItem(ResourceStrings.getString(R.string.CONVERT_CURRENCY),
                    R.drawable.convert_currency,
                    ConverterActivity.class,
                    extras,
                    "Convert currency",
                    R.id.trade_group);
        }

        // Account
        //
        addActivityItem(ResourceStrings.getString(R.string.ACCOUNT),
                R.drawable.account,
                AccountActivity.class,
                "Account",
                R.id.monitor_group);

        // Watchlist
        //
        // CCP logic.
        addActivityItem(ResourceStrings.getString(features.isCcpScannersEnabled() ? R.string.MONITOR : R.string.WATCHLISTS),
                R.drawable.watchlist,
                AppHolder.instance().quotesActivity(),
                "Watchlists",
                R.id.monitor_group).setFragmentClass(QuotesFragment.class);

        // The extras reset the trades filter, mark the launch as coming from the menu and skip the
        // tab. Passing null lets the builder create a new bundle.
        Bundle tradesExtras = new ActivityIntentBuilder(TradesContext.TRADES)
                .setResetFilter(true)
                .setFromNavMenu(true)
                .setSkipTab(true)
                .fillBundle(null);
        addBundledLeafItem(ResourceStrings.getString(R.string.ORDERS_AND_TRADES),
                R.drawable.orders,
                AppHolder.instance().ordersTradesActivity(),
                tradesExtras,
                "TradesAndTrades",
                R.id.monitor_group);

        // Adds account management only outside release builds; see addAccountManagementItem for
        // the other conditions.
        addAccountManagementItem();

        // Tax optimizer
        //
        if (features.isTaxOptimizerWebappEnabled()) {
            // The badge reads NEW while analytics flags the tax optimizer as new. FULLAUTH_EXTRA
            // routes the tap through the full-authentication check.
            TaxOptimizerItem taxItem = new TaxOptimizerItem();
            Bundle args = SelectContractArgs.createArguments();
            args.putString("FULLAUTH_EXTRA", "FULLAUTH_EXTRA");

            addBundledCounterItem(ResourceStrings.getString(R.string.TAX_OPTIMIZER),
                    R.drawable.tax_optimizer,
                    AppHolder.instance().taxOptimizerActivity(),
                    args,
                    "TaxOptimizer",
                    R.id.monitor_group,
                    taxItem);
        }

        // Exercise
        //
        if (!features.isOptionExerciseDisabled()) {
            addActivityItem(ResourceStrings.getString(R.string.OPTION_EXERCISE),
                    R.drawable.option_ex,
                    OptionExerciseListActivity.class,
                    "OptionExercise",
                    R.id.monitor_group);
        }

        // Scanners
        //
        if (features.isCcpScannersEnabled()) {
            // With cloud scanners on, the web app replaces the classic scanner list. The same flag
            // switches the watchlist title to MONITOR.
            addActivityItem(ResourceStrings.getString(R.string.NEW_SCANNER),
                    R.drawable.scanner,
                    ScannersWebAppActivity.class,
                    "CloudScanners",
                    R.id.monitor_group);
        } else {
            addActivityItem(ResourceStrings.getString(R.string.SCANNERS),
                    R.drawable.scanner,
                    ScannersListActivity.class,
                    "Scanners",
                    R.id.monitor_group);
        }

        // Notifications
        //
        if (features.isAllowFyi()) {
            // Counter with three states, tested in this order. If the push client is not
            // registered it shows IB on red. If bulletins are pending it shows ! on yellow with
            // light text. Otherwise it shows the unread FYI count on red. showNotificationFragment
            // chooses the mode by the same order, so the badge and the opened screen agree.
            NavCounter notificationCounter = new NavCounter() {
                // These drawables and colours are fetched once per counter instance and reused on
                // every bind.
                private final Drawable redBackground = ResourceStrings.getDrawable(R.drawable.nav_counter_red_bg);
                private final Drawable yellowBackground = ResourceStrings.getDrawable(R.drawable.nav_counter_yellow_bg);
                private final int lightTextColor = ResourceStrings.getColor(R.color.primary_text_light);
                private final int darkTextColor = ResourceStrings.getColor(R.color.primary_text_dark);

                @Override
                public String getCounterText() {
                    if (isPushDisabled()) {
                        return "IB";
                    } else if (isNotificationPending()) {
                        return "!";
                    }
                    return FyiUnreadCounter.instance().getCounterText();
                }

                @Override
                public int getTextColor() {
                    if (isPushDisabled()) {
                        return darkTextColor;
                    } else if (isNotificationPending()) {
                        return lightTextColor;
                    }
                    return darkTextColor;
                }

                @Override
                public Drawable getBackground() {
                    if (isPushDisabled()) {
                        return redBackground;
                    } else if (isNotificationPending()) {
                        return yellowBackground;
                    }
                    return redBackground;
                }

                @Override
                public float getTextSize() {
                    return ResourceStrings.getDimension(R.dimen.nav_counter_text_size);
                }

                @Override
                public int getTextStyle() {
                    return Typeface.BOLD;
                }

                private boolean isNotificationPending() {
                    // The legend can be null before the session has one; in that case no bulletin
                    // counts as pending.
                    NotificationsLegend notificationsLegend = AppHolder.instance().getSession().getNotificationsLegend();
                    return notificationsLegend != null && !notificationsLegend.getBulletins().isEmpty();
                }

                private boolean isPushDisabled() {
                    return !PushClient.instance().isRegistered();
                }
            };

            // The NOTIFICATION extra routes the tap through showNotificationFragment. No fragment
            // class is set on this item, so that path always starts the activity.
            addCounterActivityItem(notificationsTitle,
                    R.drawable.fyi,
                    notificationCounter,
                    NotificationActivity.class,
                    "NOTIFICATION",
                    "NOTIFICATION",
                    "Notifications",
                    R.id.monitor_group);
        }

        // Trading assistant
        //
        if (application.isTradingAssistantAllowed()) {
            addActivityItem(tradingAssistantTitle,
                    R.drawable.tradingassistant,
                    MtaActivity.class,
                    "MTA",
                    R.id.monitor_group);
        }

        // Alerts
        //
        if (application.isAlertsAllowed()) {
            addActivityItem(ResourceStrings.getString(R.string.ALERTS),
                    R.drawable.alerts,
                    AlertsListActivity.class,
                    "Alerts",
                    R.id.monitor_group);
        }

        // Calendar
        //
        if (features.isAllowCalendar()) {
            // CALENDAR_EXTRA makes the tap record the calendar analytics category, and the
            // fragment class allows opening in place.
            addActivityItemWithExtras(ResourceStrings.getString(R.string.CALENDAR),
                    R.drawable.calendar,
                    CalendarActivity.class,
                    "CALENDAR_EXTRA",
                    "CALENDAR_EXTRA",
                    "Calendar",
                    R.id.monitor_group).setFragmentClass(CalendarFragment.class);
        }

        // News
        //
        if (features.isAllowNews()) {
            // With news allowed, default users get separate Video and Portfolio news items on API
            // 26 or newer with picture-in-picture support. Otherwise they get one combined News
            // and video item. Other users get Portfolio news only.
            if (features.isDefaultAllowed()) {
                if (Build.VERSION.SDK_INT >= 26 && PipUtil.isPipSupported()) {

                    // no_collapse is put in the extras here because addBundledLeafItem, unlike
                    // addBundledCounterItem, does not add it.
                    Bundle videoExtras = new Bundle();
                    videoExtras.putString("no_collapse", "true");
                    videoExtras.putString("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");

                    addBundledLeafItem(ResourceStrings.getString(R.string.VIDEO),
                            R.drawable.video,
                            VideoActivity.class,
                            videoExtras,
                            "Video",
                            R.id.monitor_group);

                    addActivityItem(portfolioNewsTitle,
                            R.drawable.portnews,
                            PortfolioNewsListActivity.class,
                            "PortfolioNews",
                            R.id.monitor_group);
                } else {
                    addActivityItemWithExtras(ResourceStrings.getString(R.string.NEWS_AND_VIDEO),
                            R.drawable.portnews,
                            NewsAndVideoActivity.class,
                            "NEWS_AND_VIDEO_EXTRA",
                            "NEWS_AND_VIDEO_EXTRA",
                            "NewsAndVideo",
                            R.id.monitor_group);
                }
            } else {
                addActivityItem(portfolioNewsTitle,
                        R.drawable.portnews,
                        PortfolioNewsListActivity.class,
                        "PortfolioNews",
                        R.id.monitor_group);
            }
        }

        // Research
        //
        addResearchItem();

        // Second factor
        //
        if (PersistentSettings.instance.isIbKeyEnabled() && application.isAlertsAllowed()) {
            // This block needs both IB key and alerts. If AlvoVik.SdkContext.isRegistered returns
            // true, Authenticate is added plus at most one banking item. Debit card and direct
            // debit together give the combined banking entry, which opens card pre-authorization;
            // otherwise the card item or the direct debit item is added alone. If the check
            // returns false, the register item is added instead.
            boolean supportBio = IbKeyInfo.isBiometricSupported();
            IbKeyPlatformContext data = new IbKeyPlatformContext(AppHolder.instance().getContext());
            if (AlvoVik.SdkContext.isRegistered(supportBio, data)) {
                addActivityItemWithExtras(ResourceStrings.getString(R.string.AUTHENTICATE),
                        R.drawable.authenticate,
                        IbKeyChallengeActivity.class,
                        "no_collapse",
                        "true", "Authenticate",
                        R.id.app_settings_group);

                boolean debitcard = Control.getInstance().getReadOnlyState().isIbKeyDebitCardEnabled(supportBio, data);
                boolean directDebit = Control.getInstance().getReadOnlyState().isIbKeyDirectDebitEnabled(supportBio, data);

                if (debitcard && directDebit) {
                    // A null analytics name is stored as the text NULL by the NavItem constructor.
                    addActivityItemWithExtras(ResourceStrings.getString(R.string.IBKEY_DEBITCARD_BANKING_TITLE),
                            R.drawable.banking,
                            IbKeyCardPreAuthActivity.class,
                            "no_collapse",
                            "true",
                            null,
                            R.id.app_settings_group);
                } else if (debitcard) {
                    addActivityItemWithExtras(ResourceStrings.getString(R.string.AUTHORIZE_DEBIT_CARD),
                            R.drawable.debitcard,
                            IbKeyCardPreAuthActivity.class,
                            "no_collapse",
                            "true",
                            "Authorize debit card",
                            R.id.app_settings_group);
                } else if (directDebit) {
                    addActivityItemWithExtras(ResourceStrings.getString(R.string.IBKEY_DIRECTDEBIT_TITLE),
                            R.drawable.directdebit,
                            IbKeyDdActivity.class,
                            "no_collapse",
                            "true",
                            "Direct debit",
                            R.id.app_settings_group);
                }

            } else {
                addRegisterSecondFactorItem();
            }
        }

        // Configuration
        //
        addActivityItem(ResourceStrings.getString(R.string.CONFIGURATION),
                R.drawable.config,
                ConfigurationActivity.class,
                "Configuration",
                R.id.app_settings_group).setFragmentClass(ConfigurationFragment.class);


        // Help
        //
        addHelpItem();

        // Upgrade
        //
        if (AppLog.isNotEmpty(application.getUpgradeUrl())) {
            // The UPGRADE extra makes onNavItemSelected start the upgrade, so this Intent has no
            // target class.
            Intent intentUpgrade = new Intent();
            intentUpgrade.putExtra("UPGRADE", "UPGRADE");
            NavItem navItem = new NavItem(ResourceStrings.getString(R.string.UPGRADE), intentUpgrade, "Upgrade");
            // A null activity class means the item never starts checked, since no activity class
            // equals null.
            MenuItem menuItem = addMenuItem(R.drawable.ib_icon, R.id.app_settings_group, navItem.title, null);

            // Release builds replace the default icon with the application's upgrade bitmap when
            // one is present.
            if (Control.isReleaseBuild() && application.getUpgradeIcon() != null) {
                menuItem.setIcon(new BitmapDrawable(context.getResources(), application.getUpgradeIcon()));
            }

            // The counter layout is used but the item has no counter, so bind keeps the badge
            // invisible.
            menuItem.setActionView(createActionView(navItem));
            items.put(menuItem.getItemId(), navItem);
        }


        // Feedback
        //
        if (FeedbackManager.isAvailable()) {
            // The expanded state is persisted per user. Without user storage the section starts
            // collapsed.
            PersistentSettings2 settings = UserPersistentStorage.instance();
            boolean expanded = settings != null && settings.isSectionExpanded(NavSection.FEEDBACK.getSectionId());

            // The section header uses emptyIntent, so a tap toggles the section. The children
            // below take their first visibility from the same expanded flag.
            NavItem feedbackNavItem = new NavItem(ResourceStrings.getString(R.string.FEEDBACK),
                    emptyIntent, NavItem.NavItemType.SECTION, NavSection.FEEDBACK, "Feedback");
            feedbackNavItem.setExpanded(expanded);
            MenuItem feedbackMenuItem = addMenuItem(R.drawable.feedback, R.id.app_settings_group, feedbackNavItem.title, null);
            feedbackMenuItem.setActionView(createActionView(feedbackNavItem));
            items.put(feedbackMenuItem.getItemId(), feedbackNavItem);

            Intent intentRate = ConfigItemsHelper.createIntent(context, RatingActivity.class);
            intentRate.putExtra("no_collapse", "true");

            String title = ResourceStrings.getString(R.string.DO_YOU_LIKE_IB_TWS, "${mobileTws}");
            NavItem navItem = new NavItem(title, intentRate, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "Like");

            MenuItem menuItem = addMenuItem(R.drawable.rate, R.id.app_settings_group, title, null);
            menuItem.setActionView(createActionView(navItem));
            menuItem.setVisible(expanded);
            items.put(menuItem.getItemId(), navItem);

            // IBOT_FEEDBACK makes onNavItemSelected open the IBot feedback flow instead of
            // launching this Intent.
            Intent intentFeedback = new Intent();
            intentFeedback.putExtra("IBOT_FEEDBACK", "IBOT_FEEDBACK");
            NavItem navItemFeedback = new NavItem(ResourceStrings.getString(R.string.PROVIDE_FEEDBACK),
                    intentFeedback, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "IBotFeedback");

            MenuItem menuItemFeedback = addMenuItem(R.drawable.featurerequest, R.id.app_settings_group, navItemFeedback.title, null);
            menuItemFeedback.setActionView(createActionView(navItemFeedback));
            menuItemFeedback.setVisible(expanded);
            items.put(menuItemFeedback.getItemId(), navItemFeedback);

            // The beta entry appears only when the build is not already a beta build. Its extra
            // makes a tap open the testing page and log a BETA event.
            if (!ViewUtils.isBetaBuild()) {
                Intent intentBetaVersion = new Intent();
                intentBetaVersion.putExtra("BETA_VERSION_EXTRA", 1);

                NavItem navBetaItem = new NavItem(ResourceStrings.getString(R.string.BETA_VERSION),
                        intentBetaVersion, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "Feedback");

                MenuItem menuBetaItem = addMenuItem(R.drawable.beta, R.id.app_settings_group, navBetaItem.title, null);
                menuBetaItem.setActionView(createActionView(navBetaItem));
                menuBetaItem.setVisible(expanded);
                items.put(menuBetaItem.getItemId(), navBetaItem);
            }
        }

        // Debug
        //
        if (PersistentSettings.instance.isDebugMenuEnabled()) {
            // The debug screen needs both the persisted debug flag and a dev-build session.
            if (ClientSession.instance().isDevBuild()) {
                addActivityItem("Debug", R.drawable.config, DebugActivity.class, "DebugSettings", R.id.app_settings_group);
            }
        }

        // Logout: the footer item of the menu xml, which rebuilds keep
        Intent intentLogout = new Intent();
        intentLogout.putExtra("LOGOUT", "LOGOUT");
        // Stored under the footer group's own id rather than a generated one, so a tap on the
        // footer resolves to this NavItem.
        items.put(R.id.footer_group, new NavItem(ResourceStrings.getString(R.string.NAV_LOGOUT), intentLogout, "Logout"));
    }

    /**
     * Adds the second-factor registration item. The target is chosen in order: UUID recovery
     * first, then plain recovery, then enabling a new user. The counter shows ! on red when either
     * recovery is possible and null, which hides it, otherwise. Both flags are read once, so the
     * choice stays fixed until the next rebuild.
     */
    private void addRegisterSecondFactorItem() {
        final boolean uuidRecoveryEnabled = RecoveryHelper.isRecoveryMode();
        final boolean recoveryEnabled = RecoveryHelper.isRecoveryPossible(false);

        NavCounter recoveryStartupCounter = new NavCounter() {
            private final Drawable redBackground = ResourceStrings.getDrawable(R.drawable.nav_counter_red_bg);
            private final int darkTextColor = ResourceStrings.getColor(R.color.primary_text_dark);
            private final String counterText = !uuidRecoveryEnabled && !recoveryEnabled ? null : "!";

            @Override
            public String getCounterText() {
                return counterText;
            }

            @Override
            public int getTextColor() {
                return darkTextColor;
            }

            @Override
            public Drawable getBackground() {
                return redBackground;
            }

            @Override
            public float getTextSize() {
                return ResourceStrings.getDimension(R.dimen.nav_counter_text_size);
            }

            @Override
            public int getTextStyle() {
                return Typeface.BOLD;
            }
        };

        Intent ibkeyRecoveryIntent;
        if (uuidRecoveryEnabled) {
            ibkeyRecoveryIntent = IbKeyUuidRecoveryActivity.createStartIntent(inflater.getContext(), true);
        } else if (recoveryEnabled) {
            ibkeyRecoveryIntent = IbKeyRecoveryActivity.createStartIntent(inflater.getContext(), true);
        } else {
            ibkeyRecoveryIntent = new Intent(inflater.getContext(), IbKeyEnableUserActivity.class);
        }

        ibkeyRecoveryIntent.putExtra("no_collapse", "true");

        String title = ResourceStrings.getString(R.string.REGISTER_SECOND_FACTOR);
        // A null analytics name becomes NULL, and the content description set below then reads
        // NULL.
        NavItem navItem = new NavItem(title, recoveryStartupCounter, ibkeyRecoveryIntent, null);

        MenuItem menuItem = addMenuItem(R.drawable.authenticate, R.id.app_settings_group, title, null);
        menuItem.setActionView(createActionView(navItem));
        menuItem.getActionView().setContentDescription(navItem.getAnalyticsName());

        items.put(menuItem.getItemId(), navItem);
    }

    /**
     * Help is added only once the session is ready. Release builds get the private label info
     * screen. Other builds get the links page only while trading is allowed, and otherwise no help
     * item.
     */
    private void addHelpItem() {
        Control control = Control.getInstance();
        if (control.isSessionReady()) {
            if (Control.isReleaseBuild()) {
                addActivityItem(ResourceStrings.getString(R.string.HELP),
                        R.drawable.help,
                        PrivateLabelInfoActivity.class,
                        "Help",
                        R.id.app_settings_group);
            } else if (control.isTradingAllowed()) {
                addActivityItem(ResourceStrings.getString(R.string.HELP),
                        R.drawable.help,
                        AboutLinksActivity.class,
                        "Help",
                        R.id.app_settings_group);
            }
        }
    }

    /**
     * Account management is hidden in release builds, when the session hides it, and in CN builds.
     */
    private void addAccountManagementItem() {
        if (!Control.isReleaseBuild() &&
            !AppHolder.instance().getSession().isAccountManagementHidden() &&
            !AllowedFeatures.isCnBuild()) {

            addActivityItem(ResourceStrings.getString(R.string.ACCOUNT_MANAGEMENT),
                    R.drawable.manage_account,
                    AccountLinksActivity.class,
                    "AccountManagement",
                    R.id.monitor_group);
        }
    }

    /**
     * Research appears only outside release builds and passes Research as the links type extra.
     */
    private void addResearchItem() {
        if (!Control.isReleaseBuild()) {
            addActivityItemWithExtras(ResourceStrings.getString(R.string.RESEARCH),
                    R.drawable.marketbrief,
                    LinksListActivity.class,
                    "atws.activity.links.linksType",
                    "Research",
                    "Research",
                    R.id.monitor_group);
        }
    }

    /**
     * Plain activity item with no extra; the Intent carries only from_nav_menu.
     */
    private NavItem addActivityItem(String title,
                                         int imageId,
                                         Class<? extends Activity> activity,
                                         String analyticsName,
                                         int groupId) {
        return addActivityItemWithExtras(title, imageId, activity, null, null, analyticsName, groupId);
    }

    /**
     * Adds an activity item with one optional string extra and a dummy action view. The dummy view
     * gets no holder tag, so refreshActionViews and toggleSection never rebind it; use another
     * helper for an item that needs a counter. The from_nav_menu flag is set by every helper that
     * builds an Intent.
     */
    private NavItem addActivityItemWithExtras(String title,
                                         int imageId,
                                         Class<? extends Activity> activity,
                                         String extrasName,
                                         String extrasValue,
                                         String analyticsName,
                                         int groupId) {

        Intent intent = ConfigItemsHelper.createIntentWithExtra(inflater.getContext(), activity, extrasName, extrasValue);
        intent.putExtra("from_nav_menu", true);

        NavItem navItem = new NavItem(title, intent, analyticsName);
        MenuItem menuItem = addMenuItem(imageId, groupId, title, activity);

        menuItem.setActionView(inflater.inflate(R.layout.nav_menu_action_dummy, null, false));
        menuItem.getActionView().setContentDescription(navItem.getAnalyticsName());

        items.put(menuItem.getItemId(), navItem);

        return navItem;
    }

    /**
     * Bundled item without a counter. It still passes through the full-auth filter and gets
     * no_collapse.
     */
    private NavItem addBundledActivityItem(String title,
                                         int imageId,
                                         Class<? extends Activity> activity,
                                         Bundle extras,
                                         String analyticsName,
                                         int groupId) {
        return addBundledCounterItem(title, imageId, activity, extras, analyticsName, groupId, null);
    }

    /**
     * Builds an item from a whole extras bundle and forces no_collapse. extras must not be null,
     * because its FULLAUTH_EXTRA value builds the FullAuthFilter that decides whether the item
     * starts checked.
     */
    private NavItem addBundledCounterItem(String title,
                                             int imageId,
                                             Class<? extends Activity> activity,
                                             Bundle extras,
                                             String analyticsName,
                                             int groupId,
                                             NavCounter counter) {

        Intent intent = ConfigItemsHelper.createIntentWithExtras(inflater.getContext(), activity, extras);
        intent.putExtra("from_nav_menu", true);
        intent.putExtra("no_collapse", "true");

        NavItem navItem = new NavItem(title, counter, intent, analyticsName);
        MenuItem menuItem = addFilteredMenuItem(imageId, groupId, title, activity, new FullAuthFilter(extras.getString("FULLAUTH_EXTRA")));

        menuItem.setActionView(createActionView(navItem));
        menuItem.getActionView().setContentDescription(navItem.getAnalyticsName());

        items.put(menuItem.getItemId(), navItem);

        return navItem;
    }

    /**
     * Item with a counter badge and one optional string extra. A null counter gives a counter
     * layout that stays invisible.
     */
    private NavItem addCounterActivityItem(String title,
                                         int imageId,
                                         NavCounter counter,
                                         Class<? extends Activity> activity,
                                         String extrasName,
                                         String extrasValue,
                                         String analyticsName,
                                         int groupId) {

        Intent intent  = ConfigItemsHelper.createIntentWithExtra(inflater.getContext(), activity, extrasName, extrasValue);
        intent.putExtra("from_nav_menu", true);

        NavItem navItem = new NavItem(title, counter, intent, analyticsName);
        MenuItem menuItem = addMenuItem(imageId, groupId, title, activity);

        menuItem.setActionView(createActionView(navItem));
        menuItem.getActionView().setContentDescription(navItem.getAnalyticsName());

        items.put(menuItem.getItemId(), navItem);

        return navItem;
    }

    /**
     * Bundled item without a counter and without forced no_collapse. It starts checked by a plain
     * activity class match.
     */
    private NavItem addBundledLeafItem(String title,
                                   int imageId,
                                   Class<? extends Activity> activity,
                                   Bundle extras,
                                   String analyticsName,
                                   int groupId) {

        Intent intent = ConfigItemsHelper.createIntentWithExtras(inflater.getContext(), activity, extras);
        intent.putExtra("from_nav_menu", true);

        NavItem navItem = new NavItem(title, intent, analyticsName);
        MenuItem menuItem = addMenuItem(imageId, groupId, title, activity);

        menuItem.setActionView(createActionView(navItem));
        menuItem.getActionView().setContentDescription(navItem.getAnalyticsName());

        items.put(menuItem.getItemId(), navItem);

        return navItem;
    }

    /**
     * Starts the item checked when the hosting activity's class equals the target class.
     */
    private MenuItem addMenuItem(int imageId, int groupId, String title, Class<? extends Activity> activity) {
        return addFilteredMenuItem(imageId, groupId, title, activity, new ActivityFilter());
    }

    /**
     * Adds a checkable item inside the submenu of the item whose id equals groupId, when the menu
     * has such an item. Otherwise it adds the item at the top level with groupId as its group and
     * order 1. Ids come from nextItemId, so they are unique within one build. The predicate
     * receives the target class and sets the checked state; for example, while PortfolioActivity
     * is showing, the Portfolio item starts checked.
     */
    private MenuItem addFilteredMenuItem(int imageId, int groupId, String title, Class<? extends Activity> activity, RowPredicate filter) {

        Menu menu = navigationView.getMenu();

        MenuItem groupMenuItem = menu.findItem(groupId);
        MenuItem newMenuItem;
        if (groupMenuItem != null) {
            newMenuItem = groupMenuItem.getSubMenu().add(Menu.NONE, nextItemId++, Menu.NONE, title);
        } else {
            newMenuItem = menu.add(groupId, nextItemId++, 1, title);
        }

        newMenuItem.setCheckable(true);
        newMenuItem.setIcon(imageId);
        newMenuItem.setChecked(filter.accept(activity));

        return newMenuItem;
    }

    /**
     * Section items get the chevron layout and all others the counter layout. The holder is stored
     * as the view's tag so later rebinds can find it without inflating again.
     */
    private View createActionView(NavItem navItem) {
        int layoutId = navItem.getType().isSection()
                ? R.layout.nav_menu_action_chevron
                : R.layout.nav_menu_action_counter;

        View actionView = inflater.inflate(layoutId, null, false);
        MenuItemViewHolder holder = new MenuItemViewHolder(actionView);
        actionView.setTag(holder);

        holder.bind(navItem);
        return actionView;
    }

    /**
     * Resolves the tapped id to its NavItem and dispatches on it. A section header, recognised by
     * emptyIntent, toggles its section. Otherwise the first extra key that matches, in the order
     * written, picks the action. Anything unmatched, or an Intent without extras, is launched as a
     * fragment or activity. The id must be one this builder stored in items.
     */
    protected void onNavItemSelected(MenuItem menuItem) {
        NavItem navItem = items.get(menuItem.getItemId());
        Intent intent = navItem.getIntent();
        Bundle extras = intent.getExtras();

        if (intent == emptyIntent) {
            toggleSection(items.get(menuItem.getItemId()).section);
        } else if (extras != null) {
            if (extras.get("UPGRADE") != null) {
                AppInstance.instance().startUpgrade();
            } else if (extras.get("LOGOUT") != null) {
                if (!AppInstance.instance().isLoggedIn()) {
                    // When not logged in, shows the activity's managed dialog with id 3 instead of
                    // logging out.
                    activity.showDialog(3);
                } else if (!Control.getInstance().getReadOnlyState().isCloseAllOverridden()) {
                    // Logs out directly unless close-all is overridden; in that case the user must
                    // confirm first.
                    AppInstance.instance().getSession().logout();
                } else {
                    LogoutConfirmation.show(DisconnectReason.REGULAR);
                }
            } else if (extras.containsKey("BETA_VERSION_EXTRA")) {
                // Opens the beta testing page outside the app and logs a BETA feedback event.
                AppInstance.instance().openUrl("https://play.google.com/apps/testing/atws.app", false);
                FeedbackManager.logEvent("BETA");
            } else if (extras.get("NOTIFICATION") != null) {
                showNotificationFragment(navItem.getFragmentClass(), intent);
            } else if (extras.get("FULLAUTH_EXTRA") != null) {
                // A true result means authentication was requested, so this tap launches nothing.
                if (ConfigItemsHelper.requestFullAuthIfNeeded(activity)) {
                    return;
                }
                launchFragmentOrActivity(navItem.getFragmentClass(), intent);
            } else if (extras.get("CONVERT_EXTRA") != null) {
                // Opens the converter directly; the item's Intent and fragment class are ignored.
                ConverterActivity.startActivity(activity, null);
            } else if (extras.get("IBOT_FEEDBACK") != null) {
                FeedbackManager.openIbotFeedback();
            } else if (extras.get("NEWS_AND_VIDEO_EXTRA") != null) {
                ((AnalyticsTracker) AppInstance.instance().getAnalytics()).trackCategory("NEW_AND_VIDEO");
                launchFragmentOrActivity(navItem.getFragmentClass(), intent);
            } else if (extras.get("CALENDAR_EXTRA") != null) {
                ((AnalyticsTracker) AppInstance.instance().getAnalytics()).trackCategory("CALENDAR");
                launchFragmentOrActivity(navItem.getFragmentClass(), intent);
            } else if (extras.get("HOMEPAGE_EXTRA") != null) {
                ((AnalyticsTracker) AppInstance.instance().getAnalytics()).trackCategory("HOMEPAGE");
                launchFragmentOrActivity(navItem.getFragmentClass(), intent);
            } else {
                launchFragmentOrActivity(navItem.getFragmentClass(), intent);
            }
        } else {
            launchFragmentOrActivity(navItem.getFragmentClass(), intent);
        }
    }

    /**
     * The mode follows the counter's priority: TWS_PUSH when push is not registered, BULLETIN when
     * bulletins are pending, otherwise FYI. It is stored on the Intent before launching.
     */
    private void showNotificationFragment(Class<? extends Fragment> fragment, Intent intent) {
        NotificationsLegend notificationsLegend = AppHolder.instance().getSession().getNotificationsLegend();
        boolean isBulletin = notificationsLegend != null && !notificationsLegend.getBulletins().isEmpty();

        NotificationMode notificationMode = !PushClient.instance().isRegistered()
                ? NotificationMode.TWS_PUSH
                : isBulletin ? NotificationMode.BULLETIN : NotificationMode.FYI;

        intent.putExtra("atws.fyi.notification_mode", notificationMode);
        launchFragmentOrActivity(fragment, intent);
    }

    /**
     * Shows a fragment in place only when the item has a fragment class and single-fragment mode
     * is off. Otherwise the subclass starts the Intent.
     */
    private void launchFragmentOrActivity(Class<? extends Fragment> fragment, Intent intent) {
        if (fragment != null && !collapseEnabled) {
            showFragment(fragment);
        } else {
            startActivityFromIntent(intent);
        }
    }

    /**
     * Flips the expanded state of the given section's header, saves it, and sets the visibility of
     * every leaf that belongs to a section. Each leaf's visibility is read back from settings for
     * its own section, so other sections keep their stored state. The header's holder is then
     * rebound so the chevron turns. For example, a collapsed Feedback becomes expanded, its
     * children show and the chevron points down.
     */
    private void toggleSection(NavSection section) {

        PersistentSettings2 settings = UserPersistentStorage.instance();
        // Without user storage the new state cannot be saved, so the tap is ignored.
        if (settings == null) {
            AppLog.err("Failed to load nav menu expanded sections on user tap!");
            return;
        }

        Integer sectionId = null;
        NavItem sectionNavItem = null;
        Set<Integer> itemsKeySet = items.keySet();
        // The first SECTION item with this section wins. HashMap order is unspecified, so one
        // header per section is assumed.
        for (Integer key : itemsKeySet) {
            NavItem i = items.get(key);
            if (section == i.getSection() && i.getType().isSection()) {
                sectionNavItem = i;
                sectionId = key;
                break;
            }
        }

        // Logged and ignored when no header exists for the section.
        if (sectionNavItem == null) {
            AppLog.err("Unable to locate section + " + section);
            return;
        }

        boolean newState = !sectionNavItem.isExpanded();
        // Saved before the loop below, because that loop reads visibility back from settings.
        settings.setSectionExpanded(sectionNavItem.getSection().getSectionId(), newState);
        sectionNavItem.setExpanded(newState);

        // filter out items
        for (Integer key : itemsKeySet) {
            NavItem navItem = items.get(key);

            if (navItem.getType().isLeaf() && navItem.getSection() != null) {
                boolean visible = settings.isSectionExpanded(navItem.getSection().getSectionId());
                MenuItem menuItem = navigationView.getMenu().findItem(key);
                menuItem.setVisible(visible);
            }
        }

        View actionView = navigationView.getMenu().findItem(sectionId).getActionView();
        MenuItemViewHolder itemViewHolder = (MenuItemViewHolder) actionView.getTag();

        itemViewHolder.bind(sectionNavItem);
    }

    /**
     * Rebinds every holder so counters show their current text, colour and background and chevrons
     * show their state. Counters compute their values on each bind, so this refreshes badges
     * without a rebuild. Action views without a holder tag, such as the dummy layout, are skipped.
     */
    void refreshActionViews() {
        Menu menu = navigationView.getMenu();

        for (Integer itemId : items.keySet()) {
            View actionView = menu.findItem(itemId).getActionView();

            if (actionView != null) {
                Object tag = actionView.getTag();
                if (tag != null) {
                    MenuItemViewHolder itemViewHolder = (MenuItemViewHolder) tag;
                    itemViewHolder.bind(items.get(itemId));
                }
            }
        }
    }

    /**
     * No selected account counts as trading allowed; only a restricted selected account blocks it.
     */
    private boolean isTradingAllowed() {
        Account selectedAccount = Control.getInstance().getSelectedAccount();
        return selectedAccount == null || !selectedAccount.isRestricted();
    }

    /**
     * True when this account query returns fewer than two accounts.
     */
    private boolean hasSingleAccount() {
        return AccountManager.getAccounts(2L).size() < 2;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Only results flagged for a rebuild refresh the menu. The runnable moves the work to the UI
     * thread, so the calling thread does not matter.
     */
    @Override
    public void onResult(AllowedFeatures allowedFeatures, boolean rebuildMenu) {
        if (rebuildMenu) {
            refreshRunnable.run();
        }
    }

    /**
     * Must be called when the owner goes away if the builder was created listening; otherwise it
     * does nothing.
     */
    public void unregisterListeners() {
        if (listening) {
            Control.getInstance().getReadOnlyState().removeListener(this);
            RestWebAppDescriptor.removeListener(refreshRunnable);
        }
    }

    /**
     * Clears the generated items but keeps the footer. Top-level items with a submenu, which are
     * the group headers, are emptied and kept. Plain top-level items are collected and removed
     * after the scan, so removal does not shift the indexes being walked. Ids then restart at 1,
     * the map is cleared and buildMenu fills the menu again; all of this must run on the UI
     * thread.
     */
    private void rebuildMenu() {
        Menu menu = navigationView.getMenu();

        int menuSize = menu.size();
        List<Integer> removeIds = new ArrayList<Integer>();
        for (int menuIndex = 0; menuIndex < menuSize; menuIndex++)  {
            MenuItem menuItem = menu.getItem(menuIndex);
            // the footer group is kept
            int groupId = menuItem.getItemId();
            // The variable holds the item's id, which for a group header is the group id the add
            // helpers look up.
            if (groupId == R.id.footer_group) {
                continue;
            }

            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                subMenu.clear();
            } else {
                removeIds.add(groupId);
            }
        }

        for (Integer groupId : removeIds) {
            menu.removeItem(groupId);
        }

        nextItemId = 1;
        items.clear();
        buildMenu(activity);
    }

    public abstract void handleIntentSelection(Intent intent);

    /**
     * Shows the fragment in place inside the host; called only when single-fragment mode is off.
     */
    protected abstract void showFragment(Class<? extends Fragment> fragment);

    /**
     * Starts whatever the Intent targets. Used for items without a fragment class and for every
     * item when single-fragment mode is on.
     */
    protected abstract void startActivityFromIntent(Intent intent);

    /**
     * Enumeration describing possible menu sections.
     */
    private enum NavSection {
        /**
         * Collapsible menu sections. The id is the key under which each section's expanded state
         * is persisted.
         */
        FEEDBACK(0);

        final int sectionId;

        NavSection(int sectionId) {
            this.sectionId = sectionId;
        }

        int getSectionId() {
            return sectionId;
        }
    }

    /**
     * Describes one menu entry: its title, the Intent to run, an optional counter and, for
     * sections, the type, section and expanded flag. Equality and hash use only the title, so two
     * items with the same title are equal.
     */
    protected static class NavItem {

        /**
         * A LEAF launches something or belongs to a section; a SECTION is a header that toggles
         * its leaves.
         */
        enum NavItemType {
            LEAF,
            SECTION;

            public boolean isSection() {
                return this == SECTION;
            }

            public boolean isLeaf() {
                return this == LEAF;
            }
        }

        private final Intent intent;
        private NavCounter counter;
        /**
         * Meaningful only for SECTION items, where it sets the chevron direction.
         */
        private boolean expanded;
        /**
         * Null for items outside any section, so toggleSection leaves their visibility alone.
         */
        private final NavSection section;
        private final String title;
        private String analyticsName;
        /**
         * Set by buildMenu after construction for items that can open as fragments. Null means the
         * Intent is always launched.
         */
        private Class<? extends Fragment> fragmentClass;
        private final NavItemType type;

        Intent getIntent() {
            return intent;
        }

        NavItem(String title, Intent intent, String analyticsName) {
            this(title, null, intent, NavItemType.LEAF, null, analyticsName);
        }

        NavItem(String title, Intent intent, NavItemType type, NavSection section, String analyticsName) {
            this(title, null, intent, type, section, analyticsName);
        }

        /**
         * Base constructor. It leaves analyticsName null and is reached through the overloads that
         * set it.
         */
        NavItem(String title, NavCounter counter, Intent intent, NavItemType type, NavSection section) {
            this.title = title;
            this.intent = intent;
            this.counter = counter;
            this.type = type;
            this.section = section;
        }

        /**
         * An empty or null analytics name is replaced by the text NULL, so the content description
         * always gets a value.
         */
        NavItem(String title, NavCounter counter, Intent intent, NavItemType type, NavSection section, String analyticsName) {
            this(title, counter, intent, type, section);
            if (AppLog.isEmpty(analyticsName)) {
                this.analyticsName = "NULL";
            } else {
                this.analyticsName = analyticsName;
            }
        }

        NavItem(String title, NavCounter counter, Intent intent, String analyticsName) {
            this(title, counter, intent, NavItemType.LEAF, null, analyticsName);
        }

        NavCounter getCounter() {
            return counter;
        }

        Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        void setFragmentClass(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public NavItemType getType() {
            return type;
        }

        NavSection getSection() {
            return section;
        }

        String getAnalyticsName() {
            return analyticsName;
        }

        /**
         * Hash comes from the title only, matching equals; a null title gives 31 * 1 + 0 = 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof NavItem)) {
                return false;
            }

            NavItem another = (NavItem) object;
            return AppLog.areEqual(this.title, another.title);
        }
    }

    /**
     * Supplies what bind needs to draw a badge. The text is requested on each bind, and null or
     * empty text hides the badge.
     */
    private interface NavCounter {
        String getCounterText();

        int getTextColor();

        Drawable getBackground();

        int getTextStyle();

        float getTextSize();
    }

    /**
     * Caches the counter and chevron views of one action view. Either can be null, depending on
     * which layout was inflated.
     */
    static class MenuItemViewHolder {
        private final TextView counterView;
        private final ChevronView chevronView;

        MenuItemViewHolder(View actionView) {
            this.counterView = (TextView) actionView.findViewById(R.id.counter);
            this.chevronView = (ChevronView) actionView.findViewById(R.id.chevron);
        }

        void bind(NavItem item) {
            if (counterView != null) {
                NavCounter counter = item.getCounter();
                // INVISIBLE keeps the badge's space in the row while it is hidden.
                counterView.setVisibility((counter == null || AppLog.isEmpty(counter.getCounterText())) ? View.INVISIBLE : View.VISIBLE);

                if (counter != null) {
                    counterView.setText(counter.getCounterText());
                    counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, counter.getTextSize());
                    counterView.setTextColor(counter.getTextColor());
                    counterView.setBackground(counter.getBackground());
                    // Applies the counter's style on top of the view's current typeface.
                    counterView.setTypeface(Typeface.create(counterView.getTypeface(), counter.getTextStyle()));
                }
            }

            if (chevronView != null) {
                ChevronState.ChevronDirection direction = item.isExpanded()
                        ? ChevronState.ChevronDirection.DOWN
                        : ChevronState.ChevronDirection.RIGHT;
                chevronView.setDirection(direction);
            }
        }
    }

    /**
     * Starts an item checked when the hosting activity's class is exactly the target class;
     * subclasses do not match, because equals is used.
     */
    private class ActivityFilter implements RowPredicate {

        @Override
        public boolean accept(Object object) {
            return matchesCurrentActivity((Class<? extends Activity>) object);
        }

        public boolean matchesCurrentActivity(Class<? extends Activity> activityClass) {
            return activity.getClass().equals(activityClass);
        }
    }

    /**
     * Starts an item checked when the class matches and the current activity's launch extras
     * contain FULLAUTH_EXTRA exactly when this item's extras do. For example, in
     * QueryContractActivity opened from the order wheel, the wheel item is checked and the order
     * ticket item is not.
     */
    private class FullAuthFilter implements RowPredicate {
        /**
         * This item's FULLAUTH_EXTRA value, or null when its extras lack it.
         */
        String extra;

        @Override
        public boolean accept(Object object) {
            return matchesFullAuthState((Class<? extends Activity>) object);
        }

        FullAuthFilter(String extra) {
            this.extra = extra;
        }

        public boolean matchesFullAuthState(Class<? extends Activity> activityClass) {
            return activity.getClass().equals(activityClass) &&
                    ((activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getString("FULLAUTH_EXTRA") != null)
                            == "FULLAUTH_EXTRA".equals(extra));
        }
    }

    /**
     * Badge that shows the NEW string while isNew is true and is hidden otherwise. The orange
     * background and light text colour are loaded once in the constructor.
     */
    private static abstract class NewFeatureBadge implements NavCounter {
        private final Drawable background;
        private final int textColor;

        private NewFeatureBadge() {
            this.background = ResourceStrings.getDrawable(R.drawable.nav_new_feature_orange_bg);
            this.textColor = ResourceStrings.getColor(R.color.primary_text_light);
        }

        @Override
        public int getTextColor() {
            return textColor;
        }

        @Override
        public Drawable getBackground() {
            return background;
        }

        @Override
        public float getTextSize() {
            return ResourceStrings.getScaledDimension(R.dimen.nav_counter_text_small_size);
        }

        @Override
        public String getCounterText() {
            return isNew() ? ResourceStrings.getString(R.string.NEW_ALL_CAPS) : null;
        }

        @Override
        public int getTextStyle() {
            return Typeface.NORMAL;
        }

        protected abstract boolean isNew();
    }

    private static class HomepageItem extends NewFeatureBadge {

        @Override
        protected boolean isNew() {
            return AppInstance.instance().getAnalytics().isFeatureNew("HOMEPAGE");
        }
    }

    private static class TaxOptimizerItem extends NewFeatureBadge {

        @Override
        protected boolean isNew() {
            return AppInstance.instance().getAnalytics().isFeatureNew("TAXOPT");
        }
    }

    /**
     * Unread chat badge; its colour, drawable and size are looked up on every bind.
     */
    private static class IBotCounter implements NavCounter {
        @Override
        public int getTextColor() {
            return ResourceStrings.getColor(R.color.primary_text_dark);
        }

        @Override
        public Drawable getBackground() {
            return ResourceStrings.getDrawable(R.drawable.nav_counter_red_bg);
        }

        @Override
        public float getTextSize() {
            return ResourceStrings.getScaledDimension(R.dimen.nav_counter_text_size);
        }

        @Override
        public String getCounterText() {
            NotificationsLegend legend = AppHolder.instance().getSession().getNotificationsLegend();
            // the legend may not be available yet
            ChatLegend chatLegend = legend != null ? legend.getChatLegend() : null;
            int unread = chatLegend != null ? chatLegend.getUnreadCount() : 0;
            // Zero or an unavailable count gives null, which hides the badge; 3 unread shows 3.
            return unread > 0 ? Integer.toString(unread) : null;
        }

        @Override
        public int getTextStyle() {
            return Typeface.BOLD;
        }
    }
}
