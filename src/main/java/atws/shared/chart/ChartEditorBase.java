package atws.shared.chart;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.ui.editor.SpinnerEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import charting.ChartEditorTarget;

/**
 * A value typed into a field or picked from its list (the subclass' adapter). Applying reads the
 * field (parseInput, then applyText), and the field shows the value again: a value the target
 * refused is replaced by the one it kept.
 */
public abstract class ChartEditorBase extends ParamEditor {
    private final TwsSpinnerEditor<SpinnerEditorAdapter> m_valueView;
    private final ChartEditorTarget m_target;

    protected ChartEditorBase(View rowView, ChartEditorTarget target, ChartEditorOptions options) {
        super(rowView, target, options);
        m_target = target;
        m_valueView = new TwsSpinnerEditor<>(rowView.getContext());
        m_valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_valueView.setText(target.getValue());
        m_valueView.setOnItemSelectedListener((editor, position) -> {
            if (getOptions().isApplyOnPick()) {
                applySelection();
            }
        });
        addEditorView((ViewGroup) rowView.findViewById(R.id.study_param_editor_holder), m_valueView);
    }

    public TwsSpinnerEditor<SpinnerEditorAdapter> getValueView() {
        return m_valueView;
    }

    @Override
    public void applySelection() {
        parseInput(String.valueOf(m_valueView.getText()));
        m_valueView.setText(m_target.getValue());
        getOptions().onApplied();
    }

    protected void parseInput(String text) {
        applyText(text);
    }

    protected void applyText(String text) {
        m_target.setValue(text);
    }
}
