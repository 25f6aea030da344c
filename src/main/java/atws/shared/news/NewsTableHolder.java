/*
 * Groups a news table's title view, list view and data holder, all fixed at construction. parts()
 * pairs the list with whatever adapter the data holder has at the moment of the call.
 */
package atws.shared.news;

import android.widget.ListView;
import android.widget.TextView;

/**
 * The views of a news table (its title and list) with its data.
 */
public class NewsTableHolder {
    private final TextView m_title;
    private final ListView m_list;
    private final NewsDataHolder m_data;

    public NewsTableHolder(TextView title, ListView list, NewsDataHolder data) {
        m_title = title;
        m_list = list;
        m_data = data;
    }

    public NewsDataHolder getDataHolder() {
        return m_data;
    }

    public ListView getListView() {
        return m_list;
    }

    public TextView getTitleView() {
        return m_title;
    }

    public NewsTableParts parts() {
        // Builds a new parts object on each call; the adapter is null until the data holder's
        // setAdapter has run.
        return new NewsTableParts(m_list, m_data.getAdapter());
    }
}
