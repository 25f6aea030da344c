package app.study;

/**
 * One value of a study: when it is (QUANTITY: the time, ms), its value text (ITEM_VALUE: one
 * number, or one per line of the study joined by ','), the chart bar it belongs to (ITEM_SEQUENCE)
 * and its contract.
 */
public class StudyItem {
    private final String m_time;
    private final String m_value;
    private final Integer m_sequence;
    private final String m_conid;

    public StudyItem(String time, String value, Integer sequence, String conid) {
        m_time = time;
        m_value = value;
        m_sequence = sequence;
        m_conid = conid;
    }

    public String getTime() {
        return m_time;
    }

    public String getValue() {
        return m_value;
    }

    public Integer getSequence() {
        return m_sequence;
    }

    public String getConid() {
        return m_conid;
    }

    @Override
    public String toString() {
        return m_sequence + ":" + m_value;
    }
}
