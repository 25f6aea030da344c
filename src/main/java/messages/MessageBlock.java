package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered run of fields of a message. A tag may occur more than once: getString gives the first
 * value, getAll every value in order.
 */
public class MessageBlock {
    private final List<Field> m_fields = new ArrayList<Field>();

    public MessageBlock add(Field field) {
        if (field != null && field.getValue() != null) {
            m_fields.add(field);
        }
        return this;
    }

    public List<Field> fields() {
        return Collections.unmodifiableList(m_fields);
    }

    public boolean isEmpty() {
        return m_fields.isEmpty();
    }

    public int size() {
        return m_fields.size();
    }

    public boolean hasField(int tag) {
        return getString(tag) != null;
    }

    public String getString(int tag) {
        for (Field f : m_fields) {
            if (f.getTag() == tag) {
                return f.getValue();
            }
        }
        return null;
    }

    public Integer getInteger(int tag) {
        String s = getString(tag);
        return s == null || s.length() == 0 ? null : Integer.valueOf(s.trim());
    }

    /**
     * 0 when the field is missing or empty.
     */
    public long getLong(int tag) {
        String s = getString(tag);
        return s == null || s.length() == 0 ? 0L : Long.parseLong(s.trim());
    }

    public List<String> getAll(int tag) {
        List<String> res = new ArrayList<String>();
        for (Field f : m_fields) {
            if (f.getTag() == tag) {
                res.add(f.getValue());
            }
        }
        return res;
    }

    /**
     * Replaces every value of the tag with this one (appended at the end).
     */
    public void set(Field field) {
        remove(field.getTag());
        add(field);
    }

    public void remove(int tag) {
        for (int i = m_fields.size() - 1; i >= 0; i--) {
            if (m_fields.get(i).getTag() == tag) {
                m_fields.remove(i);
            }
        }
    }

    /**
     * The fields as they go on the wire: each one preceded by SOH.
     */
    public String encode() {
        StringBuilder b = new StringBuilder();
        for (Field f : m_fields) {
            b.append(MessageConstants.SOH).append(f.getTag()).append(MessageConstants.TAG_SEPARATOR).append(f.getValue());
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return m_fields.toString();
    }
}
