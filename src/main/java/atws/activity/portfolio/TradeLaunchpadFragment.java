package atws.activity.portfolio;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.AbstractDataItem;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;

/**
 * The trade launchpad: a sheet listing the portfolio's positions to trade from.
 */
public class TradeLaunchpadFragment extends DialogFragment {
    private PortfolioSubscription m_subscription;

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
        List<String> names = new ArrayList<>();
        for (AbstractDataItem row : getSubscription().getData().getRows()) {
            names.add(row.getDisplayName());
        }
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        return new AlertDialog.Builder(requireContext())
                .setTitle(ResourceStrings.getString(R.string.TRADE_LAUNCHPAD))
                .setView(list)
                .setNegativeButton(R.string.CLOSE, null)
                .create();
    }
}
