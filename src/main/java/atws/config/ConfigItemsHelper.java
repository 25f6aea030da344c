package atws.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.control.Control;
import atws.activity.base.ActivityCollapser;
import atws.activity.config.ConfigurationActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.shared.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.app.AppHolder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.InputValidator;
import atws.shared.util.ViewUtils;
import text.TemplateFormatter;
import utils.AppLog;

/**
 * Static helpers of the screens: the config (three-dot) menu items that several screens share, the gate
 * that lets screens show, full-access checks for read-only sessions, intents and text highlighting.
 */
public class ConfigItemsHelper {

    /** How a quote is shown: 4 while the record has no price at all, else 0 (its prices). */
    public static int displayRuleId(app.control.OrderRecord record, String exchange, boolean snapshot) {
        return record.getLastPrice() == null && record.getBidPrice() == null && record.getAskPrice() == null ? 4 : 0;
    }

    /** The colours of market data values: 1 delayed, 5 halted, 6 frozen, 0 real-time. */
    public static int getColorMode(app.control.OrderRecord record, String marketDataType, boolean snapshot) {
        if (record.isHalted()) {
            return 5;
        }
        return app.control.MarketDataUtils.isDelayed(marketDataType) ? 1 : app.control.MarketDataUtils.isFrozen(marketDataType) ? 6 : 0;
    }
    public static final String PACKAGE_NAME = "atws.app";

    // ---------------------------------------------------------------- shared config menu items

    private static ConfigItem<Object> action(Activity activity, int titleId, Runnable action, String id) {
        return new ConfigItem<Object>(activity.getString(titleId), ConfigItem.Kind.ACTION, action, null, id);
    }

    /** "Settings": the configuration screen. */
    /** Asks whether to cancel all the account's orders: Yes runs onYes. */
    public static Dialog createCancelAllDialog(Runnable onYes, Activity activity, account.Account account) {
        return atws.shared.activity.alerts.DialogFactory.createDialog(activity, onYes, null, false,
                134);
    }

    /** Opens the contract search for a new order of the side, with the text typed. */
    public static void startSearch(Activity activity, char side, String text, boolean forOrder) {
        Intent intent = atws.shared.activity.search.SearchIntentFactory.createIntent(activity);
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        intent.putExtra("atws.activity.search.text", text);
        intent.putExtra("atws.activity.search.forOrder", forOrder);
        activity.startActivity(intent);
    }

    public static void addSettingsItems(final Activity activity, List<ConfigItem<? extends Object>> list) {
        list.add(action(activity, R.string.CONFIG_ITEM_SETTINGS,
                () -> activity.startActivity(new Intent(activity, ConfigurationActivity.class)), "Settings"));
    }

    /** "Send feedback": an e-mail to the company address, with the recent log. */
    public static void addFeedbackItems(final Activity activity, List<ConfigItem<? extends Object>> list) {
        list.add(action(activity, R.string.CONFIG_ITEM_FEEDBACK,
                () -> ViewUtils.sendEmail(activity, TemplateFormatter.resolvePattern("${companyEmail}"),
                        TemplateFormatter.format("${mobileTws} feedback"), AppLog.getLogText(), null), "Feedback"));
    }

    /** "Privacy mode": turns value hiding on or off and redraws the screen. */
    public static void addDisplayItems(final Activity activity, List<ConfigItem<? extends Object>> list) {
        list.add(action(activity, R.string.CONFIG_ITEM_PRIVACY_MODE, () -> {
            PersistentSettings.instance.setPrivacyMode(!PersistentSettings.instance.isPrivacyMode());
            activity.recreate();
        }, "PrivacyMode"));
    }

    /** Closes small currency balances: the key is the order origin of the screen that opens it (portfolio, account). */
    public static void addToggleItem(final Activity activity, List<ConfigItem<? extends Object>> list, final String key) {
        list.add(action(activity, R.string.CLOSE_CURRENCY_BALANCE, () -> CloseCurrenciesActivity.startActivity(activity, key), key));
    }

    public static void addSettingItem(Activity activity, List<ConfigItem<? extends Object>> list, String key) {
        addToggleItem(activity, list, key);
    }

    public static void addLeadingItems(Activity activity, List<ConfigItem<? extends Object>> list) {
        addDisplayItems(activity, list);
    }

    public static void addCommonItems(Activity activity, List<ConfigItem<? extends Object>> list) {
        addSettingsItems(activity, list);
    }

    public static void addTrailingItems(Activity activity, List<ConfigItem<? extends Object>> list) {
        list.add(new ConfigItem<Object>(ConfigItem.Kind.SEPARATOR));
        addFeedbackItems(activity, list);
    }

    public static void addItems(Activity activity, List<ConfigItem<? extends Object>> list) {
        addDisplayItems(activity, list);
        addSettingsItems(activity, list);
        addFeedbackItems(activity, list);
    }

    // ---------------------------------------------------------------- showing screens

    /** Screens show while the app is not shutting down. */
    public static boolean isEnabled() {
        AppHolder holder = AppHolder.instance();
        return holder != null && !holder.isExiting();
    }

    /** A screen shows unless the app shuts down or a pending collapse of the screen stack passes over it. */
    public static boolean isAllowedToShow(Activity activity) {
        return isEnabled() && !ActivityCollapser.getInstance().finishCollapseIfReached(activity);
    }

    public static void handleNotAllowed(Activity activity) {
        AppLog.log("Screen not allowed now, closing: " + activity, true);
        activity.finish();
    }

    // ---------------------------------------------------------------- full access for read-only sessions

    /** In a read-only session, asks for a full login and returns true; otherwise false. */
    public static boolean requestFullAuthIfNeeded(Activity activity) {
        if (!Control.getInstance().getReadOnlyState().isReadOnlyAccess()) {
            return false;
        }
        activity.startActivity(new Intent(activity, FullAccessLoginActivity.class));
        return true;
    }

    public static boolean startFullAuth(Activity activity) {
        return requestFullAuthIfNeeded(activity);
    }

    public static boolean isBlocked(Activity activity) {
        return requestFullAuthIfNeeded(activity);
    }

    public static boolean isStartBlocked(Activity activity) {
        return requestFullAuthIfNeeded(activity);
    }

    public static boolean isRestricted(Activity activity) {
        return requestFullAuthIfNeeded(activity);
    }

    public static boolean isTradeBlocked(Activity activity) {
        return requestFullAuthIfNeeded(activity);
    }

    // ---------------------------------------------------------------- window, orientation, views

    public static void applyDecorView(View decorView) {
        ViewUtils.applyWindowFlags(decorView);
    }

    /** Phones only: tablets keep the orientation the user holds. */
    public static void lockOrientation(Activity activity, int orientation) {
        if (!ViewUtils.isTablet(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    @SuppressWarnings("deprecation")
    public static void showSetupDialog(Activity activity, int dialogId) {
        activity.showDialog(dialogId);
    }

    public static void setVisible(View view, boolean visible) {
        ViewUtils.setVisible(view, visible);
    }

    public static void setChecked(View view, boolean checked) {
        if (view instanceof android.widget.Checkable) {
            ((android.widget.Checkable) view).setChecked(checked);
        }
    }

    public static void setIconVisible(View view, boolean visible) {
        ViewUtils.setVisible(view, visible);
    }

    /** 1 when the portfolio shows values in the FX base currency, 0 otherwise. */
    public static int currentFxMode() {
        return PersistentSettings.instance.isFxPortfolio() ? 1 : 0;
    }

    public static boolean isFxModeChanged(int from, int to) {
        return from != to;
    }

    // ---------------------------------------------------------------- intents

    public static Intent createIntent(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass);
    }

    public static Intent createIntentWithExtra(Context context, Class<?> activityClass, String name, String value) {
        Intent intent = createIntent(context, activityClass);
        if (name != null) {
            intent.putExtra(name, value);
        }
        return intent;
    }

    /** The intent of a web app screen with its arguments. */
    public static Intent createWebAppIntent(Context context, Class<?> activityClass, Bundle args) {
        return ViewUtils.createWebappIntent(context, activityClass, args);
    }

    public static Intent createIntentWithExtras(Context context, Class<?> activityClass, Bundle extras) {
        Intent intent = createIntent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    // ---------------------------------------------------------------- dialogs and editors

    /** A message with OK; onDismiss runs when the dialog goes away. */
    public static Dialog alertDialog(Activity activity, String message, final Runnable onDismiss) {
        AlertDialog d = ViewUtils.createDialogBuilder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        d.setOnDismissListener(di -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        return d;
    }

    /** A message with two buttons (string ids) and their actions; not cancelable. */
    public static Dialog alertDialog(Activity activity, String message, int positiveId, int negativeId,
                                     final Runnable onPositive, final Runnable onNegative) {
        return ViewUtils.createDialogBuilder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveId, (d, w) -> {
                    if (onPositive != null) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeId, (d, w) -> {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                }).create();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * A dialog asking for a text in the layout's (first) edit field: OK closes it only when the validator
     * accepts the text. Once closed, the managed dialog dialogId is removed, so the next show builds it anew.
     */
    public static InputValidator.DialogViews createInputDialog(int layoutId, Activity activity, int dialogId,
                                                               String title, String text, String hint,
                                                               InputValidator validator) {
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        EditText editor = findEditText(view);
        return editor != null ? inputDialog(activity, dialogId, title, text, hint, validator, view, editor)
                : createInputDialog(activity, dialogId, title, text, hint, validator);
    }

    /** The same with a plain edit field. */
    public static InputValidator.DialogViews createInputDialog(Activity activity, int dialogId, String title,
                                                               String text, String hint, InputValidator validator) {
        EditText editor = new EditText(activity);
        return inputDialog(activity, dialogId, title, text, hint, validator, editor, editor);
    }

    @SuppressWarnings("deprecation")
    private static InputValidator.DialogViews inputDialog(final Activity activity, final int dialogId, String title,
                                                          String text, String hint, final InputValidator validator,
                                                          View view, final EditText editor) {
        if (text != null) {
            editor.setText(text);
        }
        if (hint != null) {
            editor.setHint(hint);
        }
        final AlertDialog dialog = ViewUtils.createDialogBuilder(activity).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (validator == null || validator.validate(editor.getText().toString())) {
                dialog.dismiss();
            }
        }));
        dialog.setOnDismissListener(di -> activity.removeDialog(dialogId));
        return new InputValidator.DialogViews(dialog, editor);
    }

    /** The keyboard's done/enter on the editor runs the action. */
    public static void setOnEnterAction(Context context, EditText editor, Runnable action) {
        ViewUtils.setEditorAction(context, editor, action);
    }

    public static void setImeActionHandler(Context context, EditText editor, Runnable action) {
        ViewUtils.setEditorAction(context, editor, action);
    }

    // ---------------------------------------------------------------- text

    /**
     * Sets the text with every match of the pattern styled with (copies of) the spans. The search's patterns are
     * lower-cased (QueryContractActivity.createPattern): they match whatever the case, at the text's own places.
     */
    public static void highlight(TextView view, String text, Pattern pattern, Object... spans) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (pattern != null) {
            Matcher m = Pattern.compile(pattern.pattern(), pattern.flags() | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
            while (m.find()) {
                if (m.end() <= m.start()) {
                    continue;
                }
                for (Object span : spans) {
                    Object copy = span instanceof CharacterStyle ? CharacterStyle.wrap((CharacterStyle) span) : span;
                    s.setSpan(copy, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        view.setText(s);
    }
}
