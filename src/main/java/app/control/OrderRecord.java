package app.control;

import app.chart.ChartTask;

import atws.shared.model.OrderModel;

import callback.ResponseCallback;

import columns.ColumnIds;
import columns.ColumnRow;
import columns.ColumnSpec;

import contract.ContractInfo;

import messages.Field;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.MessageRequest;
import messages.fields.FieldKeys;

import marketdata.TickType;
import model.ActivityModel;

import utils.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The market data record of one contract: the latest value of each column (columns.ColumnIds) as
 * the server sent it. A record is subscribed while anyone listens to it; every update from the
 * server is stored and passed to the listeners.
 */
public class OrderRecord {
    /** A record of no contract. */
    public static final OrderRecord DEFAULT = new OrderRecord(null, "");

    private final ActivityModel m_model;
    private final String m_key;
    private final Map<Integer, String> m_values = new ConcurrentHashMap<Integer, String>();
    private final List<ResultListener> m_listeners = new CopyOnWriteArrayList<ResultListener>();
    private final List<OrderModel> m_models = new CopyOnWriteArrayList<OrderModel>();
    private final AtomicBoolean m_updatePending = new AtomicBoolean();
    private final AtomicBoolean m_loading = new AtomicBoolean();
    private volatile String m_subscriptionId;
    private volatile boolean m_managed;
    private volatile boolean m_subscribed;
    private volatile boolean m_halted;
    private volatile MarketDataUtils m_state = MarketDataUtils.LIVE;
    private volatile String m_legsPosition;
    private volatile long m_snapshotTime;
    private volatile TickType m_lastTick = TickType.NONE;
    private volatile String m_knownSecType;

    public OrderRecord(ActivityModel model, String key) {
        m_model = model;
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    public ActivityModel getActivityModel() {
        return m_model;
    }

    public String getConidExchange() {
        return m_model != null ? m_model.getConidExchange() : null;
    }

    /** The contract id: the part of "conid@exchange" before the '@'. */
    public String getConid() {
        String conidEx = getConidExchange();
        int i = conidEx != null ? conidEx.indexOf('@') : -1;
        return i < 0 ? conidEx : conidEx.substring(0, i);
    }

    /** The contract id as a number; null without one. */
    public Integer conid() {
        String conid = getConid();
        return AppLog.isNotEmpty(conid) ? Integer.valueOf(conid) : null;
    }

    /** The web-app sections (widgets) that the contract's fundamentals page shows: none of its own. */
    public List<atws.shared.persistent.PersistentAccess> widgets() {
        return new ArrayList<>();
    }

    /** Whether the contract's data is real-time, delayed, ... (MarketDataUtils' codes), as the record says. */
    public String getMktDataAvailability() {
        return marketDataType();
    }

    /** A screen that opened the record tells what data it had (until the record's own data says). */
    public void setMktDataAvailability(String availability) {
        m_values.put(ColumnIds.MARKET_DATA_TYPE, availability);
    }

    /** The text a copy of the contract's line takes: its symbol and description. */
    public String getCopyText() {
        return getTitle();
    }

    /** The exchange the contract is quoted on, the one of its best bid and offer, and whether it trades free of commission. */
    public contract.ExchangeInfo getExchangeInfo() {
        fees.FeeSettings fees = getFeeSettings();
        return new contract.ExchangeInfo(getExchange(), getBboExchange(), fees != null && !fees.isRegulatoryFee());
    }

    /** The class the contract trades in: its symbol (the data names no other). */
    public String getTradingClass() {
        return getSymbol();
    }

    public String getCurrency() {
        return getFieldText(ColumnIds.CURRENCY);
    }

    /** A combination's legs ("legs description" column). */
    public String getLegsDescription() {
        return getFieldText(ColumnIds.LEGS_DESCRIPTION);
    }

    public String getCacheId() {
        return getConidExchange();
    }

    // --- subscription --------------------------------------------------------------------------

    public AtomicBoolean updatePending() {
        return m_updatePending;
    }

    public AtomicBoolean getLoadingFlag() {
        return m_loading;
    }

    public void setManaged(boolean managed) {
        m_managed = managed;
    }

    public void setSubscribed(boolean subscribed) {
        m_subscribed = subscribed;
        if (!subscribed) {
            cancelSubscription();
        }
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public void setState(MarketDataUtils state) {
        m_state = state;
    }

    public MarketDataUtils getState() {
        return m_state;
    }

    public MarketDataUtils getType() {
        return m_state;
    }

    /** How the contract's trading costs are charged, when its data says (column EXTENDED_INFO "fee:R"), else null. */
    public fees.FeeSettings getFeeSettings() {
        String info = m_values.get(ColumnIds.EXTENDED_INFO);
        return info != null && info.startsWith("fee:") ? new fees.FeeSettings("fee:R".equals(info)) : null;
    }

    /** When the last values arrived (0: never). */
    public long getTimestamp() {
        return m_snapshotTime;
    }

    public void setHalted(boolean halted) {
        m_halted = halted;
    }

    public boolean isHalted() {
        return m_halted;
    }

    public void setLegsPosition(String legsPosition) {
        m_legsPosition = legsPosition;
    }

    public String getLegsPosition() {
        return m_legsPosition;
    }

    /**
     * Starts the market data of this record (once); the provider, if any, is told of each update.
     */
    public void subscribe(ResultProvider provider, boolean force) {
        int i = provider != null ? m_listeners.indexOf(provider) : -1;
        if (provider != null && i < 0) {
            m_listeners.add(provider);
        } else if (i >= 0) {
            // an equal provider made anew (a watchlist row of the same instrument) takes its copy's place
            m_listeners.set(i, provider);
        }
        m_subscribed = true;
        if (m_subscriptionId == null || force) {
            cancelSubscription();
            m_subscriptionId = Control.getInstance().sendSubscribe(createRequest(false, provider != null ? provider.getRequest() : null), new Updates(true));
            if (!m_subscribed) { // its first answer's listener dropped it before the id was known
                cancelSubscription();
            }
        }
    }

    /** Drops the provider; with force, or when nobody listens any more, the market data stops. */
    public void unsubscribe(ResultProvider provider, boolean force) {
        if (provider != null) {
            m_listeners.remove(provider);
        }
        if (force || (m_listeners.isEmpty() && m_models.isEmpty())) {
            m_subscribed = false;
            cancelSubscription();
        }
    }

    private void cancelSubscription() {
        String id = m_subscriptionId;
        m_subscriptionId = null;
        if (id != null) {
            Control.getInstance().sendRawMessage(id);
        }
    }

    /** Asks the server once for the current values; the listener is told when they arrive. */
    public void requestSnapshot(final ResultListener listener) {
        final boolean added = listener != null && !m_listeners.contains(listener);
        if (added) {
            m_listeners.add(listener);
        }
        m_loading.set(true);
        Control.getInstance().sendMessage(createRequest(true, null), !added ? new Updates(false) : new Updates(false) {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                super.onResponse(message);
                m_listeners.remove(listener);
            }

            @Override
            protected void onError(String error) {
                super.onError(error);
                m_listeners.remove(listener);
            }
        });
    }

    /** Asks again for the values: a snapshot, unless the record is subscribed and not forced. */
    public void refresh(boolean forced) {
        if (forced || !m_subscribed) {
            requestSnapshot(null);
        }
    }

    private MessageRequest createRequest(boolean snapshot, ColumnSpec columns) {
        MessageRequest r = new MessageRequest(MessageConstants.SUBSCRIPTION);
        r.add(FieldKeys.CONID_EX.create(getConidExchange()));
        if (columns != null) {
            r.add(FieldKeys.FID_LIST.create(columns.encode()));
        }
        if (snapshot) {
            r.add(FieldKeys.COMMAND.create("snapshot"));
        }
        return r;
    }

    /** Stores the column values of an update and tells the listeners. */
    public void update(FeatureUpdateMessage message) {
        String last = getLastPrice();
        for (Field f : message.getBlock().fields()) {
            if (f.getTag() < 100) {
                m_values.put(f.getTag(), f.getValue());
            }
        }
        TickType tick = TickType.of(last, getLastPrice());
        if (tick.isActive()) {
            m_lastTick = tick;
        }
        m_snapshotTime = System.currentTimeMillis();
        m_loading.set(false);
        m_updatePending.set(true);
        for (ResultListener l : m_listeners) {
            l.onEvent(this);
        }
        for (OrderModel m : m_models) {
            m.updateFromRecord(this);
        }
        utils.DataNotifier.getInstance().notifyData();
    }

    private class Updates extends ResponseCallback {
        private final boolean m_stream;

        Updates(boolean stream) {
            m_stream = stream;
        }

        @Override
        protected void onResponse(FeatureUpdateMessage message) {
            update(message);
        }

        @Override
        protected void onError(String error) {
            m_loading.set(false);
            if (m_stream) {
                m_subscriptionId = null;
            }
            AppLog.warning("OrderRecord " + m_key + ": market data failed: " + error);
        }
    }

    /** Adds the model; it gets the values kept only while the market data is live, else the server's first answer. */
    public void addListener(OrderModel model) {
        boolean live = m_subscriptionId != null;
        if (!m_models.contains(model)) {
            m_models.add(model);
        }
        subscribe(null, false);
        if (live && !m_values.isEmpty()) {
            model.updateFromRecord(this);
        }
    }

    public void removeListener(OrderModel model) {
        removeListener(model, false);
    }

    /** Drops the model; with keepAlive the market data goes on even when nobody listens. */
    public void removeListener(OrderModel model, boolean keepAlive) {
        m_models.remove(model);
        if (!keepAlive) {
            unsubscribe(null, false);
        }
    }

    // --- values --------------------------------------------------------------------------------

    public String getFieldText(int columnId) {
        return m_values.get(columnId);
    }

    public ColumnRow toRow() {
        if (m_values.isEmpty()) {
            return null;
        }
        ColumnRow row = new ColumnRow(m_key);
        for (Map.Entry<Integer, String> e : m_values.entrySet()) {
            row.put(e.getKey(), e.getValue());
        }
        return row;
    }

    public ColumnRow getRecordData() {
        return toRow();
    }

    public String getSymbol() {
        return getFieldText(ColumnIds.SYMBOL);
    }

    public String getShortSymbol() {
        return getSymbol();
    }

    public String getTitle() {
        String description = getContractDescription();
        return AppLog.isNotEmpty(description) ? getSymbol() + " " + description : getSymbol();
    }

    public String getContractDescription() {
        return getFieldText(ColumnIds.DESCRIPTION);
    }

    public String getExchange() {
        return getFieldText(ColumnIds.EXCHANGE);
    }

    public String getBboExchange() {
        return getExchange();
    }

    public String getSecType() {
        String secType = getFieldText(ColumnIds.SEC_TYPE);
        return secType != null ? secType : m_knownSecType;
    }

    /** The sec type as the screen's caller knew it (a position's, a search's), until the server's values tell it. */
    public void setSecTypeIfUnknown(String secType) {
        if (m_knownSecType == null) {
            m_knownSecType = secType;
        }
    }

    public ContractInfo getContract() {
        return ContractInfo.fromKey(getSecType());
    }

    public String getContractKey() {
        return getConidExchange();
    }

    public String getReferenceId() {
        return getFieldText(ColumnIds.REFERENCE_ID);
    }

    public String getStatus() {
        return getFieldText(ColumnIds.WHEEL_STATUS);
    }

    public String getPriceFormat() {
        return getFieldText(ColumnIds.MARK_PRICE) != null ? "decimal" : null;
    }

    public String getBid() {
        return getFieldText(ColumnIds.BID);
    }

    public String getAsk() {
        return getFieldText(ColumnIds.ASK);
    }

    // contract details

    private volatile contract.ContractExchange m_contractExchange;
    private volatile String m_availableChartPeriods;

    /** Where the contract trades, as the screen that opened it said; null until told. */
    public contract.ContractExchange contractExchange() {
        return m_contractExchange;
    }

    public void setContractExchange(contract.ContractExchange contractExchange) {
        m_contractExchange = contractExchange;
    }

    /** The chart periods the contract has, as the screen that opened it said. */
    public String availableChartPeriods() {
        return m_availableChartPeriods;
    }

    public void setAvailableChartPeriods(String periods) {
        m_availableChartPeriods = periods;
    }

    public String position() {
        return getFieldText(ColumnIds.POSITION);
    }

    /** The position's parts in the account's partitions: none unless the server tells them. */
    public partitions.PartitionAllocations partitionAllocations() {
        return new partitions.PartitionAllocations(java.util.Collections.<partitions.PartitionAllocation>emptyList());
    }

    /** Whether the contract may be traded ("0": no); null until the server told. */
    public String tradingPermission() {
        return getFieldText(ColumnIds.TRADING_PERMISSION);
    }

    /** Why the contract may not be traded; null when the server gave no reason. */
    public String[] inactiveReasons() {
        String reasons = getFieldText(ColumnIds.INACTIVE_REASONS);
        return AppLog.isNotEmpty(reasons) ? reasons.split(";") : null;
    }

    public String derivativeSecTypes() {
        return getFieldText(ColumnIds.DERIVATIVE_SEC_TYPES);
    }

    public boolean canExerciseOption() {
        return "1".equals(getFieldText(ColumnIds.OPTION_EXERCISE));
    }

    /** A position to close: one that is there and not zero. */
    public boolean canClosePosition() {
        String position = position();
        try {
            return position != null && Double.parseDouble(position) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int researchFlags() {
        try {
            String flags = getFieldText(ColumnIds.RESEARCH_FLAGS);
            return flags != null ? Integer.parseInt(flags) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The web app sections the server offers for the contract (those its mapping has an address for); null for none. */
    public List<atws.shared.persistent.PersistentAccess> reuters2Sections() {
        atws.shared.persistent.PersistentAccess section = atws.shared.persistent.PersistentAccess.webAppSection(atws.shared.persistent.PersistentAccess.FUNDAMENTALS.id());
        return section != null ? java.util.Collections.singletonList(section) : null;
    }

    public String bondReportLink() {
        return getFieldText(ColumnIds.BOND_REPORT);
    }

    public String lastYield() {
        return getFieldText(ColumnIds.LAST_YIELD);
    }

    public String bidYield() {
        return getFieldText(ColumnIds.BID_YIELD);
    }

    public String askYield() {
        return getFieldText(ColumnIds.ASK_YIELD);
    }

    public String marketDataType() {
        return getFieldText(ColumnIds.MARKET_DATA_TYPE);
    }

    /** What kind of price the last price is (last trade, close, ...); null for a last trade. */
    public String lastPriceType() {
        return getFieldText(ColumnIds.PRICE_TYPE);
    }

    /** The line under a contract's description: its company or long name. */
    public String longDescription() {
        return getFieldText(ColumnIds.COMPANY_NAME);
    }

    public String getLegs() {
        return getFieldText(ColumnIds.LEGS_DESCRIPTION);
    }

    public String getBidPrice() {
        return getBid();
    }

    public String getAskPrice() {
        return getAsk();
    }

    public String getBidSize() {
        return getFieldText(ColumnIds.BID_SIZE);
    }

    public String getAskSize() {
        return getFieldText(ColumnIds.ASK_SIZE);
    }

    public String getLastPrice() {
        return getFieldText(ColumnIds.LAST);
    }

    /** Whether the last price rose or fell at its latest change. */
    public TickType getLastTick() {
        return m_lastTick;
    }

    public String getLastSize() {
        return getFieldText(ColumnIds.LAST_SIZE);
    }

    public String getClosePrice() {
        return getFieldText(ColumnIds.CLOSE);
    }

    public String priorClosePrice() {
        return getFieldText(ColumnIds.PRIOR_CLOSE);
    }

    public String getChange() {
        return getFieldText(ColumnIds.CHANGE);
    }

    public String getChangePercent() {
        return getFieldText(ColumnIds.CHANGE_PERCENT);
    }

    public String getLastExchanges() {
        return getExchange();
    }

    public String getBidExchanges() {
        return getFieldText(ColumnIds.BID_EXCHANGE);
    }

    public String getAskExchanges() {
        return getFieldText(ColumnIds.ASK_EXCHANGE);
    }

    /** Volume and average volume, shown side by side (the snapshot's rows). */
    public String getLeftValue() {
        return getFieldText(ColumnIds.VOLUME);
    }

    public String getRightValue() {
        return getFieldText(ColumnIds.AVG_VOLUME);
    }

    /** High and 52-week high, then low and 52-week low. */
    public String getHighLeftValue() {
        return getFieldText(ColumnIds.HIGH);
    }

    public String getHighRightValue() {
        return getFieldText(ColumnIds.HIGH_52W);
    }

    public String getLowLeftValue() {
        return getFieldText(ColumnIds.LOW);
    }

    public String getLowRightValue() {
        return getFieldText(ColumnIds.LOW_52W);
    }

    public String getLowerBoundText() {
        return getFieldText(ColumnIds.LOW);
    }

    public String getUpperBoundText() {
        return getFieldText(ColumnIds.HIGH);
    }

    public String getValueText() {
        return getLastPrice();
    }

    /** The last price, else the mark price, as a number (NaN when there is none). */
    public double getPrice() {
        String text = AppLog.isNotEmpty(getLastPrice()) ? getLastPrice() : getFieldText(ColumnIds.MARK_PRICE);
        try {
            return text != null ? Double.parseDouble(text) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public Boolean isQuoteValid() {
        return m_values.isEmpty() ? null : AppLog.isNotEmpty(getBid()) || AppLog.isNotEmpty(getAsk()) || AppLog.isNotEmpty(getLastPrice());
    }

    /** Whether exit orders may be attached to the contract's orders: once its data came, when it may be traded. */
    public Boolean isExitStrategyAvailable() {
        return m_values.isEmpty() ? null : !"0".equals(tradingPermission());
    }

    public Boolean isEstimatedRangeAvailable() {
        return m_values.isEmpty() ? null : AppLog.isNotEmpty(getLastPrice());
    }

    /** When the values last came (epoch milliseconds, as text); null before the first. */
    public String getSnapshotTime() {
        long t = m_snapshotTime;
        return t == 0 ? null : Long.toString(t);
    }

    /** The record of the contract named in the CONTRACT column (e.g. a pair's other leg), or null. */
    public OrderRecord getPairedRecord() {
        String paired = getFieldText(ColumnIds.CONTRACT);
        return AppLog.isNotEmpty(paired) ? Control.getInstance().findContractByConid(paired) : null;
    }

    /** What charts offer for the contract (its sec type's bar sizes, periods, sessions). */
    public chart.ChartContract getChartSettings() {
        return chart.ChartContract.of(getContract());
    }

    /** What a chart of the task offers to pick from: the contract's bar sizes, or its periods for a chart of a period. */
    public List<String> getLabels(ChartTask task) {
        chart.ChartContract contract = chart.ChartContract.of(getContract());
        return new ArrayList<String>(task.getBarSizeKey() != null ? contract.getBarSizes(getSymbol()) : contract.getPeriods(getSymbol()));
    }

    /** The decimals of the last price as the server wrote it (2 when it has none). */
    public int getPrecision() {
        String last = getLastPrice();
        int dot = last != null ? last.indexOf('.') : -1;
        return last == null ? 2 : dot < 0 ? 0 : last.length() - dot - 1;
    }

    @Override
    public String toString() {
        return "OrderRecord[" + m_key + " " + m_values + "]";
    }
}
