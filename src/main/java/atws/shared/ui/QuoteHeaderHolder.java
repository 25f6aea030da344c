/*
 * Binds a collapsible quote header, with last price, change, change percent, bid and ask in a main
 * row and a list of extra ticker fields from a TickerAdapter below it. The holder tracks whether
 * the enclosing AppBarLayout is fully expanded from its offset callbacks and tells the registered
 * ExpansionListeners, the chevron among them, whenever that flips. A click on the main row or on
 * any extra item toggles the bar. Incoming records are posted to the UI thread and feed both the
 * base panel and the extra list.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import columns.ColumnIds;
import columns.ColumnSpec;

import app.control.OrderRecord;

import atws.shared.AppResources;
import atws.shared.activity.base.OrderModelHost;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.ui.component.ChevronState;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class QuoteHeaderHolder extends BaseQuotePanel implements RecordUpdateListener {
    private final AppBarLayout appBar;
    private final TextView lastPriceView;
    private final TextView changePriceView;
    private final TextView changePercentView;
    private final TextView bidView;
    private final TextView askView;
    private final ChevronView chevron;
    private final RecyclerView additionalList;
    private final TickerAdapter additionalAdapter;
    /**
     * Listeners run in registration order each time the expanded flag flips, and the constructor
     * registers the chevron first.
     */
    private final List<ExpansionListener> expansionListeners = new ArrayList<>(2);
    /**
     * Starts as expanded and is changed only by AppBarOffsetListener, so it follows the bar only
     * after an offset callback arrives.
     */
    private boolean expanded = true;

    private final int minHeight;
    /**
     * These are the base columns for the OrderModel; the constructor adds the extra list's columns
     * to them.
     */
    private static final ColumnSpec columns = new ColumnSpec(ColumnIds.LAST_PRICE, ColumnIds.CHANGE, ColumnIds.CHANGE_PERCENT, ColumnIds.BID, ColumnIds.ASK);


    @Override
    protected TextView getLastPrice() {
        return lastPriceView;
    }

    @Override
    protected TextView getChangePrice() {
        return changePriceView;
    }

    @Override
    protected TextView getChangePercent() {
        return changePercentView;
    }

    public QuoteHeaderHolder(AppBarLayout appBar, View view, OrderModelHost host) {
        super(view);
        this.appBar = appBar;
        // The five price views and the chevron are looked up inside the main data row, so the
        // layout must hold them there; the extra list is looked up in the whole view.
        View mainDataView = view.findViewById(AppResources.IdRes.mainData);
        lastPriceView = (TextView) mainDataView.findViewById(AppResources.IdRes.lastPrice);
        changePriceView = (TextView) mainDataView.findViewById(AppResources.IdRes.changePrice);
        changePercentView = (TextView) mainDataView.findViewById(AppResources.IdRes.changePercent);
        bidView = (TextView) mainDataView.findViewById(AppResources.IdRes.bidPrice);
        askView = (TextView) mainDataView.findViewById(AppResources.IdRes.askPrice);
        chevron = (ChevronView) mainDataView.findViewById(AppResources.IdRes.expansion);
        appBar.addOnOffsetChangedListener(new AppBarOffsetListener());
        addExpansionListener(new ChevronExpansionListener());
        HeaderClickListener clickListener = new HeaderClickListener();
        mainDataView.setOnClickListener(clickListener);
        additionalList = (RecyclerView) view.findViewById(AppResources.IdRes.additionalData);
        additionalAdapter = new TickerAdapter(view.getContext());
        additionalList.setAdapter(additionalAdapter);
        additionalAdapter.setItemClickListener(clickListener);

        minHeight = view.getMinimumHeight();
        // This is checked again after every layout pass, because whether bid and ask fit depends
        // on the measured widths of the price texts.
        mainDataView.getViewTreeObserver().addOnGlobalLayoutListener(new PriceOverlapListener());

        // A model is created only when the host has none. If the adapter has no columns, the model
        // gets the five base columns; otherwise it gets the base columns followed by the
        // adapter's.
        if (host.getOrderModel() == null) {
            List<Integer> additionalColumns = additionalAdapter.getColumnIds();
            ColumnSpec wholeSpec = AppLog.isEmpty(additionalColumns) ? columns : new ColumnSpec(columns, additionalColumns);
            host.setOrderModel(new OrderModel(this, wholeSpec));
        }
    }

    private void bindBidAsk(OrderRecord rec) {
        CharSequence bid = ViewUtils.formatPrice(rec.getBid(), rec.getPriceFormat());
        bidView.setText(bid);
        CharSequence ask = ViewUtils.formatPrice(rec.getAsk(), rec.getPriceFormat());
        askView.setText(ask);
    }

    @Override
    protected void bindRecord(OrderRecord rec, int position) {
        super.bindRecord(rec, position);
        bindBidAsk(rec);
    }

    @Override
    public void updateFromRecord(final OrderRecord record) {
        // Posting to lastPriceView's queue runs the base update and the extra list update together
        // on the UI thread, whatever thread delivers the record.
        lastPriceView.post(new Runnable() {
            @Override
            public void run() {
                QuoteHeaderHolder.super.updateFromRecord(record);
                additionalAdapter.setRecord(record);
            }
        });
    }

    /**
     * Duplicates are found by equals and skipped, so a listener is not called twice for one
     * change.
     */
    public void addExpansionListener(ExpansionListener l) {
        if (!expansionListeners.contains(l)) {
            expansionListeners.add(l);
        }
    }

    public HeaderScrollState captureScrollState() {
        // This cast assumes the extra list uses a LinearLayoutManager.
        int position = ((LinearLayoutManager) additionalList.getLayoutManager()).findFirstVisibleItemPosition();
        return new HeaderScrollState(expanded, position);
    }

    public void restoreScrollState(HeaderScrollState state) {
        // This only asks the bar to expand or collapse; the expanded flag follows once the offset
        // callbacks report the new position.
        appBar.setExpanded(state.expanded);
        ((LinearLayoutManager) additionalList.getLayoutManager()).scrollToPositionWithOffset(state.position, 0);
    }

    private class ChevronExpansionListener implements ExpansionListener {
        @Override
        public void onExpansionChanged(QuoteHeaderHolder holder, boolean newState) {
            chevron.setDirection(newState ? ChevronState.ChevronDirection.UP : ChevronState.ChevronDirection.DOWN);
        }
    }

    private class HeaderClickListener implements View.OnClickListener, SelectionAdapter.ItemClickListener<Integer> {
        @Override
        public void onClick(View v) {
            toggleExpanded();
        }

        /**
         * The bar flips relative to the tracked flag, so a half-scrolled bar, whose flag is false,
         * expands on click.
         */
        private void toggleExpanded() {
            appBar.setExpanded(!expanded);
        }

        @Override
        public void onItemClick(SelectionAdapter selectionAdapter, Integer data, View secondaryView) {
            toggleExpanded();
        }
    }

    private class PriceOverlapListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Example: a bid view starting at x=300 while change percent ends at x=320 would
            // overlap, so bid and ask are both hidden until there is room again.
            if (bidView.getLeft() < changePercentView.getRight()) {
                bidView.setVisibility(View.GONE);
                askView.setVisibility(View.GONE);
            } else {
                bidView.setVisibility(View.VISIBLE);
                askView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only an offset of exactly 0 counts as expanded. Example: while expanded, an offset
            // of -40 sets the flag false and listeners get false, turning the chevron down; a
            // return to 0 flips it back.
            if (expanded != (verticalOffset == 0)) {
                expanded = !expanded;
                for (ExpansionListener l : expansionListeners) {
                    l.onExpansionChanged(QuoteHeaderHolder.this, expanded);
                }
            }
        }
    }

    public interface ExpansionListener {
        void onExpansionChanged(QuoteHeaderHolder holder, boolean newState);
    }

    public static class HeaderScrollState {
        public final boolean expanded;
        public final int position;

        public HeaderScrollState(boolean expanded, int position) {
            this.expanded = expanded;
            this.position = position;
        }
    }
}
