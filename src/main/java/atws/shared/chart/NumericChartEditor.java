/*
 * Spinner editor for whole-number chart settings. Its choices run from the editable's minimum to
 * its maximum value, and the picked text is parsed as an int and applied.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import atws.shared.ui.editor.DecimalSpinnerAdapter;
import charting.ChartEditorTarget.Editable;

public class NumericChartEditor extends ChartEditorBase {
    private final Editable editor;

    public NumericChartEditor(Context context, View spinner, Editable editable, ChartEditorOptions options) {
        super(spinner, editable, options);
        editor = editable;

        int minValue = editor.getMinValue();
        int maxValue = editor.getMaxValue();

        DecimalSpinnerAdapter adapter = new DecimalSpinnerAdapter(context, minValue, maxValue, 1, 0);

        getValueView().setAdapter(adapter);
    }

    @Override
    protected void parseInput(String price) {
        // Non-integer text throws NumberFormatException. Parsing and reprinting normalizes input,
        // so "007" becomes "7".
        int newValue = Integer.parseInt(price);
        editor.applyText(Integer.toString(newValue));
    }
}
