package atws.activity.contractdetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.app.R;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.ui.table.TableAdapter;
import data.rows.OrderRowModel;
import atws.shared.activity.liveorders.LiveOrderRow;

/**
 * The orders of one contract as a list (a screen's child orders): one order row each, from the
 * model's orders, told again whenever the model changes (the screen's list is then sized to them).
 */
public class ChildOrdersAdapter extends TableAdapter implements Runnable {
    private final BaseWitchChildOrdersActivity<?> m_activity;
    private final LiveOrdersModel m_model;
    private final List<LiveOrderRow> m_rows = new ArrayList<>();

    public ChildOrdersAdapter(BaseWitchChildOrdersActivity<?> activity, LiveOrdersModel model) {
        m_activity = activity;
        m_model = model;
        copyRows();
    }

    /** The model changed: the rows follow, on the UI thread. */
    @Override
    public void run() {
        m_activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public void notifyDataSetChanged() {
        if (isActive()) {
            copyRows();
            super.notifyDataSetChanged();
            // the list lies in its screen's scroll view: it is made as tall as its rows
            m_activity.updateOrdersTableHeight();
        }
    }

    private void copyRows() {
        m_rows.clear();
        synchronized (m_model.getOrders()) {
            for (OrderRowModel row : m_model.getOrders()) {
                if (row instanceof LiveOrderRow) {
                    m_rows.add((LiveOrderRow) row);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return m_rows.size();
    }

    @Override
    public LiveOrderRow getItem(int position) {
        return m_rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(m_activity).inflate(R.layout.order_row, parent, false);
        OrderRowViewHolder holder = (OrderRowViewHolder) view.getTag();
        if (holder == null) {
            holder = new OrderRowViewHolder(view, true);
            view.setTag(holder);
        }
        holder.bind(getItem(position).getOrder());
        return view;
    }
}
