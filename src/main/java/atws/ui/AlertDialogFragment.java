/*
 * A dialog fragment that shows an alert built entirely from its argument bundle. The bundle holds
 * an id, a title, a message that may contain HTML, and optional positive and negative button
 * labels. Button clicks, cancel and dismiss are forwarded to one optional listener, tagged with
 * the id so one listener can serve several dialogs. The bundle comes from createFragmentBundle,
 * and the listener is set separately through a setter.
 */
package atws.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.shared.activity.launcher.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static final String MESSAGE = "message";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String POSITIVE_BUTTON = "positiveButton";
    private static final String NEGATIVE_BUTTON = "negativeButton";
    private int m_id;
    /**
     * Held only in this field, not in the arguments, so it must be set on each instance. While it
     * is null, all callbacks are silently dropped.
     */
    private AlertDialogListener m_listener;

    public void setOnAlertDialogFragmentListener(AlertDialogListener listener) {
        m_listener = listener;
    }


    /**
     * Button labels are stored only when non-null, and a missing label means onCreateDialog adds
     * no such button. The title and message are stored even when null.
     */
    public static Bundle createFragmentBundle(int id, String title, String message, String positiveButton, String negativeButton) {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        if (positiveButton != null) {
            bundle.putString(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != null) {
            bundle.putString(NEGATIVE_BUTTON, negativeButton);
        }
        return bundle;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The id is read from the arguments. If no id was stored, getInt yields 0.
        m_id = getArguments().getInt(ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String positiveButton = getArguments().getString(POSITIVE_BUTTON);
        String negativeButton = getArguments().getString(NEGATIVE_BUTTON);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (message != null) {
            // The message is parsed as HTML, so markup such as links is rendered. The onStart
            // method makes those links clickable.
            builder.setMessage(Html.fromHtml(message));
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButton != null) {
            // Both buttons use this fragment as their click listener. onClick receives the button
            // constant and passes it on to the listener.
            builder.setPositiveButton(positiveButton, this);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_listener != null) {
            m_listener.onDialogCancel(m_id, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDialogDismiss(m_id, dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // android.R.id.message is the platform AlertDialog's message view. It is looked up in
        // onStart because the dialog's views exist by then, and the null check covers dialogs
        // created without a message.
        TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (m_listener != null) {
            m_listener.onDialogClick(m_id, dialogInterface, i);
        }
    }

    @Override
    protected String logPrefix() {
        return "Alert Dialog";
    }

    public interface AlertDialogListener {
        void onDialogCancel(int m_id, DialogInterface dialog);
        void onDialogDismiss(int m_id, DialogInterface dialog);
        void onDialogClick(int m_id, DialogInterface dialogInterface, int i);
    }
}
