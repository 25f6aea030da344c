package atws.activity.selectcontract.adapter;

import java.util.List;

/**
 * Item displayed at the end of the QueryContract list when a trading permission request is available.
 * If requestable, it is shown as the trading permission link row, otherwise as the "Reveal All" row.
 */
public class TradingPermissionItem implements SelectContractItem {
    private final String account;
    private final boolean requestable;

    TradingPermissionItem(String account, boolean requestable) {
        this.account = account;
        this.requestable = requestable;
    }

    @Override
    public int getViewType() {
        // requestable true selects the permission link row, and false selects the "Reveal All"
        // row.
        return requestable ? SelectContractAdapter.TRADING_PERMISSION_ACTIVE_VIEW : SelectContractAdapter.TRADING_PERMISSION_INACTIVE_VIEW;
    }

    String getAccount() {
        return account;
    }

    /**
     * Leaf row with no children.
     */
    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
