package atws.activity.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.subscription.BaseListController;

/**
 * The news headlines list.
 */
public class NewsListFragment extends BaseFragment<NewsListController> {
    private NewsListController m_subscription;
    private ArrayAdapter<String> m_adapter;

    @Override
    public NewsListController getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = new NewsListController(createSubscriptionKey(), null, BaseListController.ListType.NEWS);
            }
        }
        return m_subscription;
    }

    public void setSubscription(NewsListController subscription) {
        m_subscription = subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.news_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.news_list);
        m_adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String>());
        list.setAdapter(m_adapter);
        list.setEmptyView(view.findViewById(R.id.news_empty));
        return view;
    }

    public void bindTable() {
        if (m_adapter == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String[] item : getSubscription().getItems()) {
            lines.add(item.length > 0 ? item[0] : "");
        }
        m_adapter.clear();
        m_adapter.addAll(lines);
    }

    public void unbindTable() {
    }
}
