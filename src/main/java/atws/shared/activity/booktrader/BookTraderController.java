/*
 * Binds a list view to the host's BookTraderDataSource and turns taps on its rows into order
 * screens and cancels. bindTable sets refresh as the data source's listener and draws once;
 * unbindTable removes that listener again. Each refresh updates the status line, replaces the
 * adapter's levels, and centres the list once, on the first non-empty data. A cancel stores the
 * tapped order in m_cancelled and hands this controller to ManualCancelController, which reads the
 * order back through the callback methods.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import account.AccountManager;
import app.orders.CancelOrderProcessor;
import app.orders.Order;
import app.orders.OrderError;
import atws.activity.base.BaseActivity;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.activity.orders.ManualCancelController;
import atws.app.R;
import atws.shared.trades.TradesContext;
import atws.shared.util.ActivityIntentBuilder;
import utils.AppLog;

/**
 * The book trader's ladder: a row per price from the highest down, with the working buy orders,
 * the size bid, the price, the size asked and the working sell orders at it. A tap on a size opens
 * the order entry for a limit order at the price (bid: buy, ask: sell); a tap on an order cancels
 * it, a long tap opens it to be moved to another price.
 */
public class BookTraderController implements ManualCancelController.ManualCancelCallbacks {
    private final BookTraderView m_view;
    private final BookTraderSubscriptionHost m_host;
    private final LayoutInflater m_inflater;
    private final ListView m_list;
    private final TextView m_status;
    private final LevelsAdapter m_adapter = new LevelsAdapter();
    /**
     * Built once, so every bind passes the same Runnable as the data source's listener.
     */
    private final Runnable m_refresh = this::refresh;
    /**
     * The order the last tap asked to cancel; orderId and cancelIsAllowed read it, and it stays
     * null until the first such tap.
     */
    private Order m_cancelled;
    /**
     * Set on the first non-empty refresh and never cleared, so later updates leave the user's
     * scroll position alone.
     */
    private boolean m_centered;

    public BookTraderController(BookTraderView view, View contentView, LayoutInflater inflater, BookTraderSubscriptionHost host) {
        m_view = view;
        m_host = host;
        m_inflater = inflater;
        m_list = contentView.findViewById(R.id.booktrader_list);
        m_status = contentView.findViewById(R.id.booktrader_status);
        m_list.setAdapter(m_adapter);
        contentView.findViewById(R.id.button_orders).setOnClickListener(v -> m_view.openLiveOrders());
    }

    public void bindTable() {
        m_host.getDataSource().setListener(m_refresh);
        // Draws the current data at once rather than waiting for the first change.
        refresh();
    }

    public void unbindTable() {
        m_host.getDataSource().setListener(null);
    }

    private void refresh() {
        BookTraderDataSource data = m_host.getDataSource();
        BookTraderLogic.Status status = data.getStatus();
        // The status line is hidden only when READY; FAILED shows the data's error text, and any
        // other status shows the loading text.
        m_status.setVisibility(status == BookTraderLogic.Status.READY ? View.GONE : View.VISIBLE);
        m_status.setText(status == BookTraderLogic.Status.FAILED ? data.getError() : m_list.getContext().getString(R.string.LOADING));
        m_adapter.setLevels(data.getLevels());
        // Centres only once and only when there are rows, because an empty ladder has no centre
        // row to scroll to.
        if (!m_centered && !data.getLevels().isEmpty()) {
            m_centered = true;
            m_view.recenterTable(data.centerIndex());
        }
    }

    public void recenterTable(int position) {
        // The row is placed half the list's height below its top, e.g. with a height of 800 it
        // starts 400 pixels down; before layout the height is 0, so the row goes to the top.
        m_list.setSelectionFromTop(position, m_list.getHeight() / 2);
    }

    public void openLiveOrders() {
        BookTraderDataSource data = m_host.getDataSource();
        Activity activity = m_view.getActivity();
        // Opens the orders screen for this contract and security type.
        activity.startActivity(new ActivityIntentBuilder(TradesContext.ORDERS).setConidExchange(data.getConidExchange())
                .setSecType(data.getSecType()).setFromNavMenu(false).createIntent(activity));
    }

    /** The order entry for a limit order at the level's price; the side is 'B' or 'S'. */
    private void openOrderEntry(BookTraderDataSource.Level level, char side) {
        BookTraderDataSource data = m_host.getDataSource();
        Activity activity = m_view.getActivity();
        Intent intent = new Intent(activity, BookTraderOrderEntryActivity.class);
        // The side goes in as a char extra, and the price as the level's display text, not as a
        // number.
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        intent.putExtra("atws.activity.conidExchange", data.getConidExchange());
        intent.putExtra("atws.activity.secType", data.getSecType());
        intent.putExtra("atws.activity.booktrader.basePrice", level.priceText);
        activity.startActivity(intent);
    }

    private void openModify(Order order) {
        Activity activity = m_view.getActivity();
        Intent intent = new Intent(activity, BookTraderModifyOrderActivity.class);
        // The side and display price come from the order itself, so the modify screen starts from
        // where the order works now.
        intent.putExtra("atws.act.order.orderId", order.getOrderId());
        intent.putExtra("atws.act.contractdetails.orderSide", order.getSideCode());
        intent.putExtra("atws.activity.conidExchange", m_host.getDataSource().getConidExchange());
        intent.putExtra("atws.activity.booktrader.basePrice", order.getDisplayPrice());
        activity.startActivity(intent);
    }

    /** Cancels the order (asking for the time of the cancel first where its account needs one). */
    private void cancel(Order order) {
        m_cancelled = order;
        // The account is looked up from the order's account; ManualCancelController then works
        // through the callback methods below.
        new ManualCancelController(this).startCancel(AccountManager.findAccount(order.account()));
    }

    @Override
    public BaseActivity activity() {
        return (BaseActivity) m_view.getActivity();
    }

    @Override
    public Runnable negativeCalBack() {
        return null;
    }

    @Override
    public long orderId() {
        // Reads the order that cancel stored.
        return m_cancelled.getOrderId();
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return null;
    }

    @Override
    public CancelOrderProcessor cancelOrderProcessor() {
        // A new processor per request, and each of its outcomes is only logged.
        return new CancelOrderProcessor() {
            @Override
            public void onSuccess(OrderError result) {
                AppLog.log("BookTrader: cancel of " + m_cancelled + " sent", true);
            }

            @Override
            public void onFailure(String error) {
                AppLog.error("BookTrader: cancel failed: " + error);
            }
        };
    }

    @Override
    public boolean cancelIsAllowed() {
        // False until the first cancel tap has stored an order.
        return m_cancelled != null;
    }

    @Override
    public void cancelStarted() {
    }

    /** The ladder's rows. */
    private class LevelsAdapter extends BaseAdapter {
        /**
         * Starts as an empty list so that getCount works before the first refresh.
         */
        private List<BookTraderDataSource.Level> m_levels = java.util.Collections.emptyList();

        void setLevels(List<BookTraderDataSource.Level> levels) {
            // Replaces the list reference and redraws every row.
            m_levels = levels;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_levels.size();
        }

        @Override
        public BookTraderDataSource.Level getItem(int position) {
            return m_levels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row gets every text and listener set again, so nothing from the level it
            // showed before stays on it.
            View row = convertView != null ? convertView : m_inflater.inflate(R.layout.booktrader_level_row, parent, false);
            final BookTraderDataSource.Level level = getItem(position);
            bindOrders((TextView) row.findViewById(R.id.buy_orders), level, 'B');
            bindOrders((TextView) row.findViewById(R.id.sell_orders), level, 'S');
            TextView bid = row.findViewById(R.id.bid_size);
            // A size of zero or below shows as a blank cell.
            bid.setText(level.bidSize > 0 ? size(level.bidSize) : "");
            bid.setOnClickListener(v -> openOrderEntry(level, 'B'));
            ((TextView) row.findViewById(R.id.level_price)).setText(level.priceText);
            TextView ask = row.findViewById(R.id.ask_size);
            ask.setText(level.askSize > 0 ? size(level.askSize) : "");
            ask.setOnClickListener(v -> openOrderEntry(level, 'S'));
            return row;
        }

        /** The working orders of a side at the level: their sizes; a tap cancels the first, a long tap moves it. */
        private void bindOrders(TextView cell, BookTraderDataSource.Level level, char side) {
            StringBuilder text = new StringBuilder();
            Order first = null;
            for (Order o : level.orders) {
                // Compared with equals on a boxed Character, so an order matches only when its
                // side code is that same character.
                if (Character.valueOf(side).equals(o.getSideCode())) {
                    // Keeps the first matching order in the level's list order.
                    first = first != null ? first : o;
                    // Sizes are joined with single spaces, and a null quantity adds an empty
                    // entry: 100, null, 200 gives "100  200".
                    text.append(text.length() > 0 ? " " : "").append(o.getTotalQuantity() != null ? o.getTotalQuantity() : "");
                }
            }
            cell.setText(text);
            final Order order = first;
            // Both listeners are set to null when no order matches, so a recycled row cannot act
            // on an order from its earlier level.
            cell.setOnClickListener(order != null ? v -> cancel(order) : null);
            cell.setOnLongClickListener(order != null ? v -> {
                openModify(order);
                return true;
            } : null);
        }

        private String size(double v) {
            // Whole numbers print without a decimal point: 300.0 gives "300", while 2.5 stays
            // "2.5".
            return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
        }
    }
}
