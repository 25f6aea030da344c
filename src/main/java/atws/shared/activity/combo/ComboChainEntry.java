package atws.shared.activity.combo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One expiry of the chain (its label is its id) with its strikes' rows, in strike order.
 */
public class ComboChainEntry {
    private final String m_id;
    private final List<ComboRowData> m_rows = new ArrayList<ComboRowData>();
    private final Details m_details = new Details();

    public ComboChainEntry(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public List<ComboRowData> getRows() {
        return m_rows;
    }

    /** The strikes whose legs' market data was asked for. */
    public Details getDetails() {
        return m_details;
    }

    public static class Details {
        private final Set<String> m_requested = new HashSet<String>();

        /** Forgets the strikes asked for: they are asked for again. */
        public void reset() {
            m_requested.clear();
        }

        /** @return true when the strike was not asked for yet */
        boolean request(String strike) {
            return m_requested.add(strike);
        }
    }
}
