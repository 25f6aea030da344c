/*
 * Static helpers shared by the alert screens. They compare alert specs regardless of condition
 * order, map a time zone label onto one of the server-allowed time zone entries, check email
 * syntax, and create or show the first-trade and email alert dialogs. The first-trade dialog (id
 * 25) leads either to an onDone action or to the email dialog (id 26), whose confirmation submits
 * a new alert and then activates it. MtaAlertCreator is an activity step that fetches the MTA
 * alert on the worker thread, normalises a copy, saves the copy only if it changed, and then
 * completes the step.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import account.Account;
import alert.AlertActivator;
import alert.AlertCallback;
import alerts.AlertCategory;
import alert.AlertSpec;
import alert.AlertSpec.AlertSpecBuilder;
import alert.AlertStatusUtil;
import alert.AlertSubmitter;
import atws.shared.AppResources.StringKey;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.mta.MtaDefaults;
import atws.shared.app.AccountInfo;
import atws.shared.app.AppSettings;
import atws.shared.app.WorkerThread;
import atws.shared.dialog.MessageDialogBase;
import atws.shared.dialog.SuppressibleDialog;
import atws.shared.persistent.AlertNameStore;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import app.control.Control;
import app.control.TimezoneCache;
import mta.MtaRequest;
import utils.AppLog;
import utils.ConditionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"boxing", "BooleanMethodIsAlwaysInverted"})
public class AlertsUtility {

    // Two alerts are equal when their names match (null-safe) and they hold the same conditions in
    // any order. Each condition list is copied, sorted with SPEC_COMPARATOR and compared with
    // List.equals, so [A, B] equals [B, A]. Sorting copies leaves the specs' own lists in their
    // original order.
    public static boolean areAlertsEqual(AlertSpec alert1, AlertSpec alert2) {
        if (!AppLog.equalsSafe(alert1.getName(), alert2.getName())) {
            return false;
        }

        // conditions order in the list is not important
        @SuppressWarnings("unchecked")
        ArrayList<AlertSpecBuilder> cl1 = new ArrayList<AlertSpecBuilder>(alert1.getConditions());
        Collections.sort(cl1, SPEC_COMPARATOR);

        @SuppressWarnings("unchecked")
        ArrayList<AlertSpecBuilder> cl2 = new ArrayList<AlertSpecBuilder>(alert2.getConditions());
        Collections.sort(cl2, SPEC_COMPARATOR);

        return cl1.equals(cl2);
    }

    // Orders conditions by numeric type first, and conditions of the same type by the text
    // appendDescription writes, so equal conditions land in the same position whatever their
    // starting order.
    private static final Comparator<AlertSpecBuilder> SPEC_COMPARATOR = new Comparator<AlertSpecBuilder>() {
        @Override
        public int compare(AlertSpecBuilder o1, AlertSpecBuilder o2) {
            Integer t1 = (o1 != null) ? o1.getType() : null;
            Integer t2 = (o2 != null) ? o2.getType() : null;
            if (AppLog.equalsSafe(t1, t2)) {
                StringBuffer sb1 = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();
                o1.appendDescription(sb1);
                o2.appendDescription(sb2);
                return sb1.toString().compareTo(sb2.toString());
            } else {
                return t1.compareTo(t2);
            }
        }
    };


    // Resolves a label such as "EST (America/New_York)", or a bare id, to an entry of
    // getAllowedTimezones in up to four steps. First it looks for an entry ending in the same id,
    // then for entries whose id shares the raw UTC offset. Among several of those it keeps the
    // ones with the same DST flag, and among several still it takes the first whose id has the
    // same region before '/'. Each step returns as soon as one candidate remains; with no offset
    // match at all, the GMT name is returned.
    public static String matchTimezone(final String timeZoneToMatch) {
        boolean isDebug = Control.isDemoMode();
        if (isDebug) AppLog.info("matchTimezone: " + timeZoneToMatch);
        final String[] allowedTimezones = getAllowedTimezones();
        if (isDebug) AppLog.info(" allowedTimezones: " + Arrays.toString(allowedTimezones));

        // Only the text between the first '(' and the first ')' is used as the id, so "EST
        // (America/New_York)" becomes "America/New_York"; a label without brackets is used whole.
        int start = timeZoneToMatch.indexOf('(');
        int end = timeZoneToMatch.indexOf(')');
        String timeZone = timeZoneToMatch;
        if (start != -1 && end != -1) {
            timeZone = timeZoneToMatch.substring(start + 1, end);
        }

        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            if (isTimezoneIdMatch(allowedTimezone, timeZone)) {
                if (isDebug) AppLog.info("  found in allowedTimezones at index " + i + " -> " + allowedTimezone);
                return allowedTimezone;
            }
        }
        if (isDebug) AppLog.info(" not found in allowedTimezones. need to match similar timezone by offset");

        // TimeZone.getTimeZone yields GMT for ids it does not recognise, so an unknown id is then
        // matched by a zero offset.
        TimeZone sysTimezone = TimeZone.getTimeZone(timeZone);
        if (isDebug) AppLog.info(" timeZone=" + sysTimezone);
        String timeZoneId = timeZone;
        if (sysTimezone == null) {
            sysTimezone = TimeZone.getTimeZone("GMT");
            timeZoneId = sysTimezone.getID();
        }
        final int rawOffset = sysTimezone.getRawOffset();
        if (isDebug) AppLog.info("  rawOffset=" + rawOffset);

        List<String> matchedTimezones = new ArrayList<String>();
        // getAvailableIDs lists every system id with that raw offset, for example 3600000 ms for
        // one hour east of UTC. Allowed entries ending in any of those ids are collected in
        // allowed-list order.
        String[] timezones = TimeZone.getAvailableIDs(rawOffset);
        if (isDebug) AppLog.info(" timezones with the same offset: " + Arrays.toString(timezones));

        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            for (int j = 0; j < timezones.length; j++) {
                String tz = timezones[j];
                if (isTimezoneIdMatch(allowedTimezone, tz)) {
                    if (isDebug) AppLog.info("    matched: '" + allowedTimezone + "'");
                    matchedTimezones.add(allowedTimezone);
                }
            }
        }
        
        int size = matchedTimezones.size();
        if (isDebug) AppLog.info(" got " + size + " matched AllowedTimezones: " + matchedTimezones);

        if (size == 0) {
            if (isDebug) AppLog.info(" NOT matched at all -> use GMT");
            return getAllowedTimezoneName(TimeZone.getTimeZone("GMT"));
        }
        if (size == 1) {
            if (isDebug) AppLog.info(" Got SINGLE matched allowed timezone: " + matchedTimezones.get(0));
            return matchedTimezones.get(0);
        }

        final boolean useDaylightTime = sysTimezone.useDaylightTime();
        if (isDebug) AppLog.info(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + useDaylightTime);

        List<String> filteredAllowed = new ArrayList<String>();
        for (String allowedTimezone : matchedTimezones) {
            TimeZone allowedTz = TimeZone.getTimeZone(allowedTimezone);
            if (allowedTz != null) {
                boolean isUseDst = allowedTz.useDaylightTime();
                if (isDebug) AppLog.info("  allowedTimezone(" + allowedTimezone + ") isDst=" + isUseDst);
                if (useDaylightTime == isUseDst) {
                    filteredAllowed.add(allowedTimezone);
                }
            }
        }

        size = filteredAllowed.size();
        if (isDebug) AppLog.info(" got " + size + " same DST=" + useDaylightTime + " matched AllowedTimezones: " + filteredAllowed);
        if (size == 0) {
            // If the DST filter removes every candidate, all offset matches are kept rather than
            // none.
            filteredAllowed = matchedTimezones;
        } else if (size == 1) {
            if (isDebug) AppLog.info(" Got SINGLE matched allowed timezone with the same DST=" + useDaylightTime + ": " + filteredAllowed.get(0));
            return filteredAllowed.get(0);
        }

        int slash = timeZoneId.indexOf('/');
        // Ids without a region prefix, such as "GMT", cannot be narrowed further, so the first
        // remaining candidate wins.
        if (slash == -1) {
            if (isDebug) AppLog.info(" no region for current timezone(" + timeZoneId + "): use matched allowed timezone: " + filteredAllowed.get(0));
            return filteredAllowed.get(0);
        }

        // The region is the id text before the first '/'. For example, an id "Europe/X" gives
        // "Europe", so between "A (Africa/Y)" and "B (Europe/Z)" the second is returned.
        String region = timeZoneId.substring(0, slash);
        if (isDebug) AppLog.info(" Got MULTIPLE matched allowed timezone with the same DST=" + useDaylightTime + ", try to filter by region='" + region + "'");

        List<String>  sameRegionAllowed = new ArrayList<String>();
        for (String allowedTimezone : filteredAllowed) {
            if (isDebug) AppLog.info("  allowedTimezone=" + allowedTimezone);
            // Entries without brackets, or without a region in their id, are skipped here; they
            // can still win through the fallback to the first DST-filtered candidate.
            int startAllowed = allowedTimezone.indexOf('(');
            if (startAllowed != -1) {
                int endAllowed = allowedTimezone.indexOf(')', startAllowed);
                if (endAllowed != -1) {
                    String allowedTimezoneId = allowedTimezone.substring(startAllowed + 1, endAllowed);
                    if (isDebug) AppLog.info("   allowedTimezoneId=" + allowedTimezoneId);

                    int slashAllowed = allowedTimezoneId.indexOf('/');
                    if (slashAllowed != -1) {
                        String regionAllowed = allowedTimezoneId.substring(0, slashAllowed);
                        if (isDebug) AppLog.info("    regionAllowed=" + regionAllowed);
                        if (region.equals(regionAllowed)) {
                            sameRegionAllowed.add(allowedTimezone);
                        }
                    }
                }
            }
        }

        size = sameRegionAllowed.size();
        if (isDebug) AppLog.info(" got " + size + " same DST=" + useDaylightTime + ", same region=" + region + " matched AllowedTimezones: " + sameRegionAllowed);
        if (size == 0) {
            if (isDebug) AppLog.info(" return first filteredAllowed: " + filteredAllowed.get(0));
            return filteredAllowed.get(0);
        }
        if (isDebug) AppLog.info(" return first filtered region Allowed: " + sameRegionAllowed.get(0));
        return sameRegionAllowed.get(0);
    }

    // True only when the entry ends with ')' and the last occurrence of id starts right after '('
    // and ends right before the closing ')'.
    // For example, "EST (America/New_York)" matches "America/New_York" but not "New_York".
    private static boolean isTimezoneIdMatch(String timezone, String id) {
        boolean startsWith = false;
        boolean endsWith = timezone.endsWith(")");
        if (endsWith) {
            int index = timezone.lastIndexOf(id, timezone.length() - 1);
            if (index > 0 && index + id.length() == timezone.length() - 1) {
                startsWith = timezone.charAt(index - 1) == '(';
            }
        }
        return startsWith;
    }

    public static String getAllowedTimezoneName(TimeZone tz) {
        return formatTimezoneName(tz, false);
    }

    // The long form is the short standard-time display name in the default locale, followed by the
    // id in brackets, which is the shape matchTimezone's bracket parsing reads. The compact form
    // uses the raw offset in seconds and appends " DST" for zones with daylight time; for example,
    // GMT gives "0 (GMT)".
    public static String formatTimezoneName(TimeZone tz, boolean compact) {
        String name = tz.getID();
        return (compact ? tz.getRawOffset() / 1000 : tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault())) + " (" + name + ")" + (compact && tz.useDaylightTime() ? " DST" : "");
    }
    
    // The time zones the server allows (TimezoneCache). With none fetched yet the list is empty,
    // and matchTimezone then falls back to the GMT name.
    public static String[] getAllowedTimezones() {
        return TimezoneCache.getInstance().getTimezones().toArray(new String[0]);
    }
    
    public static boolean isValidEmail(String email) {
    	if (AppLog.isNotBlank(email)) {
    		return email.matches("[a-zA-Z0-9.!#$%&'*+-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+");
    	} else {
    		return false;
    	}
	}

    // The alert is saved through Control first, and a condition value is then recorded in
    // ColumnDataStore, which serves as the alert name store. With null conditions, only the save
    // happens.
    public static void saveAlertWithEmail(final AlertSpec alertSpec) {
        Control.getInstance().saveAlert(alertSpec);
        final ConditionList conditions = alertSpec.getConditions();
        final AlertNameStore alertNameStore = ColumnDataStore.instance();
        if (conditions != null) {
            // only the first non-blank condition value is stored
            for (AlertSpecBuilder condition : (Iterable<AlertSpecBuilder>) conditions) {
                if (AppLog.isNotBlank(condition.getValue())) {
                    alertNameStore.saveName(condition.getValue());
                    return;
                }
            }
        }
    }

    /**
     * Creates the alert email dialog; confirming it creates and activates an alert for the stored email.
     */
    public static SuppressibleDialog createAlertEmailDialog(final Activity activity, Account account) {
        if (account == null) {
            AppLog.error("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        }

        String email = PersistentSettings.instance.getEmail();
        if (AppLog.isNotBlank(email)) {
            // Tabs and line breaks inside the stored email are removed and the ends trimmed; a
            // blank email is passed on unchanged.
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }
        final String finalEmail = email;

        final Runnable yesAction = new Runnable() {
            @Override
            public void run() {
                // The alert is built from the email captured when the dialog was created; it is
                // not re-read when the user confirms.
                final AlertSpec spec = AlertSpec.create(finalEmail, account);

                final AlertActivator activator = new AlertActivator();
                final AlertSubmitter submitter = new AlertSubmitter();
                submitter.submit(true, spec, new AlertCallback() {
                    @Override
                    public void onFailure() {
                        final String error = submitter.getError();
                        AppLog.error("New alert creation failed:" + error);
                        // The toast is posted through runOnUiThread so that it is created on the
                        // UI thread, whichever thread delivers the callback.
                        AccountInfo.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        if (AppLog.isVerbose()) {
                            AppLog.verbose("New alert creation success");
                        }
                        // The first-trade dialog is marked dismissed only after a successful
                        // submit, so a failed creation leaves it available to be offered again.
                        MessageDialogBase.markDismissed(25);
                        // Activation needs the id the submitter received, so it can start only
                        // inside the submit success callback.
                        activator.activate(submitter.getAlertId(), true, new AlertCallback() {
                            @Override
                            public void onFailure() {
                                AppLog.error("[alertId=" + submitter.getAlertId() + ";active=true failed:" + activator.getError());
                                final String error = "Activation/Deactivation failed:" + activator.getError();
                                AccountInfo.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                if (AppLog.isVerbose()) {
                                    AppLog.verbose("[alertId=" + submitter.getAlertId() + "] Alert status set to active=true");
                                }
                            }
                        });
                    }
                });
            }
        };
        // Id 26 is also the dialog that createFirstTradeAlertsDialog shows when alerts are not
        // supported.
        return DialogFactory.createDialog(activity, 26, email, yesAction);
    }

    /**
     * Shows the first trade alert dialog unless alerts are restricted for the account or the dialog was dismissed.
     */
    public static void showFirstTradeAlertDialog(final Activity activity, final Account account) {
        boolean alertsSupported = AppSettings.getFeatures().isAlertsEnabled()
                && Control.getInstance().getAccountRequest().isAlertsSupported();

        // The prompt is allowed either when the server supports alerts and the alerts feature is
        // on, or for an advisor or FA account with the feature on; otherwise only a log line is
        // written.
        boolean firstTradeAlertAllowed = alertsSupported || isFirstTradeAlertAllowed(account);

        if (!firstTradeAlertAllowed) {
            AppLog.info("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " + account);
            return;
        }

        // Once the dialog is marked dismissed, by "No", a successful email alert or the MTA step,
        // it is not shown again. The account id reaches the dialog through the bundle.
        if (!MessageDialogBase.isDismissed(25)) {
            Bundle args = new Bundle();
            args.putString("atws.act.order.account", account.getId());
            activity.showDialog(25, args);
        }
    }

    public static boolean isFirstTradeAlertAllowed(final Account account) {
        return AppSettings.getFeatures().isAlertsEnabled() && (Account.isAdvisor(account) || Account.isFa(account));
    }

    /**
     * Creates and returns the first trade alert dialog.
     */
    public static SuppressibleDialog createFirstTradeAlertsDialog(final Activity activity, final Account account, final Runnable onDone) {
        // Support is read once when the dialog is created, and the yes action uses that value.
        final boolean isAlertsSupported = Control.getInstance().getAccountRequest().isAlertsSupported();
        final SuppressibleDialog dlg = new SuppressibleDialog(activity, 25, false, false);

        final Runnable yesAction = new Runnable() {
            @Override
            public void run() {
                if (isAlertsSupported) {
                    onDone.run();
                } else {
                    Bundle args = new Bundle();
                    args.putString("atws.act.order.account", account.getId());
                    activity.showDialog(26, args);
                }
            }
        };

        dlg.setMessage(ResourceStrings.getString(StringKey.INIT_TRADE_ALERT, "${mobileTws}"));
        // Completing the dialog runs the same action as pressing "Yes".
        dlg.setCompletionAction(yesAction);
        dlg.setPositiveButton(ResourceStrings.getString(StringKey.YES), yesAction);

        dlg.setNegativeButton(ResourceStrings.getString(StringKey.NO), new Runnable() {
            @Override
            public void run() {
                // Only "No" marks the dialog dismissed here; "Yes" does not.
                MessageDialogBase.markDismissed(25);
            }
        });
        return dlg;
    }

    /**
     * Step that requests the MTA alert, applies defaults and adds a trade condition when needed.
     */
    public static class MtaAlertCreator extends ActivityBase.Step {
        /**
         * Each step instance has one request; processResult reads the fetched alert from it after
         * the success callback.
         */
        private MtaRequest request = new MtaRequest();

        private ActivityBase activity;

        public MtaAlertCreator(ActivityBase activity) {
            // Qualified super call: Step is an inner class of ActivityBase, so it needs the
            // activity as its enclosing instance. The ErrorReporter below is created the same way.
            activity.super(false);
            this.activity = activity;
            errorReporter = this.activity.new ErrorReporter(58, false);
        }

        ActivityBase.ErrorReporter errorReporter;

        @Override
        protected void runStep() {
            // The request runs on the shared worker thread. A failure is reported through
            // errorReporter and does not complete the step.
            super.runStep();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MessageDialogBase.markDismissed(25);

                    request.request(new AlertCallback() {

                        @Override
                        public void onSuccess() {
                            processResult();
                        }

                        @Override
                        public void onFailure() {
                            String error = request.getErrorMessage();
                            AppLog.error("requestMtaAlert FAIL: " + error);
                            errorReporter.showError(ResourceStrings.getString(StringKey.MTA_ALERT_FAILED), error);
                        }
                    }, false);
                }
            };

            WorkerThread.getInstance().post(runnable);
        }

        void processResult() {
            AlertSpec alert = request.getAlert();
            AlertsUtility.saveAlertWithEmail(alert);
            final AlertSpec copy = alert.copy();

            AppLog.debug("  initialMtaCreated=" + PersistentSettings.instance.isInitialMtaCreated() + ", alert status = " + alert.getStatus());
            // Defaults are applied only while no initial MTA alert has been recorded and the
            // status allows defaults. saveAlert sets that flag after the first successful save.
            if (!PersistentSettings.instance.isInitialMtaCreated() && AlertStatusUtil.isDefaultable(alert.getStatus())) {
                AppLog.debug("  this is very first MTA alert - apply defaults...");
                MtaDefaults.applyDefaults(copy);
                AppLog.debug("   alert=" + copy);
            }

            AlertSpecBuilder tradeCondition = null;
            final ConditionList conditions = copy.getConditions();
            for (AlertSpecBuilder condition : (Iterable<AlertSpecBuilder>) conditions) {
                AppLog.debug("  condition=" + condition);
                // The primitive type is compared with the TRADE category id, and only the first
                // trade condition found counts.
                if (condition.getType() == AlertCategory.TRADE.getId()) {
                    AppLog.debug("   got tradeCondition");
                    tradeCondition = condition;
                    break;
                }
            }

            // When no trade condition exists, the last existing condition gets operator "o" and
            // the trade template is appended, so the template becomes the new last condition. An
            // empty list just receives the template.
            if (tradeCondition == null) {
                if (!conditions.isEmpty()) {
                    AlertSpecBuilder lastCondition = (AlertSpecBuilder) conditions.get(conditions.size() - 1);
                    lastCondition.setOperator("o");
                }
                AppLog.debug("  trade condition not found - adding new one...");
                conditions.add(AlertSpec.TRADE_CONDITION_TEMPLATE);
                AppLog.debug("   alert=" + copy);
            }

            // The copy is saved only if areAlertsEqual sees a changed name or condition set;
            // otherwise the step completes immediately.
            if (!areAlertsEqual(alert, copy)) { // save the modified copy
                saveAlert(copy);
            } else { // nothing changed - the step is complete
                AppLog.debug("  alert was NOT changed, nothing to save");
                activity.completeStep(this);
            }
        }

        /**
         * Submits the changed copy with false as the first argument, whereas the email dialog's
         * new-alert submit passes true. The first-MTA flag and step completion wait for the
         * success callback, and only alerts that have an id are submitted.
         */
        void saveAlert(final AlertSpec alert) {
            final Long alertId = alert.getId();
            AppLog.debug("  alert was changed (alertId=" + alertId + "), saving...");
            if (alertId != null) {
                final AlertSubmitter submitter = new AlertSubmitter();
                submitter.submit(false, alert, new AlertCallback() {
                    @Override
                    public void onSuccess() {
                        AppLog.debug("send MtaAlert OK");
                        if (!PersistentSettings.instance.isInitialMtaCreated()) {
                            PersistentSettings.instance.setInitialMtaCreated(true);
                        }
                        activity.completeStep(MtaAlertCreator.this);
                    }

                    @Override
                    public void onFailure() {
                        String error = submitter.getError();
                        AppLog.error("send MtaAlert FAILED: '" + error + "' : " + alert);
                        errorReporter.showError(ResourceStrings.getString(StringKey.MTA_ALERT_FAILED), error);
                    }
                });
            }
        }
    }
}
