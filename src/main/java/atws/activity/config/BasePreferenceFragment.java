/*
 * Base for preference screens. It keeps the root view for findViewById, and its custom adapter
 * adds dividers and tooltips to each non-group row. While the fragment is resumed, it listens for
 * shared-preference changes, resetting ExceptionFormatter on the "EXTENDED_LOG" and "DEBUG" keys
 * before calling the onPreferencesChanged hook. Each resume also marks read-only text preferences
 * and binds "UPLOAD_LOG". Helpers remove preferences by key at any depth, change titles and fill
 * white-label templates. Lifecycle callbacks are logged through BaseFragment.logState.
 */
package atws.activity.config;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;
import common.ExceptionFormatter;
import common.PreferenceTooltips;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.log.LogUploadHelper;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;

import text.TemplateFormatter;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements ActivityListener {

    /**
     * Null until onCreateView runs, so findViewById must not be called earlier.
     */
    private View m_rootView;

    @Override
    public View findViewById(int id) {
        return m_rootView.findViewById(id);
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return BaseSubscription.EMPTY;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Groups are bound as is. Other rows get a tooltip looked up by the string of
        // preference.getTitle(), but only when tooltips are enabled or the host is LoginOptionsActivity.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                if (!(preference instanceof PreferenceGroup)) {
                    // Every non-group row allows dividers on both sides; group rows keep the
                    // adapter defaults.
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);
                    if (PersistentSettings.instance.isTooltipsEnabled() || getActivity() instanceof LoginOptionsActivity) {
                        if (AppLog.isNotEmpty(preference.getTitle()))
                            ViewUtils.setTooltip(holder.itemView, PreferenceTooltips.tooltips.get(preference.getTitle().toString()));
                    }
                }
            }
        };
    }

    /**
     * Listens to preference changes while the fragment is resumed.
     */
    @Override
    public void onResume() {
        BaseFragment.logState(this, "onResume()");
        super.onResume();
        // The preferences and a fresh listener are fetched on each resume. The listener is kept in
        // a field because SharedPreferences holds registered listeners only weakly.
        m_prefs = getPreferenceManager().getSharedPreferences();
        m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
                if ("EXTENDED_LOG".equals(key) || "DEBUG".equals(key)) {
                    // The reset happens before the subclass hook, so the hook already sees the
                    // reset formatter.
                    ExceptionFormatter.getInstance().reset();
                }
                onPreferencesChanged(key);
            }
        };
        m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);

        // Runs on every resume; applying it again to the same preferences gives the same result.
        processReadOnlyTextPrefs(getPreferenceScreen());

        LogUploadHelper.bind(findPreference("UPLOAD_LOG"), getActivity(), false);
    }

    /**
     * Override this method in order to react to changes while being displayed.
     *
     * @param key preference key
     */
    protected void onPreferencesChanged(String key) {
    }

    @Override
    public void onResultCancel() {
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void onPause() {
        BaseFragment.logState(this, "onPause()");
        super.onPause();
        // The null checks cover a pause that had no matching resume.
        if (m_prefs != null) {
            if (m_prefChangeListener != null) {
                m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
            }
        }
        // Cleared so the next onResume registers a new listener instead of reusing this one.
        m_prefChangeListener = null;
        m_prefs = null;
    }

    /**
     * Removes a preference with a given key.
     */
    public boolean removePreference(String pref) {
        // A null or empty key returns false without searching.
        return AppLog.isNotEmpty(pref)  && removePreference(pref, getPreferenceScreen());
    }

    private static boolean removePreference(String keyToRemove, PreferenceGroup groupToLookFor) {
        boolean preferenceRemoved = false;
        // Depth-first search that stops at the first match; a group whose own key matches is
        // removed together with its children. For example, on screen [X, group G [Y]], removing
        // "Y" skips X, recurses into G, removes Y there and returns true up the chain.
        for (int i = 0; i < groupToLookFor.getPreferenceCount(); i++) {
            Preference p = groupToLookFor.getPreference(i);
            if (AppLog.toStringSafe(p.getKey()).equals(keyToRemove)) {
                preferenceRemoved = groupToLookFor.removePreference(p);
                break;
            } else if (p instanceof PreferenceGroup) {
                // Recursively looking for preference in child groups.
                PreferenceGroup subGroup = (PreferenceGroup) p;
                if (removePreference(keyToRemove, subGroup)) {
                    preferenceRemoved = true;
                    break;
                }
            }
        }
        return preferenceRemoved;
    }

    /**
     * Updates the title of the preference with the given key.
     *
     * @param name
     *            title to be used.
     */
    public void preferenceTitle(String prefKey, String name) {
        // An unknown key leaves every title unchanged.
        Preference pref = getPreferenceManager().findPreference(prefKey);
        if (pref != null) {
            pref.setTitle(name);
        }
    }


    public void applyWhiteLabeledPreference(Preference preference, String... params) {
        // Formats the title with params through TemplateFormatter. Each call reads the
        // current title again.
        preference.setTitle(TemplateFormatter.format(preference.getTitle().toString(), params));
    }

    /**
     * Apply white label text for preference with a given id.
     */
    public void applyWhiteLabeledPreference(CharSequence id, String... params) {
        Preference preference = findPreference(id);
        // Does nothing when no preference has this key.
        if (preference != null) applyWhiteLabeledPreference(preference, params);
    }

    /**
     * Adjusts the text and behavior for readonly text preferences.
     */
    protected static void processReadOnlyTextPrefs(PreferenceGroup grp) {
        for (int i = 0; i < grp.getPreferenceCount(); i++) {
            Preference p = grp.getPreference(i);
            // A non-selectable EditTextPreference shows its text as the summary and is disabled.
            // setShouldDisableView(false) keeps it from being drawn greyed out.
            if (p instanceof EditTextPreference && !p.isSelectable()) {
                p.setSummary(((EditTextPreference) p).getText());
                p.setShouldDisableView(false);
                p.setEnabled(false);
            }
            // Checked separately from the branch above, so every nested group is searched too.
            if (p instanceof PreferenceGroup) {
                processReadOnlyTextPrefs((PreferenceGroup) p);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        BaseFragment.logState(this, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseFragment.logState(this, "onCreateView()");
        m_rootView = super.onCreateView(inflater, container, savedInstanceState);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BaseFragment.logState(this, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        BaseFragment.logState(this, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        BaseFragment.logState(this, "onStart()");
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BaseFragment.logState(this, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        BaseFragment.logState(this, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        BaseFragment.logState(this, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        BaseFragment.logState(this, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        BaseFragment.logState(this, "onDetach()");
        super.onDetach();
    }

    @Override
    public Fragment getFragment() {
        // The fragment acts as its own ActivityListener fragment.
        return this;
    }

    /**
     * These two fields are non-null only between onResume and onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
    private SharedPreferences m_prefs;
}
