/*
 * Shows news rows from its NewsListController in a two-line list. Each row is a String array: its
 * first two entries fill the two lines, and its third is the story id that a tap passes to
 * NewsDetailsActivity. The controller is found again after re-creation, made anew, or set from
 * outside by setSubscription. bindTable copies the controller's items into the adapter once the
 * view exists.
 */
package atws.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.subscription.BaseListController;

/**
 * The news headlines list; a tap opens the story.
 */
public class NewsListFragment extends BaseFragment<NewsListController> {
    private NewsListController m_subscription;
    private ArrayAdapter<String[]> m_adapter;

    @Override
    public NewsListController getSubscription() {
        // A controller kept for this fragment is reused; a new NEWS list controller is made only
        // when none is found.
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
        m_adapter = new ArrayAdapter<String[]>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String[]>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills text1 with the array's toString, so both lines are set
                // again from the row's entries.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
                return row;
            }
        };
        list.setAdapter(m_adapter);
        // a tap opens the story
        list.setOnItemClickListener((parent, row, position, id) -> startActivity(new Intent(getActivity(), NewsDetailsActivity.class)
                .putExtra(NewsDetailsActivity.NEWS_ID, m_adapter.getItem(position)[2])));
        list.setEmptyView(view.findViewById(R.id.news_empty));
        return view;
    }

    public void bindTable() {
        // Before the view is made there is no adapter, and the call does nothing; each later call
        // replaces all rows with the controller's current items.
        if (m_adapter == null) {
            return;
        }
        m_adapter.clear();
        m_adapter.addAll(getSubscription().getItems());
    }

    public void unbindTable() {
    }
}
