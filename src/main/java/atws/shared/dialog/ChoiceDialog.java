package atws.shared.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

/**
 * A message dialog with a check box ("don't ask again") whose state goes with the answer.
 */
public class ChoiceDialog extends MessageDialog {
    private final CheckBox m_choice;

    public ChoiceDialog(Activity activity, int dialogId, String key, boolean showProgress, int layoutId, String choiceText) {
        super(activity, dialogId, key, true, showProgress, layoutId, null);
        m_choice = (CheckBox) findViewById(atws.shared.R.id.message_choice);
        if (m_choice != null) {
            m_choice.setVisibility(choiceText != null ? View.VISIBLE : View.GONE);
            m_choice.setText(choiceText);
        }
    }

    public boolean isChecked() {
        return m_choice != null && m_choice.isChecked();
    }
}
