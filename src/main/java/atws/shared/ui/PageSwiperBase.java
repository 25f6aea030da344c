/*
 * Shows one page of a host in a container and moves between pages by index. change resolves a
 * target to an index through the host and builds that page's holder on first use, adding its view
 * to the container. It then hides every other page, unbinds the previous page and binds the new
 * one, calling the hooks in a fixed order. Holders are kept by index. With preloadCurrentPageOnly,
 * a page that is left is dropped unless every page is preloaded, and refreshView drops all of them
 * so the next change builds them again.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

/**
 * Shows one page at a time in a container and moves between pages. Each page is a PageHolder made
 * by the host; the current one is bound, the others are kept (all of them when every page is
 * preloaded) or dropped.
 */
public abstract class PageSwiperBase<A> {
    /**
     * Shared by every swiper; read by isPreloadAll, ensureLoaded and change.
     */
    private static boolean s_preloadAll;

    private final PagedHost<A> m_host;
    private final int m_containerViewId;
    private final boolean m_preloadCurrentPageOnly;
    /**
     * Holders by page index; being a TreeMap, getHolders lists them in ascending index order.
     */
    private final Map<Integer, PageHolder<A>> m_holders = new TreeMap<Integer, PageHolder<A>>();
    /**
     * Stays -1 while no page is current, and getCurrentHolder then finds none.
     */
    private int m_currentIndex = -1;
    /**
     * True only inside an animated change, during onBeforeChange, onAnimationStarted and
     * onAfterChangeStarted; false again by the time onAfterChange runs.
     */
    private boolean m_animating;

    protected PageSwiperBase(PagedHost<A> host, int containerViewId, boolean preloadCurrentPageOnly) {
        m_host = host;
        m_containerViewId = containerViewId;
        m_preloadCurrentPageOnly = preloadCurrentPageOnly;
    }

    /**
     * @return true when every page is built at once (instead of the current one only)
     */
    public static boolean isPreloadAll() {
        return s_preloadAll;
    }

    // ---- hooks ----

    protected boolean canNavigate() {
        return true;
    }

    protected boolean canNavigateBack() {
        return true;
    }

    protected void onBeforeChange(PageTarget target) {
    }

    protected void onAnimationStarted() {
    }

    protected void onAfterChange(PageTarget target) {
    }

    protected void onAfterChangeStarted(View newHolderView) {
    }

    /**
     * The host decides the index; PagedHost treats a null target as the current page.
     */
    protected int resolveIndex(PageTarget target) {
        return m_host.resolveIndex(target);
    }

    // ---- navigation ----

    public void navigate(boolean next) {
        if (next) {
            gotoNext();
        } else {
            gotoPrev();
        }
    }

    public void gotoNext() {
        if (canNavigate()) {
            animateForward(PageTarget.NEXT, null);
        }
    }

    public void gotoPrev() {
        if (canNavigateBack()) {
            animateBackward(PageTarget.PREVIOUS, null);
        }
    }

    public void animateForward(PageTarget target, Runnable nextAction) {
        change(target, nextAction, true);
    }

    public void animateBackward(PageTarget target, Runnable nextAction) {
        change(target, nextAction, true);
    }

    public void jumpTo(PageTarget target, Runnable nextAction) {
        change(target, nextAction, false);
    }

    public boolean isAnimating() {
        return m_animating;
    }

    private void change(PageTarget target, Runnable nextAction, boolean animated) {
        final int index = resolveIndex(target);
        // A target outside the pages changes nothing, but nextAction still runs, so an action
        // queued after the change runs either way.
        if (index < 0 || index >= m_host.pageCount()) {
            if (nextAction != null) {
                nextAction.run();
            }
            return;
        }
        m_animating = animated;
        onBeforeChange(target);
        if (animated) {
            onAnimationStarted();
        }
        // The previous holder is read before m_currentIndex moves, so it can be unbound after the
        // switch.
        final PageHolder<A> previous = getCurrentHolder();
        m_currentIndex = index;
        final PageHolder<A> holder = holderFor(index);
        // Runs after holderFor, so a page built just now is included and shown while every other
        // kept page is set GONE.
        showOnly(holder);
        // Changing to the page already shown neither unbinds nor drops it, and it is bound again.
        if (previous != null && previous != holder) {
            previous.onUnbind();
            if (m_preloadCurrentPageOnly && !s_preloadAll) {
                drop(previous);
            }
        }
        holder.onBind();
        onAfterChangeStarted(holder.getView());
        m_animating = false;
        onAfterChange(target);
        if (nextAction != null) {
            nextAction.run();
        }
    }

    // ---- holders ----

    public PageHolder<A> getCurrentHolder() {
        return m_holders.get(m_currentIndex);
    }

    public List<PageHolder<A>> getHolders() {
        return new ArrayList<PageHolder<A>>(m_holders.values());
    }

    /**
     * Makes sure the current page has its holder, shown in the container.
     */
    public void addPageHolder() {
        // With no current page, the host's index for a null target is used.
        final int index = m_currentIndex >= 0 ? m_currentIndex : resolveIndex(null);
        if (index >= 0 && index < m_host.pageCount()) {
            m_currentIndex = index;
            showOnly(holderFor(index));
        }
    }

    /**
     * Builds the pages not built yet: all of them when every page is preloaded, else the current one.
     */
    public void ensureLoaded() {
        // All holders are built up front only when every page is preloaded and this swiper does
        // not limit itself to the current page. For example, a pageCount of 3 builds pages 0, 1
        // and 2 and adds their views to the container.
        if (s_preloadAll && !m_preloadCurrentPageOnly) {
            for (int i = 0; i < m_host.pageCount(); i++) {
                holderFor(i);
            }
        }
        // jumpTo with a null target shows the host's current page without animation.
        if (getCurrentHolder() == null) {
            jumpTo(null, null);
        }
    }

    /**
     * Drops every page; the next change builds them again.
     */
    public void refreshView() {
        // getHolders returns a copy, so drop can remove entries from m_holders during this loop.
        for (PageHolder<A> holder : getHolders()) {
            if (holder.isBound()) {
                holder.onUnbind();
            }
            drop(holder);
        }
        m_holders.clear();
        m_currentIndex = -1;
    }

    private PageHolder<A> holderFor(int index) {
        PageHolder<A> holder = m_holders.get(index);
        if (holder == null) {
            // The host makes the page's adapter for the index, then the holder around it.
            holder = m_host.createPageViewHolder(m_host.createPageAdapter(index));
            m_holders.put(index, holder);
            final ViewGroup container = container();
            // A view that already has a parent is not added again. With no container found, the
            // holder is kept but its view is not placed.
            if (container != null && holder.getView().getParent() == null) {
                container.addView(holder.getView());
            }
        }
        return holder;
    }

    private void showOnly(PageHolder<A> shown) {
        for (PageHolder<A> holder : m_holders.values()) {
            holder.getView().setVisibility(holder == shown ? View.VISIBLE : View.GONE);
        }
    }

    private void drop(PageHolder<A> holder) {
        final View view = holder.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Removes the entry whose value is this holder, whatever its index.
        m_holders.values().remove(holder);
    }

    private ViewGroup container() {
        // Null when the host has no view with this id, or when that view is not a ViewGroup.
        final View view = m_host.findViewById(m_containerViewId);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    /**
     * One page: its adapter, its view and the list in it.
     */
    public static class PageHolder<A> {
        private final A m_adapter;
        private final View m_view;
        private final OneWayScrollPaceableRecyclerView m_list;
        private boolean m_bound;

        public PageHolder(A adapter, View view, OneWayScrollPaceableRecyclerView list) {
            m_adapter = adapter;
            m_view = view;
            m_list = list;
        }

        public A getAdapter() {
            return m_adapter;
        }

        public View getView() {
            return m_view;
        }

        public OneWayScrollPaceableRecyclerView getRecyclerView() {
            return m_list;
        }

        public boolean isBound() {
            return m_bound;
        }

        /**
         * m_bound only records the state; refreshView reads it so that only bound pages are
         * unbound.
         */
        public void onBind() {
            m_bound = true;
        }

        public void onUnbind() {
            m_bound = false;
        }
    }

    /**
     * Where a change leads: a page index, or the next or previous page.
     */
    public static class PageTarget {
        /**
         * NEXT and PREVIOUS hold the int extremes and are told apart by identity in toString. The
         * page they lead to is up to resolveIndex.
         */
        public static final PageTarget NEXT = new PageTarget(Integer.MAX_VALUE);
        public static final PageTarget PREVIOUS = new PageTarget(Integer.MIN_VALUE);

        private final int m_index;

        public PageTarget(int index) {
            m_index = index;
        }

        public int getIndex() {
            return m_index;
        }

        @Override
        public String toString() {
            return this == NEXT ? "NEXT" : this == PREVIOUS ? "PREVIOUS" : "PageTarget[" + m_index + "]";
        }
    }
}
