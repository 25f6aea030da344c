/*
 * News adapter that, after each update or refresh, restyles the table header when the item count
 * has changed. On the UI thread it resizes the news table and sets the header title bold when
 * there are items, normal when there are none. The section stays sticky.
 */
package atws.activity.contractdetails2;

import android.graphics.Typeface;
import android.widget.TextView;

class NewsTableHeaderSection extends atws.shared.news.NewsAdapter {

    private atws.shared.news.NewsTableHolder headerHolder;
    /**
     * Starts at -1 so the first update always restyles, even with zero items.
     */
    private int lastCount = -1;

    NewsTableHeaderSection(ContractDetailsActivity2 activity, atws.shared.news.NewsSubscription subscription, atws.shared.news.NewsTableHolder headerHolder) {
        super(activity, subscription);
        this.headerHolder = headerHolder;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        updateHeaderStyle();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        updateHeaderStyle();
    }

    private void updateHeaderStyle() {
        final int count = getCount();
        // lastCount changes only inside the posted task, so several updates before it runs may
        // each post one.
        if (count != lastCount) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    atws.activity.contractdetails2.ContractDetailsActivity2.updateNewsTableHeight(headerHolder);
                    // Bold when the count is non-zero, for example 3 items; normal when it is 0.
                    boolean visible = count != 0;
                    TextView headerTitle = headerHolder.getTitleView();
                    if (headerTitle != null) {
                        headerTitle.setTypeface(Typeface.create(headerTitle.getTypeface(), visible ? Typeface.BOLD : Typeface.NORMAL));
                    }
                    lastCount = count;
                }
            });
        }
    }

    @Override
    public boolean isSectionSticky() {
        return true;
    }
}
