/*
 * Shows a fixed set of five cells, one per column in COLUMNS, each with its label and the current
 * record's text for that column. The columns never change, so setRecord only marks every cell
 * changed, and onBindViewHolder reads the new values.
 */
package atws.shared.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.control.OrderRecord;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

import columns.ColumnIds;

/**
 * The additional values of a quote header (open, high, low, close, volume): one cell per column,
 * each with its label and the record's value.
 */
public class TickerAdapter extends SelectionAdapter<TickerAdapter.TickerViewHolder, Integer> {
    private static final List<Integer> COLUMNS = Collections.unmodifiableList(
            Arrays.asList(ColumnIds.OPEN, ColumnIds.HIGH, ColumnIds.LOW, ColumnIds.CLOSE, ColumnIds.VOLUME));
    /**
     * Parallel to COLUMNS by position: LABELS[i] labels COLUMNS.get(i), so both must keep the same
     * order and length.
     */
    private static final int[] LABELS = {R.string.OPEN, R.string.HIGH, R.string.LOW, R.string.CLOSE, R.string.VOLUME};

    private final LayoutInflater m_inflater;
    /**
     * Null until setRecord is called, and the cells then show empty values.
     */
    private OrderRecord m_record;

    public TickerAdapter(Context context) {
        super(0, 0);
        m_inflater = LayoutInflater.from(context);
    }

    public List<Integer> getColumnIds() {
        return COLUMNS;
    }

    public void setRecord(OrderRecord record) {
        m_record = record;
        // Only the contents change, so one range change over all five cells is enough.
        notifyItemRangeChanged(0, COLUMNS.size());
    }

    @Override
    public int positionOf(Integer columnId) {
        // Gives -1 for a column that is not shown, as List.indexOf does.
        return COLUMNS.indexOf(columnId);
    }

    @Override
    protected Integer getItem(int position) {
        return COLUMNS.get(position);
    }

    @Override
    public int getItemCount() {
        return COLUMNS.size();
    }

    @Override
    public TickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TickerViewHolder(m_inflater.inflate(R.layout.ticker_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(TickerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.m_label.setText(ResourceStrings.getString(LABELS[position]));
        // A missing record or a null field text shows as an empty value rather than "null".
        final String value = m_record != null ? m_record.getFieldText(COLUMNS.get(position)) : null;
        holder.m_value.setText(value == null ? "" : value);
    }

    public static class TickerViewHolder extends SelectionAdapter.SelectableViewHolder {
        final TextView m_label;
        final TextView m_value;

        TickerViewHolder(View view, SelectionAdapter owner) {
            super(view, owner);
            m_label = (TextView) view.findViewById(R.id.ticker_label);
            m_value = (TextView) view.findViewById(R.id.ticker_value);
        }
    }
}
