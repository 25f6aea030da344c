/*
 * Base class for the app's screens: each Android lifecycle callback is wrapped in a final or
 * overriding method that logs the step, checks whether the screen may be created or shown, and
 * only then calls the matching "Guarded" hook that subclasses override. onCreate builds a
 * BaseActivityLogic helper whose Host hands back this activity, its subscription and its
 * transparency and theming flags; most later callbacks forward to that logic when it exists.
 * setContentView wraps every layout in a root with an optional toolbar, tooltip layer and
 * navigation drawer, and the toolbar's navigation, search, notification and privacy-mode views are
 * wired after onCreateGuarded. A static LifecycleListener, a static show gate, an outgoing-intent
 * counter and a per-component instance count are shared by all instances.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import utils.AppLog;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.menu.MenuActions;
import atws.activity.menu.NavigableActivity;
import atws.activity.menu.NavMenuController;
import atws.activity.navmenu.NavDrawerParams;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavigationDrawer;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.app.TwsApp;
import atws.app.UiThread;
import atws.description.ActivityDescription;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.ActivityStates;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.CollapseCallback;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.base.StatefulActivity;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppSession;
import atws.shared.app.CrashHandler;
import atws.shared.app.DeviceInfo;
import atws.shared.app.IBotDisplay;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.bulletins.BulletinsListener;
import atws.activity.bulletin.BulletinFragmentDialog;
import atws.activity.fyi.NotificationActivity;
import androidx.lifecycle.Lifecycle;
import atws.shared.app.AppHolder;
import atws.shared.fyi.FyiRouter;
import atws.shared.fyi.FyiSummary;
import atws.shared.ibpush.notifier.PushNotifier;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.PrivacyModeHost;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.tooltip.BaseTooltip;
import atws.shared.util.ActivityIntentBuilder;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.FifthClickListener;
import atws.shared.util.PipUtil;
import atws.shared.util.ViewUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is the subscription type that locateSubscription returns through an unchecked cast, so
 * whatever SubscriptionKeys holds for this screen's key must actually be a T.
 */
public abstract class BaseActivity<T extends BaseSubscription<?>> extends AppCompatActivity implements ServiceActivity, ChartStyle, AppContext, StatefulActivity, BulletinsListener, PrivacyModeHost, FifthClickListener {

    /**
     * Prepended by logState to every lifecycle log line, together with this activity's toString,
     * so the lines of one instance can be picked out of the log.
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";
    /**
     * Intent extra read in onActivityResult for an ORDER_SUBMIT request that returned RESULT_OK;
     * its string becomes the second, smaller line of the order snackbar.
     */
    public static final String ORDER_SUBMIT_EXTRA = "order_submit_extra";
    /**
     * Bundle key for m_privacyMode; it is written only when that field is non-null and is read
     * back in onCreate.
     */
    private static final String PRIVACY_MODE = "PrivacyMode";
    /**
     * Bundle key for m_privacyModeFromConfig, which onCreate compares with the current persistent
     * setting to decide whether the saved mode is still valid.
     */
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";
    /**
     * Created in onCreate only when creation is allowed; it stays null when creation is refused or
     * onCreate throws early, which is why every forwarding method checks it first.
     */
    private BaseActivityLogic m_logic;
    /**
     * Makes onDestroyLogic run once, although it is called both from onPause when finishing and
     * again from onDestroy.
     */
    private boolean m_logicDestroyed;
    private boolean m_fromNavMenu;
    private boolean m_transparent;
    /**
     * Boxed so that null means "never set"; privacyMode() then falls back to the persistent
     * setting.
     */
    private Boolean m_privacyMode;
    /**
     * The persistent privacy setting as this screen last saw it; whenever the setting has since
     * changed, onCreate and onResume reset both this and m_privacyMode to the new setting.
     */
    private boolean m_privacyModeFromConfig;
    /**
     * Built lazily by createSubscriptionKey and reused for the life of the instance.
     */
    private SubscriptionKey m_subscriptionKey;
    /**
     * Theme id applied in onCreate; onResume recreates the screen when getThemeId no longer
     * returns it.
     */
    private int m_lastSetTheme;
    /**
     * Set only by setContentView(int); the View overloads leave it as it was.
     */
    private View m_contentView;
    /**
     * Inflated from the header stub; stays null when the screen has no header or when the header
     * layout is not a TwsToolbar.
     */
    private TwsToolbar m_twsToolbar;
    /**
     * Color cache keyed by color resource id; setTheme clears it because resolved colors depend on
     * the theme.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<>();
    /**
     * Gate shared by all screens and read by allowedToShow; onCreate and onResume set it back to
     * true after their own check, so a false value affects at most the checks that run before that
     * reset.
     */
    public static boolean s_allowedToShow = true;
    /**
     * Re-entrance flag for onActivityResult, true only while that method runs.
     */
    private boolean m_onActivityResultEntered;
    /**
     * Set true in onStop and false in onResumeGuarded; onPictureInPictureModeChanged reads it to
     * tell a dismissed PiP window from an expanded one.
     */
    private boolean m_PiPmodeClosed;
    /**
     * Next value stamped into the "atws.intent.counter" extra by preStartActivityCheck; it starts
     * at 1 so the -1 default in createSubscriptionKey never collides with it.
     */
    private static int s_counter = 1;
    /**
     * Created, resumed, paused, saved, finished and destroyed flags exposed through states();
     * isKeyDownAllowed uses the saved flag.
     */
    private final ActivityStates m_states = new ActivityStates();

    public static LifecycleListener lifecycleListener() {
        return s_lifecycleListener;
    }

    public static void lifecycleListener(LifecycleListener lifecycleListener) {
        BaseActivity.s_lifecycleListener = lifecycleListener;
    }

    private static LifecycleListener s_lifecycleListener;

    /**
     * Number of live instances per component, raised in onCreate and lowered in finalize;
     * updateCounterAndLog synchronizes on the map so its read-then-write stays atomic.
     */
    private static Map<ComponentName, Integer> s_map = new ConcurrentHashMap<>();

    @Override
    public UiThread service() {
        // Falls back to the UiThread singleton when there is no logic, so callers always get a
        // service even before or without a successful onCreate.
        return m_logic != null ? m_logic.getService() : UiThread.instance();
    }

    /**
     * Returns null when there is no logic, unlike service(), so callers must check.
     */
    public UrlFactory serviceHelper() {
        return m_logic != null ? m_logic.getServiceHelper() : null;
    }

    public TwsToolbar getTwsToolbar() {
        return m_twsToolbar;
    }

    protected boolean isTransparent() {
        return m_transparent;
    }

    /**
     * Compared with m_lastSetTheme on every resume when theming is supported, so a subclass that
     * returns a different id later forces a recreate.
     */
    protected int getThemeId() {
        return ViewUtils.getDefaultThemeId();
    }

    public boolean inPortraitNow() {
        // Reads the current configuration each call, so the answer follows rotations without any
        // cached state.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean hasBulletins() {
        return m_logic != null && m_logic.hasBulletins();
    }

    public NavigationDrawer navigationDrawer() {
        return m_logic != null ? m_logic.getNavigationDrawer() : null;
    }

    @Override
    public BaseActivityLogic baseLogic() {
        return m_logic;
    }

    /**
     * Runs from onDestroyLogic only when the logic exists; the deep view teardown is done only
     * while the simulator is active, otherwise nothing is freed here.
     */
    protected void onDestroyGuarded() {
        if (DeviceInfo.isSimulatorActive()) {
            deepDestroy(m_contentView);
        }
    }

    protected View contentView() {
        return m_contentView;
    }

    /**
     * Handed to navigateAway or run at once by onNavMenuClick; it checks m_logic at run time
     * because it may run after the logic was destroyed.
     */
    private final Runnable m_navMenuTask = new Runnable() {
        @Override
        public void run() {
            if (m_logic != null) {
                m_logic.refreshNavMenu();
            }
        }
    };

    public boolean fromNavMenu() {
        return m_fromNavMenu;
    }

    /** @see com.google.android.material.snackbar.Snackbar#make(View, CharSequence, int)
     */
    protected View snackBarView() {
        // The order-submitted snackbar is attached to this view; override to anchor it elsewhere.
        return findViewById(android.R.id.content);
    }

    protected void onPipModeCloseWithDismiss() {
    }

    protected void onPipModeCloseWithExpand() {
    }

    protected void preOnCreateGuarded(Bundle savedInstanceState) {
    }

    protected void onNewIntentGuarded(Intent intent) {
    }

    protected void onConfigurationChangeGuarded(Configuration newConfig) {
    }

    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    protected void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceStateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Called once from onCreate, only after the logic exists and creation was allowed; it runs
     * before the toolbar listeners are wired, so the toolbar must be inflated (through
     * setContentView) inside it for those listeners to be attached.
     */
    protected abstract void onCreateGuarded(Bundle savedInstanceState);

    @Override //android.app.Activity
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        // onStop sets m_PiPmodeClosed, so leaving PiP after the window stopped counts as a
        // dismiss, while leaving it before any stop counts as an expand; entering PiP calls
        // neither hook.
        if (m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithDismiss();
        } else if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }

    public SubscriptionKey createSubscriptionKey() {
        if (m_subscriptionKey == null) {
            // The counter comes from the extra that preStartActivityCheck stamps; for example
            // counter 7 gives a key of this class name and 7, while a launch without the extra
            // reads -1 and gets a key from the class name alone, shared by every such instance.
            int counter = getIntent().getIntExtra("atws.intent.counter", -1);
            String name = getClass().getName();
            m_subscriptionKey = (counter == -1 ? new SubscriptionKey(name) : new SubscriptionKey(name, counter));
        }
        return m_subscriptionKey;
    }

    @SuppressWarnings("unchecked")
    public T locateSubscription() {
        return locateSubscription(createSubscriptionKey());
    }

    @SuppressWarnings("unchecked")
    public T locateSubscription(SubscriptionKey key) {
        // Unchecked cast: a subscription of another type registered under this key would fail only
        // where the caller uses it as T.
        return (T) SubscriptionKeys.find(key);
    }

    protected Drawable setWindowBackground(int bkgId) {
        return setWindowBackground(bkgId, false);
    }

    /**
     * The bitmap is decoded scaled to the screen's pixel size and then cropped to its width/height
     * ratio, e.g. 1080x1920 gives 0.5625; the scaled bitmap is recycled only when cropping made a
     * new one, because otherwise it is the bitmap being displayed.
     */
    protected Drawable setWindowBackground(int bkgId, boolean shouldUsePortraitStretchForTabletsInLandscape) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Bitmap scaled = ViewUtils.decodeScaled(getResources(), bkgId, metrics.widthPixels, metrics.heightPixels);
        final Bitmap bmp = ViewUtils.cropToAspect(scaled, ((double) metrics.widthPixels) / metrics.heightPixels);
        if (scaled != bmp) {
            scaled.recycle();
        }
        BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
        // On tablets, and only when asked, a color filter drawn over the image tints the
        // background.
        if (shouldUsePortraitStretchForTabletsInLandscape && ViewUtils.isTablet()) {
            bd.setColorFilter(ResourceStrings.getColor(R.color.ibkey_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(bd);
        return bd;
    }

    /**
     * Must run before setContentView, because setupTwsToolbarFeature reads the flag there;
     * afterwards the screen gets no toolbar header.
     */
    protected void setFullscreen() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureTwsToolbar = false;
    }

    private boolean m_featureTwsToolbar = true;

    /**
     * Returns whether the header should be inflated; the window title is turned off in that case
     * because the TwsToolbar takes its place.
     */
    private boolean setupTwsToolbarFeature(Window window) {
        if (m_featureTwsToolbar) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a header, the root layout is inflated, its header stub becomes the toolbar and its
     * content stub becomes the given layout; without one the layout itself is the root. Tooltip
     * wrapping comes last so it covers the whole tree.
     */
    private View createTwsContentView(int layoutResourceId, boolean useTwsHeader) {
        View rootView = useTwsHeader ? inflateTwsContentView() : getLayoutInflater().inflate(layoutResourceId, null);
        if (useTwsHeader) {
            inflateTwsToolbar(rootView);
            inflateContentView(layoutResourceId, rootView);
        }
        if (supportsTooltips()) {
            rootView = ViewUtils.wrapWithTooltips(this, rootView);
        }
        return rootView;
    }

    private View inflateTwsContentView() {
        return getLayoutInflater().inflate(maxWidthIsSupported() ? R.layout.tws_root_max_width : R.layout.tws_root, null);
    }

    /**
     * The root must contain a view with id contentViewStub; the stub is replaced in place by the
     * inflated layout.
     */
    protected void inflateContentView(int layoutResourceId, View rootView) {
        final ViewStub contentViewStub = rootView.findViewById(R.id.contentViewStub);
        contentViewStub.setLayoutResource(layoutResourceId);
        contentViewStub.inflate();
    }

    protected boolean supportsMaxWidth() {
        return true;
    }

    public View findViewByIdFromContentRoot(int id) {
        return m_contentView == null ? null : m_contentView.findViewById(id);
    }

    /**
     * Unlike the layout-id variant, the stub is removed and the given view is appended to the
     * content root, taking the stub's layout params when none are passed, or plain addView when
     * neither exists.
     */
    private View createTwsContentView(View contentView, ViewGroup.LayoutParams params, boolean useTwsHeader) {
        View rootView = useTwsHeader ? inflateTwsContentView() : contentView;
        if (useTwsHeader) {
            inflateTwsToolbar(rootView);
            final ViewStub contentViewStub = rootView.findViewById(R.id.contentViewStub);
            final ViewGroup contentRoot;
            // In the max-width root the stub sits inside the R.id.content group; in the plain root
            // the stub's parent is the root itself.
            if (maxWidthIsSupported()) {
                contentRoot = rootView.findViewById(R.id.content);
            } else {
                contentRoot = (ViewGroup) rootView;
            }
            if (params == null) {
                params = contentViewStub.getLayoutParams();
            }
            contentRoot.removeView(contentViewStub);
            if (params != null) {
                contentRoot.addView(contentView, params);
            } else {
                contentRoot.addView(contentView);
            }
        }
        if (supportsTooltips()) {
            rootView = ViewUtils.wrapWithTooltips(this, rootView);
        }
        return rootView;
    }

    private boolean maxWidthIsSupported() {
        // Both limits must hold: a 600x960 dp tablet gets the max-width root, while a 411x891 dp
        // phone fails the width test and gets the plain one.
        return supportsMaxWidth() && ViewUtils.getWidthDp(this) >= 550 && ViewUtils.getHeightDp(this) >= 731;
    }

    /**
     * The header layout comes from customTitleLayoutId; if it is not a TwsToolbar the cast fails,
     * a warning is logged and m_twsToolbar is not assigned.
     */
    private void inflateTwsToolbar(View rootView) {
        ViewStub twsToolbarViewStub = rootView.findViewById(R.id.headerViewStub);
        twsToolbarViewStub.setLayoutResource(customTitleLayoutId());
        try {
            m_twsToolbar = (TwsToolbar) twsToolbarViewStub.inflate();
        } catch (ClassCastException e) {
            AppLog.warn("Custom window title is not a TwsToolbar.");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this overload records m_contentView, so contentView(), findViewByIdFromContentRoot,
        // showTooltip and fifthClickView see a view only on screens built from a layout id.
        m_contentView = createTwsContentView(layoutResID, setupTwsToolbarFeature(getWindow()));
        setContentViewDrawer(m_contentView);
    }

    @Override
    public void setContentView(View contentView) {
        setContentView(contentView, null);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        // Builds the same wrapped root as the layout-id overload but does not store it in
        // m_contentView.
        setContentViewDrawer(createTwsContentView(contentView, params, setupTwsToolbarFeature(getWindow())));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the toolbar's title text in step with the activity title; a null title leaves the
        // toolbar text as it was.
        super.setTitle(title);
        if (m_twsToolbar != null && title != null) {
            m_twsToolbar.setTitleText(title.toString());
        }
    }

    protected boolean supportsTooltips() {
        return false;
    }

    /**
     * PortfolioViewportHost screens always get the nav-menu click; other screens get a listener
     * only when the navigation view has none, so a listener set in onCreateGuarded wins.
     */
    protected void setupNavMenuClickListener() {
        if (this instanceof PortfolioViewportHost) {
            if (m_twsToolbar != null && m_twsToolbar.getNavigationView() != null) {
                m_twsToolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNavMenuClick(view);
                    }
                });
            }
        } else if (m_twsToolbar != null && m_twsToolbar.getNavigationView() != null && !m_twsToolbar.getNavigationView().hasOnClickListeners()) {
            // a screen with no listener of its own: the drawer's button where it has the drawer, else a back arrow that goes back as the Back key does
            if (!showNavMenu() && m_twsToolbar.getNavigationType() == TwsToolbar.NavigationType.HAMBURGER) {
                m_twsToolbar.setNavigationType(TwsToolbar.NavigationType.BACK);
            }
            // showNavMenu is checked again at click time, so the same listener serves screens
            // whose answer changes.
            m_twsToolbar.getNavigationView().setOnClickListener(v -> {
                if (showNavMenu()) {
                    onNavMenuClick(v);
                } else {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Override to change what tapping the toolbar's search view does; the default opens contract
     * search.
     */
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        };
    }

    protected void startSearch() {
        startActivity(new Intent(this, QueryContractActivity.class));
    }

    /**
     * In MINI search mode the title view opens search as well, using the same listener instance.
     */
    private void setupSearchClickListener() {
        if (m_twsToolbar != null) {
            final View.OnClickListener clickListener = getSearchClickListener();
            final View searchView = m_twsToolbar.getSearchView();
            if (searchView != null) {
                searchView.setOnClickListener(clickListener);
                if (m_twsToolbar.getSearchMode() == TwsToolbar.SearchMode.MINI) {
                    m_twsToolbar.getTitleView().setOnClickListener(clickListener);
                }
            }
        }
    }

    private void setupNotificationClickListener() {
        final View notificationView = m_twsToolbar != null ? m_twsToolbar.getNotificationView() : null;
        if (notificationView != null) {
            // Tapping the notification icon runs the Fyi menu action with this activity.
            notificationView.setOnClickListener(view -> MenuActions.handleAction(BaseActivity.this, MenuActions.MenuAction.Fyi));
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The saved locale is applied before any title or view is resolved, so every string below
        // comes in the chosen language.
        LanguageManager.applySavedLocale(this);

        // From API 24 the title is set from the manifest label resource; a labelRes of 0 means no
        // label was declared and the title is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
                if (labelRes != 0) {
                    setTitle(labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.error("Activity title resolution failed.", e);
            }
        }

        // The theme is set before super.onCreate and before any view is inflated, so every view is
        // built with it.
        if (supportsTheming()) {
            m_lastSetTheme = getThemeId();
            setTheme(m_lastSetTheme);
        }

        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");
        ConfigItemsHelper.applyDecorView(getWindow().getDecorView());
        try {
            preOnCreateGuarded(savedInstanceState);
            // preOnCreateGuarded runs before super.onCreate, which may restore fragments, so
            // subclasses can prepare state those fragments need.
            super.onCreate(savedInstanceState);
            // With the default allowedToCreate this is allowedToShow: the static gate plus
            // ConfigItemsHelper.isAllowedToShow.
            if (allowedToCreate(true)) {
                // When ActivityDescription refuses a new instance, a toast says the screen limit
                // was reached and the activity finishes without logic.
                if (ActivityDescription.canCreate(this)) {
                    final Bundle args;
                    Intent activityIntent = getIntent();
                    if (activityIntent != null) {
                        args = activityIntent.getExtras();
                    } else {
                        args = null;
                    }
                    // Both flags are read only from launch extras and default to false when
                    // absent.
                    if (args != null) {
                        m_transparent = args.getBoolean("atws.activity.transparent", false);
                        m_fromNavMenu = args.getBoolean("from_nav_menu", false);
                    }
                    // The Host lets the logic reach this activity's subscription and flags through
                    // overridable methods, so subclasses customize them without touching the
                    // logic.
                    m_logic = createBaseActivityLogic(new BaseActivityLogic.Host() {
                        @Override
                        public Activity getActivity() {
                            return BaseActivity.this;
                        }

                        @Override
                        public BaseActivity<?> getBaseActivity() {
                            return BaseActivity.this;
                        }

                        @Override
                        public BaseSubscription<?> getSubscription() {
                            return BaseActivity.this.getSubscription();
                        }

                        @Override
                        public boolean isTransparent() {
                            return BaseActivity.this.isTransparent();
                        }

                        @Override
                        public boolean supportsTheming() {
                            return BaseActivity.this.supportsTheming();
                        }
                    });

                    // Marked created before onCreateGuarded, so states() already reports it during
                    // subclass setup.
                    m_states.markCreated();

                    logState("onCreateGuarded()");
                    onCreateGuarded(savedInstanceState);
                    setupNavMenuClickListener();
                    setupSearchClickListener();
                    setupNotificationClickListener();
                    // Subclass hook run after the toolbar listeners are in place.
                    initTradeLaunchpadFAB();
                    // A failed install sets the static hotKeyDisabled flag, so later screens and
                    // onFifthClick skip the attempt for the rest of the process.
                    if (!ViewUtils.hotKeyDisabled) {
                        try {
                            ChartTouchEvent.install((AppContext) this);
                        } catch (Exception e) {
                            ViewUtils.hotKeyDisabled = true;
                            AppLog.error("PrivateHotKeyManager access error: " + e, e);
                        }
                    }
                    // The warning dialog is shown only on a fresh start (no saved state), only
                    // while privacy mode is enabled, and only if that dialog id is not already
                    // showing; the default id is Integer.MAX_VALUE.
                    if (!AppLog.isDialogShown(privacyModeWarningDialogId())
                            && savedInstanceState == null
                            && PersistentSettings.instance.isPrivacyModeEnabled()) {
                        showDialog(privacyModeWarningDialogId());
                    }
                    // Example: saved config true while the setting is now false, so both fields
                    // become false and the saved mode is ignored; when the saved config still
                    // matches the setting, the saved mode is restored, defaulting to the setting.
                    if (savedInstanceState != null) {
                        m_privacyModeFromConfig = savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG, PersistentSettings.instance.isPrivacyModeEnabled());
                        if (m_privacyModeFromConfig != PersistentSettings.instance.isPrivacyModeEnabled()) {
                            m_privacyMode = m_privacyModeFromConfig = PersistentSettings.instance.isPrivacyModeEnabled();
                        } else {
                            m_privacyMode = savedInstanceState.getBoolean(PRIVACY_MODE, PersistentSettings.instance.isPrivacyModeEnabled());
                        }
                    } else {
                        m_privacyMode = m_privacyModeFromConfig = PersistentSettings.instance.isPrivacyModeEnabled();
                    }
                } else {
                    showScreensLimitReached();
                    finish();
                }
            } else {
                // A refusal during an ActivityCollapser collapse is expected and is not logged as
                // severe.
                if (!ActivityCollapser.getInstance().isCollapsing()) {
                    AppLog.severe("onCreate: not allowed to create: " + this);
                }
                // When a crash should be reported, the screen finishes; the login screen restarts
                // the app at once, other screens call finishedOnIncorrectStartup.
                if (CrashHandler.shouldReportCrash()) {
                    finish();
                    if (ActivityCollapser.isActivityOfClass(this, LoginSubscription.getLoginActivityClass())) {
                        CrashHandler.getInstance();
                        CrashHandler.restartNow(true);
                    } else {
                        finishedOnIncorrectStartup();
                    }
                } else {
                    // Otherwise the subscription is cleaned only if a collapse has reached this
                    // screen, and ConfigItemsHelper decides what to do with the refused screen.
                    cleanUpOnCollapseIfNeeded(true);
                    ConfigItemsHelper.handleNotAllowed(this);
                }
            }
            // Reset after every outcome, including refusals, so the gate blocks at most one
            // create.
            s_allowedToShow = true;
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onActivityCreated(this);
            }
        } catch (InflateException e) {
            Log.e("aTws", "Low memory : " + e, e);
            ViewUtils.createAlertDialogBuilder(this).setTitle("Error").setMessage("Low memory. Please restart application.").create().show();
            finish();
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onInflateError(this, e);
            }
        } catch (Throwable e) {
            Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
        }
        // Runs on every path, including failures, so the instance count always rises once per
        // onCreate and finalize lowers it once.
        updateCounterAndLog(true);
    }

    /**
     * The toggle shows checked when privacy mode is off; a tap flips the mode, keeps the inverted
     * check in step and broadcasts so PrivacyModeTextView views redraw. The toggle is hidden when
     * the persistent setting is disabled.
     */
    public void setupPrivacyMode() {
        if (m_twsToolbar != null) {
            final CheckableImageView toggle = m_twsToolbar.getPrivacyModeToggleView();
            if (toggle != null) {
                if (PersistentSettings.instance.isPrivacyModeEnabled()) {
                    toggle.setChecked(!privacyMode());
                    toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final boolean mode = !privacyMode();
                            toggle.setChecked(!mode);
                            privacyMode(mode);
                            PrivacyModeTextView.sendBroadcast(BaseActivity.this);
                        }
                    });
                    toggle.setVisibility(View.VISIBLE);
                } else {
                    toggle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Factory hook so subclasses can supply their own BaseActivityLogic; called once from
     * onCreate.
     */
    protected BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.Host host) {
        return new BaseActivityLogic(host);
    }

    @Override
    protected void finalize() throws Throwable {
        updateCounterAndLog(false);
        super.finalize();
    }

    /**
     * Only portfolio viewport hosts and nav-menu screens are wrapped, and only once the logic
     * exists; any other view is used as given.
     */
    protected View wrapContentPanelIfNeeded(View contentView) {
        if (this instanceof PortfolioViewportHost || showNavMenu()) {
            if (m_logic != null) {
                return m_logic.wrapContent(contentView, rightDrawerParams(), this);
            }
        }
        return contentView;
    }

    protected boolean showNavMenu() {
        return false;
    }

    protected NavDrawerParams rightDrawerParams() {
        return null;
    }

    public void setContentViewDrawer(View view) {
        super.setContentView(wrapContentPanelIfNeeded(view));
    }

    /**
     * The tooltip is shown over contentView(), which must be a FrameLayout; null tooltip or anchor
     * does nothing.
     */
    public void showTooltip(final BaseTooltip tooltip, final View anchor) {
        if (!supportsTooltips()) {
            AppLog.info("Tooltips are not supported by screen");
            return;
        }
        if (tooltip == null || anchor == null) {
            return;
        }
        if (anchor.isLaidOut()) {
            tooltip.show((FrameLayout) contentView(), anchor);
        } else {
            // The handler posts to the looper of the thread calling showTooltip.
            final Handler handler = new Handler();
            // When the anchor has not been laid out, the first layout change schedules the tooltip
            // 500 ms later and removes the listener, so it is shown once.
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tooltip.show((FrameLayout) contentView(), anchor);
                        }
                    }, 500);
                    anchor.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public boolean allowAsyncDialogRecreate() {
        return true;
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        // Calls onNoPaperAccountDisclaimerDialogNeeded only when the logic exists and
        // needsPaperAccountDisclaimer returns false.
        if (m_logic != null && !m_logic.needsPaperAccountDisclaimer(this)) {
            onNoPaperAccountDisclaimerDialogNeeded(m_logic);
        }
    }

    protected void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic logic) {
        logic.showPaperAccountDisclaimer(this);
    }

    public void showScreensLimitReached() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    /**
     * The memory snapshot is always taken; the toast appears only in debug mode.
     */
    protected void logMemory(String msg) {
        final String memorySnapshotMsg = DeviceInfo.snapshotMemory(msg);
        if (DeviceInfo.debugMode) {
            Toast.makeText(this, memorySnapshotMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_onActivityResultEntered) {
            AppLog.severe("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        // A successful order submission shows the snackbar before the subclass hook sees the
        // result.
        if (requestCode == ActivityRequestCodes.ORDER_SUBMIT && resultCode == Activity.RESULT_OK) {
            String extra = data.getStringExtra(ORDER_SUBMIT_EXTRA);
            showOrderSubmitSnackbar(extra);
        }
        onActivityResultGuarded(requestCode, resultCode, data);
        // The platform's super call runs after the guarded hook, and the flag is cleared only
        // afterwards.
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    @Override
    protected void onStart() {
        logState("onStart()");
        super.onStart();

        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivityStarted(this);
        }
    }

    protected boolean reportResumeToPlatform() {
        return true;
    }

    @Override
    protected final void onResume() {
        m_states.markResumed();
        logState("onResume()");
        logMemory("resume");
        super.onResume();
        // A theme change while the screen was away triggers recreate(); the rest of onResume still
        // runs for this instance. NavMenuBlankActivity is exempt.
        if (supportsTheming() && m_lastSetTheme != getThemeId() && !(this instanceof NavMenuBlankActivity)) {
            recreate();
        }
        if (allowedToShow()) {
            onResumeGuarded();
            ActivityDescription.onResumed(this);
        } else {
            // As in onCreate, refusals during a collapse are not logged as severe.
            if (!ActivityCollapser.getInstance().isCollapsing()) {
                AppLog.severe("onResume: not allowed to show: " + this);
            }
            cleanUpOnCollapseIfNeeded(false);
            ConfigItemsHelper.handleNotAllowed(this);
        }
        s_allowedToShow = true;
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivityResumed(this);
        }
        // The nav menu hint dialog (id 105) is shown once; the persisted flag keeps every later
        // screen from showing it again.
        if (showNavMenu() && !PersistentSettings.instance.isNavMenuHintShown()) {
            showDialog(105);
            PersistentSettings.instance.setNavMenuHintShown(true);
        }
        // Picks up a privacy setting changed elsewhere, then refreshes the toggle and broadcasts
        // so text views follow.
        if (m_privacyModeFromConfig != PersistentSettings.instance.isPrivacyModeEnabled()) {
            m_privacyMode = m_privacyModeFromConfig = PersistentSettings.instance.isPrivacyModeEnabled();
        }
        setupPrivacyMode();
        PrivacyModeTextView.sendBroadcast(this);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        super.onNewIntent(intent);

        if (allowedToShow()) {
            onNewIntentGuarded(intent);
        } else {
            AppLog.logMessage("onNewIntent is ignored since allowedToShow() is false", true);
        }

        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivityNewIntent(this);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        logState("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        if (allowedToShow()) {
            onConfigurationChangeGuarded(newConfig);
        } else {
            AppLog.logMessage("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }

        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivityConfigurationChanged(this);
        }
    }

    /**
     * Cleans up only when the collapse target is this screen; collapsingToActivity may itself end
     * the collapse.
     */
    private void cleanUpOnCollapseIfNeeded(boolean firstLaunch) {
        if (collapsingToActivity()) {
            cleanUpOnCollapse(firstLaunch);
        }
    }

    /**
     * Default cleanup asks the located subscription to clean up, passing whether this is the first
     * launch; nothing happens when none is found.
     */
    protected void cleanUpOnCollapse(boolean firstLaunch) {
        final BaseSubscription<?> subscription = locateSubscription();
        if (subscription != null) {
            subscription.cleanUp(firstLaunch);
        }
    }

    /**
     * firstLaunch is true from onCreate and false from save and restore; override to treat these
     * differently.
     */
    protected boolean allowedToCreate(boolean firstLaunch) {
        return allowedToShow();
    }

    /**
     * Both the static gate and ConfigItemsHelper must allow the screen.
     */
    protected boolean allowedToShow() {
        return s_allowedToShow && ConfigItemsHelper.isAllowedToShow(this);
    }

    /**
     * Not a pure query: finishCollapseIfReached is called on each check.
     */
    protected boolean collapsingToActivity() {
        return ActivityCollapser.getInstance().finishCollapseIfReached(this);
    }

    /**
     * Subclasses overriding this must call super to keep the logic resumed and the PiP flag reset.
     */
    protected void onResumeGuarded() {
        if (m_logic != null) {
            m_logic.onResumed();
        }
        m_PiPmodeClosed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            m_logic.onPostResumed();
        }
    }

    /**
     * Static so data code can notify the listener without an activity; does nothing when no
     * listener is set.
     */
    public static void notifyOnData() {
        final LifecycleListener l = lifecycleListener();
        if (l != null) {
            l.onDataUpdated();
        }
    }

    protected String privacyModeWarningText() {
        return null;
    }

    /**
     * Integer.MAX_VALUE is the default id checked and shown by onCreate's privacy warning.
     */
    protected int privacyModeWarningDialogId() {
        return Integer.MAX_VALUE;
    }

    /**
     * Opt-in: onCreate applies getThemeId, onResume recreates on change and the logic host reports
     * this flag.
     */
    protected boolean supportsTheming() {
        return false;
    }

    protected void setDarkTheme() {
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    /**
     * isLight true ORs in SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so icons draw dark; false clears only
     * that bit and keeps the other visibility flags.
     */
    protected void tintStatusBar(int color, boolean isLight) {
        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);

        final View decorView = window.getDecorView();
        final int systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(isLight ? systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void privacyMode(boolean mode) {
        this.m_privacyMode = mode;
    }

    public void privacyModeFromConfig(boolean fromConfig) {
        this.m_privacyModeFromConfig = fromConfig;
    }

    /**
     * Returns the persistent setting until a mode has been set or restored.
     */
    @Override
    public boolean privacyMode() {
        return AppLog.valueOrDefault(m_privacyMode, PersistentSettings.instance.isPrivacyModeEnabled());
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        m_states.markSaved();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(outState);
        addFakeValue(outState);
        super.onSaveInstanceState(outState);

        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivitySaveInstanceState(this);
        }
    }

    /**
     * Also called from onPause with a throwaway bundle, so onSaveInstanceStateGuarded and the
     * logic's onSaveState run on every non-finishing pause even when nothing is kept.
     */
    protected void saveInstanceStateInt(Bundle outState) {
        if (allowedToCreate(false)) {
            ActivityDescription.onSaveState();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null) {
                m_logic.onSaveState();
            }
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
            // The mode is written only when set, so a restore without it falls back to the
            // persistent setting.
            if (m_privacyMode != null) {
                outState.putBoolean(PRIVACY_MODE, m_privacyMode);
            }
        } else {
            if (!ActivityCollapser.getInstance().isCollapsing()) {
                AppLog.severe("saveInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    /**
     * Puts one fixed key/value pair into the bundle so every state saved here carries at least
     * that entry; a null bundle is left alone.
     */
    public static void addFakeValue(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        if (allowedToCreate(false)) {
            onRestoreInstanceStateGuarded(savedInstanceState);
        } else {
            if (!ActivityCollapser.getInstance().isCollapsing()) {
                AppLog.severe("restoreInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    /**
     * Runs once: the guarded hook and logic teardown run only when the logic exists, the listener
     * is always told, and errors are logged, not rethrown.
     */
    private void onDestroyLogic() {
        if (m_logicDestroyed) {
            return;
        }
        m_logicDestroyed = true;
        logState("onDestroyLogic()");
        try {
            if (m_logic != null) {
                onDestroyGuarded();
                m_logic.onDestroyed();
            }
            if (s_lifecycleListener != null) {
                s_lifecycleListener.onActivityDestroyed(this);
            }
        } catch (Throwable e) {
            AppLog.error("Error in onDestroyLogic() on " + this + " : " + e, e);
        }
    }

    @Override
    protected void onPause() {
        logState("onPause(isFinishing=" + isFinishing() + ")");
        m_states.markPaused();
        if (m_logic != null) {
            m_logic.onPaused();
        }
        if (!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }
        ActivityDescription.onPaused();
        super.onPause();
        if (s_lifecycleListener != null) {
            s_lifecycleListener.onActivityPaused(this);
        }
        logMemory("pause");
        if (isFinishing()) {
            onDestroyLogic();
        }
    }

    protected void initTradeLaunchpadFAB() {
    }

    @Override
    protected void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        m_states.markDestroyed();
        onDestroyLogic();
        if (m_contentView != null) {
            ViewUtils.recycle(m_contentView);
        }
    }

    /**
     * Example: the fourth live instance of a component raises its count to 4 and logs it, since
     * more than 3 is reported; going down only lowers a positive count, so it never goes below
     * zero.
     */
    private void updateCounterAndLog(boolean up) {
        final ComponentName componentName = getComponentName();
        synchronized (s_map) {
            Integer intHolder = s_map.get(componentName);
            if (up) {
                int i = intHolder == null ? 0 : intHolder;
                i = i + 1;
                s_map.put(componentName, i);
                if (i > 3) {
                    AppLog.debug(componentName + " has " + i + " instances");
                }
            } else if (intHolder != null && intHolder > 0) {
                s_map.put(componentName, intHolder - 1);
            }
        }
    }

    protected boolean bindToLoginSubscription() {
        return true;
    }

    /**
     * Default subscription handed to the logic through the Host; subclasses return their own.
     */
    protected BaseSubscription<?> getSubscription() {
        return BaseSubscription.EMPTY;
    }

    /**
     * Uses AppLog once TwsApp is initialized and Android's Log before that.
     */
    protected void logState(String msg) {
        msg = ACTIVITY_STATE_PREFIX + "(" + this + ")" + "." + msg;
        if (TwsApp.isInitialized()) {
            AppLog.logMessage(msg, true);
        } else {
            Log.i("aTws", msg);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (m_logic != null) {
            dialog = m_logic.createDialog(id, args);
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The platform prepares the dialog first, then the logic fills in its content.
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.prepareDialog(id, dialog, args);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static so other activity types can share the same Back rule. Back is ignored once state has
     * been saved; otherwise NavMenuController gets first chance, and a handled press returns
     * false. Every other key is allowed.
     */
    public static boolean isKeyDownAllowed(int keyCode, StatefulActivity stateful, Activity activity, NavigationDrawer navigationDrawer) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (stateful.states().isStateSaved()) {
                result = false;
                AppLog.info("KEYCODE_BACK for '" + stateful.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.");
            } else {
                result = !NavMenuController.handleBackPress(keyCode, activity, navigationDrawer);
            }
        }
        return result;
    }

    @Override
    public View fifthClickView() {
        return contentView();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (m_logic != null) {
            m_logic.handleKey(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    public void updateHaltedAlertIfNeeded() {
        if (m_logic != null) {
            m_logic.updateHaltedAlert();
        }
    }

    public boolean startFullAuthIfNeeded() {
        return ConfigItemsHelper.startFullAuth(this);
    }

    /**
     * Hook for a screen finished by a crash-report startup refusal; the login screen restarts
     * instead.
     */
    protected void finishedOnIncorrectStartup() {

    }

    public void collapseTo(Class<?> cls) {
        collapseTo(cls, null);
    }

    /**
     * ActivityCollapser finishes screens down to the given class and may call the callback.
     */
    public void collapseTo(Class<?> cls, CollapseCallback callback) {
        ActivityCollapser.getInstance().collapseToWithCallback(this, cls, callback);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every start goes through preStartActivityCheck, which always returns true.
        if (preStartActivityCheck(intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (preStartActivityCheck(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * An intent without the counter gets the next value, e.g. s_counter 5 stamps 5 and moves on to
     * 6, so each started screen builds its own subscription key; an intent already carrying one
     * keeps it. FyiRouter.route then sees the intent before it is started.
     */
    private boolean preStartActivityCheck(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null || extras.get("atws.intent.counter") == null) {
            intent.putExtra("atws.intent.counter", s_counter++);
        }
        FyiRouter.route(this, intent);
        return true;
    }

    /**
     * inflateTwsToolbar expects this layout to inflate to a TwsToolbar.
     */
    protected int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    /** What the screen is (its class); a screen may describe itself by its title instead. */
    public ActivityDescription<?> description() {
        return new ActivityDescription<>(getClass());
    }

    /**
     * Only for screens launched with the video-task flag in their intent.
     */
    protected void moveVideoTaskToFrontIfNeeded() {
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("atws.activity.video.extra_started_from_video_task", false)) {
            PipUtil.moveVideoTaskToFront();
        }
    }

    @Override
    public boolean installFifthClick() {
        return PersistentSettings.instance != null && PersistentSettings.instance.isFifthClickEnabled();
    }

    @Override
    public void onFifthClick() {
        if (!ViewUtils.hotKeyDisabled) {
            try {
                ChartTouchEvent.launch((Activity) this);
            } catch (Exception e) {
                ViewUtils.hotKeyDisabled = true;
                AppLog.error("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    /**
     * Static so any activity can open LoginOptionsActivity; does nothing when already on it.
     */
    public static void showBackdoorScreen(Activity activity) {
        if (!(activity instanceof LoginOptionsActivity)) {
            activity.startActivity(new Intent(activity, LoginOptionsActivity.class));
        }
    }

    public void onNavMenuClick(View v) {
        // A NavigableActivity receives the refresh task through navigateAway(); any other screen
        // refreshes the nav menu immediately.
        if (this instanceof NavigableActivity) {
            ((NavigableActivity) this).navigateAway(m_navMenuTask);
        } else {
            m_navMenuTask.run();
        }
    }

    /**
     * Dialog id 82 is the page configuration dialog that dismissPageConfigurationDialog removes.
     */
    public void onPageConfigMenuClick(View view) {
        showDialog(82);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this instanceof ConfigItemsHost) {
            showDialog(82);
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Results handed over by ActivityCollapser go through onActivityResult, so the re-entrance
     * guard and the order snackbar apply to them too.
     */
    public void passActivityResult(ActivityCollapser.ResultData data) {
        onActivityResult(data.getRequestCode(), data.getResultCode(), data.getIntent());
    }

    @Override
    protected void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    @Override
    protected void onStop() {
        // Marks PiP as closed so a later exit from PiP counts as a dismiss.
        logState("onStop() saved=" + states().isStateSaved());
        m_PiPmodeClosed = true;
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void finish() {
        // Marked finished before the platform finish so state checks see it at once.
        logState("finish()");
        m_states.markFinished();
        super.finish();
    }

    /**
     * Strips listeners and drawable callbacks from the view and all descendants; any failure is
     * swallowed so destruction can never throw.
     */
    protected static void deepDestroy(View view) {
        if (view == null) {
            return;
        }
        try {
            unbindViewReferences(view);

            if (view instanceof ViewGroup) {
                unbindViewGroupReferences((ViewGroup) view);
            }
        } catch (Throwable e) {
            //Ignore.
        }
    }

    /**
     * Depth first: children are unbound and recursed into, web views are collected, and they are
     * destroyed only after removeAllViews has detached them.
     */
    private static void unbindViewGroupReferences(ViewGroup viewGroup) {
        final int nrOfChildren = viewGroup.getChildCount();
        List<WebView> webViews = null;
        for (int i = 0; i < nrOfChildren; ++i) {
            final View childView = viewGroup.getChildAt(i);

            unbindViewReferences(childView);

            if (childView instanceof ViewGroup) {
                unbindViewGroupReferences((ViewGroup) childView);
            }
            if (childView instanceof WebView) {
                if (webViews == null) {
                    webViews = new ArrayList<>();
                }
                webViews.add((WebView) childView);
            }
        }

        try {
            viewGroup.removeAllViews();
        } catch (Throwable e) {
            //Ignore.
        }
        if (webViews != null) {
            for (WebView webView : webViews) {
                webView.destroy();
            }
        }
    }

    /**
     * Each setter has its own try so one failure does not stop the rest; drawable callbacks are
     * cleared so drawables stop referring back to the view.
     */
    private static void unbindViewReferences(View child) {
        try {
            child.setOnClickListener(null);
        } catch (Throwable e) {
        }
        try {
            child.setOnCreateContextMenuListener(null);
        } catch (Throwable e) {
        }
        try {
            child.setOnFocusChangeListener(null);
        } catch (Throwable e) {
        }
        try {
            child.setOnKeyListener(null);
        } catch (Throwable e) {
        }
        try {
            child.setOnLongClickListener(null);
        } catch (Throwable e) {
        }
        try {
            child.setOnClickListener(null);
        } catch (Throwable e) {
        }

        final Drawable background = child.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (child instanceof ImageView) {
            final ImageView imageView = (ImageView) child;
            final Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
        child.setBackgroundDrawable(null);
    }

    /**
     * Runs on the UI thread. The toolbar is found by id, or from a BaseActivity. The icon shows
     * when the screen allows a header Fyi button and any of: Fyi text exists, push is off, or a
     * session exists but is not loaded. With push on, a loaded session and no text it is hidden; a
     * null session counts as loaded.
     */
    public static void updateIconsVisibility(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwsToolbar toolbar = (TwsToolbar) activity.findViewById(R.id.twsToolbar0);
                    if (toolbar == null && activity instanceof BaseActivity) {
                        toolbar = ((BaseActivity<?>) activity).getTwsToolbar();
                    }
                    if (toolbar == null) {
                        AppLog.severe("unable up date IconsVisibility - no twsToolbar for " + activity);
                    }
                    final View notificationView = toolbar == null ? null : toolbar.getNotificationView();
                    if (notificationView != null) {
                        final AppSession session = AppHolder.instance().getSession();
                        final boolean sessionIsNotLoaded = session != null && !session.getStatus().isLoaded();
                        final boolean pushNotEnabled = !PushNotifier.getInstance().isEnabled();

                        boolean fyi = AppLog.isNotEmpty(FyiSummary.getInstance().getText());

                        boolean showHeaderFyi = showHeaderFyiButton(activity);

                        boolean fyiOrNotPushOrNotLoaded = (fyi || pushNotEnabled || sessionIsNotLoaded);
                        ConfigItemsHelper.setIconVisible(notificationView, fyiOrNotPushOrNotLoaded && showHeaderFyi);
                        notificationView.requestLayout();
                    }
                    updateNavigationDrawerElements(activity);
                    updateToolbarNavigationView(activity);
                }
            });
        }
    }

    /**
     * Only ChartStyle activities have a drawer to refresh, found through their base logic.
     */
    private static void updateNavigationDrawerElements(final Activity activity) {
        if (activity instanceof ChartStyle) {
            final NavigationDrawer navigationDrawer = ((ChartStyle) activity).baseLogic().getNavigationDrawer();
            if (navigationDrawer != null) {
                navigationDrawer.refresh();
            }
        }
    }

    /**
     * @return true if IBot was displayed
     */
    protected boolean displayIBotIfNeeded() {
        // Returns true only when the session has a notice and its show call reports that it was
        // shown.
        final IBotDisplay iBot = AppHolder.instance().getSession().getIBotNotice();
        if (iBot != null) {
            return iBot.show(this);
        } else {
            return false;
        }
    }

    private static boolean showHeaderFyiButton(Activity activity) {
        return activity instanceof ChartStyle && ((ChartStyle) activity).showHeaderFyiButton();
    }

    /**
     * Override to return false and keep the Fyi icon hidden in updateIconsVisibility.
     */
    @Override
    public boolean showHeaderFyiButton() {
        return true;
    }

    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        logState("onTrimMemory(level=" + level + ") states=" + states());
        super.onTrimMemory(level);
    }

    @Override
    public void onBulletinsUpdated(BulletinsHandler handler) {
        updateIconsVisibility(this);
        // unread bulletins show in their dialog over the resumed screen once logged in; the notification centre has their tab
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is skipped once state is saved, since showNow would throw then; the
        // "bulletins" tag check and the synchronous showNow keep a second update from opening a
        // duplicate.
        if (!handler.unreadBulletins().isEmpty() && app.control.Control.getInstance().isLoggedIn() && !(this instanceof NotificationActivity) && !fm.isStateSaved()
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && fm.findFragmentByTag("bulletins") == null) {
            new BulletinFragmentDialog().showNow(fm, "bulletins");
        }
    }

    /**
     * The ellipsis is shown only for ConfigItemsHost screens whose list is non-empty.
     */
    public void applyConfigIconVisibility() {
        final List<?> configItemsList = this instanceof ConfigItemsHost ? ((ConfigItemsHost) this).configItemsList() : null;
        VerticalEllipsisForConfig.setVisible(getWindow().getDecorView(), !AppLog.isEmpty(configItemsList));
    }

    /**
     * Removes every added fragment in one transaction; commit() throws once state is saved, so
     * call it before that.
     */
    protected void removeAllFragments() {
        final FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    AppLog.debug(" removing fragment: " + fragment);
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
    }

    @Override
    public void onTwsPushUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onFyisUpdated() {
        updateIconsVisibility(this);
    }

    /**
     * Posts to the UI thread because the count update may arrive on another thread.
     */
    @Override
    public void onInNutshellFyiCountUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavigationDrawerElements(BaseActivity.this);
                updateToolbarNavigationView(BaseActivity.this);
            }
        });
    }

    /**
     * Only BaseActivity screens with a toolbar are refreshed; others are skipped.
     */
    protected static void updateToolbarNavigationView(Activity activity) {
        if (activity instanceof BaseActivity<?>) {
            final TwsToolbar twsToolbar = ((BaseActivity<?>) activity).getTwsToolbar();
            if (twsToolbar != null) {
                twsToolbar.refreshNavigationType();
            }
        }
    }

    @Override
    public void setTheme(int resid) {
        m_colorMap.clear();
        super.setTheme(resid);
    }

    @Override
    public Integer getColorFromCache(int colorId) {
        return m_colorMap.get(colorId);
    }

    @Override
    public void saveColorToCache(int colorId, int color) {
        m_colorMap.put(colorId, color);
    }

    public void dismissPageConfigurationDialog() {
        removeDialog(82);
    }

    public void ignoreSubscribeRequest() {
        BaseSubscription<?> subscription = locateSubscription();
        if (subscription != null) {
            subscription.ignore();
        }
    }

    /**
     * Inflated with no parent, so the layout root's layout_ attributes are not applied.
     */
    protected ViewGroup inflate(int layoutId) {
        return (ViewGroup) getLayoutInflater().inflate(layoutId, null);
    }

    public void notifyOrderSubmit(String text) {
        showOrderSubmitSnackbar(text);
    }

    /**
     * The first line is the localized title; the span starts where the title ends, e.g. a
     * 15-character title gives 15 to the end, so the newline and the order text draw at 0.9 size.
     */
    private void showOrderSubmitSnackbar(String text) {
        final String orderSubmitted = ResourceStrings.getString(R.string.ORDER_SUBMITTED);
        final SpannableString spannableText = new SpannableString(orderSubmitted + "\n" + text);
        spannableText.setSpan(new RelativeSizeSpan(0.9f), orderSubmitted.length(), spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final Snackbar snackbar = Snackbar.make(snackBarView(), spannableText, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.VIEW, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderSubmitSnackbarAction();
            }
        });
        snackbar.show();
    }

    /**
     * CLEAR_TOP brings an open orders screen forward instead of stacking another.
     */
    protected void orderSubmitSnackbarAction() {
        Intent intent = new ActivityIntentBuilder(TradesContext.ORDERS).setFromNavMenu(false).createIntent(this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public ActivityStates states() {
        return m_states;
    }

    /**
     * True after onPause or onDestroy, as tracked by states().
     */
    protected boolean isPausedOrDestroyed() {
        return states().isPaused() || states().isDestroyed();
    }

    /**
     * Receives lifecycle callbacks of every BaseActivity; all callbacks do nothing by default.
     */
    public static class LifecycleListener {
        /**
         * Fired only through notifyOnData, not by a lifecycle callback.
         */
        public void onDataUpdated() {
        }

        public void onActivityCreated(BaseActivity activity) {
        }

        public void onInflateError(BaseActivity activity, InflateException e) {
        }

        public void onActivityPaused(BaseActivity activity) {
        }

        public void onActivityDestroyed(BaseActivity activity) {
        }

        public void onActivitySaveInstanceState(BaseActivity activity) {
        }

        public void onActivityResumed(BaseActivity activity) {
        }

        public void onActivityStarted(BaseActivity activity) {
        }

        public void onActivityNewIntent(BaseActivity activity) {
        }

        public void onActivityConfigurationChanged(BaseActivity activity) {
        }
    }
}
