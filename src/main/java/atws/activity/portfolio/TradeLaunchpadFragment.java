package atws.activity.portfolio;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.base.AbstractDataItem;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.resources.ResourceStrings;
import atws.shared.trades.TradesContext;
import positions.PositionTradeInfo;

/**
 * The trade launchpad: a sheet listing the portfolio's positions to trade from; a tap opens the
 * order ticket of the position's contract (on Orders & Trades, the Orders page shows under it).
 */
public class TradeLaunchpadFragment extends DialogFragment {
    private PortfolioSubscription m_subscription;
    private Runnable m_fill;

    public static TradeLaunchpadFragment createFragment() {
        return new TradeLaunchpadFragment();
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return SubscriptionKeys.PORTFOLIO;
    }

    public PortfolioSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = SubscriptionKeys.find(SubscriptionKeys.PORTFOLIO);
            if (m_subscription == null) {
                m_subscription = new PortfolioSubscription(SubscriptionKeys.PORTFOLIO, null);
            }
        }
        return m_subscription;
    }

    public void setSubscription(PortfolioSubscription subscription) {
        m_subscription = subscription;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PortfolioData data = getSubscription().getData();
        final ArrayAdapter<String> names = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // the positions may come after the launchpad opens: the list follows them
        m_fill = () -> {
            names.clear();
            for (AbstractDataItem row : data.getRows()) {
                names.add(row.getDisplayName());
            }
        };
        m_fill.run();
        data.addListener(m_fill);
        if (!getSubscription().isSubscribed()) {
            // joined to the screen's subscription while the screen is resumed: it starts now, with the screen
            getSubscription().activityResumed(requireActivity());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(ResourceStrings.getString(R.string.TRADE_LAUNCHPAD))
                .setAdapter(names, (dialog, which) -> trade(data.getRows().get(which)))
                .setNegativeButton(R.string.CLOSE, null)
                .create();
    }

    /** Opens the order ticket of the position's contract; on Orders & Trades its Orders page is selected. */
    private void trade(AbstractDataItem row) {
        PositionTradeInfo info = row.getSource();
        ActivityExtras contract = new ActivityExtras(row.getDataRecord().getConidExchange(), info.getSymbol(), info.getExchange(), null, info.getDescription(),
                info.getSymbol(), null, null, info.getContractType() != null ? info.getContractType().getKey() : null, null, info.getDescription());
        if (getActivity() instanceof OrdersTradesActivity) {
            ((OrdersTradesActivity) getActivity()).processTradeLaunchpadClick(TradesContext.ORDERS);
        }
        OrderEditActivity.startOrderEditActivity(requireActivity(), null, null, contract, 'B', null, null);
    }

    @Override
    public void onDestroy() {
        getSubscription().getData().removeListener(m_fill);
        super.onDestroy();
    }
}
