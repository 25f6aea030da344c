/*
 * Informational dialog about chart technical indicators. It builds its title, message and OK
 * button from resource strings and shows itself as soon as it is constructed.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.AppResources;
import atws.shared.dialog.InfoDialog;
import atws.shared.resources.ResourceStrings;

public class ChartStudiesInviteDialog extends InfoDialog {
    public ChartStudiesInviteDialog(Activity activity) {
        super(
                activity,
                67,
                false,
                false,
                ResourceStrings.getString(AppResources.StringKey.CHART_TECHNICAL_INDICATORS));

        setMessage(ResourceStrings.getString(AppResources.StringKey.CHART_STUDIES_INVITE_MSG, "${mobileTws}"));
        setPositiveButton(ResourceStrings.getString(AppResources.StringKey.OK), null);
        show();
    }
}
