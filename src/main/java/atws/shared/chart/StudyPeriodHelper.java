package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import callback.ActivityCallback;
import utils.AppLog;
import utils.PeriodList;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.util.ViewUtils;
import contract.ContractInfo;

/**
 * Static helpers that choose, translate and persist study chart periods through the login
 * settings.
 */
public class StudyPeriodHelper {
	
    /**
     * Start value; replaced by the last available period when a subscribed study lacks the user's
     * choice.
     */
    private static String lastPeriod = "1m";

    /**
     * Resolves chart period for this study.
     */
    public static String resolvePeriod(PeriodList periods) {
        final String alreadySetLocalId = PersistentSettings.instance.getPeriodChanger();
        // The partial state is one-shot. The stored partial period is returned once, then the
        // state switches to full, so the next call goes back to the user's period.
        if (AppLog.areEqual(alreadySetLocalId, "PARTIAL_PERIOD_CHANGER")) {
            // Use the last period chosen earlier and store it as the partial period
            final String partialPeriod = lastPeriod;
            PersistentSettings.instance.setPartialPeriod(partialPeriod);
            // Next time we need to return to period previously selected by user
            PersistentSettings.instance.setPeriodChanger("FULL_PERIOD_CHANGER");
            return partialPeriod;
        } else {
            // get period user has selected
            final String userSelectedPeriod = PersistentSettings.instance.getUserPeriod();
            // Null or empty periods skip the loop and end with null.
            final int size = AppLog.isEmpty(periods) ? 0 : periods.size();
            // Set on every path of this branch, before the lookup.
            PersistentSettings.instance.setPeriodChanger("FULL_PERIOD_CHANGER"); // We no longer need non-subscribed conditions
            for (int i = 0; i < size; i++) {
                if (AppLog.areEqual(periods.get(i), userSelectedPeriod)) {
                    // period user had selected is available at study so return with no changes
                    PersistentSettings.instance.setSelectedPeriod(userSelectedPeriod);
                    return userSelectedPeriod;
                }
            }
            // The fallback is the stored partial period, not an element of periods.
            if (size > 0) {
                // otherwise we will select period returned with study by default
                return PersistentSettings.instance.getPartialPeriod();
            }
        }
        return null;
    }

    
    /**
     * Resolves chart period for this study to be used when subscribed.
     */
    public static String resolveSubscribedPeriod(PeriodList periods) {
        final String resolvedPeriod;
        // In case user choice does not exist at new subscribed study,
        // we will use the last period available for it.
        final String userSelectedPeriod = PersistentSettings.instance.getUserPeriod();
        // periods must not be null here, unlike in resolvePeriod.
        final int size = periods.size();
        boolean userPeriodIsAvailable = false;
        for (int i = 0; i < size; i++) {
            if (AppLog.areEqual(periods.get(i), userSelectedPeriod)) {
                userPeriodIsAvailable = true;
                break;
            }
        }
        
        if (userPeriodIsAvailable) {
            resolvedPeriod = userSelectedPeriod;
            // A pending subscription state is left as it is.
            if (!AppLog.areEqual(PersistentSettings.instance.getPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                // Mark the period as partially subscribed unless a subscription is already pending
                PersistentSettings.instance.setPeriodChanger("PARTIAL_PERIOD_CHANGER");
            }
        } else if (size > 0) {
            // Set unconditionally here, even when a subscription state was stored.
            PersistentSettings.instance.setPeriodChanger("PARTIAL_PERIOD_CHANGER");
            lastPeriod = periods.lastElement();
            resolvedPeriod = lastPeriod;
        } else {
            resolvedPeriod = null;
        }
        return resolvedPeriod;
    }


    /**
     * Translates BarSize or ChartPeriod to study string representation
     */
    public static String translatePeriod(String period) {
        final String translated;
        // Bar sizes are tried first, so a string matching both is translated as a bar size. An
        // unknown string is returned unchanged.
        final ChartSettingsDialog.BarSize barSize = ChartSettingsDialog.BarSize.find(period);
        if (barSize != null) {
            translated = barSize.toStudyString();
        } else {
            final ChartSettingsDialog.ChartPeriod chartPeriod = ChartSettingsDialog.ChartPeriod.find(period);
            if (chartPeriod != null) {
                translated = chartPeriod.toStudyString();
            } else {
                AppLog.warn("no translation for BarSize/ChartPeriod[" + period + "]");
                translated = period;
            }
        }
        return translated;
    }

    /**
     * Return should study remember last period selected by use.
     */
    public static Boolean isDefaultBarSize(String origPeriod) {
        // Only the default code consults the remember setting; any other value gives false.
        boolean defaultPeriodSelected = ContractInfo.DEFAULT.getKey().equals(origPeriod);
        return defaultPeriodSelected ? PersistentSettings.instance.rememberStudyPeriod() : Boolean.FALSE.booleanValue();
    }


	public static Dialog createSubscriptionDialog(
        final Bundle args,
        final Activity activity){
		
		// No arguments means no dialog; the caller receives null.
		if (args == null) {
            AppLog.warn("failed to open Subscription Dialog for studies since no arguments provided.");
            return null;
        }
        final AlertDialog.Builder b = ViewUtils.createDialogBuilder(activity);
        final String studyName = args.getString("atws.study.name");
        b.setCancelable(true).setMessage(ResourceStrings.getString(R.string.SUBSCRIPTION_TO_STUDY_IS_REQUIRED, new Object[]{studyName}));
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, final int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE; only OK starts the subscription.
                if (-1 == which) {
                    final String serviceIds = args.getString("atws.study.service_ids");
                    AppLog.log(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceIds), true);
                    final ActivityCallback defaults = ActivityCallback.DEFAULT;
                    SsoAuthenticator.startAction(new ActivityCallback(defaults.getType(), defaults.getMode(), defaults.getOptions(), ActivityCallback.parseServiceIds(serviceIds)), true);
                }
                // Any button removes the dialog, under the same id as the cancel path.
                activity.removeDialog(86);
            }
        };
        // OK and Cancel share one listener and are told apart by which.
        b.setPositiveButton(ResourceStrings.getString(R.string.OK), onClickListener);
        b.setNegativeButton(ResourceStrings.getString(R.string.CANCEL), onClickListener);
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                activity.removeDialog(86);
            }
        });
        return b.create();
	}
}
