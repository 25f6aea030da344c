package atws.shared.activity.scanners;

/**
 * The instrument selected in a scanner's results, kept with the scanner so that the selection outlives its table.
 */
public class StudyGroup {
    private volatile String m_selected;

    public String getSelected() {
        return m_selected;
    }

    public void setSelected(String instrument) {
        m_selected = instrument;
    }
}
