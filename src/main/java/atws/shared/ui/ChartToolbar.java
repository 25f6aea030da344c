package atws.shared.ui;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import atws.shared.R;
import atws.shared.ui.component.LinkTextView;
import model.PromptMessage;

/**
 * A dialog showing a server's prompt (its title and message, whose links act like OK) with an OK
 * button; a managed dialog of the activity under its id.
 */
public abstract class ChartToolbar extends AppCompatDialog {
    protected final LinkTextView messageView;
    protected final TextView titleView;
    private final int m_id;

    protected ChartToolbar(final Activity activity, int id, PromptMessage prompt, boolean cancelable) {
        super(activity);
        m_id = id;
        setOwnerActivity(activity);
        setContentView(R.layout.prompt_dialog);
        setCancelable(cancelable);
        titleView = (TextView) findViewById(R.id.prompt_title);
        messageView = (LinkTextView) findViewById(R.id.prompt_message);
        titleView.setText(prompt.getTitle());
        messageView.setText(prompt.getMessage());
        findViewById(R.id.prompt_ok).setOnClickListener(v -> onOkClicked(activity));
    }

    public int getId() {
        return m_id;
    }

    /** OK was pressed (or a link in the prompt): the dialog is done. */
    protected void onOkClicked(Activity activity) {
        activity.removeDialog(m_id);
    }
}
