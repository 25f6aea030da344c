package atws.shared.persistent;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * How price ticks are coloured: up green and down red, or the inverse.
 */
public enum TickColorSchema {
    REGULAR("regular", R.string.TICK_COLORS_REGULAR),
    INVERSE("inverse", R.string.TICK_COLORS_INVERSE);

    private final String m_value;
    private final int m_labelId;

    TickColorSchema(String value, int labelId) {
        m_value = value;
        m_labelId = labelId;
    }

    public String getValue() {
        return m_value;
    }

    public String getLabel() {
        return ResourceStrings.getString(m_labelId);
    }

    /** The schema stored under the value, or null. */
    public static TickColorSchema fromValue(String value) {
        for (TickColorSchema s : values()) {
            if (s.m_value.equals(value)) {
                return s;
            }
        }
        return null;
    }
}
