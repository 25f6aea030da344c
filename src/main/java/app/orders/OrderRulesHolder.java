package app.orders;

import java.util.Collections;
import java.util.Set;

/**
 * The order rule message of a contract and the ids of the order fields it is about (shown
 * highlighted).
 */
public class OrderRulesHolder {
    private final String m_ruleText;
    private final Set<Integer> m_highlightIds;

    public OrderRulesHolder(String ruleText, Set<Integer> highlightIds) {
        m_ruleText = ruleText;
        m_highlightIds = highlightIds == null ? Collections.<Integer>emptySet() : highlightIds;
    }

    public String getRuleText() {
        return m_ruleText;
    }

    public Set<Integer> getHighlightIds() {
        return m_highlightIds;
    }
}
