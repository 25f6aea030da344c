/*
 * Generic order row whose shown state is the visibility of one wrapped view. Its item, parse,
 * format, read, apply and bind hooks do nothing or return null, for subclasses to override.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class ViewSelector<T> extends OrderRow<T> {

    private final View view;

    public ViewSelector(View v, Activity context, ValueListener listener, int labelId, int valueId) {
        super(context, null, v, labelId, valueId, listener);
        view = v;
    }

    public ViewSelector(View v, Activity context, ValueListener listener) {
        // Both the label id and the value id passed to the main constructor are Integer.MAX_VALUE.
        this(v, context, listener, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    protected String formatValue(T value) {
        return null;
    }

    @Override
    protected void setItems(List<T> items) {
    }

    @Override
    protected T parseValue(String text) {
        return null;
    }

    @Override
    public boolean getShown() {
        // Only VISIBLE counts as shown, so an INVISIBLE view reads as hidden.
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setShown(boolean visible) {
        // Hiding uses GONE, so the row also gives up its layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void applyValue(T value) {

    }

    @Override
    public T readValue() {
        return null;
    }

    @Override
    public void bindOrder(Object order) {

    }

    @Override
    protected void initItems(Activity context, List<T> range) {

    }

}
