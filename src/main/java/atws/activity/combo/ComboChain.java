package atws.activity.combo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.control.OrderRecord;
import atws.app.R;
import atws.shared.activity.combo.ComboChainEntry;
import atws.shared.activity.combo.ComboRowData;
import atws.shared.activity.combo.ComboScreenModel;
import atws.shared.activity.combo.ThemeAttributes;
import atws.shared.ui.SyncEventRelativeLayout;
import utils.SplitResult;

/**
 * The page of one expiry: a row a strike, its call on the left and its put on the right with their
 * bid and ask. A tap on a side makes it a leg of the combo (bought, then sold, then dropped).
 */
public class ComboChain {
    private final ComboTabsController m_controller;
    private final ComboScreenModel m_model;
    private final ComboChainEntry m_entry;
    private final ComboAdapter m_adapter = new ComboAdapter();
    private final SyncEventRelativeLayout m_view;
    private final ThemeAttributes m_theme;

    ComboChain(Activity activity, ComboTabsController controller, ComboScreenModel model, ComboChainEntry entry) {
        m_controller = controller;
        m_model = model;
        m_entry = entry;
        m_theme = new ThemeAttributes(activity);
        m_view = (SyncEventRelativeLayout) LayoutInflater.from(activity).inflate(R.layout.option_chain_page, null);
        m_view.setTag(this);
        ((ListView) m_view.findViewById(R.id.combo_chain_list)).setAdapter(m_adapter);
    }

    public static ComboChain from(SyncEventRelativeLayout page) {
        return (ComboChain) page.getTag();
    }

    View getView() {
        return m_view;
    }

    /** The page is shown: the market data of its strikes' legs starts. */
    public void onSwipeAnimationEnded() {
        final SplitResult strikes = new SplitResult();
        for (ComboRowData row : m_entry.getRows()) {
            strikes.add(row.getStrike());
        }
        m_controller.requestLegDetails(m_entry, strikes);
    }

    void refresh() {
        m_adapter.notifyDataSetChanged();
    }

    /** The call (call) or the put of the row is tapped: it is bought, sold or dropped as a leg. */
    void onRowSelected(int position, boolean call, boolean fromKeyboard) {
        final OrderRecord leg = m_entry.getRows().get(position).getRecord(call);
        if (leg != null) {
            m_model.toggleLeg(leg);
            m_controller.getCallback().updateFromRecord(leg);
        }
    }

    public class ComboAdapter extends BaseAdapter {
        public ComboChain getController() {
            return ComboChain.this;
        }

        @Override
        public int getCount() {
            return m_entry.getRows().size();
        }

        @Override
        public ComboRowData getItem(int position) {
            return m_entry.getRows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_chain_row, parent, false);
                row.setTag(new LegHolder[]{new LegHolder(row.findViewById(R.id.combo_call), true), new LegHolder(row.findViewById(R.id.combo_put), false)});
            }
            for (LegHolder holder : (LegHolder[]) row.getTag()) {
                holder.bind(getItem(position));
            }
            return row;
        }
    }

    /** One side of a row: the strike and right, the bid and ask; a leg's side is coloured. */
    private class LegHolder extends ComboRowHolder {
        private final boolean m_call;

        LegHolder(View view, boolean call) {
            super(view, call, m_theme);
            m_call = call;
        }

        @Override
        void updateRow(ComboRowData row, int primaryColor, int secondaryColor) {
            final OrderRecord record = row.getRecord(m_call);
            primaryText.setText(record == null ? "" : row.getStrike() + (m_call ? " Call" : " Put"));
            secondaryText.setText(record == null || record.getBid() == null ? "" : record.getBid() + " / " + record.getAsk());
            primaryText.setTextColor(primaryColor);
            secondaryText.setTextColor(secondaryColor);
            final int ratio = record == null ? 0 : m_model.getRatio(record);
            view().setBackgroundColor(ratio > 0 ? buyColorFaded : ratio < 0 ? redColorFaded : 0);
        }
    }
}
