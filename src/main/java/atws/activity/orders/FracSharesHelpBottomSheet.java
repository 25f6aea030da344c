/*
 * Shows a bottom sheet that promotes fractional shares, with an enable button and a cancel button.
 * Either button records the FRAC_SHARES analytics event, asks the host to refresh its fractions
 * ad, and dismisses the sheet. The enable button also turns fractional shares on. The host calls
 * run only when the sheet sits on an OrderEditActivity, and the dialog and both buttons carry the
 * same trace tag.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.analytics.ViewTracer;
import atws.app.R;
import atws.shared.app.AppHolder;
import atws.shared.analytics.AnalyticsTracker;
import atws.shared.util.ViewUtils;
import atws.ui.TwsBottomSheetDialogFragment;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {

    @Override
    public int getTheme() {
        // The style follows the app's current dark or light mode.
        return ViewUtils.isDarkTheme() ? R.style.MidPriceDialogDark : R.style.MidPriceDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        ViewTracer.setDialogTag(dialog, "FRACTIONS_AD");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, because the dialog attaches the view itself.
        View view = inflater.inflate(R.layout.frac_shares_help, null);
        Button enableButton = view.findViewById(R.id.enable_btn);
        ViewTracer.setViewTag(enableButton, "FRACTIONS_AD");
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is suppressed before enabling, so the host refreshes the ad state first
                // and then applies the setting.
                suppress();
                enableFracShares();
                dismiss();
            }
        });
        Button cancelButton = view.findViewById(R.id.cancel_btn);
        ViewTracer.setViewTag(cancelButton, "FRACTIONS_AD");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suppress();
                dismiss();
            }
        });
        return view;
    }

    private void enableFracShares() {
        FragmentActivity activity = getActivity();
        // With any other host, or none, enabling does nothing.
        if (activity instanceof OrderEditActivity) {
            ((OrderEditActivity) activity).enableFracShares();
        }

    }

    /**
     * Each button press records the event before the host refreshes its fractions ad.
     */
    private void suppress() {
        ((AnalyticsTracker) atws.app.AppInstance.instance().getAnalytics()).track("FRAC_SHARES");
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            ((OrderEditActivity) activity).updateFractionsAd();
        }
    }
}
