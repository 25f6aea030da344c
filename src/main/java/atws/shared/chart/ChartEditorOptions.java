package atws.shared.chart;

/**
 * How a chart's value editors work: whether a value applies as soon as it is picked, and what runs
 * once one was applied (the chart reloads).
 */
public class ChartEditorOptions {
    private final boolean m_applyOnPick;
    private final Runnable m_onApplied;

    public ChartEditorOptions(boolean applyOnPick, Runnable onApplied) {
        m_applyOnPick = applyOnPick;
        m_onApplied = onApplied;
    }

    public boolean isApplyOnPick() {
        return m_applyOnPick;
    }

    void onApplied() {
        if (m_onApplied != null) {
            m_onApplied.run();
        }
    }
}
