package atws.activity.combo;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import atws.shared.ui.PageSwiperBase;
import atws.shared.ui.PagedHost;

/**
 * The option chain's pages, one an expiry (in the expiries' order), shown one at a time; the
 * listener is told when a page was shown.
 */
public class ComboSwiper extends PageSwiperBase<ComboChain> {
    private final Runnable m_onShown;

    public ComboSwiper(PagedHost<ComboChain> host, int containerViewId, Runnable onShown) {
        super(host, containerViewId, false);
        m_onShown = onShown;
    }

    public View getCurrentView() {
        final PageHolder<ComboChain> holder = getCurrentHolder();
        return holder == null ? null : holder.getView();
    }

    public List<View> getViews() {
        final List<View> views = new ArrayList<View>();
        for (PageHolder<ComboChain> holder : getHolders()) {
            views.add(holder.getView());
        }
        return views;
    }

    public void showPage(int index) {
        jumpTo(new PageTarget(index), null);
    }

    /** Pages change by the tabs only: a touch is not the swiper's. */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    /** The page change ends after its caller's step (as an animation's end would): then the listener is told. */
    @Override
    protected void onAfterChange(PageTarget target) {
        new Handler(Looper.getMainLooper()).post(m_onShown);
    }
}
