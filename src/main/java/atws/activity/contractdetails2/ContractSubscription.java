package atws.activity.contractdetails2;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.control.OrderRecord;
import atws.activity.calendar.CalendarSubscription;
import atws.activity.mfunds.MutualFundsWebApp;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.webdrv.restapiwebapp.ShowMoreSectionView;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import columns.ColumnIds;
import utils.AppLog;
import atws.shared.chart.ChartView;
import atws.shared.model.OrderModel;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo;
import data.orders.rows.OrderRow;
import model.ActivityModel;

/**
 * The contract details screen's subscription, kept while the screen is rebuilt: the contract's
 * record and its listener (the market data the screen shows), the chart, the contract's orders, the
 * handlers of the sections' own data by section id, and the order the screen's order sheet shows.
 */
public class ContractSubscription extends DelegatingActivityController<Activity, ActivityModel, OrderRecord> {
    private final OrderRecord m_record;
    private final Map<String, StudyGroup> m_sectionSubscriptions = new LinkedHashMap<>();
    private final Map<String, RegularPortfolioAdapter> m_sections = new LinkedHashMap<>();
    private final Map<String, RestWebAppSectionSubscription> m_webApps = new LinkedHashMap<>();
    private MutualFundsWebApp m_mutualFunds;
    private PerformanceDetailsWebAppSubscription m_performance;
    private CalendarSubscription m_calendar;
    private final LiveOrdersSubscription m_ordersFeed;
    private final LiveOrdersModel m_orders;
    private OrderModel m_recordListener;
    private ContractInfo m_secType;
    private OrderRow m_selectedOrder;
    private boolean m_childNavigation;

    public ContractSubscription(Activity activity, OrderRecord record) {
        super(activity);
        m_record = record;
        // the account's working orders of the contract, while the screen's data is subscribed
        m_ordersFeed = new LiveOrdersSubscription(record.getActivityModel(), java.util.Arrays.asList(ColumnIds.ORDER_SIDE,
                ColumnIds.ORDER_SIZE, ColumnIds.ORDER_PRICE, ColumnIds.ORDER_AUX_PRICE, ColumnIds.ORDER_STATUS, ColumnIds.ORDER_TYPE), null) {
            @Override
            public void onError(String error) {
                AppLog.warning("ContractSubscription: the contract's orders failed: " + error);
            }
        };
        m_orders = m_ordersFeed.getModel();
        // the chart is of the record's contract, with the contract's orders as the chart trader's lines
        chartSubscription().setRecord(record.getActivityModel(), record);
        chartSubscription().setLiveOrdersModel(m_orders);
    }

    @Override
    protected ActivityLifecycleHandler<Activity, ActivityModel, OrderRecord> createHandler() {
        return new ChartSubscription<Activity>(this, false, ChartView.ChartMode.chartTrader);
    }

    @Override
    protected void startSubscription() {
        m_ordersFeed.start();
    }

    @Override
    protected void stopSubscription() {
        m_ordersFeed.stop();
    }

    /** Whether the subscription is the one of the record's contract. */
    public boolean isForRecord(OrderRecord record) {
        return m_record == record;
    }

    @SuppressWarnings("unchecked")
    public ChartSubscription<Activity> chartSubscription() {
        return (ChartSubscription<Activity>) getHandler();
    }

    /** The working orders of the contract, as the screen's orders list shows them. */
    public LiveOrdersModel orders() {
        return m_orders;
    }

    public OrderModel recordListener() {
        return m_recordListener;
    }

    /** The listener gets the record's updates from now on. */
    public void setRecordListener(OrderModel listener) {
        if (m_recordListener != null) {
            m_record.removeListener(m_recordListener);
        }
        m_recordListener = listener;
        m_record.addListener(listener);
    }

    /** The listener gets no more of the record's updates (the screen is gone, not rebuilt). */
    public void clearRecordListener() {
        if (m_recordListener != null) {
            m_record.removeListener(m_recordListener);
            m_recordListener = null;
        }
    }

    @Override
    public void destroy() {
        clearRecordListener();
        super.destroy();
    }

    public void setSecType(ContractInfo secType) {
        m_secType = secType;
    }

    /** The contract's symbol, as ratings pages name it. */
    public String ticker() {
        return m_record.getSymbol();
    }

    public OrderRow selectedOrder() {
        return m_selectedOrder;
    }

    public void setSelectedOrder(OrderRow order) {
        m_selectedOrder = order;
    }

    /** The screen opens a screen of its own (an order): the subscription stays while it is away. */
    public void onChildNavigation(boolean started) {
        m_childNavigation = started;
    }

    public boolean isChildNavigation() {
        return m_childNavigation;
    }

    /** Closes the positions of a combo's side: an order closing them. */
    public void closeComboSide(boolean sell) {
        Activity activity = getActivity();
        if (activity instanceof ContractDetailsHost) {
            ((ContractDetailsHost) activity).createOrder(sell ? 'S' : 'B', true, null);
        }
    }

    /** A section of the screen was built: its data handler is bound with the others (bindSections). */
    void addSection(RegularPortfolioAdapter section) {
        m_sections.put(section.id(), section);
        StudyGroup handler = section.getSectionSubscription();
        if (handler != null) {
            m_sectionSubscriptions.put(section.id(), handler);
        }
    }

    /** The sections of the screen are built: each handler is told the contract's record. */
    public void bindSections(ContractDetailsHost host) {
        for (StudyGroup handler : m_sectionSubscriptions.values()) {
            handler.onAttach(host.activity());
            handler.setActive(true);
            handler.setData(m_record);
        }
    }

    public void unsubscribeSections() {
        for (StudyGroup handler : m_sectionSubscriptions.values()) {
            handler.setActive(false);
        }
        m_sectionSubscriptions.clear();
        m_sections.clear();
    }

    /** The section of the id built on the screen; null for none. */
    public RegularPortfolioAdapter section(String id) {
        return m_sections.get(id);
    }

    /**
     * The section of a web app gets its content: its handler is told the contract's record again; a section that
     * shows a REST web app (ShowMoreSectionView) gets its page's subscription, bound to the screen with this one.
     */
    public void subscribeWebAppSection(PersistentAccess section, RegularPortfolioAdapter view) {
        if (view instanceof ShowMoreSectionView && !m_webApps.containsKey(section.id())) {
            RestWebAppSectionSubscription webApp = new RestWebAppSectionSubscription(section, view.isExpanded(), m_record);
            webApp.setConid(m_record.conid());
            webApp.setTitle(section.title());
            m_webApps.put(section.id(), webApp);
            addSubscription(webApp);
            if (getActivity() != null) {
                webApp.activityResumed(getActivity());
            }
        }
        StudyGroup handler = view.getSectionSubscription();
        if (handler != null) {
            m_sectionSubscriptions.put(section.id(), handler);
            handler.setActive(true);
            handler.setData(m_record);
        }
    }

    /** The performance section's web app (performance.html) runs for the record's contract, as the fund's does. */
    public void subscribePerformanceDetails() {
        refreshSection(PersistentAccess.PERFORMANCE);
        if (m_performance == null) {
            m_performance = new PerformanceDetailsWebAppSubscription();
            m_performance.setTitle(m_record.getConidExchange());
            addSubscription(m_performance);
        }
        if (getActivity() != null) {
            m_performance.activityResumed(getActivity());
        }
        m_performance.setActive(true);
    }

    /**
     * The calendar section's web app (calendar.html) runs for the record's contract, as the fund's does; the screen
     * asks for it again on each update of its record, which leaves the one running for the screen as it is.
     */
    public void subscribeCalendar() {
        refreshSection(PersistentAccess.CALENDAR);
        if (m_calendar == null) {
            m_calendar = new CalendarSubscription();
            m_calendar.setTitle(m_record.getConidExchange());
            addSubscription(m_calendar);
        } else if (m_calendar.getActivity() == getActivity() && m_calendar.isSubscribed()) {
            return;
        }
        if (getActivity() != null) {
            m_calendar.activityResumed(getActivity());
        }
        m_calendar.setActive(true);
    }

    /**
     * The fund section's web app (MutualFundsWebApp, mfunds.html) runs for the record's contract, as the order
     * ticket's performance section does: bound to the screen with this subscription, to the section built last.
     */
    public void subscribeMutualFunds() {
        if (m_mutualFunds == null) {
            m_mutualFunds = new MutualFundsWebApp();
            m_mutualFunds.setTitle(m_record.getConidExchange());
            addSubscription(m_mutualFunds);
        }
        if (getActivity() != null) {
            m_mutualFunds.activityResumed(getActivity());
        }
        m_mutualFunds.setActive(true);
    }

    private void refreshSection(PersistentAccess section) {
        StudyGroup handler = m_sectionSubscriptions.get(section.id());
        if (handler != null) {
            handler.setData(m_record);
        }
    }

    /** The subscription of a section's web app; null when the section has none (yet). */
    public RestWebAppSectionSubscription findSectionSubscription(PersistentAccess section) {
        return section != null ? m_webApps.get(section.id()) : null;
    }
}
