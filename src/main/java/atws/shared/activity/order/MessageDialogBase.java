package atws.shared.activity.order;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

import atws.shared.AppResources;
import atws.shared.dialog.ChoiceDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.util.ViewUtils;

/**
 * A question the server asks about an order, as a dialog: its messages, one button per answer
 * offered, and (for a question that is not the last) a check box to stop asking. The answer goes
 * to the listener the subclass makes.
 */
public abstract class MessageDialogBase {
    private final String[] m_options;
    private final List<String> m_messages;
    private final String m_messageId;
    private final boolean m_final;
    private final List<String> m_buttonIds;

    protected MessageDialogBase(String[] options, String title, List<String> ids, List<String> messages, String defaultOption,
                                String messageId, boolean isFinal, boolean reactivation, List<String> buttonIds) {
        m_options = options;
        m_messages = messages;
        m_messageId = messageId;
        m_final = isFinal;
        m_buttonIds = buttonIds;
    }

    public String getMessageId() {
        return m_messageId;
    }

    /** "1" when the user asked not to be asked again, else "0". */
    protected String getSelection(ChoiceDialog dialog) {
        return dialog != null && dialog.isChecked() ? "1" : "0";
    }

    protected abstract MessageDialog.ButtonListener createListener(MessageDialog dialog);

    protected Dialog createDialog(Activity activity, int dialogId, boolean showProgress) {
        ChoiceDialog d = new ChoiceDialog(activity, dialogId, m_messageId, showProgress,
                AppResources.LayoutIds.message_suppressible_buttons, m_final ? null : activity.getString(atws.shared.R.string.DONT_ASK_AGAIN));
        StringBuilder text = new StringBuilder();
        for (String m : m_messages) {
            text.append(text.length() > 0 ? "\n\n" : "").append(m);
        }
        d.setMessageText(ViewUtils.toMessageText(text.toString()));
        String[] options = m_options.length > 0 ? m_options : MessageDialog.DEFAULT_BUTTONS;
        d.setButtons(options, m_options.length > 0 ? m_buttonIds : null, null, createListener(d));
        return d;
    }
}
