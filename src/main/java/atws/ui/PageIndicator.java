/*
 * Builds a row of page dots inside the activity's page_indicator container, marking the current
 * page, and forwards dot, next and previous clicks to a PageListener. The activity must already
 * contain the page_indicator, next_page and prev_page views when this is constructed.
 */
package atws.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.app.R;

public class PageIndicator {
    private final Activity activity;
    private ViewGroup container;

    /**
     * Both values start at -1, so the first update call with real values always builds the dots.
     */
    private int currentPage = -1;
    private int pageCount = -1;

    private PageListener listener;

    public PageIndicator(Activity parent, PageListener listener) {
        activity = parent;
        this.listener = listener;
        container = (ViewGroup) parent.findViewById(R.id.page_indicator);
        parent.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageIndicator.this.listener.showNextPage();
            }
        });
        parent.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageIndicator.this.listener.showPrevPage();
            }
        });
    }

    public void update(int position, int count) {
        // Nothing is rebuilt when neither the position nor the count has changed.
        if (position == currentPage && count == pageCount) {
            return;
        }

        currentPage = position;
        pageCount = count;

        container.removeAllViews();

        // One dot is built per page. For example, a position of 1 and a count of 3 give three dots
        // with the middle one selected. A count of zero or less leaves the container empty.
        int idx = 0;
        while (idx < pageCount) {
            ImageView image = new ImageView(activity);
            image.setImageResource(getDotDrawable(idx == currentPage));
            int padding = getDotPadding();
            image.setPadding(padding, padding, padding, padding);
            container.addView(image);
            // The index is taken before the increment, so each dot's click handler keeps its own
            // page number.
            final int pageIndex = idx++;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageIndicator.this.listener.gotoPage(pageIndex);
                }
            });

        }
    }

    /**
     * The value is passed to setPadding, so it is in pixels. It is protected so subclasses can
     * change the dot spacing or images.
     */
    protected int getDotPadding() {
        return 6;
    }

    protected int getDotDrawable(boolean selected) {
        return selected ? R.drawable.page_circle_selected : R.drawable.page_circle;
    }

    public interface PageListener {
        void gotoPage(int position);

        void showNextPage();

        void showPrevPage();
    }
}
