/*
 * Decides which locale the app runs in and lets the user change it. initLanguage must run first:
 * it records the system locale, reads the stored language setting and, when that setting names a
 * supported entry other than the system one, sets overrideLocale and pushes it into
 * Locale.getDefault and the Resources configuration. The query methods getLanguageCode, isRtl,
 * isRtlUnsupported and isChineseOrJapanese read overrideLocale when set and otherwise the recorded
 * system locale. The preference setup methods and LanguageDialog show the shared languageItems
 * list, whose display names and codes line up by index. The dialog only stores the new code, then
 * asks the user to restart.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import utils.AppLog;
import common.Lists;

import atws.shared.AppResources;
import atws.shared.app.DeviceInfo;
import atws.shared.resources.ResourceStrings;
import atws.shared.persistent.PersistentSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    // can be null for default locale
    public static Locale overrideLocale;

    /**
     * Device locale captured by initLanguage before any override is applied. It stays null until
     * then, and the locale queries fall back to it whenever overrideLocale is null.
     */
    private static Locale systemLocale;

    /**
     * Kept as a field so initLanguage can force English when languages are disabled. The same
     * instance sits in the list, so its stored code is "en".
     */
    private static final LanguageItem englishItem = new LanguageItem(Locale.ENGLISH);

    /**
     * Cached answer of isRtl, where null means not yet computed. Only initLanguage clears it, so a
     * locale change after the first isRtl call is not seen until the next initLanguage.
     */
    private static Boolean rtlCache = null;

    /**
     * Order matters. Index 0 is the system-default entry with code "*". The dialog and the list
     * preferences use positions in this list as choice indexes, so getLanguageNames()[i] and
     * getLanguageCodes()[i] describe the same entry.
     */
    private static final List<LanguageItem> languageItems = new ArrayList<LanguageItem>(Arrays.asList(
            new LanguageItem(), // default
            englishItem, // #1
            new LanguageItem(Locale.GERMAN),
            new LanguageItem("es"),
            new LanguageItem(Locale.FRENCH),
            new LanguageItem(Locale.ITALIAN),
            new LanguageItem("ru"),
            new LanguageItem("nl"),
            new LanguageItem("tr"),
            new LanguageItem(Locale.SIMPLIFIED_CHINESE),
            new LanguageItem(Locale.TRADITIONAL_CHINESE),
            new LanguageItem(Locale.JAPANESE)
    ));

    static {
        // The two right-to-left entries are added only when DeviceInfo reports the simulator
        // active. Otherwise the list holds no RTL language, and isRtlUnsupported reports every RTL
        // locale as unsupported.
        if (DeviceInfo.isSimulatorActive()) {
            languageItems.add(new LanguageItem("iw")); // hebrew
            languageItems.add(new LanguageItem("ar"));
        }
    }

    /**
     * One selectable language. A null locale stands for the system default, with language "*" and
     * no country.
     */
    private static class LanguageItem {

        public Locale getLocale() {
            return locale;
        }

        private final String language;
        private final String displayName;
        private final String country;

        private final Locale locale;

        public String getDisplayName() {
            return displayName;
        }

        public String getLanguage() {
            return language;
        }

        public LanguageItem() {
            this((Locale) null);
        }

        public LanguageItem(String lang) {
            this(new Locale(lang));
        }

        public LanguageItem(Locale locale) {
            this.locale = locale;

            if (locale == null) {
                language = "*";
                displayName = "System default";
                country = null;
            } else {
                language = locale.getLanguage();
                country = locale.getCountry();

                // The name is written in the locale's own language, and its first letter is then
                // uppercased. For example, "français" becomes "Français".
                final String displayNameImpl = locale.getDisplayName(locale);
                displayName = Character.toUpperCase(displayNameImpl.charAt(0)) + displayNameImpl.substring(1);
            }
        }

        public String getLanguageCode() {
            return buildLanguageCode(language, country);
        }

        /**
         * Joins language and country with an underscore and drops the country when it is empty.
         * Locale.SIMPLIFIED_CHINESE gives "zh_CN", Locale.GERMAN gives "de", and the default item
         * gives "*". These strings are what is stored as the user language and what initLanguage
         * compares against.
         */
        public static String buildLanguageCode(String language, String country) {
            return language + (!AppLog.isEmpty(country) ? "_" + country : "");
        }

        @Override
        public String toString() {
            return "LanguageItem[language=" + language + ", country=" + country + ", displayName=" + displayName + "]";
        }
    }


    /**
     * Builds the AlertDialog immediately, so show and close can be called on the result. Both of
     * them use the created dialog.
     */
    public static LanguageDialog createLanguageDialog(Activity activity) {
        final LanguageDialog languageDailog = new LanguageDialog(activity);
        languageDailog.createDialog();
        return languageDailog;
    }

    /**
     * Names come out in list order, so position i matches code i from getLanguageCodes.
     */
    protected static String[] getLanguageNames() {
        final int cnt = languageItems.size();
        final String[] languageNames = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            languageNames[i] = languageItems.get(i).getDisplayName();
        }
        return languageNames;
    }

    protected static String[] getLanguageCodes() {
        final int cnt = languageItems.size();
        final String[] codes = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            codes[i] = languageItems.get(i).getLanguageCode();
        }
        return codes;
    }

    /**
     * Fills the preference with display names as entries and codes as values, then selects the
     * stored user language. When the stored code is not in the list, it falls back to index 0, the
     * system default. The chosen display name becomes the summary and is also returned.
     */
    public static String setupListPreference(ListPreference mPrefs) {
        String[] languages = LanguageManager.getLanguageNames();
        mPrefs.setEntries(languages);
        final String[] languageCodes = LanguageManager.getLanguageCodes();
        mPrefs.setEntryValues(languageCodes);
        int idx = Lists.indexOf(languageCodes, PersistentSettings.instance.getUserLanguage());
        if (idx < 0) { // use default
            idx = 0;
        }
        mPrefs.setValueIndex(idx);
        final String valueName = languages[idx];
        mPrefs.setSummary(valueName);
        return valueName;
    }

    /**
     * Same steps as the overload above, for the androidx ListPreference type.
     */
    public static String setupListPreference(androidx.preference.ListPreference mPrefs) {
        String[] languages = LanguageManager.getLanguageNames();
        mPrefs.setEntries(languages);
        final String[] languageCodes = LanguageManager.getLanguageCodes();
        mPrefs.setEntryValues(languageCodes);
        int idx = Lists.indexOf(languageCodes, PersistentSettings.instance.getUserLanguage());
        if (idx < 0) { // use default
            idx = 0;
        }
        mPrefs.setValueIndex(idx);
        final String valueName = languages[idx];
        mPrefs.setSummary(valueName);
        return valueName;
    }

    /**
     * Dialog to select the user language.
     */
    public static class LanguageDialog extends AlertDialog.Builder {
        /**
         * Set by selectLanguage and cleared by close. close therefore dismisses a restart prompt
         * only while one is still referenced.
         */
        private RestartNeededDialog restartDialog;
        /**
         * Assigned only by createDialog. show and close both use it, so createDialog must run
         * first.
         */
        private AlertDialog dialog;

        public LanguageDialog(final Context context) {
            super(context);
            setTitle(AppResources.StringKey.LANGUAGE);
            final String userLanguage = PersistentSettings.instance.getUserLanguage();

            // The stored code picks the preselected row. A code not in the list, or no stored code
            // at all, preselects the system-default row.
            int idx = Lists.indexOf(getLanguageCodes(), userLanguage);
            if (idx < 0) {
                // use default
                idx = 0;
            }
            setSingleChoiceItems(getLanguageNames(), idx, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index. It is valid for languageItems because the rows were
                    // built from the same list in the same order.
                    selectLanguageAt(context, which);
                }
            });
            setNegativeButton(AppResources.StringKey.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        /**
         * Dismisses the language dialog and, if one was shown, the restart prompt, then drops that
         * reference.
         */
        public void close() {
            dialog.dismiss();
            if (restartDialog != null) {
                restartDialog.dismissDialog();
                restartDialog = null;
            }
        }

        public AlertDialog createDialog() {
            dialog = create();
            return dialog;
        }

        /** Shows the dialog createDialog made. */
        @Override
        public AlertDialog show() {
            dialog.show();
            return dialog;
        }

        private void selectLanguageAt(Context context, int languageIdx) {
            final LanguageItem item = languageItems.get(languageIdx);
            selectLanguage(context, item.getLanguageCode(), item.getDisplayName());
        }

        /**
         * The new code is saved before the user answers the restart prompt, so it applies at the
         * next initLanguage even if the prompt is never confirmed. Confirming closes both dialogs;
         * until then the language dialog stays open.
         */
        public void selectLanguage(Context context, final String languageAndCountry, String name) {
            AppLog.log("User selected: languageAndCountry = " + languageAndCountry + ", name=" + name, true);

            PersistentSettings.instance.setUserLanguage(languageAndCountry);
            restartDialog = new RestartNeededDialog(context, name) {
                @Override
                public void onRestartConfirmed() {
                    dismissDialog();
                    close();
                }
            };
            restartDialog.createDialog().show();
        }
    }

    /**
     * Class used to ask user to restart the app to apply new language settings.
     */
    public static abstract class RestartNeededDialog extends AlertDialog.Builder {
        private AlertDialog dialog;

        public RestartNeededDialog(Context context, String name) {
            super(context);
            setTitle(AppResources.StringKey.NEW_LANGUAGE);
            // The message template receives the chosen display name as its single argument.
            setMessage(ResourceStrings.getString(AppResources.StringKey.NEW_LANGUAGE_NEED_RESTART, new Object[]{name}));

            setPositiveButton(AppResources.StringKey.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onRestartConfirmed();
                }
            });
        }

        /**
         * Requires createDialog to have run, since dialog is set only there.
         */
        public void dismissDialog() {
            dialog.dismiss();
        }

        public Dialog createDialog() {
            dialog = create();
            return dialog;
        }

        /**
         * Called when the user presses OK. The subclass decides what to close.
         */
        public abstract void onRestartConfirmed();
    }

    /**
     * Only Chinese keeps the country, so the two Chinese entries give "zh_CN" and "zh_TW" while
     * German gives "de". The override is used when set, and otherwise systemLocale, which
     * initLanguage must have assigned.
     */
    public static String getLanguageCode() {
        final Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
        final String userLang = locale.getLanguage();
        return AppLog.areEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), userLang)
                ? (userLang + "_" + locale.getCountry())
                : userLang;
    }

    // stores the item's code as user language and applies its locale
    private static Locale applyLanguageItem(Context context, LanguageItem item) {
        final String code = item.getLanguageCode();
        PersistentSettings.instance.setUserLanguage(code);
        Locale locale = item.getLocale();
        applyLocaleConfig(context, locale);
        return locale;
    }

    /**
     * Re-applies the override if one is set. Otherwise it switches to English only when the
     * effective locale is right-to-left and not in the list, and leaves the configuration alone in
     * every other case.
     */
    public static void applySavedLocale(Context context) {
        if (overrideLocale != null) {
            applyLocaleConfig(context, overrideLocale);
        } else if (isRtlUnsupported()) {
            applyLocaleConfig(context, Locale.ENGLISH);
        }
    }

    /**
     * Runs only on API 24 and above. The application context and the given context each get the
     * saved locale, application first.
     */
    public static void applyLocaleOnStart(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            applySavedLocale(context.getApplicationContext());
            applySavedLocale(context);
        }
    }

    /**
     * Compares the language only, so both Chinese entries and Japanese return true.
     */
    public static boolean isChineseOrJapanese() {
        final Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
        final String userLang = locale.getLanguage();
        return AppLog.areEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), userLang)
                || AppLog.areEqual(Locale.JAPANESE.getLanguage(), userLang);
    }

    public static boolean isRtlUnsupported() {
        final Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
        // A left-to-right locale is never unsupported. A right-to-left one counts as supported
        // only if some list entry has the same language; for example, "ar" is supported only when
        // the simulator entries were added.
        final int layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale);
        if (layoutDirection != View.LAYOUT_DIRECTION_RTL) {
            return false;
        }

        boolean supported = false;
        for (int i = 0, cnt = languageItems.size(); i < cnt; i++) {
            if (AppLog.areEqual(languageItems.get(i).getLanguage(), locale.getLanguage())) {
                supported = true;
                break;
            }
        }

        return !supported;
    }

    /**
     * Returns true for every RTL locale, such as "iw" or "ar". Any LTR language gives false.
     */
    public static boolean isRtl() {
        // Computed from the effective locale's layout direction on the first call only; later
        // calls return the cached value.
        if (rtlCache == null) {
            final Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
            final String userLang = locale.getLanguage();
            final int layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale);
            rtlCache = layoutDirection == View.LAYOUT_DIRECTION_RTL
                    || (layoutDirection == View.LAYOUT_DIRECTION_RTL && AppLog.areEqual("iw", userLang));
        }
        return rtlCache;
    }

    /**
     * A failure in Locale.setDefault is logged and does not stop the Resources update. The
     * configuration object from getConfiguration is changed in place, with both locale and layout
     * direction set, then passed to updateConfiguration with no new display metrics.
     */
    private static void applyLocaleConfig(Context context, Locale locale) {
        try {
            Locale.setDefault(locale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + locale + ") error: " + e, e);
        }

        final Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);

        //noinspection deprecation
        resources.updateConfiguration(config, null);
    }

    public static void initLanguage(Context context) {
        rtlCache = null;
        // Read before anything below calls applyLocaleConfig, which changes Locale.getDefault.
        // Reading it later would record the override instead of the device locale.
        systemLocale = Locale.getDefault();
        // Cleared on each call, so an earlier override does not survive when the setting now asks
        // for the default.
        overrideLocale = null;
        final String systemLanguage = LanguageItem.buildLanguageCode(systemLocale.getLanguage(), systemLocale.getCountry());

        final boolean languageEnabled = PersistentSettings.instance.isLanguageEnabled();
        final String configLanguage = PersistentSettings.instance.getUserLanguage();
        Log.d("aTws", "system Locale: " + systemLocale
                + ", system language=" + systemLanguage
                + ", languageEnabled: " + languageEnabled
                + ", config language: " + configLanguage
        );

        if (!languageEnabled) {
            // With languages disabled, English is forced and "en" is written back as the user
            // language, whatever was stored.
            overrideLocale = applyLanguageItem(context, englishItem);
            Log.d("aTws", " lang disabled - used EN language");
            return;
        }

        if (AppLog.isEmpty(configLanguage)) {
            // empty setting is stored as '*' (system default)
            PersistentSettings.instance.setUserLanguage("*");
        } else {
            if (AppLog.areEqual(configLanguage, "*")) {
                Log.d("aTws", "configured to use system language");
                // default
            } else if (AppLog.areEqual(systemLanguage, configLanguage)) {
                Log.d("aTws", "configured language equals to system language");
                // default
            } else {
                // Example: a system locale of "de_DE" and a setting of "de" differ, so the loop
                // finds the German entry with code "de" and overrides with Locale.GERMAN. A
                // setting that matches no entry leaves overrideLocale null and the stored value
                // unchanged.
                Log.d("aTws", "configured language (" + configLanguage + ") differs to system language (" + systemLanguage + ")");

                // skip the system default item (index 0)
                for (int i = 1, cnt = languageItems.size(); i < cnt; i++) {
                    final LanguageItem item = languageItems.get(i);
                    if (AppLog.areEqual(item.getLanguageCode(), configLanguage)) {
                        Log.d("aTws", " got supported language, setting language " + item + " ...");
                        overrideLocale = applyLanguageItem(context, item);
                        break;
                    }
                }
            }
        }
    }
}
