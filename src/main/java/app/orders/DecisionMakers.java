package app.orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The people an advisor's orders can name as the one who decided the trade; the list the server
 * gave (empty when the account has none) and the default.
 */
public final class DecisionMakers {
    /** One who decides trades: an id and the name shown. */
    public static class DecisionMaker {
        /** The entry that opens the whole list. */
        public static final DecisionMaker VIEW_ALL = new DecisionMaker("*", "View all");

        private final String m_id;
        private final String m_label;

        public DecisionMaker(String id, String label) {
            m_id = id;
            m_label = label;
        }

        public String getId() {
            return m_id;
        }

        public String getLabel() {
            return m_label;
        }

        public String getText() {
            return m_label;
        }

        public static boolean isNone(DecisionMaker d) {
            return d == null || d == NONE;
        }

        @Override
        public String toString() {
            return m_label;
        }
    }

    public static final DecisionMaker NONE = new DecisionMaker("", "None");
    /** Made after NONE, its default. */
    public static final DecisionMakers INSTANCE = new DecisionMakers();

    private final List<DecisionMaker> m_all = new ArrayList<>();
    private DecisionMaker m_default = NONE;

    private DecisionMakers() {
    }

    public synchronized List<DecisionMaker> getAll() {
        return Collections.unmodifiableList(new ArrayList<>(m_all));
    }

    public synchronized DecisionMaker getDefault() {
        return m_default;
    }

    /** The decision maker of an id, or NONE. */
    public synchronized DecisionMaker findDecisionMaker(String id) {
        for (DecisionMaker d : m_all) {
            if (d.getId().equals(id)) {
                return d;
            }
        }
        return NONE;
    }
}
