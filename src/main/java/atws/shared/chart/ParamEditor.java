package atws.shared.chart;

import android.view.View;
import android.view.ViewGroup;

import charting.ChartEditorTarget;

/**
 * The editor of one value of a chart (a study's parameter) in its row: the editing view goes into
 * the row's holder; applySelection hands what the user chose to the value.
 */
public abstract class ParamEditor {
    private final View m_rowView;
    private final ChartEditorTarget m_target;
    private final ChartEditorOptions m_options;

    protected ParamEditor(View rowView, ChartEditorTarget target, ChartEditorOptions options) {
        m_rowView = rowView;
        m_target = target;
        m_options = options;
    }

    public View getRowView() {
        return m_rowView;
    }

    protected ChartEditorOptions getOptions() {
        return m_options;
    }

    /** The value's text now. */
    protected String getValue() {
        return m_target.getValue();
    }

    protected void addEditorView(ViewGroup container, View editorView) {
        container.removeAllViews();
        container.addView(editorView);
    }

    public abstract void applySelection();
}
