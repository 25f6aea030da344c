/*
 * Edits a choice parameter with a drop-down list. The constructor inflates the choice layout into
 * the row's editor holder, fills the spinner with the items of the choice set for the current
 * value, and preselects that value. applySelection later writes whichever item is selected back to
 * the parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.chart.ChartParams;
import atws.shared.R;

import java.util.Arrays;
import java.util.List;

/**
 * The editor for chart drop down parameter.
 */
public class SpinnerParamEditor extends ParamEditor {
    private final Spinner spinner;
    private ArrayAdapter<String> adapter;
    private final ChartParams.ChoiceParam editor;

    public SpinnerParamEditor(final View rowView,
                              final ChartParams.ChoiceParam editor,
                              final ChartEditorOptions options) {
        super(rowView, editor, options);
        this.editor = editor;
        final Context context = rowView.getContext();
        final ViewGroup container = (ViewGroup) getRowView().findViewById(R.id.study_param_editor_holder);
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View editorView = layoutInflater.inflate(R.layout.study_param_choice, container, false);
        addEditorView(container, editorView);
        spinner = (Spinner) editorView.findViewById(R.id.dropDown);

        final String value = getValue();
        // The choice set is requested for the current value, and its items become the spinner's
        // entries in their given order.
        final List<String> list = Arrays.asList(editor.getChoiceSet(value).getItems());

        this.adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        int selection = editor.indexOf(value);
        // indexOf gives -1 for a value that is not among the choices; in that case the first item
        // is selected instead.
        selection = selection == -1 ? 0 : selection;
        spinner.setSelection(selection);
    }

    @Override
    public void applySelection() {
        // The adapter holds only strings, so the cast matches, and the selected text is written to
        // the parameter as it is.
        final String selectedItem = (String)spinner.getSelectedItem();
        editor.setValue(selectedItem);
    }
}
