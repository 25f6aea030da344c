/*
 * Validates text input. DialogViews pairs a dialog with its edit field so both can be passed
 * around together.
 */
package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

public interface InputValidator {

    boolean validate(String text);

    /**
     * Both references are final and are set only in the constructor.
     */
    class DialogViews {
        private final Dialog dialog;
        private final EditText editText;

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getEditText() {
            return editText;
        }

        public DialogViews(Dialog dialog, EditText editText) {
            this.dialog = dialog;
            this.editText = editText;
        }
    }
}
