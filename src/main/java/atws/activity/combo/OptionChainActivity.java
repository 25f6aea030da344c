/*
 * Shows an option chain for one underlying and the combo built from it, with one page per expiry.
 * The intent gives a contract id with either an exchange or a "conid@exchange" pick plus a symbol.
 * load then builds a ComboScreenModel keyed "conid@exchange". The controller owns the tabs, swiper
 * and exchange spinner, and reads the model through this activity as its ComboHost. Once the chain
 * arrives, showExpiries fills the tabs. After that, each record update or return to view runs
 * refresh, which redraws the chains, the leg rows and the quote. Picking another exchange throws
 * the model away and loads it again.
 */
package atws.activity.combo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;

import app.control.Control;
import app.control.OrderRecord;
import atws.activity.base.BaseActivity;
import atws.activity.config.ConfigurationActivity;
import atws.app.R;
import atws.shared.activity.combo.ComboCallback;
import atws.shared.activity.combo.ComboChainEntry;
import atws.shared.activity.combo.ComboHost;
import atws.shared.activity.combo.ComboScreenModel;
import atws.shared.activity.combo.ScreenHost;
import atws.shared.ui.PageSwiperBase;
import atws.shared.ui.PagedHost;
import model.ActivityModel;
import utils.SplitResult;

/**
 * The option chain of an underlying: a tab an expiry, its page the strikes with their calls and
 * puts. The legs tapped make the combo; its legs and its quote show under the chain.
 */
public class OptionChainActivity extends BaseActivity implements ComboHost {
    /**
     * Intent extra keys. Only this class writes and reads the first three, apart from the
     * watchlist key.
     */
    private static final String SYMBOL = "atws.combo.symbol";
    private static final String UNDERLYING = "atws.combo.underlying";
    private static final String SEC_TYPE = "atws.combo.secType";
    private static final String QUICK_ADD = "atws.selectcontract.quick_add_to_watchlist";

    private ComboTabsController m_controller;
    private ComboScreenModel m_model;
    private String m_conid;
    private String m_symbol;
    private String m_exchange;

    /**
     * Shared by the controller and each model that load creates, so one callback serves every
     * reload.
     */
    private final ComboCallback m_callback = new ComboCallback() {
        @Override
        public void updateFromRecord(OrderRecord record) {
            // Record updates may come from outside the UI thread, so refresh is posted to it
            // rather than called directly.
            runOnUiThread(OptionChainActivity.this::refresh);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Only becoming visible redraws, which catches up on anything missed while hidden.
            // Hiding does nothing.
            if (visible) {
                refresh();
            }
        }
    };

    /**
     * @param symbol the underlying's conid (contract details), or the search's choice: its "conid@exchange"
     * @param underlying the underlying's exchange; with the search's choice, the underlying's symbol (its contract
     *                   may have no record that knows it)
     */
    public static Intent getStartActivityIntent(Activity activity, String symbol, String underlying, String secType, boolean quickAdd, int counter) {
        // The counter goes under a literal key, not one of the constants above.
        return new Intent(activity, OptionChainActivity.class)
                .putExtra(SYMBOL, symbol)
                .putExtra(UNDERLYING, underlying)
                .putExtra(SEC_TYPE, secType)
                .putExtra(QUICK_ADD, quickAdd)
                .putExtra("atws.intent.counter", counter);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.option_chain);
        final String symbol = getIntent().getStringExtra(SYMBOL);
        // Takes the text before any "@", so "1234@X" and "1234" both give "1234".
        m_conid = symbol.split("@")[0];
        // Only a search pick, which contains "@", carries its symbol in the second extra. A bare
        // conid leaves it null, and load then looks the symbol up.
        m_symbol = symbol.contains("@") ? getIntent().getStringExtra(UNDERLYING) : null;
        // A search pick takes its exchange from the whole pick string. A bare conid takes it from
        // the second extra.
        m_exchange = m_symbol != null ? ActivityModel.exchangeOf(symbol) : getIntent().getStringExtra(UNDERLYING);
        // A ComboSubscription is made only when none is found. It is given the raw extras and no
        // reference is kept here.
        if (locateSubscription() == null) {
            new ComboSubscription(getIntent().getStringExtra(SYMBOL), getIntent().getStringExtra(SEC_TYPE));
        }
        m_controller = new ComboTabsController(this, R.id.combo_tabs);
        m_controller.setCallback(m_callback);
        // m_pages is a field initializer, so it already exists when onCreate runs. Swipes end in
        // the controller.
        m_controller.setSwiper(new ComboSwiper(m_pages, R.id.combo_pages, m_controller::onSwipeEnded));
        // The spinner starts with just the current exchange as its single choice.
        m_controller.setupExchangeSpinner((Spinner) findViewById(R.id.combo_exchange), this, new SplitResult(Collections.singletonList(m_exchange)));
        // The controller, callback and swiper must all be set first, because the listener below
        // drives the controller.
        load();
    }

    private void load() {
        // Both the model key and the contract lookup use this "conid@exchange" form. It is rebuilt
        // on each load, so changeExchange must update m_exchange before calling load.
        final String underlying = m_conid + "@" + m_exchange;
        // If no symbol came with the intent, it is looked up from the contract that Control holds
        // for this key.
        final String symbol = m_symbol != null ? m_symbol : Control.getInstance().findContractByConid(underlying).getSymbol();
        ((TextView) findViewById(R.id.combo_underlying)).setText(symbol);
        m_model = new ComboScreenModel(underlying, getIntent().getStringExtra(SEC_TYPE), m_callback);
        m_model.load(symbol, new ComboScreenModel.Listener() {
            @Override
            public void onChainLoaded() {
                // Tabs are only built on the UI thread. A failure shows the controller's dialog as
                // soon as the callback runs.
                runOnUiThread(OptionChainActivity.this::showExpiries);
            }

            @Override
            public void onFailed() {
                m_controller.showFailDialog();
            }
        });
    }

    private void showExpiries() {
        final SplitResult labels = new SplitResult();
        for (ComboChainEntry entry : m_model.getExpiries().getEntries()) {
            // Each tab is labelled with the expiry entry's id, in the model's order.
            labels.add(entry.getId());
        }
        m_controller.populateTabs(labels, null, null, null);
        // The first expiry is opened by default.
        m_controller.selectExpiry(labels.get(0));
    }

    private void refresh() {
        // Callbacks can arrive before onCreate has built the controller and swiper. They are
        // ignored until then.
        if (m_controller == null || m_controller.getSwiper() == null) {
            return;
        }
        for (ComboChain chain : m_controller.getAllChains()) {
            chain.refresh();
        }
        final LinearLayout legs = (LinearLayout) findViewById(R.id.combo_legs);
        // The leg rows are rebuilt from scratch each time, so repeated refreshes never duplicate
        // them.
        legs.removeAllViews();
        for (String leg : m_model.getLegRows()) {
            final TextView row = (TextView) getLayoutInflater().inflate(R.layout.combo_exch_select_spinner_item, legs, false);
            row.setText(leg);
            legs.addView(row);
        }
        // The quote is blank when there is no combo yet or no bid. Otherwise it reads bid, then "
        // / ", then ask, for example "1.20 / 1.35".
        final OrderRecord combo = m_model.getCombo();
        ((TextView) findViewById(R.id.combo_quote)).setText(combo == null || combo.getBid() == null ? "" : combo.getBid() + " / " + combo.getAsk());
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Tells the controller the screen is shown, which goes back through the callback to
        // refresh.
        m_controller.notifyVisibility(true);
    }

    @Override
    protected void onPause() {
        // onPause checks for the controller being null, so it still works when creation never
        // reached it.
        if (m_controller != null) {
            m_controller.notifyVisibility(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroyGuarded() {
        // The controller is marked destroyed before the model goes, so late controller work sees
        // the screen as dead.
        m_controller.markDestroyed();
        m_model.destroy();
        super.onDestroyGuarded();
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id, Bundle args) {
        // Dialog ids the controller does not know give null here and fall back to the activity's
        // own dialogs.
        final android.app.Dialog dialog = m_controller.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        m_controller.prepareDialog(id, dialog, args);
    }

    // ComboHost

    @Override
    public ScreenHost getModel() {
        return m_model;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean changeExchange(String exchange) {
        // A null or unchanged exchange returns false and keeps the current model and pages.
        if (exchange == null || exchange.equals(m_exchange)) {
            return false;
        }
        m_exchange = exchange;
        // The old model is destroyed first. load then replaces m_model with one keyed by the new
        // exchange.
        m_model.destroy();
        m_controller.getSwiper().refreshView();
        load();
        return true;
    }

    @Override
    public void selectExpiry(String expiry) {
        m_controller.selectExpiry(expiry);
    }

    @Override
    public void openSettings(String item) {
        // The item is ignored: this always opens the general configuration screen.
        startActivity(new Intent(this, ConfigurationActivity.class));
    }

    /** The pages: one an expiry. */
    private final PagedHost<ComboChain> m_pages = new PagedHost<ComboChain>() {
        @Override
        public View findViewById(int id) {
            return OptionChainActivity.this.findViewById(id);
        }

        @Override
        public PageSwiperBase.PageHolder<ComboChain> createPageViewHolder(ComboChain chain) {
            return new PageSwiperBase.PageHolder<ComboChain>(chain, chain.getView(), null);
        }

        @Override
        public int resolveIndex(PageSwiperBase.PageTarget target) {
            // Targets resolve against the model's selected expiry. For example, with the third
            // expiry selected (index 2), NEXT gives 3, PREVIOUS gives 1, and null stays at 2.
            final int current = m_model.getExpiries().getSelectedIndex();
            return target == null ? current
                    : target == PageSwiperBase.PageTarget.NEXT ? current + 1
                    : target == PageSwiperBase.PageTarget.PREVIOUS ? current - 1
                    : target.getIndex();
        }

        @Override
        public ComboChain createPageAdapter(int pageIndex) {
            // Each page is a ComboChain for the expiry entry at that index, sharing this screen's
            // controller and model.
            return new ComboChain(OptionChainActivity.this, m_controller, m_model, m_model.getExpiries().getEntries().get(pageIndex));
        }

        @Override
        public int pageCount() {
            // There is one page per expiry entry of the current model.
            return m_model.getExpiries().getEntries().size();
        }

        @Override
        public Activity activity() {
            return OptionChainActivity.this;
        }
    };
}
