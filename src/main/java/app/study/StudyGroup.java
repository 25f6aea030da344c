package app.study;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The values of one study of a chart reply: its id (the study's place in the request), the error
 * the server gave for it, and its items in the order they came.
 */
public class StudyGroup {
    private final String m_id;
    private String m_error;
    private final List<StudyItem> m_items = new ArrayList<>();

    public StudyGroup(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public String getError() {
        return m_error;
    }

    public void setError(String error) {
        m_error = error;
    }

    public void addItem(StudyItem item) {
        m_items.add(item);
    }

    public List<StudyItem> getItems() {
        return Collections.unmodifiableList(m_items);
    }

    @Override
    public String toString() {
        return "StudyGroup[" + m_id + (m_error != null ? " error=" + m_error : "") + " " + m_items.size() + " items]";
    }
}
