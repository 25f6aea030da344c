package atws.shared.activity.combo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.control.Control;
import app.control.OrderRecord;
import atws.activity.base.BaseDialog;
import atws.shared.model.OrderModel;
import callback.ResponseCallback;
import contract.Contract;
import contract.ContractItem;
import contract.SearchRequest;
import messages.FeatureUpdateMessage;
import model.ActivityModel;
import orders.OrderPlacement;
import utils.SplitResult;
import validation.OrderWarnings;

/**
 * The option chain of an underlying and the combo built from it. The chain is the underlying's
 * derivatives of the sec type (the contract search by "symbol:conid"), each described as
 * "expiry strike right"; they are grouped by expiry into rows by strike. Each leg chosen is bought
 * (ratio 1), chosen again sold (-1), a third time dropped; the combo's contract lists the legs
 * as "conid/ratio" separated by ';', at the underlying's exchange.
 */
public class ComboScreenModel implements ScreenHost {
    public enum Action { NONE, CLOSE_SCREEN, OPEN_SETTINGS }

    /** Told (on the connection's thread) when the chain came, or failed. */
    public interface Listener {
        void onChainLoaded();

        void onFailed();
    }

    private final String m_underlying;
    private final String m_secType;
    private final ComboExpiries m_expiries = new ComboExpiries();
    private final Map<String, String> m_names = new LinkedHashMap<String, String>();
    private final Map<OrderRecord, Integer> m_legs = new LinkedHashMap<OrderRecord, Integer>();
    private final OrderModel m_updates;
    private String m_failure;
    private OrderRecord m_combo;

    /**
     * @param underlying the underlying's "conid@exchange"
     * @param callback told of each update of the legs' and the combo's market data
     */
    public ComboScreenModel(String underlying, String secType, ComboCallback callback) {
        m_underlying = underlying;
        m_secType = secType;
        m_updates = new OrderModel(callback, null);
    }

    public void setCallback(ComboCallback callback) {
        m_updates.setListener(callback);
    }

    /** Asks for the chain of the underlying, whose symbol is given. */
    public void load(final String symbol, final Listener listener) {
        Control.getInstance().sendMessage(new SearchRequest(symbol + ":" + ActivityModel.parseConid(m_underlying), SearchRequest.SearchMode.NAME,
                m_secType, SearchRequest.SearchSource.TRADITIONAL), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                for (ContractItem item : SearchRequest.parseResults(message)) {
                    if (item instanceof Contract && m_secType.equals(((Contract) item).getSecType())) {
                        add((Contract) item);
                    }
                }
                if (m_expiries.getEntries().isEmpty()) {
                    m_failure = "No " + m_secType + " contracts of " + symbol;
                    listener.onFailed();
                } else {
                    listener.onChainLoaded();
                }
            }

            @Override
            protected void onError(String error) {
                m_failure = error;
                listener.onFailed();
            }
        });
    }

    private void add(Contract c) {
        final String[] words = c.getDescription() == null ? new String[0] : c.getDescription().trim().split(" ");
        if (words.length < 3) {
            return;
        }
        final String expiry = c.getDescription().substring(0, c.getDescription().lastIndexOf(' ', c.getDescription().lastIndexOf(' ') - 1)).trim();
        final String strike = words[words.length - 2];
        final boolean call = words[words.length - 1].toUpperCase().startsWith("C");
        ComboChainEntry entry = m_expiries.indexOf(expiry) >= 0 ? m_expiries.getEntries().get(m_expiries.indexOf(expiry)) : null;
        if (entry == null) {
            entry = new ComboChainEntry(expiry);
            m_expiries.getEntries().add(entry);
        }
        ComboRowData row = null;
        for (ComboRowData r : entry.getRows()) {
            if (r.getStrike().equals(strike)) {
                row = r;
            }
        }
        if (row == null) {
            row = new ComboRowData(strike);
            entry.getRows().add(row);
            Collections.sort(entry.getRows(), new Comparator<ComboRowData>() {
                @Override
                public int compare(ComboRowData a, ComboRowData b) {
                    return Double.compare(Double.parseDouble(a.getStrike()), Double.parseDouble(b.getStrike()));
                }
            });
        }
        final String conidEx = c.getConid() + "@" + c.getExchange();
        row.setRecord(call, Control.getInstance().findContractByConid(conidEx));
        m_names.put(conidEx, c.getSymbol() + " " + c.getDescription());
    }

    @Override
    public ComboExpiries getExpiries() {
        return m_expiries;
    }

    @Override
    public boolean selectExpiry(String expiry) {
        final int index = m_expiries.indexOf(expiry);
        if (index < 0 || index == m_expiries.getSelectedIndex()) {
            return false;
        }
        m_expiries.setSelectedIndex(index);
        return true;
    }

    @Override
    public void release(String expiryId) {
        final int index = m_expiries.indexOf(expiryId);
        if (index >= 0) {
            for (ComboRowData row : m_expiries.getEntries().get(index).getRows()) {
                for (OrderRecord record : new OrderRecord[]{row.getRecord(true), row.getRecord(false)}) {
                    if (record != null && !m_legs.containsKey(record)) {
                        record.removeListener(m_updates);
                    }
                }
            }
        }
    }

    @Override
    public void requestLegDetails(ComboChainEntry expiry, SplitResult strikes) {
        for (ComboRowData row : expiry.getRows()) {
            if (strikes.contains(row.getStrike()) && expiry.getDetails().request(row.getStrike())) {
                for (OrderRecord record : new OrderRecord[]{row.getRecord(true), row.getRecord(false)}) {
                    if (record != null) {
                        record.addListener(m_updates);
                    }
                }
            }
        }
    }

    /** The leg's record is bought, sold or dropped (see the class); the combo's contract follows. */
    public void toggleLeg(OrderRecord leg) {
        final Integer ratio = m_legs.get(leg);
        if (ratio == null) {
            m_legs.put(leg, 1);
        } else if (ratio > 0) {
            m_legs.put(leg, -1);
        } else {
            m_legs.remove(leg);
        }
        if (m_combo != null) {
            m_combo.removeListener(m_updates);
        }
        m_combo = m_legs.isEmpty() ? null : Control.getInstance().findContractByConid(getComboConidEx());
        if (m_combo != null) {
            m_combo.addListener(m_updates);
        }
    }

    /** The ratio of the leg in the combo: 1 bought, -1 sold, 0 not a leg. */
    public int getRatio(OrderRecord leg) {
        final Integer ratio = m_legs.get(leg);
        return ratio == null ? 0 : ratio;
    }

    /** The legs chosen, in the order chosen, as "BUY 1 ALPHA MAR 20 '26 100 Call". */
    public List<String> getLegRows() {
        final List<String> rows = new ArrayList<String>();
        for (Map.Entry<OrderRecord, Integer> leg : m_legs.entrySet()) {
            rows.add((leg.getValue() > 0 ? "BUY " : "SELL ") + Math.abs(leg.getValue()) + " " + m_names.get(leg.getKey().getConidExchange()));
        }
        return rows;
    }

    /** "4001/1;4002/-1@SMART"; null without legs. */
    public String getComboConidEx() {
        if (m_legs.isEmpty()) {
            return null;
        }
        final StringBuilder legs = new StringBuilder();
        for (Map.Entry<OrderRecord, Integer> leg : m_legs.entrySet()) {
            legs.append(legs.length() > 0 ? ";" : "").append(leg.getKey().getConid()).append('/').append(leg.getValue());
        }
        return legs + "@" + ActivityModel.exchangeOf(m_underlying);
    }

    /** The combo's market data record; null without legs. */
    public OrderRecord getCombo() {
        return m_combo;
    }

    @Override
    public boolean confirmPlacement(OrderPlacement placement, OrderWarnings warnings, String message, boolean confirmed) {
        return confirmed || warnings == null;
    }

    @Override
    public boolean canProceed(boolean confirmed) {
        return !m_legs.isEmpty();
    }

    @Override
    public Action getFailureAction() {
        return m_failure != null ? Action.CLOSE_SCREEN : Action.NONE;
    }

    @Override
    public String getFailureMessage() {
        return m_failure;
    }

    @Override
    public BaseDialog.Data getDialogData() {
        return new BaseDialog.Data(m_failure, m_failure, 0);
    }

    /** Stops the market data of the chain and the combo. */
    public void destroy() {
        for (ComboChainEntry entry : m_expiries.getEntries()) {
            release(entry.getId());
            entry.getDetails().reset();
        }
        for (OrderRecord leg : m_legs.keySet()) {
            leg.removeListener(m_updates);
        }
        if (m_combo != null) {
            m_combo.removeListener(m_updates);
        }
    }
}
