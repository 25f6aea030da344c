/*
 * Screen listing the calendar spreads of one future. It looks up the future's symbol from its
 * conid and exchange, searches for that symbol's listed contract, then for that contract's
 * futures. It builds one combo "conid/1;other/-1@exchange" for each other future. m_names and
 * m_spreads grow together, so their indices match the adapter rows. Every spread record shares one
 * quote listener that repaints the list on the UI thread, and all listeners are removed on
 * destroy. Tapping a row opens contract details for that combo.
 */
package atws.activity.futurespread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import app.control.OrderRecord;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.app.AppHolder;
import atws.shared.model.OrderModel;
import callback.ResponseCallback;
import contract.Contract;
import contract.ContractInfo;
import contract.ContractItem;
import contract.SearchRequest;
import messages.FeatureUpdateMessage;

/**
 * The calendar spreads of a future: the future bought against each other expiry of its symbol
 * sold ("conid/1;conid/-1@exchange"), each with its quote. A spread chosen opens its contract
 * details, as a combo chosen in the option chain does.
 */
public class FutureSpreadActivity extends BaseActivity {
    /**
     * Intent extra keys. The EXCHANGE extra is also passed on as the exchange of the contract
     * details opened from a row.
     */
    private static final String CONID = "atws.spread.conid";
    private static final String DESCRIPTION = "atws.spread.description";
    private static final String EXCHANGE = "atws.spread.exchange";

    /**
     * Parallel lists: entry i of each, and row i of the adapter, describe the same spread.
     */
    private final List<String> m_names = new ArrayList<>();
    private final List<OrderRecord> m_spreads = new ArrayList<>();
    /**
     * Any update of any spread's record rebuilds every row of the list.
     */
    private final OrderModel m_updates = new OrderModel(record -> runOnUiThread(this::refresh), null);
    private ArrayAdapter<String> m_adapter;
    private String m_symbol;
    /**
     * Set on destroy, so a search answer arriving later adds no spreads or listeners.
     */
    private boolean m_destroyed;

    /**
     * @param conid the future's conid
     * @param description its expiry ("JUN 18 '26")
     * @param exchange its exchange
     */
    public static Intent getStartActivityIntent(Activity activity, String conid, String description, String exchange, boolean quickAdd, int counter) {
        return new Intent(activity, FutureSpreadActivity.class)
                .putExtra(CONID, conid)
                .putExtra(DESCRIPTION, description)
                .putExtra(EXCHANGE, exchange)
                .putExtra("atws.selectcontract.quick_add_to_watchlist", quickAdd)
                .putExtra("atws.intent.counter", counter);
    }

    public static Intent getStartActivityIntent(Activity activity, String symbol, List<String> legs, String underlying, boolean quickAdd, int counter) {
        // Joins the legs with ";" and passes symbol, that text and underlying in the conid,
        // description and exchange places.
        return getStartActivityIntent(activity, symbol, TextUtils.join(";", legs), underlying, quickAdd, counter);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.future_spread);
        final String conid = getIntent().getStringExtra(CONID);
        final String exchange = getIntent().getStringExtra(EXCHANGE);
        // The record for "conid@exchange" supplies the symbol used by both searches and in every
        // row name.
        m_symbol = Control.getInstance().findContractByConid(conid + "@" + exchange).getSymbol();
        ((TextView) findViewById(R.id.spread_future)).setText(m_symbol + " " + getIntent().getStringExtra(DESCRIPTION));
        final ListView list = (ListView) findViewById(R.id.spread_list);
        list.setEmptyView(findViewById(android.R.id.empty));
        m_adapter = new ArrayAdapter<>(this, R.layout.combo_exch_select_spinner_item, new ArrayList<String>());
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(position));
        // the futures of the symbol: its listed contract, then that contract's futures
        search(m_symbol, SearchRequest.SearchMode.SYMBOL, listed -> {
            // Only the first listed contract with exactly this symbol is followed. Without one, no
            // second search runs and the list stays empty.
            for (Contract underlying : listed) {
                if (m_symbol.equals(underlying.getSymbol())) {
                    // The NAME search text is "symbol:conid" of that listed contract. Its results
                    // go to the UI thread before show touches the lists.
                    search(m_symbol + ":" + underlying.getConid(), SearchRequest.SearchMode.NAME, futures -> runOnUiThread(() -> show(conid, exchange, futures)));
                    return;
                }
            }
        });
    }

    private interface Found {
        void on(List<Contract> contracts);
    }

    private void search(String text, SearchRequest.SearchMode mode, final Found found) {
        Control.getInstance().sendMessage(new SearchRequest(text, mode, ContractInfo.FUTURE.getKey(), SearchRequest.SearchSource.TRADITIONAL), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                final List<Contract> contracts = new ArrayList<>();
                // Only Contract results are kept; other item kinds are dropped.
                for (ContractItem item : SearchRequest.parseResults(message)) {
                    if (item instanceof Contract) {
                        contracts.add((Contract) item);
                    }
                }
                found.on(contracts);
            }

            @Override
            protected void onError(final String error) {
                // A failed search puts its message in the list's empty view.
                runOnUiThread(() -> ((TextView) findViewById(android.R.id.empty)).setText(error));
            }
        });
    }

    /** A spread of the future against each other future of the symbol. */
    private void show(String conid, String exchange, List<Contract> futures) {
        if (m_destroyed) {
            return;
        }
        for (Contract other : futures) {
            // Keeps futures only and skips this screen's own future, comparing conids as strings.
            // With futures A (this one), B and C, the list gets A-B and A-C.
            if (ContractInfo.FUTURE.getKey().equals(other.getSecType()) && !conid.equals(String.valueOf(other.getConid()))) {
                m_names.add(m_symbol + " " + getIntent().getStringExtra(DESCRIPTION) + " - " + other.getDescription());
                // Leg ratios 1 and -1 buy this future and sell the other, both on this future's
                // exchange.
                final OrderRecord spread = Control.getInstance().findContractByConid(conid + "/1;" + other.getConid() + "/-1@" + exchange);
                m_spreads.add(spread);
                spread.addListener(m_updates);
            }
        }
        refresh();
    }

    private void refresh() {
        m_adapter.clear();
        for (int i = 0; i < m_spreads.size(); i++) {
            final OrderRecord spread = m_spreads.get(i);
            // The bid / ask line appears only once the record has a bid.
            m_adapter.add(m_names.get(i) + (spread.getBid() == null ? "" : "\n" + spread.getBid() + " / " + spread.getAsk()));
        }
    }

    /** The spread's contract details, where it is traded. */
    private void open(int position) {
        // position indexes m_spreads directly, which holds because refresh adds rows in list
        // order.
        final String conidEx = m_spreads.get(position).getConidExchange();
        final Intent intent = new Intent(this, AppHolder.instance().contractDetailsActivity());
        // Typed as a combo, with the row's name as both the description and the title text.
        intent.putExtra(ActivityExtras.EXTRA_KEY, new ActivityExtras(conidEx, m_symbol, getIntent().getStringExtra(EXCHANGE), null, m_names.get(position), m_symbol,
                null, null, ContractInfo.COMBO.getKey(), null, m_names.get(position)));
        startActivity(intent);
    }

    @Override
    protected void onDestroyGuarded() {
        // The flag stops late search answers from adding rows, and removing the listeners stops
        // quote updates reaching this screen.
        m_destroyed = true;
        for (OrderRecord spread : m_spreads) {
            spread.removeListener(m_updates);
        }
        super.onDestroyGuarded();
    }
}
