/*
 * Shows a web-driven order page for one contract and wires native buttons around it.
 * onCreateGuarded reads the symbol, the conidex and an optional landscape flag from the intent
 * extras, and the same extras bundle becomes the fragment's arguments. The help button sends a
 * JSON action into the page through the fragment. The orders button opens the orders screen for
 * the same contract. The fragment reports working order quantities through updateLiveOrderText,
 * which updates the button label on the UI thread. configItemsList offers a preset-editing action
 * only when the read-only state is enabled.
 */
package atws.activity.swiftorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import atws.shared.util.ActivityIntentBuilder;

import java.util.ArrayList;
import java.util.List;

import model.ActivityModel;

import app.control.Control;

/**
 * Launches the swift.html page for a specific contract id.
 */
public class SwiftOrderActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> implements ConfigItemsHost {

  /**
   * Resolved once when the class loads; it is the base label that updateLiveOrderText extends with
   * a count.
   */
  private static final String ORDERS_BTN_TEXT = ResourceStrings.getString(R.string.OPEN_ORDERS);
  /**
   * Message passed to the page through sendToWebApp when help is tapped.
   */
  private static final String HELP_JSON = "{ \"action\": \"help\" }";
  private String m_symbol;
  private ActivityModel m_conidex;
  private View m_ordersBtn;
  private TextView m_ordersText;
  private View m_settingsBtn;

  /**
   * Compared against the "atws.contractdetails.misc" extra to decide whether to lock the screen to
   * sensor landscape.
   */
  public static final String FORCE_LANDSCAPE = "force_landscape";

  @Override
  protected void onCreateGuarded(Bundle b) {
    super.onCreateGuarded(b);
    // getExtras() is dereferenced directly, so a launch with no extras throws NullPointerException
    // here.
    String contractDetailsExtra = getIntent().getExtras().getString("atws.contractdetails.misc");
    if (FORCE_LANDSCAPE.equals(contractDetailsExtra)) {
      ConfigItemsHelper.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    m_symbol = getIntent().getExtras().getString("atws.activity.symbol");
    String conidpx = getIntent().getExtras().getString("atws.activity.conidExchange");
    m_conidex = new ActivityModel(conidpx, false);

    m_ordersBtn = findViewById(R.id.orders_btn);
    m_ordersBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openLiveOrders();
      }
    });
    // updateLiveOrderText writes into this view, so it must be assigned before the fragment
    // reports any quantity.
    m_ordersText = (TextView) m_ordersBtn.findViewById(R.id.orders_btn_text);
    m_ordersText.setText(ORDERS_BTN_TEXT);

    m_settingsBtn = findViewById(R.id.configure);
    m_settingsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSettingsPage();
      }
    });
    View helpBtn = findViewById(R.id.help);
    helpBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cast is unchecked: generic types are erased, so only the raw WebDrivenFragment type
        // is checked at runtime.
        @SuppressWarnings("unchecked")
        WebDrivenFragment<WebDrivenSubscription<?>> fr = (WebDrivenFragment<WebDrivenSubscription<?>>) fragment();
        fr.sendToWebApp(HELP_JSON);
      }
    });
  }


  @Override
  public void onNavMenuClick(View view) {
    // A tap on the navigation control closes this screen instead of opening a menu.
    finish();
  }

  @Override
  protected WebDrivenFragment createFragment() {
    final WebDrivenFragment<SwiftOrderSubscription> fr = new SwiftOrderFragment();
    // The fragment receives the activity's extras, which is where it reads the conidExchange and
    // bbo_exchange keys.
    fr.setArguments(getIntent().getExtras());
    return fr;
  }

  private void openSettingsPage() {
      // Nothing to open.
  }

  private void openLiveOrders() {
    // Builds an orders-context intent that carries this screen's contract details parcelable,
    // symbol and conidex, marked as not launched from the nav menu.
    ActivityIntentBuilder b = new ActivityIntentBuilder(TradesContext.ORDERS);
    b.setContractDetails((ActivityExtras) getIntent().getParcelableExtra("atws.contractdetails.data"));
    b.setSymbol(m_symbol);
    b.setConidExchange(m_conidex.getConidExchange());
    b.setFromNavMenu(false);
    Intent intent = b.createIntent(this);
    startActivity(intent);
  }

  public void updateLiveOrderText(final String workingQty) {
    // Callers may run off the UI thread, so the label change is posted. Null or "0" restores the
    // plain label, and "5" gives the label followed by " (5)". The test is a string comparison, so
    // a value such as "0.0" is still shown as a count.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (workingQty == null || workingQty.equals("0")) {
          m_ordersText.setText(ORDERS_BTN_TEXT);
        } else {
          m_ordersText.setText(ORDERS_BTN_TEXT + " (" + workingQty + ")");
        }
      }
    });
  }

  @Override
  public List<ConfigItem<? extends Object>> configItemsList() {
    final List<ConfigItem<? extends Object>> offeredConfig = new ArrayList<ConfigItem<? extends Object>>();
    // When the read-only state is not enabled, an empty list is returned, not null.
    if (Control.getInstance().getReadOnlyState().isEnabled()) {
      Runnable openPresets = new Runnable() {
        @Override
        public void run() {
          TradingSettingsActivity.openSpecificTickerPreset(SwiftOrderActivity.this, m_conidex.getConidExchange(), true, 0);
        }
      };
      String title = ResourceStrings.getString(R.string.EDIT_ORDER_PRESETS);
      ConfigItem<?> order_presets = new ConfigItem<Object>(title, ConfigItem.Kind.ACTION, openPresets, null, "EditPreset");
      offeredConfig.add(order_presets);
    }
    return offeredConfig;
  }

  @Override
  protected int customTitleLayoutId() {
    return R.layout.window_title_swift;
  }

  @Override
  public boolean isNavigationRoot() {
    return false;
  }
}
