/*
 * Edits a numeric chart parameter through a decimal spinner that takes its min, max and step from
 * the parameter, and writes entered text back to the parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.chart.ChartParams;
import utils.AppLog;
import atws.shared.ui.editor.DecimalSpinnerAdapter;

/**
 * The editor for numeric type parameter.
 */
public class NumericParamEditor extends ChartEditorBase {

    private final ChartParams.NumericParam editor;

    public NumericParamEditor(final Context context,
                              final View rowView,
                              final ChartParams.NumericParam editor,
                              final ChartEditorOptions options) {
        super(rowView, editor, options);
        this.editor = editor;
        final double step = this.editor.getStep();
        // Range and step come straight from the parameter, and this adapter replaces whatever
        // adapter the value view had.
        final DecimalSpinnerAdapter numberPicker = new DecimalSpinnerAdapter(context, this.editor.getMin(), this.editor.getMax(), step, 2);
        getValueView().setAdapter(numberPicker);
    }

    @Override
    protected void applyText(String text) {
        // Any exception from setValue, such as text that does not parse, is logged rather than
        // thrown to the caller.
        try {
            editor.setValue(text);
        } catch (Exception ex) {
            AppLog.error("unable to parse Double value '" + text + "' : " + ex, ex);
        }
    }
}
