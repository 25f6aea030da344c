package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.shared.activity.watchlist.QuotePage;

/**
 * The quotes screen's pages at one moment, as links into the app look them up by name.
 */
public class QuotesState {

    private final List<QuotePage> m_pages;

    public QuotesState(List<QuotePage> pages) {
        m_pages = Collections.unmodifiableList(new ArrayList<>(pages));
    }

    public List<QuotePage> pages() {
        return m_pages;
    }
}
