package atws.shared.news;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import atws.shared.ui.table.TableAdapter;

/**
 * The headlines of a news subscription as a list, one row each (the title over its details); told
 * of new headlines (onUpdate) and of a new subscription (onRefresh).
 */
public class NewsAdapter extends TableAdapter {
    private final Activity m_activity;
    private final NewsSubscription m_subscription;

    public NewsAdapter(Activity activity, NewsSubscription subscription) {
        m_activity = activity;
        m_subscription = subscription;
    }

    public Activity getActivity() {
        return m_activity;
    }

    private List<String[]> headlines() {
        List<String[]> result = m_subscription.getResult();
        return result != null ? result : Collections.<String[]>emptyList();
    }

    public void onUpdate() {
        m_activity.runOnUiThread(this::notifyDataSetChanged);
    }

    public void onRefresh() {
        onUpdate();
    }

    /** Whether the list's header stays on top while it scrolls. */
    public boolean isSectionSticky() {
        return false;
    }

    @Override
    public int getCount() {
        return headlines().size();
    }

    @Override
    public String[] getItem(int position) {
        return headlines().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(m_activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
        return view;
    }
}
