/*
 * A ViewPager2 adapter that maps each position to a NotificationMode through PAGES, and takes each
 * page's fragment from the factory's matching ActivityListener. indexOf turns a mode into a
 * position so the screen can open on a given page. getTitle reads the unread counts each time it
 * is called, so the titles reflect the counts at that moment.
 */
package atws.shared.fyi;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.shared.R;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;

/**
 * The pages of the notifications screen, in the order of their modes: the notifications (FYI), the bulletins and
 * the push registration. Titles carry the number of unread notifications and bulletins.
 */
public class NotificationPagerAdapter extends FragmentStateAdapter {
    /**
     * The order of this array is the page order: 0 is FYI, 1 is bulletins and 2 is push.
     * createFragment, getTitle and indexOf all index it.
     */
    private static final NotificationMode[] PAGES = {NotificationMode.FYI, NotificationMode.BULLETIN, NotificationMode.TWS_PUSH};

    private final FyiFragmentFactory m_factory;

    public NotificationPagerAdapter(Fragment fragment, FyiFragmentFactory factory) {
        super(fragment);
        m_factory = factory;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (PAGES[position]) {
            case FYI:
                return m_factory.fyiFragment().getFragment();
            case BULLETIN:
                return m_factory.bulletinFragment().getFragment();
            // With three modes, every mode other than the two above is TWS_PUSH.
            default:
                return m_factory.twsPushFragment().getFragment();
        }
    }

    @Override
    public int getItemCount() {
        return PAGES.length;
    }

    /** The page of the mode, or -1. */
    public int indexOf(NotificationMode mode) {
        for (int i = 0; i < PAGES.length; i++) {
            if (PAGES[i] == mode) {
                return i;
            }
        }
        // A mode missing from PAGES gives -1, which is not a valid position.
        return -1;
    }

    public String getTitle(int position) {
        switch (PAGES[position]) {
            case FYI:
                return withCount(ResourceStrings.getString(R.string.NOTIFICATIONS), FyiUnreadCounter.instance().getCount());
            case BULLETIN:
                return withCount(ResourceStrings.getString(R.string.BULLETINS), AppHolder.instance().services().bulletinsHandler().unreadBulletins().size());
            default:
                return ResourceStrings.getString(R.string.PUSH_NOTIFICATIONS);
        }
    }

    private static String withCount(String title, int count) {
        // A count of 3 gives "title (3)"; a count of zero or less leaves the title bare.
        return count > 0 ? title + " (" + count + ")" : title;
    }
}
