/*
 * Shows a bottom sheet that closes positions in a set of currencies. Comma-separated symbols, an
 * order origin and optional manual order and cancel times are read from the fragment arguments and
 * passed to an FxConversionSubscription, which holds the screen state. Three containers (warning,
 * loading, preview/submit) are shown one at a time by setScreenState. The flow runs: subscribe
 * when the view is created, Continue requests a preview, updateFromPreviewResponse fills the
 * preview, Submit places the order, and onOrderSubmittedResponse reports the result and dismisses.
 * The public callbacks post their work to m_handler, lifecycle calls are forwarded to a
 * FragmentLogic, and the static openCloseCurrencyBottomSheet methods build the arguments, first
 * showing a manual cancel-time dialog for accounts that require it.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import utils.AppLog;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.base.ActivityListener;
import atws.activity.orders.CashBalanceManualCancelTimeDialog;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.cache.BitmapCache;
import atws.shared.dialog.MessageDialogBase;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.LinksUtils;
import atws.shared.util.PrivacyModeUtil;
import atws.shared.util.ViewUtils;
import atws.ui.TwsBottomSheetDialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import account.Account;
import app.control.Control;
import app.control.LinksCache;
import currency.BaseCurrency;
import linkmodel.LinkItem;
import links.LinksCallback;

public class CloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityListener {
  private View m_content;
  private FragmentLogic m_logic;
  private FxConversionSubscription m_subscription;
  /**
   * Built lazily by subscriptionKey() from the raw symbols argument and cleared in onDestroy, so a
   * reused instance builds a fresh key.
   */
  private BaseSubscription.SubscriptionKey m_subscriptionKey;
  private View m_warningContainer;
  private View m_loadingContainer;
  private View m_submitContainer;
  private View m_commissionRatesButton;
  /**
   * Filled asynchronously by the links callback; only its first item's URL is ever opened.
   */
  private List<LinkItem> m_linkData;

  private TextView m_closeCurrencyWarning;
  /**
   * Created without a Looper argument, so it binds to the thread that constructs the fragment, and
   * every posted callback runs on that thread.
   */
  private Handler m_handler = new Handler();
  private ViewGroup m_currencyRows;
  private TextView m_orderType;
  private TextView m_routing;
  private TextView m_estimatedCommission;
  private TextView m_estimatedCommission2;
  private TextView m_estimatedTotal;
  private TextView m_estimatedTotal2;

  private CheckBox m_doNotShowAgain;

  public static final String CLOSE_CURRENCY_BOTTOM_SHEET_TAG = "closeCurrencyBottomSheet";
  private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";

  /**
   * Stays null until reinit runs and becomes null again in onDestroy, so initIfNeeded and
   * onOrderSubmittedResponse treat null as "not initialized".
   */
  private List<String> m_currenciesToClose;
  public static final String SYMBOLS_SEPARATOR = ",";
  /**
   * Both times are 0 when the argument was not supplied, because Bundle.getLong defaults to 0;
   * ClosePositionsRequest then leaves the matching field out.
   */
  private long m_manualOrderTime;
  private long m_manualOrderCancelTime;
  private String m_orderOrigin;

  @Override
  public int getTheme() {
    return ViewUtils.isDarkTheme() ? R.style.MidPriceDialogDark : R.style.MidPriceDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    m_logic = new FragmentLogic(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    m_content = inflater.inflate(R.layout.close_currency_bottom_sheet, container, false);
    // Must run before subscribe, because a fresh instance, or one that went through onDestroy, has
    // null fields here.
    initIfNeeded();

    // getSubscription creates the subscription on first use, so this call also builds it with the
    // values just read.
    getSubscription().subscribe(m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);

    initWarningContainer();
    initLoadingContainer();
    initSubmitContainer();
    return m_content;
  }

  private void initIfNeeded() {
    // Checks both fields, but reinit rereads all four arguments.
    if (m_currenciesToClose == null || m_orderOrigin == null) {
      reinit();
    }
  }

  private void reinit() {
    Bundle args = getArguments();
    // For example, "USD,EUR" gives the list [USD, EUR].
    m_currenciesToClose = parseSymbols(args.getString("atws.activity.close.currency.symbols"));
    m_manualOrderTime = args.getLong("atws.close.currency.order.time.extra");
    m_manualOrderCancelTime = args.getLong("atws.close.currency.order.cancel.time.extra");
    m_orderOrigin = args.getString("atws.act.contractdetails.orderOrigin");
  }

  private void initWarningContainer() {
    m_warningContainer = m_content.findViewById(R.id.warning_container);
    m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning);

    TextView fxPositionsWarning = m_warningContainer.findViewById(R.id.fx_positions_warning);
    TextView learnMoreBtn = m_warningContainer.findViewById(R.id.learn_more_btn);
    m_doNotShowAgain = m_warningContainer.findViewById(R.id.dialog_check_box);
    // In read-only access the checkbox is disabled, so it cannot be ticked.
    ViewUtils.setEnabled(m_doNotShowAgain, !Control.getInstance().getReadOnlyState().isReadOnlyAccess());

    Button continueButton = m_warningContainer.findViewById(R.id.continue_button);

    String currenciesToClose = symbolsToDisplay(m_currenciesToClose);
    m_closeCurrencyWarning.setText(getCloseCurrencyWarningText(currenciesToClose));
    fxPositionsWarning.setText(ResourceStrings.getString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, new Object[]{currenciesToClose}));
    // The learn-more button appears only in non-release builds.
    if (Control.isReleaseBuild()) {
      learnMoreBtn.setVisibility(View.GONE);
    } else {
      learnMoreBtn.setOnClickListener(view -> openLearnMoreLink());
      learnMoreBtn.setVisibility(View.VISIBLE);
    }
    continueButton.setOnClickListener(
        view -> {
          // Read-only state is checked again at click time, because it may have changed since the
          // view was built.
          if (m_doNotShowAgain.isChecked() && !Control.getInstance().getReadOnlyState().isReadOnlyAccess()) {
            MessageDialogBase.markDismissed(144);
          }
          // Moves the sheet to the loading state first and then asks the subscription for a
          // preview.
          requestPreview();
        }
    );
  }

  private void updateWarningMessage() {
    m_closeCurrencyWarning.setText(getCloseCurrencyWarningText(symbolsToDisplay(m_currenciesToClose)));
  }

  private String getCloseCurrencyWarningText(String currenciesToClose) {
    // When base-currency settings are enabled, the configured currency is passed as a second
    // format argument; otherwise the other string gets only the symbol list.
    if (BaseCurrency.settings.isEnabled()) {
      return ResourceStrings.getString(R.string.CLOSE_CURRENCY_WARNING, new Object[]{currenciesToClose, BaseCurrency.settings.getCurrency()});
    } else {
      return ResourceStrings.getString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, new Object[]{currenciesToClose});
    }
  }

  private void initLoadingContainer() {
    m_loadingContainer = m_content.findViewById(R.id.loading_container);
  }

  private void initSubmitContainer() {
    m_submitContainer = m_content.findViewById(R.id.submit_container);
    m_currencyRows = m_submitContainer.findViewById(R.id.currency_rows);

    m_orderType = m_submitContainer.findViewById(R.id.order_type_value);
    m_routing = m_submitContainer.findViewById(R.id.routing_value);
    m_estimatedCommission = m_submitContainer.findViewById(R.id.estimated_commission_value);
    m_estimatedCommission2 = m_submitContainer.findViewById(R.id.estimated_commission_value_2);
    m_estimatedTotal = m_submitContainer.findViewById(R.id.estimated_total_value);
    m_estimatedTotal2 = m_submitContainer.findViewById(R.id.estimated_total_value_2);

    View submitButton = m_submitContainer.findViewById(R.id.submit_button);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Submits first and then switches to PLACE_ORDER; updateFromPreviewResponse sees that
        // state and keeps the loading screen instead of redrawing a late preview.
        getSubscription().submit();
        setScreenState(ScreenState.PLACE_ORDER);
      }
    });

    m_commissionRatesButton = m_submitContainer.findViewById(R.id.commission_rates_btn);
    requestCommissionRatesLinkIfNeeded();
  }

  private void setScreenState(ScreenState screenState) {
    // The state is stored in the subscription, and updateFromPreviewResponse reads it back from
    // there to redraw the containers.
    getSubscription().setState(screenState);

    switch (screenState) {
      case SHOW_WARNING:
        m_loadingContainer.setVisibility(View.GONE);
        m_submitContainer.setVisibility(View.GONE);
        updateWarningMessage();
        m_warningContainer.setVisibility(View.VISIBLE);
        // The dialog is shown only in privacy mode and only when the origin is not one of the two
        // values listed in privacyMode().
        if (privacyMode()) showDialog(158);
        break;
      case PLACE_ORDER:
      // These four states all share the loading container.
      case LOAD_PREVIEW:
      case NULL:
      case LOAD_BASE_CURRENCY:
        m_warningContainer.setVisibility(View.GONE);
        m_submitContainer.setVisibility(View.GONE);
        m_loadingContainer.setVisibility(View.VISIBLE);
        break;
      case SHOW_PREVIEW:
        m_warningContainer.setVisibility(View.GONE);
        m_loadingContainer.setVisibility(View.GONE);
        m_submitContainer.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void openLearnMoreLink() {
    // The URL returned by the subscription's link request is opened through ViewUtils.openLink.
    getSubscription().requestLinkUrl("fx_close_learn_url", LinksUtils.getKnowledgeBaseUrl(), new LinksUtils.UrlFetchCallback() {
      @Override
      public void onResult(String urlObj) {
        openUrl((String) urlObj);
      }

      public void openUrl(final String url) {
        ViewUtils.openLink(url);
      }
    });
  }

  /**
   * Null or empty input gives an immutable empty list; otherwise Arrays.asList returns a
   * fixed-size list. String.split drops trailing empty parts, so "USD," gives [USD], while
   * "USD,,EUR" keeps an empty middle entry.
   */
  private static List<String> parseSymbols(String symbolsParam) {
    if (AppLog.isNotEmpty(symbolsParam)) {
      String[] parts = symbolsParam.split(SYMBOLS_SEPARATOR);
      return Arrays.asList(parts);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * For example, [USD, EUR] gives "USD, EUR", and an empty list gives "".
   */
  private static String symbolsToDisplay(List<String> list) {
    StringBuilder symbols = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      symbols.append(list.get(i));
      if (i < (list.size() - 1)) {
        symbols.append(", ");
      }
    }
    return symbols.toString();
  }

  public void showInitialWarning() {
    // Posted to m_handler so the view changes run on the handler's thread, whatever thread the
    // caller is on.
    m_handler.post(new Runnable() {
      @Override
      public void run() {
        setScreenState(ScreenState.SHOW_WARNING);
      }
    });
  }

  private void requestPreview() {
    setScreenState(ScreenState.LOAD_PREVIEW);
    getSubscription().requestPreview();
  }

  /**
   * A failed and invalid response dismisses the sheet with a toast. A null or invalid response, or
   * one that arrives in PLACE_ORDER, only re-applies the current state. Any other response fills
   * the preview.
   */
  public void updateFromPreviewResponse(FxPreviewResponse response, boolean fail) {
    m_handler.post(new Runnable() {
      @Override
      public void run() {
        // The fragment may have been detached between the post and this run, and then there are no
        // views to update.
        if (!isAdded() || getActivity() == null) {
          return;
        }

        // With fail set and a null response, this branch is skipped and the null check below
        // handles it.
        if (fail && response != null && !response.isValid()) {
          dismiss();
          Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
          return;
        }

        ScreenState currentState = getSubscription().getScreenState();

        // Re-applying the stored state keeps the visible container consistent with the
        // subscription without drawing stale data.
        if (response == null || !response.isValid() || ScreenState.PLACE_ORDER.equals(currentState)) {
          setScreenState(currentState);
          return;
        }

        setScreenState(ScreenState.SHOW_PREVIEW);
        // Clearing first stops repeated preview responses from stacking duplicate rows.
        m_currencyRows.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (FxPreviewResponse.FxPreviewRow row : response.getRows()) {
          View view = inflater.inflate(R.layout.close_currency_row, null);
          ((TextView) view.findViewById(R.id.currency_from)).setText(row.getFromCurrency());
          ((TextView) view.findViewById(R.id.amount_from)).setText(row.getFromAmount());
          ImageView fromFlag = view.findViewById(R.id.flag_from);
          // Each flag is loaded through BitmapCache, keyed by the ImageView's hashCode, and set
          // when the bitmap arrives.
          BitmapCache.getInstance().loadBitmap(row.getFromFlagUrl(), fromFlag.hashCode(), fromFlag::setImageBitmap);
          ((TextView) view.findViewById(R.id.currency_to)).setText(row.getToCurrency());
          ((TextView) view.findViewById(R.id.amount_to)).setText(row.getToAmount());
          ImageView toFlag = view.findViewById(R.id.flag_to);
          BitmapCache.getInstance().loadBitmap(row.getToFlagUrl(), toFlag.hashCode(), toFlag::setImageBitmap);

          // On tablets the anchor view's rotation is reset to 0.
          if (ViewUtils.isTablet()) {
            view.findViewById(R.id.anchor).setRotation(0);
          }

          m_currencyRows.addView(view);
        }

        m_orderType.setText(response.getOrderType());
        m_routing.setText(response.getRouting());

        // Commission and total each carry two values, shown in separate text views.
        m_estimatedCommission.setText(ViewUtils.formatText(response.getCommission().getFirstValue()));
        m_estimatedCommission2.setText(ViewUtils.formatText(response.getCommission().getSecondValue()));
        m_estimatedTotal.setText(ViewUtils.formatText(response.getTotal().getFirstValue()));
        m_estimatedTotal2.setText(ViewUtils.formatText(response.getTotal().getSecondValue()));
      }
    });
  }

  public void onOrderSubmittedResponse(final String message) {
    m_handler.post(new Runnable() {
      @Override
      public void run() {
        // A null m_currenciesToClose means onDestroy has already run, so the result is ignored.
        if (!isAdded() || getActivity() == null || m_currenciesToClose == null) {
          return;
        }

        // A non-empty message is treated as an error, logged and shown as a toast; the sheet is
        // dismissed in both branches.
        if (AppLog.isNotEmpty(message)) {
          AppLog.logError(message);
          Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
          FragmentActivity activity = getActivity();
          if (activity instanceof BaseActivity) {
            // For example, closing [USD, EUR] gives the CLOSED text followed by " USD, EUR".
            StringBuilder notificationMsg = new StringBuilder(ResourceStrings.getString(R.string.CLOSED) + " ");
            for (int i = 0; i < m_currenciesToClose.size(); i++) {
              notificationMsg.append(m_currenciesToClose.get(i));
              if (i < (m_currenciesToClose.size() - 1)) {
                notificationMsg.append(", ");
              }
            }

            ((BaseActivity) activity).notifyOrderSubmit(notificationMsg.toString());
          } else {
            Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
          }
        }
        dismiss();
      }
    });
  }

  @Override
  public View findViewById(int viewId) {
    // m_content is null before onCreateView, so early lookups log a warning with a stack trace and
    // return null.
    if (m_content != null) {
      return m_content.findViewById(viewId);
    } else {
      AppLog.logWarning("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
      return null;
    }
  }

  /**
   * The key is the class name, ":" and the raw argument, e.g.
   * "...CloseCurrencyBottomSheetFragment:USD,EUR"; the same symbol string always gives an equal
   * key, which attachAsDelegateToParent uses to match subscriptions.
   */
  public BaseSubscription.SubscriptionKey subscriptionKey() {
    if (m_subscriptionKey == null) {
      Bundle args = getArguments();
      String currencies = args.getString("atws.activity.close.currency.symbols");
      m_subscriptionKey = generateSubscriptionKey(currencies);
    }
    return m_subscriptionKey;
  }

  public BaseSubscription.SubscriptionKey generateSubscriptionKey(String currencies) {
    return new BaseSubscription.SubscriptionKey(CloseCurrencyBottomSheetFragment.class.getName() + ":" + currencies);
  }

  public void setSubscription(FxConversionSubscription subscription) {
    m_subscription = subscription;
  }

  @Override
  public FxConversionSubscription getSubscription() {
    // initIfNeeded runs first so the constructor gets the arguments even when this is called
    // before onCreateView.
    if (m_subscription == null) {
      initIfNeeded();
      m_subscription = new FxConversionSubscription(subscriptionKey(), m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
    }
    return m_subscription;
  }

  @Override
  public void onResume() {
    super.onResume();
    m_logic.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    m_logic.pause();
  }

  @Override
  public void onStop() {
    super.onStop();
    m_logic.stop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    m_logic.destroy();
    // Clearing these forces a re-read of the arguments and a new subscription if the instance is
    // used again.
    m_currenciesToClose = null;
    m_subscriptionKey = null;
    m_subscription = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    m_logic.saveState();
  }

  @Override
  public Fragment getFragment() {
    return this;
  }

  /**
   * Rereads the arguments unconditionally, then looks through the parent's child subscriptions for
   * one with this fragment's key; the last match is adopted. If none matches, this fragment's own
   * subscription, created if needed, is added to the parent.
   */
  public void attachAsDelegateToParent(BaseSubscription subscription) {
    reinit();

    BaseSubscription.SubscriptionKey key = subscriptionKey();
    FxConversionSubscription mySubscription = null;
    for (BaseSubscription localSubscription : (List<BaseSubscription>) subscription.getSubscriptions()) {
      if (localSubscription.getSubscriptionKey().equals(key)) {
        mySubscription = (FxConversionSubscription) localSubscription;
      }
    }

    if (mySubscription == null) {
      FxConversionSubscription savedSubscription = getSubscription();
      if (savedSubscription != null) {
        subscription.addSubscription(savedSubscription);
      }
    } else {
      setSubscription(mySubscription);
    }
  }

  public static void openCloseCurrencyBottomSheet(Activity activity, String currenciesToClose, String orderOrigin) {
    if (activity instanceof FragmentActivity) {
      FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

      // Accounts that need a manual time go through CashBalanceManualCancelTimeDialog, which
      // receives the symbols and origin; other accounts open the sheet directly with no times.
      if (Account.requiresManualTime(Control.getInstance().getSelectedAccount())) {
        showManualOrderTimeDialogIfNeeded(fragmentManager, currenciesToClose, orderOrigin);
      } else {
        openCloseCurrencyBottomSheet(activity, fragmentManager, currenciesToClose, orderOrigin, null, null);
      }
    }
  }

  /**
   * Shows the dialog unconditionally; the caller decides whether it is needed.
   */
  public static void showManualOrderTimeDialogIfNeeded(FragmentManager fragmentManager,  String currenciesToClose, String orderOrigin) {
    CashBalanceManualCancelTimeDialog dialog = new CashBalanceManualCancelTimeDialog();
    dialog.setCashBalanceCloseInitialArguments(Control.getInstance().getSelectedAccount(), currenciesToClose, orderOrigin);
    dialog.show(fragmentManager, MANUAL_CANCEL_TIME_TAG);
  }

  public static void openCloseCurrencyBottomSheet(Activity activity, FragmentManager fragmentManager, String currenciesToClose, String orderOrigin, Long orderTime, Long cancelOrderTime) {
    // In a restricted configuration nothing is shown.
    if (ConfigItemsHelper.isRestricted(activity)) {
      return;
    }
    if (activity instanceof FragmentActivity) {
      Bundle args = new Bundle();
      args.putString("atws.activity.close.currency.symbols", currenciesToClose);
      args.putString("atws.act.contractdetails.orderOrigin", orderOrigin);

      // Null times leave their keys out, so reinit reads 0 for them.
      if (orderTime != null) {
        args.putLong("atws.close.currency.order.time.extra", orderTime);
      }
      if (cancelOrderTime != null) {
        args.putLong("atws.close.currency.order.cancel.time.extra", cancelOrderTime);
      }

      CloseCurrencyBottomSheetFragment sheetFragment = new CloseCurrencyBottomSheetFragment();
      sheetFragment.setArguments(args);

      sheetFragment.show(fragmentManager, CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
    }
  }

  private void requestCommissionRatesLinkIfNeeded() {
    // The request is asynchronous. When links for the key arrive, the click handler is set and the
    // button made visible on the UI thread; on error or a missing entry the button keeps its
    // layout visibility.
    LinksCache.getInstance().requestLinks("fx_commission_rates_url", new LinksCallback() {
      @Override
      public void onLinks(Map<String, List<LinkItem>> linksMap) {
        m_linkData = linksMap.get("fx_commission_rates_url");
        if (m_linkData != null) {
          FragmentActivity activity = getActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    ViewUtils.openLink(m_linkData.get(0).getUrl());
                  }
                });
                m_commissionRatesButton.setVisibility(View.VISIBLE);
              }
            });
          }
        }
      }

      @Override
      public void onError(String errorMessage) {
        // errorMessage is not included in the log line.
        AppLog.logError("Failed to get fx_commission_rates_url");
      }
    });
  }

  @Override
  public void onResultCancel() {
    // empty
  }

  /**
   * Cancelling the sheet also cancels the subscription's pending work.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    // cancel on background dialog tap / BACK key
    getSubscription().cancel();
  }

  private boolean privacyMode() {
    // These two origin values are exempt from the privacy-mode dialog.
    boolean cashOrder = "clsacsh".equals(m_orderOrigin) || "clspcsh".equals(m_orderOrigin);
    return PrivacyModeUtil.isPrivacyMode(getActivity()) && !cashOrder;
  }

  private void showDialog(int dialogId) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.showDialog(dialogId);
    }
  }

  /**
   * These ActivityListener hooks create or prepare no dialog here.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args) {
    return null;
  }

  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    return false;
  }

  public enum ScreenState {
    NULL, LOAD_BASE_CURRENCY, SHOW_WARNING, LOAD_PREVIEW, SHOW_PREVIEW, PLACE_ORDER;

    /**
     * A null state counts the same as NULL.
     */
    public static boolean isNullState(ScreenState state) {
      return state == null || state == NULL;
    }
  }
}
