/*
 * Adds a tooltipShown flag to the info dialog and carries it through the dialog's saved instance
 * state. This keeps the flag when the dialog is recreated.
 */
package atws.shared.dialog;

import android.app.Activity;
import android.os.Bundle;

/**
 * Suppressible info dialog with a flag telling whether its tooltip is shown;
 * the flag is kept in the saved instance state.
 */
public class TooltipInfoDialog extends SuppressibleInfoDialog {

    private boolean tooltipShown;

    public boolean getTooltipShown() {
        return tooltipShown;
    }

    public void setTooltipShown(boolean tooltipShown) {
        this.tooltipShown = tooltipShown;
    }

    public TooltipInfoDialog(Activity parent, int dialogId, boolean showDontShowAgain, boolean defaultDontShowAgain) {
        super(parent, dialogId, showDontShowAgain, defaultDontShowAgain);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // The flag is added to the Bundle built by the superclass, so the dialog's own saved state
        // is kept alongside it.
        bundle.putBoolean("TOOLTIP_INFO_STATE", tooltipShown);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getBoolean returns a primitive, false when the key is absent, so the boxed value is
            // never null and the check below always passes.
            Boolean shown = savedInstanceState.getBoolean("TOOLTIP_INFO_STATE", false);
            if (shown != null) {
                tooltipShown = shown.booleanValue();
            }
        }
    }

}
