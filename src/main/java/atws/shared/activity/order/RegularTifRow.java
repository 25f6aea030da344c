/*
 * A time-in-force row backed by an OrderEntryDataHolder, which decides whether time in force is
 * enabled, valid and available for the current order. The row appears only when the buy side is
 * not allowed and the simplified view is off.
 */
package atws.shared.activity.order;

import android.view.View;

import app.orders.IndexedLabel;
import app.orders.OrderView;
import app.orders.TifOrder;

import java.util.ArrayList;

public class RegularTifRow extends TifRowBase {
    private final OrderEntryDataHolder order;

    @Override
    boolean isShowing() {
        // A compact row counts as showing even when setShown last hid it.
        return super.isShowing() || getCompact();
    }


    public RegularTifRow( OrderEntryDataHolder order, ActivityViewHost source, ArrayList<TifOrder> items, View rowView, OrderRow.ValueListener listener ) {
        super( source, items, rowView, listener, "OE regular TIF" );
        this.order = order;
    }


    @Override
    public boolean isTifEnabled() {
        return order.isTifEnabled();
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        setShown( !order.isBuySideAllowed() && !order.isSimplifiedView() );
    }


    @Override
    public boolean isValidTif() {
        // readValue must return a TifOrder or null here, otherwise the cast throws
        // ClassCastException.
        return order.validateTif( order.getCurrentOrder(), (TifOrder) readValue() );
    }

    @Override
    public Object extractValue( OrderView data ) {
        return data.getDetailText();
    }

    @Override
    public IndexedLabel getDefaultSpec() {
        return OrderEntryDataHolder.TIF_TIME_IN_FORCE;
    }


    @Override
    protected boolean needsSwitch() {
        // A switch is needed whenever the row is visible, and also while it is hidden if the
        // holder's view stage is anything other than 1.
        return getVisible() || order.getViewStage() != 1;
    }

    @Override
    protected boolean isVisibleTif() {
        return getVisible();
    }

    @Override
    protected Object extractAlternate( OrderView data ) {
        return data.getAlternateLimit();
    }

    @Override
    public boolean isTifAvailable() {
        return order.isTifAvailable( order.getCurrentOrder(), (TifOrder) readValue() );
    }
}
