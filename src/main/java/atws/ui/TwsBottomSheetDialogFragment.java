/*
 * A bottom sheet dialog fragment that opens fully expanded and never stops at a collapsed height.
 * It reports itself to the connection status as opened while resumed and as closed when paused.
 */
package atws.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import atws.app.R;

import app.control.Control;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class TwsBottomSheetDialogFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // expand to full height
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The expansion is applied in the show listener because that is when the dialog's
                // views exist. If the sheet's container view is not found, the sheet keeps its
                // default behaviour.
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // With collapse skipped, dragging the sheet down goes from expanded straight
                    // to hidden.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The open and close reports are paired with onResume and onPause, so each resume is
        // matched by a later close report.
        Control.getInstance().getConnectionStatus().onDialogOpened(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Control.getInstance().getConnectionStatus().onDialogClosed(this);
    }
}
