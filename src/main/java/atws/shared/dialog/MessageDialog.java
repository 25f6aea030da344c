package atws.shared.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * A message with a row of named buttons: a tap on one tells the listener its name (or its id, when
 * ids are given) and closes the dialog. The progress bar shows while an answer is being sent.
 */
public class MessageDialog extends AppCompatDialog {
    public static final String[] DEFAULT_BUTTONS = {ResourceStrings.getString(R.string.OK)};

    /** Told which button was tapped. */
    public interface ButtonListener {
        void onButton(String name);
    }

    private final int m_dialogId;
    private final String m_key;
    private final TextView m_message;
    private final ViewGroup m_buttons;

    public MessageDialog(Activity activity, int dialogId, String key, boolean cancelable, boolean showProgress, int layoutId, Runnable onDismiss) {
        super(activity);
        m_dialogId = dialogId;
        m_key = key;
        setContentView(layoutId);
        setCancelable(cancelable);
        m_message = (TextView) findViewById(R.id.message_text);
        m_buttons = (ViewGroup) findViewById(R.id.message_buttons);
        ProgressBar progress = (ProgressBar) findViewById(R.id.message_progress);
        if (progress != null) {
            progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
        if (onDismiss != null) {
            setOnDismissListener(d -> onDismiss.run());
        }
    }

    public int getDialogId() {
        return m_dialogId;
    }

    public String getKey() {
        return m_key;
    }

    public void setMessageText(CharSequence text) {
        m_message.setText(text);
    }

    /**
     * One button per name; the listener gets the button's id (ids given) or its name. The default
     * button is drawn first.
     */
    public void setButtons(String[] names, final List<String> ids, String defaultName, final ButtonListener listener) {
        m_buttons.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            final String answer = ids != null && i < ids.size() ? ids.get(i) : names[i];
            Button b = new Button(getContext());
            b.setText(names[i]);
            b.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onButton(answer);
                }
                dismiss();
            });
            if (names[i].equals(defaultName)) {
                m_buttons.addView(b, 0);
            } else {
                m_buttons.addView(b);
            }
        }
    }
}
