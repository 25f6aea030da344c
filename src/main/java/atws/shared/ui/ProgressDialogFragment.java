package atws.shared.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import atws.app.R;

/**
 * A progress dialog kept across the screen's recreation: a message (the default "Loading…" when
 * none is given), cancelable or not.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE = "atws.progress.message";

    /** The dialog's setup; call before showing it. */
    public void init(boolean cancelable, String message) {
        setCancelable(cancelable);
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        String message = getArguments() != null ? getArguments().getString(MESSAGE) : null;
        dialog.setMessage(message != null ? message : getString(R.string.LOADING));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
