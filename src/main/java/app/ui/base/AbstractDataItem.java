/*
 * Base table row whose data all lives in one ItemSource: contract, trade info, activity record and
 * both texts are read through it, and the activity record is what getRowData hands to the table.
 * The aggregate and closed flags come from the trade info and are false when there is none;
 * getRecordId is null without an activity, and isEditable returns false.
 */
package app.ui.base;

import positions.ItemSource;
import positions.PositionTradeInfo;

import model.ActivityModel;
import contract.ContractInfo;

/**
 * Base abstract class for classes displayed in UI.
 */
public abstract class AbstractDataItem extends AbstractViewItem {

    /**
     * Default source filled by the trade-info constructor; the ItemSource constructor replaces it
     * with the caller's instance, which then stays shared with that caller.
     */
    private ItemSource data = new ItemSource();

    @Override public Object getRowData() { return getDataRecord(); }

    public AbstractDataItem(PositionTradeInfo source) {
        data.setTradeInfo(source);
    }

    public AbstractDataItem(ItemSource data) {
        this.data = data;
    }

    public ItemSource getItemSource() { return data; }


    @Override  public ContractInfo getContract() { return data.getContract(); }
    @Override  public PositionTradeInfo getSource() { return data.getTradeInfo(); }

    @Override  public boolean isAggregateRow()       { return data.getTradeInfo() != null && data.getTradeInfo().isAggregate(); }
    @Override  public boolean isClosedRow()       { return data.getTradeInfo() != null && data.getTradeInfo().isClosed(); }

    public void setSource(PositionTradeInfo source) { data.setTradeInfo(source); }

    @Override  public String getRecordId()                 { return data.getActivity() == null ? null : data.getActivity().getId(); }

    public ActivityModel getDataRecord() { return data.getActivity(); }

    @Override public String    getPrimaryText()       { return data.primaryText(); }
    @Override public String    getSecondaryText()       { return data.secondaryText(); }

    @Override  public boolean isEditable()       { return false; }
}
