package columns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The ordered set of column ids (ColumnIds) a market data or order subscription requests. Encoded
 * on the wire as the ids joined by commas.
 */
public class ColumnSpec {
    private final Set<Integer> m_ids = new LinkedHashSet<>();

    public ColumnSpec(int... ids) {
        for (int id : ids) {
            m_ids.add(id);
        }
    }

    /** A copy of the given spec. */
    public ColumnSpec(ColumnSpec spec) {
        m_ids.addAll(spec.m_ids);
    }

    /** The union of two specs, first's ids first. */
    public ColumnSpec(ColumnSpec first, ColumnSpec second) {
        m_ids.addAll(first.m_ids);
        m_ids.addAll(second.m_ids);
    }

    /** The spec's ids followed by the extra ones. */
    public ColumnSpec(ColumnSpec spec, Collection<Integer> extra) {
        m_ids.addAll(spec.m_ids);
        m_ids.addAll(extra);
    }

    /** Adds the columns of the other spec. */
    public ColumnSpec add(ColumnSpec other) {
        return addAll(other.getIds());
    }

    public ColumnSpec add(int id) {
        m_ids.add(id);
        return this;
    }

    public ColumnSpec addAll(Collection<Integer> ids) {
        m_ids.addAll(ids);
        return this;
    }

    public boolean contains(int id) {
        return m_ids.contains(id);
    }

    public List<Integer> getIds() {
        return new ArrayList<>(m_ids);
    }

    /** "1,2,3": the form the request message carries. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : m_ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /** Reads the form encode() writes; blanks and non-numbers are skipped. */
    public static ColumnSpec decode(String text) {
        ColumnSpec spec = new ColumnSpec();
        if (text != null) {
            for (String part : text.split(",")) {
                try {
                    spec.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    // not a column id
                }
            }
        }
        return spec;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnSpec && m_ids.equals(((ColumnSpec) o).m_ids);
    }

    @Override
    public int hashCode() {
        return m_ids.hashCode();
    }

    @Override
    public String toString() {
        return "ColumnSpec[" + encode() + "]";
    }
}
