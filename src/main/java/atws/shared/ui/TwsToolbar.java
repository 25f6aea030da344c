/*
 * A custom ViewGroup that lays out a toolbar: a navigation icon on the start side, a title after
 * it, and notification, privacy toggle, search and tool views on the end side, each child placed
 * by the role in its LayoutParams. Default role views are built from styled attributes read in
 * init. Each measure pass rebuilds the role map from the current children. It also creates any
 * missing default views and queues surplus duplicates of a single-view role for removal. onLayout
 * then removes those duplicates and lays out the start-side and end-side views by narrowing a
 * shared content rectangle.
 */
package atws.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.app.NotificationAlertSettings;
import atws.shared.app.NotificationSettings;
import atws.shared.app.AppHolder;
import atws.shared.fyi.FyiController;
import atws.shared.fyi.NotificationButton;
import atws.shared.ibpush.manager.PushManager;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;

import branding.BrandingUtils;
import utils.AppLog;
import config.AppConfig;

import java.util.ArrayList;

/**
 * Toolbar that shows the window title together with navigation, notification, search,
 * privacy toggle and tool views, each laid out by its role.
 */
public class TwsToolbar extends ViewGroup {

  /**
   * Defaults read from the theme in init. They decide which default role views assignRoleViews
   * creates when no child already has that role.
   */
  private NavigationType m_navigationType;
  private boolean m_showTitle;
  private boolean m_showNotification;
  private SearchMode m_searchMode;
  private boolean m_showPrivacyToggle;

  /**
   * Null when the theme gives no title color; the title then keeps its text appearance color.
   */
  private Integer m_colorDefault;
  /**
   * Null means icons keep their drawable colors. Without its own attribute it falls back to
   * m_colorDefault, so one theme color can tint both title and icons.
   */
  private Integer m_tintColor;

  /**
   * Filled by assignRoleViews while it walks the children from last to first, so the most recently
   * added tool comes first here.
   */
  private ArrayList<View> m_toolViews = new ArrayList<>(2);
  private View m_notificationView;
  private View m_searchView;
  private View m_titleView;
  private View m_navigationView;
  private View m_privacyToggleView;

  /**
   * Child indexes of duplicate role views found during assignment. They are collected in
   * descending order, so onLayout can remove them one by one without shifting the indexes still
   * waiting.
   */
  private ArrayList<Integer> m_extraViewIndexes = new ArrayList<>(0);

  /**
   * Scratch rectangles reused on every layout pass. contentRect is the space still free, and each
   * placed view shrinks it from the start or end side.
   */
  private final Rect contentRect = new Rect();
  private final Rect childRect = new Rect();
  private final Rect outRect = new Rect();

  /**
   * Starts true, so the first updateNavigationIcon call rebuilds the view unless
   * createNavigationView has already run; createNavigationView clears it.
   */
  private boolean navigationViewNeedsUpdate = true;

  public TwsToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public SearchMode getSearchMode() {
    return m_searchMode;
  }

  /**
   * Reads the toolbar attributes once at construction. The enum attributes are stored as ordinals:
   * navigation defaults to 1, which is HAMBURGER in NavigationType, and search defaults to 0,
   * which is SearchMode.NONE.
   */
  private void init(Context context, AttributeSet attrs, int defStyleAttr) {
    final TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs, AppResources.styleable.TwsToolbar, defStyleAttr, 0);
    try {
      m_navigationType = NavigationType.values()[a.getInt(
          AppResources.styleable.TwsToolbar_navigation_default_drawable, 1)];
      m_showTitle = a.getBoolean(AppResources.styleable.TwsToolbar_title_default, true);
      m_showNotification = a.getBoolean(AppResources.styleable.TwsToolbar_notification_default, false);
      m_searchMode = SearchMode.values()[a.getInt(
          AppResources.styleable.TwsToolbar_search_default, 0)];
      m_showPrivacyToggle = a.getBoolean(AppResources.styleable.TwsToolbar_privacymode_default, false);
      // The color is read only when the attribute is present, so m_colorDefault stays null
      // otherwise.
      if (a.hasValue(AppResources.styleable.TwsToolbar_titleTextColor)) {
        m_colorDefault = a.getColor(
            AppResources.styleable.TwsToolbar_titleTextColor, 0xFF00FF00);
      }
      if (a.hasValue(AppResources.styleable.TwsToolbar_tint)) {
        m_tintColor = a.getColor(
            AppResources.styleable.TwsToolbar_tint, 0xFF00FF00);
      } else {
        m_tintColor = m_colorDefault;
      }
    } finally {
      // The TypedArray must be recycled even if reading an attribute throws.
      a.recycle();
    }
  }

  /**
   * Returns the horizontal space a child takes, including its margins. Null and GONE views count
   * as 0; for example, a 40px view with 10px margins on each side gives 60.
   */
  private int getChildWidthWithMargins(View v) {
    int width = 0;
    if (v != null && v.getVisibility() != View.GONE) {
      LayoutParams lparams = (LayoutParams) v.getLayoutParams();
      width = lparams.leftMargin + v.getMeasuredWidth() + lparams.rightMargin;
    }
    return width;
  }

  /**
   * The navigation button style gives the icon its size and background before the image and tint
   * are applied.
   */
  private ImageView createNavigationIcon(NavigationType type) {
    ImageView iv = new ImageView(getContext(), null, AppResources.attr.toolbarNavigationButtonStyle);
    initNavigationIcon(iv, type);
    return iv;
  }

  /**
   * Sets the image and tint, then an accessibility id. BACK and CLOSE share the BACK label; NONE
   * gets no label.
   */
  private void initNavigationIcon(ImageView iv, NavigationType type) {

    applyNavigationIconTint(iv, type);

    if (type == NavigationType.HAMBURGER) {
      ViewUtils.setAccessibilityId(iv, AppResources.string.NAV_MENU, "NAV_MENU");
    } else if (type == NavigationType.BACK || type == NavigationType.CLOSE) {
      ViewUtils.setAccessibilityId(iv, AppResources.string.BACK, "BACK");
    }

  }

  /**
   * The badged hamburger is a LayerDrawable, so its layers are tinted separately. The menu lines
   * take m_tintColor, while the badge keeps its own notification color instead of being flattened
   * into a single tint.
   */
  private void applyNavigationIconTint(ImageView iv, NavigationType type) {
    int res = getNavigationIconRes(type);
    iv.setImageResource(res);
    if (m_tintColor != null) {
      if (NavigationType.HAMBURGER == type && iv.getDrawable() instanceof LayerDrawable) {
        // Hamburger icon with a notification badge layer.
        LayerDrawable lDrawable = (LayerDrawable) iv.getDrawable();
        Drawable buttonIcon = lDrawable.findDrawableByLayerId(AppResources.id.hamburger);
        Drawable notificationIcon = lDrawable.findDrawableByLayerId(AppResources.id.notification);
        buttonIcon.setColorFilter(m_tintColor, PorterDuff.Mode.SRC_ATOP);
        notificationIcon.setColorFilter(
            ResourceStrings.getColor(AppResources.color.toolbar_navigation_notification_color),
            PorterDuff.Mode.SRC_ATOP);
      } else {
        iv.setColorFilter(m_tintColor);
      }
    }
    // Auto-mirroring flips the icon, such as the back arrow, under a right-to-left layout
    // direction.
    if (iv.getDrawable() != null) {
      iv.getDrawable().setAutoMirrored(true);
    }
  }

  /**
   * Returns 0 for NONE, because no case matches it.
   */
  private int getNavigationIconRes(NavigationType type) {
    int res = 0;
    switch (type) {
      case HAMBURGER:
        res = shouldShowNotificationIcon()
              ? AppResources.drawable.tws_toolbar_notification_hamburger
              : AppResources.drawable.tws_toolbar_hamburger;
        break;
      case BACK:
        res = AppResources.drawable.tws_toolbar_navigation_up;
        break;
      case CLOSE:
        res = AppResources.drawable.tws_toolbar_close;
        break;
    }
    return res;
  }

  public NavigationType getNavigationType() {
    return m_navigationType;
  }

  public void refreshNavigationType() {
    setNavigationType(m_navigationType);
  }

  /**
   * Picks the badged hamburger when the notification alerts report a positive count. It also picks
   * it when notifications are unavailable here: an empty FYI key, FYI unsupported in the selected
   * settings, or push disabled. Missing settings count as zero alerts and do not by themselves
   * mark FYI as unsupported.
   */
  private boolean shouldShowNotificationIcon() {
    final NotificationSettings selectedSettings = AppHolder.instance().getNotificationSettings();
    boolean fyiUnsupported = selectedSettings != null && !selectedSettings.getFyiSettings().isSupported();
    boolean pushDisabledInImpactedSettings = !PushManager.instance().isEnabled();
    boolean disableOnCurrentPlatform = AppLog.isEmpty(FyiController.instance().getKey())
        || fyiUnsupported || pushDisabledInImpactedSettings;
    NotificationAlertSettings notificationAlertsSettings =
        selectedSettings != null ? selectedSettings.getAlertSettings() : null;
    boolean isOverallVolume = (notificationAlertsSettings != null ? notificationAlertsSettings.getCount() : 0) > 0;
    return isOverallVolume || disableOnCurrentPlatform;
  }

  /**
   * Builds the icon from the stored m_navigationType, not from any argument. NONE yields null, so
   * no navigation view is added.
   */
  private View createNavigationView() {
    View navigationView = null;
    switch (m_navigationType) {
      case HAMBURGER:
        navigationView = createNavigationIcon(NavigationType.HAMBURGER);
        break;
      case BACK:
        navigationView = createNavigationIcon(NavigationType.BACK);
        break;
      case CLOSE:
        navigationView = createNavigationIcon(NavigationType.CLOSE);
        break;
    }
    if (navigationView != null) {
      navigationView.setId(AppResources.id.nav_icon);
    }

    navigationViewNeedsUpdate = false;

    return navigationView;
  }

  /**
   * Returns true when the view was rebuilt from m_navigationType and added back as a new child,
   * and false when the existing ImageView just got the icon for the given type. The existing view
   * must be an ImageView for the cast in the switch.
   */
  public boolean updateNavigationIcon(NavigationType navigationType) {
    // Recreating the navigation view drops its listeners, so callers have to set them again.
    if (m_navigationView == null || navigationViewNeedsUpdate) {
      removeView(m_navigationView);
      m_navigationView = createNavigationView();
      if (m_navigationView != null) {
        LayoutParams lparams = createNavigationLayoutParams();
        addView(m_navigationView, -1, lparams);
      }
      AppLog.warning("All listeners should be set again on navigationView");
      return true;
    }
    switch (navigationType) {
      case HAMBURGER:
        initNavigationIcon((ImageView) m_navigationView, NavigationType.HAMBURGER);
        break;
      case BACK:
        initNavigationIcon((ImageView) m_navigationView, NavigationType.BACK);
        break;
      case CLOSE:
        initNavigationIcon((ImageView) m_navigationView, NavigationType.CLOSE);
        break;
    }
    return false;
  }

  /**
   * Stores the type and redraws the current navigation icon. Fetching the view may run role
   * assignment and create a default view first.
   */
  public void setNavigationType(NavigationType navigationType) {
    m_navigationType = navigationType;
    final ImageView iv = (ImageView) getNavigationView();
    if (iv != null) {
      applyNavigationIconTint(iv, m_navigationType);
    }
  }

  /**
   * Fixed width from resources and full toolbar height; center gravity then places the icon within
   * that slot.
   */
  private LayoutParams createNavigationLayoutParams() {
    int width = getResources().getDimensionPixelSize(AppResources.dimen.toolbar_navigation_width);
    LayoutParams lparams = new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.CENTER,
        LayoutParams.Role.NAVIGATION);
    return lparams;
  }

  /**
   * The minimum text size is turned from pixels into dip by dividing by density; for example, 24px
   * at density 2 gives 12. A single line ending in an ellipsis keeps long titles from taking more
   * than the width left to them.
   */
  private View createTitleView() {
    AdjustableTextView titleView = new AdjustableTextView(getContext());
    titleView.setTextAppearance(getContext(), AppResources.style.windowTitleText);
    if (m_colorDefault != null) {
      titleView.setTextColor(m_colorDefault);
    }
    titleView.minTextSizeDip(
        getResources().getDimension(AppResources.dimen.window_title_text_size_toolbar_min) /
        getResources().getDisplayMetrics().density);
    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    Activity a = ViewUtils.getActivity(getContext());
    // The text starts as the hosting activity's title, or empty when no activity can be found from
    // the context.
    titleView.setText(a == null ? "" : a.getTitle());
    return titleView;
  }

  private LayoutParams createTitleLayoutParams() {
    int leftMargin = getResources().getDimensionPixelSize(AppResources.dimen.toolbar_title_margin_left);
    LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        LayoutParams.Role.TITLE);
    lparams.setMarginStart(leftMargin);
    return lparams;
  }

  private View createNotificationView() {
    NotificationButton notificationButton = new NotificationButton(getContext(), null,
        AppResources.attr.windowTitleButtonStyle);
    if (m_tintColor != null) {
      notificationButton.setTintColor(m_tintColor);
    }
    notificationButton.setId(AppResources.id.fyi_icon);
    ViewUtils.setAccessibilityId(notificationButton, AppResources.string.FYI_FULL, "FYI_FULL");
    return notificationButton;
  }

  /**
   * The 10 values are raw pixels, not scaled by screen density.
   */
  private LayoutParams createNotificationLayoutParams() {
    LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        LayoutParams.Role.NOTIFICATION);
    lparams.setMarginStart(10);
    lparams.setMarginEnd(10);
    return lparams;
  }

  private LayoutParams createPrivacyToggleLayoutParams() {
    LayoutParams lparams = new LayoutParams(
        ResourceStrings.getDimensionPixelSize(AppResources.dimen.abc_action_button_min_width_material),
        LayoutParams.WRAP_CONTENT, Gravity.CENTER,
        LayoutParams.Role.PRIVACY_TOGGLE);
    return lparams;
  }

  /**
   * NORMAL uses the full-size button style and the search-plus icon. Any other mode, MINI in
   * practice since NONE never creates a search view, uses the small style and plain icon.
   */
  private View createSearchView() {
    ImageView iv;
    if (m_searchMode == SearchMode.NORMAL) {
      iv = new ImageView(getContext(), null, AppResources.attr.windowTitleButtonStyle);
      iv.setImageResource(AppResources.drawable.tws_toolbar_search_plus);
    } else { // m_searchMode == SearchMode.MINI
      iv = new ImageView(getContext(), null, AppResources.attr.windowTitleButtonSmallStyle);
      iv.setImageResource(AppResources.drawable.tws_toolbar_search);
    }
    if (m_tintColor != null) {
      iv.setColorFilter(m_tintColor);
    }
    ViewUtils.setAccessibilityId(iv, AppResources.string.SEARCH, "SEARCH");
    return iv;
  }

  /**
   * NORMAL gets an action-button-wide slot with no margins. MINI gets a square slot sized from a
   * text dimension, with insets on both sides, because it sits inline after the title.
   */
  private LayoutParams createSearchLayoutParams() {
    LayoutParams lparams;
    if (m_searchMode == SearchMode.NORMAL) {
      lparams = new LayoutParams(
          ResourceStrings.getDimensionPixelSize(AppResources.dimen.abc_action_button_min_width_material),
          LayoutParams.WRAP_CONTENT,
          Gravity.CENTER, LayoutParams.Role.SEARCH);
    } else { // m_searchMode == SearchMode.MINI
      lparams =
          new LayoutParams(ResourceStrings.getDimensionPixelSize(AppResources.dimen.window_title_text_size_big),
              ResourceStrings.getDimensionPixelSize(AppResources.dimen.window_title_text_size_big),
              Gravity.CENTER, LayoutParams.Role.SEARCH);
      lparams.setMarginStart(ResourceStrings.getDimensionPixelSize(AppResources.dimen.standart_inset));
      lparams.setMarginEnd(ResourceStrings.getDimensionPixelSize(AppResources.dimen.standart_inset));
    }
    return lparams;
  }

  private CheckableImageView createPrivacyToggleView() {
    CheckableImageView toggleView = new CheckableImageView(getContext(), null, AppResources.attr.windowTitleButtonStyle);
    toggleView.setImageResource(AppResources.drawable.design_password_eye);
    if (m_tintColor != null) {
      toggleView.setColorFilter(m_tintColor);
    }
    return toggleView;
  }

  /**
   * Start and end swap sides under right-to-left, so callers only name the logical side.
   */
  private void layoutAtStart(View v) {
    if (isRtl()) {
      layoutRight(v);
      return;
    }
    layoutLeft(v);
  }

  private void layoutAtEnd(View v) {
    if (isRtl()) {
      layoutLeft(v);
      return;
    }
    layoutRight(v);
  }

  /**
   * Places v at the left edge of the free space and then moves contentRect.left past it and its
   * margins. GONE views are skipped and use no space. The child slot spans the full content height
   * minus margins, and Gravity.apply positions the measured view inside it, centered by default.
   */
  private void layoutLeft(View v) {
    if (v.getVisibility() != View.GONE) {
      LayoutParams lparams = (LayoutParams) v.getLayoutParams();
      childRect.left = contentRect.left + lparams.leftMargin;
      childRect.top = contentRect.top + lparams.topMargin;
      childRect.right = contentRect.left + lparams.leftMargin + v.getMeasuredWidth();
      childRect.bottom = contentRect.bottom - lparams.bottomMargin;
      Gravity.apply(lparams.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), childRect, outRect);
      v.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
      contentRect.left += lparams.leftMargin + v.getMeasuredWidth() + lparams.rightMargin;
    }
  }

  /**
   * Mirror of layoutLeft: it places v against contentRect.right and moves that edge leftwards by
   * the view's width plus both margins.
   */
  private void layoutRight(View v) {
    if (v.getVisibility() != View.GONE) {
      LayoutParams lparams = (LayoutParams) v.getLayoutParams();
      childRect.left = contentRect.right - lparams.rightMargin - v.getMeasuredWidth();
      childRect.top = contentRect.top + lparams.topMargin;
      childRect.right = contentRect.right - lparams.rightMargin;
      childRect.bottom = contentRect.bottom - lparams.bottomMargin;
      Gravity.apply(lparams.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), childRect, outRect);
      v.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
      contentRect.right -= lparams.rightMargin + v.getMeasuredWidth() + lparams.leftMargin;
    }
  }

  /**
   * Keeps the first view seen for a single-view role. Any later one is logged and its index queued
   * in m_extraViewIndexes for removal in onLayout.
   */
  private View assignRoleView(View view, int i, View roleView, String argument) {
    if (roleView != null) {
      AppLog.warning(argument);
      m_extraViewIndexes.add(i);
    } else {
      roleView = view;
    }
    return roleView;
  }

  /**
   * Walks children from last to first, so when two views claim one role the more recently added
   * one wins. After the walk it creates default views only for roles still empty and enabled by
   * the flags. The navigation view is the exception and is created whenever it is missing, unless
   * the type is NONE. Defaults go in with addViewInLayout because this runs during measure and
   * must not request another layout.
   */
  private void assignRoleViews() {
    for (int i = getChildCount() - 1; i >= 0; --i) {
      View v = getChildAt(i);
      LayoutParams lparams = (LayoutParams) v.getLayoutParams();
      switch (lparams.role) {
        case NAVIGATION:
          m_navigationView = assignRoleView(v, i, m_navigationView,
              "More than one View find for NAVIGATION role in TwsToolbar.");
          break;
        case TITLE:
          m_titleView = assignRoleView(v, i, m_titleView, "More than one View find for TITLE role in TwsToolbar.");
          break;
        case TOOL:
          m_toolViews.add(v);
          break;
        case APPICON:
          AppLog.error("TwsToolbar.LayoutParams.Role.APPICON is not supported yet.");
          break;
        case NOTIFICATION:
          m_notificationView = assignRoleView(v, i, m_notificationView,
              "More than one View find for Notification role in TwsToolbar.");
          break;
        case SEARCH:
          m_searchView = assignRoleView(v, i, m_searchView,
              "More than one View find for Search role in TwsToolbar.");
          break;
        case PRIVACY_TOGGLE:
          m_privacyToggleView = assignRoleView(v, i, m_privacyToggleView,
              "More than one View find for Privacy toggle role in TwsToolbar.");
          break;
        default:
          AppLog.error("Unsupported or null TwsToolbar.LayoutParams.Role!");
      }
    }
    if (m_navigationView == null) {
      // Create default navigation view
      m_navigationView = createNavigationView();
      if (m_navigationView != null) {
        LayoutParams lparams = createNavigationLayoutParams();
        addViewInLayout(m_navigationView, -1, lparams);
      }
    }
    if (m_notificationView == null && m_showNotification) {
      // Create default notification view
      m_notificationView = createNotificationView();
      LayoutParams lparams = createNotificationLayoutParams();
      addViewInLayout(m_notificationView, -1, lparams);
    }
    if (m_searchView == null && m_searchMode != SearchMode.NONE) {
      // Create default search view
      m_searchView = createSearchView();
      LayoutParams lparams = createSearchLayoutParams();
      addViewInLayout(m_searchView, -1, lparams);
    }
    if (m_privacyToggleView == null && m_showPrivacyToggle) {
      // Create default toggle view
      m_privacyToggleView = createPrivacyToggleView();
      LayoutParams lparams = createPrivacyToggleLayoutParams();
      addViewInLayout(m_privacyToggleView, -1, lparams);
    }
    if (m_titleView == null && m_showTitle) {
      // Create default title view
      m_titleView = createTitleView();
      LayoutParams lparams = createTitleLayoutParams();
      addViewInLayout(m_titleView, -1, lparams);
    }
  }

  /**
   * m_extraViewIndexes is left as is; onLayout empties it after removing the views.
   */
  private void clearRoleViews() {
    m_privacyToggleView = null;
    m_searchView = null;
    m_notificationView = null;
    m_titleView = null;
    m_navigationView = null;
    m_toolViews.clear();
  }

  /**
   * Accumulators shared by onMeasure and the measure helpers. m_usedWidth grows as each view is
   * measured, so views measured later get only the width that is left. m_heightUsed stays 0, so
   * every child may use the full height.
   */
  private int m_usedWidth;
  private int m_heightUsed;
  private int m_maxChildHeight;

  private void measureToolViews(int widthSpec, int heightSpec) {
    for (View v : m_toolViews) {
      if (v.getVisibility() != View.GONE) {
        measureChildWithMargins(v, widthSpec, m_usedWidth, heightSpec, m_heightUsed);
        LayoutParams lparams = (LayoutParams) v.getLayoutParams();
        m_usedWidth += v.getMeasuredWidth() + lparams.leftMargin + lparams.rightMargin;
        m_maxChildHeight = Math.max(m_maxChildHeight, v.getMeasuredHeight() + lparams.topMargin + lparams.bottomMargin);
      }
    }
  }

  /**
   * Measures v against the width still free, then adds its width and margins to m_usedWidth and
   * tracks the tallest child. Null and GONE views are ignored.
   */
  private void measureView(View v, int widthSpec, int heightSpec) {
    if (v != null && v.getVisibility() != View.GONE) {
      measureChildWithMargins(v, widthSpec, m_usedWidth, heightSpec, m_heightUsed);
      LayoutParams lparams = (LayoutParams) v.getLayoutParams();
      m_usedWidth += v.getMeasuredWidth() + lparams.leftMargin + lparams.rightMargin;
      m_maxChildHeight = Math.max(m_maxChildHeight, v.getMeasuredHeight() + lparams.topMargin + lparams.bottomMargin);
    }
  }

  /**
   * Role views are rebuilt on every pass, so children added or removed since the last pass are
   * picked up. The title is measured last so it only gets the width the icons and tools leave,
   * which the ellipsis then truncates. The desired size is the summed width and tallest child, at
   * least the suggested minimum, resolved against the parent's specs.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Find (extra) role Views
    clearRoleViews();
    assignRoleViews();
    // Measure views
    m_usedWidth = 0;
    m_heightUsed = 0;
    m_maxChildHeight = 0;
    // Measure start-side views
    measureView(m_navigationView, widthMeasureSpec, heightMeasureSpec);
    // Measure end-side views
    measureView(m_notificationView, widthMeasureSpec, heightMeasureSpec);
    measureView(m_privacyToggleView, widthMeasureSpec, heightMeasureSpec);
    measureView(m_searchView, widthMeasureSpec, heightMeasureSpec);
    // Measure tools views
    measureToolViews(widthMeasureSpec, heightMeasureSpec);
    // Measure center (title)
    measureView(m_titleView, widthMeasureSpec, heightMeasureSpec);
    // Set measured size
    int width = Math.max(m_usedWidth, getSuggestedMinimumWidth());
    int height = Math.max(m_maxChildHeight, getSuggestedMinimumHeight());
    setMeasuredDimension(
        resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  /**
   * Runs in this order: start icon, tools, end icons, then title and mini search in the remaining
   * middle. The end-side views are laid against an edge the tools have already moved, so they sit
   * inward of the tools.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Remove extra views if needed
    for (int i = 0; i < m_extraViewIndexes.size(); ++i) {
      removeViewsInLayout(m_extraViewIndexes.get(i), 1);
    }
    m_extraViewIndexes.clear();
    // Layout views
    contentRect.left = getPaddingLeft();
    contentRect.top = getPaddingTop();
    contentRect.right = r - l - getPaddingRight();
    contentRect.bottom = b - t - getPaddingBottom();
    if (m_navigationView != null) {
      layoutAtStart(m_navigationView);
    }
    // Find place for extra (tools) views
    int leftMostWidth;
    if (isRtl()) {
      leftMostWidth = contentRect.right - getChildWidthWithMargins(m_notificationView);
    } else {
      leftMostWidth = contentRect.left + getChildWidthWithMargins(m_notificationView);
    }
    for (View v : m_toolViews) {
      if (v.getVisibility() != View.GONE) {
        LayoutParams lparams = (LayoutParams) v.getLayoutParams();
        // Tools are placed from the end edge inward. The first one that would cross the boundary
        // stops the loop, so it and every later tool stay unplaced. Continuing the example on a
        // 400px toolbar, a 48px tool with no margins lands at 352 to 400 because 352 is not below
        // 108.
        if (isRtl() && contentRect.left + lparams.leftMargin + v.getMeasuredWidth() + lparams.rightMargin > leftMostWidth ||
            !isRtl() && contentRect.right - lparams.rightMargin - v.getMeasuredWidth() - lparams.leftMargin < leftMostWidth) {
          // No room left for more tool views.
          break;
        }
        if (isRtl()) {
          childRect.left = contentRect.left + lparams.leftMargin;
          childRect.right = contentRect.left + lparams.leftMargin + v.getMeasuredWidth();
        } else {
          childRect.left = contentRect.right - lparams.rightMargin - v.getMeasuredWidth();
          childRect.right = contentRect.right - lparams.rightMargin;
        }
        childRect.top = contentRect.top + lparams.topMargin;
        childRect.bottom = contentRect.bottom - lparams.bottomMargin;
        Gravity.apply(lparams.gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), childRect, outRect);
        v.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
        if (isRtl()) {
          contentRect.left += lparams.leftMargin + v.getMeasuredWidth() + lparams.rightMargin;
        } else {
          contentRect.right -= lparams.rightMargin + v.getMeasuredWidth() +  lparams.leftMargin;
        }
      }
      // The vertical ellipsis tool gets its accessibility id here whether or not it was placed.
      if (v.getId() == AppResources.id.vertical_ellipsis_icon_id) {
        ViewUtils.setAccessibilityId(v, AppResources.string.MENU, "MENU");
      }
    }
    if (m_notificationView != null) {
      layoutAtEnd(m_notificationView);
    }
    if (m_privacyToggleView != null) {
      layoutAtEnd(m_privacyToggleView);
    }
    // A NORMAL search button sits with the end-side icons. A MINI one is placed after the title on
    // the start side.
    if (m_searchView != null && m_searchMode == SearchMode.NORMAL) {
      layoutAtEnd(m_searchView);
    }
    if (m_titleView != null) {
      layoutAtStart(m_titleView);
    }
    if (m_searchView != null && m_searchMode == SearchMode.MINI) {
      layoutAtStart(m_searchView);
    }
  }

  /**
   * Children added without LayoutParams become centered TOOL views.
   */
  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, Gravity.CENTER, LayoutParams.Role.TOOL);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  /**
   * Copies size, and margins where present. Role and gravity fall back to TOOL and CENTER because
   * these constructors leave the field defaults.
   */
  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof ViewGroup.MarginLayoutParams
        ? new LayoutParams((ViewGroup.MarginLayoutParams) p)
        : new LayoutParams(p);
  }

  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  // =============== Public methods ===============

  public static class LayoutParams extends MarginLayoutParams {

    /**
     * Declaration order matters: XML stores the role as an ordinal, so reordering these values
     * changes what existing layouts mean.
     */
    public static enum Role {
      NAVIGATION, TITLE, TOOL, APPICON, NOTIFICATION, SEARCH, PRIVACY_TOGGLE
    }

    Role role = Role.TOOL;
    int gravity = Gravity.CENTER;

    public LayoutParams(int width, int height, int gravity, Role role) {
      super(width, height);
      this.role = role;
      this.gravity = gravity;
    }

    /**
     * Reads the role and gravity from XML, defaulting to the current role, TOOL. If an ordinal is
     * out of range, values()[...] throws before the assignment, so the view stays a centered TOOL
     * and the exception is only logged.
     */
    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
      final TypedArray a =
          context.obtainStyledAttributes(attrs, AppResources.styleable.TwsToolbarLayoutParams);
      try {
        int enumRoleIndex = a.getInt(AppResources.styleable.TwsToolbarLayoutParams_role, role.ordinal());
        role = Role.values()[enumRoleIndex];
        //noinspection WrongConstant
        gravity = a.getInt(AppResources.styleable.TwsToolbarLayoutParams_android_layout_gravity, gravity);
      } catch (Exception e) {
        AppLog.logException(e);
      } finally {
        a.recycle();
      }
    }

    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }
  }

  public static enum NavigationType {
    NONE, HAMBURGER, BACK, CLOSE
  }

  public static enum SearchMode {
    NONE, NORMAL, MINI
  }

  /**
   * Adding the view through addView requests a new layout, and the next measure pass picks it up
   * as a TOOL.
   */
  public void addToolView(View view, int width, int height, int gravity) {
    addView(view, new LayoutParams(width, height, gravity, LayoutParams.Role.TOOL));
  }

  /**
   * Rebuilds the role map first so tools added since the last measure are removed too. Assignment
   * may also create default views as a side effect.
   */
  public void removeToolViews() {
    clearRoleViews();
    assignRoleViews();
    for (View v : m_toolViews) {
      removeView(v);
    }
  }

  /**
   * Runs role assignment when nothing is cached yet, for example before the first measure. The
   * returned view may have just been created and added.
   */
  public View getNavigationView() {
    if (m_navigationView == null) {
      clearRoleViews();
      assignRoleViews();
    }
    return m_navigationView;
  }

  public View getTitleView() {
    if (m_titleView == null) {
      clearRoleViews();
      assignRoleViews();
    }
    return m_titleView;
  }

  public View getNotificationView() {
    if (m_notificationView == null) {
      clearRoleViews();
      assignRoleViews();
    }
    return m_notificationView;
  }

  public View getSearchView() {
    if (m_searchView == null) {
      clearRoleViews();
      assignRoleViews();
    }
    return m_searchView;

  }

  /**
   * Returns null when the privacy toggle view is not a CheckableImageView, for example when a
   * custom view of another type has that role.
   */
  public CheckableImageView getPrivacyModeToggleView() {
    if (m_privacyToggleView == null) {
      clearRoleViews();
      assignRoleViews();
    }
    return m_privacyToggleView instanceof CheckableImageView ? (CheckableImageView) m_privacyToggleView : null;
  }

  /**
   * The title view must be a TextView, or the cast throws.
   */
  public void setTitleColor(int color) {
    final TextView titleView = (TextView) getTitleView();
    if (titleView != null) {
      titleView.setTextColor(color);
    }
  }

  /**
   * Replaces any tint with a plain color filter. For the badged hamburger this filter applies to
   * the whole icon, badge included.
   */
  public void setNavigationTintColor(int color) {
    final ImageView iv = (ImageView) getNavigationView();
    if (iv != null) iv.setColorFilter(color);
  }

  public void setNotificationTintColor(int color) {
    final NotificationButton nb = (NotificationButton) getNotificationView();
    if (nb != null) nb.setTintColor(color);
  }

  public void setSearchTintColor(int color) {
    final ImageView iv = (ImageView) getSearchView();
    if (iv != null) iv.setColorFilter(color);
  }

  public Integer getColorDefault() {
    return m_colorDefault;
  }

  /**
   * Null clears the navigation icon's filter and leaves the title color unchanged. A color tints
   * the icon with SRC_IN and recolors the title. m_tintColor is not updated, so icons created
   * later still use the old tint. Cast failures are logged per view, and the other view is still
   * handled.
   */
  public void setColorDefault(Integer colorDefault) {
    this.m_colorDefault = colorDefault;

    try {
      final ImageView iv = (ImageView) getNavigationView();
      if (iv != null) {
        Drawable icon = iv.getDrawable();
        if (m_colorDefault == null) {
          icon.setColorFilter(null);
        } else {
          icon.mutate(); // Don't share the filter with other users of the drawable
          icon.setColorFilter(new PorterDuffColorFilter(m_colorDefault, PorterDuff.Mode.SRC_IN));
          // Setting the mutated drawable again makes the ImageView show its private copy.
          iv.setImageDrawable(icon);
        }
      }
    } catch (ClassCastException cast) {
      AppLog.error(
          "Default color was set to TwsToolbar,"
              + " but color couldn't be applied to navigationView,"
              + " because it isn't extends ImageView");
    }

    try {
      if (m_colorDefault != null) {
        final TextView tv = (TextView) getTitleView();
        tv.setTextColor(m_colorDefault);
      }
    } catch (ClassCastException cast) {
      AppLog.error("Default color was set to TwsToolbar,"
          + " but color couldn't be applied to titleView,"
          + " because it isn't extends TextView");
    }

  }

  /**
   * On rebranded builds the text goes through the brand-name replacement with a fixed list of one
   * name; otherwise it is shown as given.
   */
  public void setTitleText(String text) {
    try {
      final TextView tv = (TextView) getTitleView();
      if (tv != null) {
        tv.setText(AppConfig.isRebranded()
            ? BrandingUtils.replaceBrandNames(text, new String[]{"Acme Desk"})
            : text);
      }
    } catch (ClassCastException cast) {
      AppLog.error("Text was tried to set to titleView at TwsToolbar,"
          + " but it does not extend TextView.");
    }
  }

  // Whether the layout direction is right-to-left.
  private boolean isRtl() {
    return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
  }
}
