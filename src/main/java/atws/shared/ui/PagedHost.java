package atws.shared.ui;

import android.app.Activity;
import android.view.View;

/**
 * The screen of a PageSwiperBase: it makes the pages and tells where a target leads.
 */
public interface PagedHost<A> {
    PageSwiperBase.PageHolder<A> createPageViewHolder(A adapter);

    /**
     * @return the page index of the target (null: the current page)
     */
    int resolveIndex(PageSwiperBase.PageTarget target);

    A createPageAdapter(int pageIndex);

    int pageCount();

    Activity activity();

    View findViewById(int id);
}
