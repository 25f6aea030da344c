package atws.activity.liveorders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.liveorders.LiveOrdersModel;
import data.orders.OrderCollection;
import d.f.OrderRowModel;

/**
 * The Orders page: the working orders of the live orders feed, filtered by the shared filter text.
 */
public class OrdersFragment extends BaseWithTradeLaunchpadFragment<OrdersTradesController> {
    private OrdersTradesController m_subscription;
    private ListView m_list;
    private ArrayAdapter<String> m_adapter;
    private String m_filterText;
    private final Runnable m_ordersListener = () -> {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    };

    @Override
    public OrdersTradesController getSubscription() {
        if (m_subscription == null) {
            m_subscription = (OrdersTradesController) locateSubscription(createSubscriptionKey());
            if (m_subscription == null) {
                m_subscription = new OrdersTradesController(null, createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.orders_page, container, false);
        m_list = (ListView) view.findViewById(R.id.orders_list);
        m_adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        m_list.setAdapter(m_adapter);
        m_list.setEmptyView(view.findViewById(R.id.orders_empty));
        return view;
    }

    private LiveOrdersModel model() {
        return getSubscription().getSubscription().getModel();
    }

    public void bindTable() {
        model().addListener(m_ordersListener);
        refresh();
    }

    public void unbindTable() {
        model().removeListener(m_ordersListener);
    }

    public void onFilter(String text) {
        m_filterText = text;
        refresh();
    }

    private void refresh() {
        if (m_adapter == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        OrderCollection orders = model().getOrders();
        synchronized (orders) {
            for (OrderRowModel row : orders) {
                String line = String.valueOf(row);
                if (m_filterText == null || m_filterText.isEmpty() || line.toUpperCase().contains(m_filterText.toUpperCase())) {
                    lines.add(line);
                }
            }
        }
        m_adapter.clear();
        m_adapter.addAll(lines);
    }

    public void addOrRemoveFabPlaceHolder() {
        addOrRemoveFabPlaceHolderToList(m_list);
    }

    public List<ConfigItem<?>> configItemsList() {
        return new ArrayList<>();
    }
}
