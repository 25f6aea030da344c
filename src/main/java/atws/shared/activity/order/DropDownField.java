/*
 * Backs an order entry field whose value is shown in a host TextView and picked from a
 * single-choice dialog laid over it. The host supplies the adapter, item formatting and parsing,
 * measuring, the anchor rectangle and the edit callbacks. The field keeps two values: the one
 * shown and the last committed one. onDialogCreated builds the list dialog, strips its padding and
 * background, and places it at the anchor with a width from measureWidth. Choosing a row sets the
 * shown value and calls onValueChanged only when the pick differs from the committed value.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.TouchExpander;
import atws.shared.util.ViewUtils;

/**
 * Generic drop down field that hosts text and overlays it with dialog on tap.
 * Dropdown can return anything from string to some class.
 */
public abstract class DropDownField<T> extends RowDialogHelper implements FieldModel<T> {

    private final DropDownHost<T> host;
    private final TextPaint textPaint = new TextPaint();

    /**
     * Value currently shown in the text view; setValue changes it without committing it.
     */
    private T value;
    /**
     * Last value reported through onValueChanged or set by commitValue; null until the first
     * commit.
     */
    private T committed;

    public DropDownField(DropDownHost host) {
        super(host);
        this.host = host;

        textPaint.setTextSize(ResourceStrings.getDimension(AppResources.DimenIds.order_entry_label_value_text_size));
    }

    public T getValue() {
        return value;
    }

    protected TextPaint getPaint() {
        return textPaint;
    }

    protected DropDownHost<T> getHost() {
        return host;
    }

    protected ArrayAdapter<T> getAdapter() {
        return host.getAdapter();
    }

    /** Opens the list (as a tap on the anchor does). */
    public void openDropDown() {
        onAnchorClicked(getAnchorView());
    }

    public void showDropDown() {
        TextView textView = host.getTextView();
        if (textView != null) {
            bindClick(textView);
            updateText();
        }
    }

    protected void configureBuilder(AlertDialog.Builder builder) {
        ArrayAdapter<T> adapter = getAdapter();
        // The current value's position preselects its row, and a value that is not in the adapter
        // gives -1, so no row is checked.
        builder.setSingleChoiceItems(adapter, adapter.getPosition(value), dismissListener);
    }

    @Override
    protected void onDialogButton(int which) {
        // which is used as an adapter position to get the chosen item.
        T selected = getAdapter().getItem(which);
        setValue(selected);

        // Picking the committed item again fires nothing. With A committed, choosing B calls
        // onValueChanged(A, B) and B becomes the committed value.
        if (committed == null || !committed.equals(selected)) {
            final T oldValue = committed;
            final T newValue = committed = selected;
            onValueChanged(oldValue, newValue);
        }
        // The host's readiness is applied to the text view again after every pick, whether or not
        // the value changed.
        ViewUtils.updateReadyState(host.getTextView(), host.isReady());
    }

    public void selectItem(int position) {
        ArrayAdapter<T> adapter = getAdapter();
        // ui might provide position bigger than adapter count
        value = position < 0 || position >= adapter.getCount() ? host.parseItem(" ") : adapter.getItem(position);

        updateText();
        // The value is committed without calling onValueChanged, so selecting by position raises
        // no change callback.
        commitValue();
    }

    /**
     * Searches the position of the selected item in dropdown.
     */
    int findPosition() {
        // ArrayAdapter.getPosition returns -1 when the value is not an item, and then no row
        // matches in applyRowBackground.
        return getAdapter().getPosition(value);
    }

    public void setValue(T item) {
        value = item;
        updateText();
    }

    protected void commitValue() {
        committed = value;
    }

    public void updateText() {
        TextView tv = host.getTextView();
        if (tv != null) {
            tv.setText(host.formatItem(value));
        }
    }

    @Override
    protected void setAnchorEnabled(boolean enabled) {
        TextView textView = host.getTextView();
        if (textView != null) {
            textView.setVisibility(enabled ? View.GONE : View.VISIBLE);
            if (enabled) {
                textView.setOnClickListener(null);
            } else {
                bindClick(textView);
            }
        }
        super.setAnchorEnabled(enabled);
    }

    protected int measureWidth() {
        ArrayAdapter<T> adapter = getAdapter();
        float width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // This class's own adapters measure through textAt, which counts special rows as empty
            // text; any other adapter lets the host measure each item.
            float item = adapter instanceof DropDownAdapter ? ((DropDownAdapter)adapter).measureItem(textPaint, i) :
                    host.measureItem(textPaint, adapter.getItem(i));
            width = Math.max(width, item);
        }
        // The width is 1.2 times the widest item plus four left gaps, and never less than
        // MIN_DROP_DOWN_WIDTH. A widest item of 100 px with a gap of 10 px gives 120 + 40 = 160
        // px. An empty adapter gives just the four gaps or the minimum, and the cast drops any
        // fraction.
        return Math.max((int) (1.2 * width +
                                    4 * ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.order_entry_drop_down_item_left_gap)),
                FieldModel.MIN_DROP_DOWN_WIDTH);
    }

    @Override
    public TouchExpander getTouchDelegate() {
        // The host's anchor rectangle widens the text view's touch area only when the base returns
        // a delegate and both the view and the rectangle exist.
        TouchExpander delegate = super.getTouchDelegate();
        if (delegate != null) {
            TextView view = host.getTextView();
            if (view != null) {
                Rect rect = host.getAnchorRect();
                if (rect != null) {
                    delegate.expand(view, rect);
                }
            }
        }
        return delegate;
    }

    @Override
    protected void onDialogCreated(Activity activity, View view) {
        final AlertDialog dialog;
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(view.getContext());
        builder.setCancelable(true);

        configureBuilder(builder);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // The list view and the window are adjusted after show, and the dialog is handed to
        // attachDialog last.
        dialog.show();
        ListView dropDialogListView = dialog.getListView();
        dropDialogListView.setPadding(0, 0, 0, 0);
        dropDialogListView.setFadingEdgeLength(0);
        dropDialogListView.setDivider(null);

        // A touch that reaches this listener on the window's decor view dismisses the dialog;
        // returning false leaves the event unconsumed.
        View.OnTouchListener onDropDownDialogTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        };

        View dropDialogView = (View) dropDialogListView.getParent();
        // The list's parent gets a transparent background, so only the rows draw over the form.
        dropDialogView.setBackgroundDrawable(new ColorDrawable(ResourceStrings.getColor(android.R.color.transparent)));

        Window window = dialog.getWindow();
        window.getDecorView().setOnTouchListener(onDropDownDialogTouchListener);

        // Placement uses the measured width, the host container and the fixed FieldModel margin.
        ViewUtils.positionDropDown(window, getAnchorView(), measureWidth(),
                host.getContainer(), FieldModel.DROP_DOWN_MARGIN);

        attachDialog(dialog);
    }

    protected void beginEdit() {
        host.onBeginEdit();
    }

    protected void endEdit() {
        host.onEndEdit();
    }

    protected String getLabel() {
        return host.getLabel();
    }

    protected void resetEdit() {
        host.onReset();
    }

    /**
     * Hook for subclasses; onDialogButton calls it only when a pick differs from the committed
     * value.
     */
    protected void onValueChanged(T oldValue, T newValue) {}

    /**
     * Adapter whose rows show host-formatted text, highlight the current value and give each
     * special row its own view type.
     */
    public static class DropDownAdapter<T> extends ArrayAdapter<T> {

        private final LayoutInflater inflater;
        private final DropDownField<T> field;

        public DropDownAdapter(Context context, int resource, List<T> objects, DropDownField<T> field) {
            this(context, resource, 0, objects, field);
        }

        public DropDownAdapter(Context context, int resource, int textViewResourceId, List<T> objects, DropDownField<T> field) {
            super(context, resource, textViewResourceId, objects);
            this.field = field;
            inflater = LayoutInflater.from(context);
        }

        protected DropDownField<T> getField() {
            return field;
        }

        protected LayoutInflater getInflater() {
            return inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The text comes from the host's formatItem, not from the item's toString; rows that
            // are not TextViews keep whatever the base adapter bound.
            final String text = field.host.formatItem(getItem(position));

            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            applyRowBackground(position, view, true);
            return view;
        }

        /**
         * Highlights the selected row; other rows get a transparent background when clearBackground is set.
         */
        protected void applyRowBackground(int position, View view, boolean clearBackground) {
            if (position == field.findPosition()) {
                view.setBackgroundColor(ResourceStrings.getColor(AppResources.ColorIds.semi_transparent_gray));
            } else if (clearBackground) {
                view.setBackgroundColor(ResourceStrings.getColor(android.R.color.transparent));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The formatted text decides the type: a row whose text equals a special item's text
            // gets that constant's value, and any other row gets 0.
            return OrderFieldType.fromText(field.host.formatItem(getItem(position))).getValue();
        }

        @Override
        public int getViewTypeCount() {
            // Seven constants with values 0 through 6 keep every type returned above below this
            // count, as ArrayAdapter requires.
            return OrderFieldType.values().length;
        }

        public String textAt(int i) {
            // Special rows return empty text, so measureWidth sizes the list from normal rows
            // only.
            return getItemViewType(i) == OrderFieldType.NORMAL.getValue() ? field.host.formatItem(getItem(i)) : "";
        }

        public float measureItem(TextPaint paint, int i) {
            return paint.measureText(textAt(i));
        }
    }

    /**
     * Data and callbacks the field needs from the screen that owns it.
     */
    public interface DropDownHost<T> extends RowDialogHost {
        float measureItem(TextPaint textPaint, T item);

        /**
         * Also called with a single space to make the value for an out-of-range selection.
         */
        T parseItem(String text);

        String formatItem(T item);

        ArrayAdapter<T> getAdapter();

        TextView getTextView();

        Rect getAnchorRect();

        boolean isReady();

        void onBeginEdit();

        void onEndEdit();

        String getLabel();

        void onReset();
    }
}
