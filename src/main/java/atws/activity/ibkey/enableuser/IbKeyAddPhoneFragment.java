/*
 * Collects a country, phone number and phone type, and hands them to a registered listener as an
 * IbKeyPhone. At creation it builds one entry per ISO country code, adding "XK" when it is absent,
 * and sorts the entries by localized display name. That sorted array backs both the autocomplete
 * dropdown and the binary-search lookup that turns typed text back into a code. A text watcher
 * keeps m_localeValid in step with the country field. Activation, from the button or the phone
 * field's keyboard action, goes ahead only when that flag is set, and outside code reports number
 * problems back through phoneNumberValidity.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Spinner;

import utils.AppLog;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activity.ibkey.PhoneNumberFilter;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.table.RowPredicate;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.model.phone.IbKeyPhone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Fragment collecting phone information from the user.
 */
public class IbKeyAddPhoneFragment extends IbKeyBaseFragment {

    /**
     * Bundle key recording whether the country dropdown was open when state was saved.
     */
    private static final String AUTOCOMPELTE_POPUP_SHOWN = "autocompletePopupShown";
    /**
     * Receives the assembled phone; while it is null, activation does nothing beyond showing a
     * country error.
     */
    private PhoneActivationListener m_listener;
    private AutoCompleteTextView m_localeACTV;
    /**
     * True only when the country text matches a known display name exactly, ignoring case;
     * recomputed on every edit.
     */
    private boolean m_localeValid;
    private final CountryValidator m_localeValidator = new CountryValidator();
    private TextInputLayout m_localeIL;
    private TextInputLayout m_phoneNumberIL;
    private Spinner m_phoneTypeSpinner;
    /**
     * Sorted by localized name, case-insensitively; the binary search in searchCountryCode depends
     * on this order.
     */
    private CountryLocale[] m_locales;
    /**
     * Holds the real threshold while it is temporarily raised to Integer.MAX_VALUE during state
     * restoration.
     */
    private int m_localeThreshold; // field to remember default autocomplete completion threshold

    public void setOnIbKeyAddPhoneFragmentListener(PhoneActivationListener listener) {
        m_listener = listener;
    }

    /**
     * Inserts Kosovo if it's missing
     */
    private String[] addKosovoIfMissing(String[] list) {
        // Linear scan; the input array is returned unchanged if the code is already present.
        for (int i = 0; i < list.length; ++i) {
            if ("XK".equals(list[i])) {
                return list;
            }
        }
        // The copy is one slot longer and the code goes at the end; its final position comes from
        // the sort in initLocales.
        list = Arrays.copyOf(list, list.length + 1);
        list[list.length - 1] = "XK";
        return list;
    }

    /**
     * Resolves localized and English names for every code, then sorts so searchCountryCode can
     * binary search by name.
     */
    private void initLocales() {
        String[] codes = addKosovoIfMissing(Locale.getISOCountries());
        m_locales = new CountryLocale[codes.length];
        for (int i = 0; i < codes.length; ++i) {
            m_locales[i] = new CountryLocale(codes[i]);
        }
        Arrays.sort(m_locales);
    }

    /**
     * Looks up by display name only: the probe key has an empty code and is compared through
     * compareNames, so only a case-insensitive exact name returns a code, and a partial name such
     * as a prefix gives null.
     */
    private String searchCountryCode(String name) {
        CountryLocale key = new CountryLocale("", name);
        int i = Arrays.binarySearch(m_locales, key);
        if (i >= 0) return m_locales[i].code;
        return null;
    }

    /**
     * Shared by the button and the phone field's keyboard action; an invalid country shows the
     * error and stops, while a valid country with no listener stops silently.
     */
    private void activationClicked() {
        if (m_listener == null || !m_localeValid) {
            if (!m_localeValid) {
                m_localeIL.setError(ResourceStrings.getString(R.string.IBKEY_INVALID_COUNTRY));
            }
            return;
        }

        // Not null here, because m_localeValid was computed from the same lookup on this text.
        String countryCode = searchCountryCode(m_localeACTV.getText().toString());

        String phoneNumber = m_phoneNumberIL.getEditText().getText().toString();

        // The spinner adapter is filled from IbKeyPhone.PhoneType.values(), so the cast always
        // holds.
        IbKeyPhone.PhoneType phoneType = (IbKeyPhone.PhoneType) m_phoneTypeSpinner.getSelectedItem();

        IbKeyPhone phone = new IbKeyPhone(phoneNumber, countryCode, phoneType);

        m_listener.onPhoneActivation(phone);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // m_locales must exist before onCreateViewGuarded builds the adapter from it.
        initLocales();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_addphone_fragment, container, false);

        m_localeIL = (TextInputLayout) root.findViewById(R.id.localeInputLayout);
        m_localeACTV = (AutoCompleteTextView) m_localeIL.getEditText();
        ArrayList<CountryLocale> localList = new ArrayList<>();
        localList.addAll(Arrays.asList(m_locales));
        CountryAdapter adapter = new CountryAdapter(inflater.getContext(), localList);
        m_localeACTV.setAdapter(adapter);
        m_localeACTV.setValidator(m_localeValidator);
        // Picking a dropdown entry inserts its toString, the localized name, so the recomputed
        // flag becomes true.
        m_localeACTV.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                m_localeValid = m_localeValidator.isValid(s);
            }
        });
        // The error appears only when focus leaves a non-empty, unmatched field; gaining focus or
        // an empty field clears it.
        m_localeACTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !m_localeValid && 0 != m_localeACTV.getText().length()) {
                    m_localeIL.setError(ResourceStrings.getString(R.string.IBKEY_INVALID_COUNTRY));
                } else {
                    clearEditTextError(m_localeIL);
                }
            }
        });

        // When saved state shows the dropdown was closed, the threshold is raised out of reach so
        // filtering on the restored text cannot open it; onViewStateRestoredGuarded puts the saved
        // value back.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN)) {
            m_localeThreshold = m_localeACTV.getThreshold();
            m_localeACTV.setThreshold(Integer.MAX_VALUE);
        }

        m_phoneNumberIL = (TextInputLayout) root.findViewById(R.id.phoneNumberInputLayout);
        m_phoneNumberIL.getEditText().setFilters(new InputFilter[]{new PhoneNumberFilter()});

        m_phoneTypeSpinner = (Spinner) root.findViewById(R.id.phoneTypeSpinner);
        ArrayAdapter<IbKeyPhone.PhoneType> typeAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.simple_spinner_dropdown_item_unified, IbKeyPhone.PhoneType.values());
        m_phoneTypeSpinner.setAdapter(typeAdapter);

        root.findViewById(R.id.activationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationClicked();
            }
        });

        // The keyboard action on the number field submits the same way the button does.
        ConfigItemsHelper.setImeActionHandler(getContext(), m_phoneNumberIL.getEditText(), new Runnable() {
            @Override
            public void run() {
                activationClicked();
            }
        });

        return root;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        // Lets a recreated fragment know whether to suppress the dropdown while restoring.
        outState.putBoolean(AUTOCOMPELTE_POPUP_SHOWN, m_localeACTV.isPopupShowing());
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Same condition as in onCreateViewGuarded, so the threshold is reset only when it was
        // raised there.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN)) {
            // restore default autocomplete threshold
            m_localeACTV.setThreshold(m_localeThreshold);
        }
        addClearingTextChangedListener(m_phoneNumberIL);
    }

    /**
     * Shows the given text as the number field's error; null clears it, as
     * TextInputLayout.setError does.
     */
    public void phoneNumberValidity(String code) {
        m_phoneNumberIL.setError(code);
    }

    @Override
    protected int getSoftInputMode() {
        // Asks for the soft keyboard to be shown when the fragment appears.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    /**
     * Country code with its localized and English names; ordering compares only the localized
     * name, ignoring case.
     */
    private static class CountryLocale implements Comparable<CountryLocale> {
        String code;
        String name;
        String englishName;

        @Override
        public int compareTo(CountryLocale another) {
            return compareNames(another);
        }

        /**
         * Search-key form: englishName stays null, which compareTo never reads.
         */
        CountryLocale(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * A country-only Locale supplies the name in the default language and in English; the
         * dropdown filter matches against both.
         */
        CountryLocale(String code) {
            this.code = code;
            Locale locale = new Locale("", code);
            name = locale.getDisplayCountry();
            englishName = locale.getDisplayCountry(Locale.ENGLISH);
        }

        @Override
        public String toString() {
            return name;
        }

        public int compareNames(CountryLocale other) {
            return name.compareToIgnoreCase(other.name);
        }
    }

    /**
     * Filtered view of the countries: each filter run replaces items, while allItems keeps the
     * full copy made at construction.
     */
    private static class CountryAdapter extends ArrayAdapter<CountryLocale> {
        private final ArrayList<CountryLocale> allItems;
        private ArrayList<CountryLocale> items;
        private CountryFilter filter;

        /**
         * Reads from the filtered list, so positions agree with getCount.
         */
        public CountryLocale getItem(int i) {
            return getItemAt(i);
        }

        private CountryAdapter(Context context, ArrayList<CountryLocale> items) {
            super(context, R.layout.simple_spinner_dropdown_item_unified, items);
            this.items = items;
            allItems = new ArrayList<>(this.items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public CountryLocale getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) filter = new CountryFilter();
            return filter;
        }

        private class CountryFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Empty input yields a copy of the full list.
                if (AppLog.isEmpty(constraint)) {
                    ArrayList<CountryLocale> t = new ArrayList<>(allItems);
                    results.values = t;
                    results.count = t.size();
                } else {
                    // Lowercased and stripped of leading whitespace only, so trailing spaces still
                    // take part in matching; "  an" becomes "an".
                    final String prefix = trimLeadingWhitespace(constraint.toString().toLowerCase());

                    ArrayList<CountryLocale> matchValues = new ArrayList<>();

                    RowPredicate<String> prefixPredicate = new RowPredicate<String>() {
                        @Override
                        public boolean accept(String countryName) {
                            return matchesPrefix(countryName);
                        }

                        public boolean matchesPrefix(String countryName) {
                            return countryName.startsWith(prefix);
                        }
                    };

                    // Two passes over the sorted list: first names that start with the text, then
                    // names containing it elsewhere. For "an", entries beginning with "an" come
                    // first, then those with "an" inside, in list order within each group.
                    for (CountryLocale countryLocale : allItems) {
                        addMatching(matchValues, countryLocale, prefixPredicate);
                    }
                    RowPredicate<String> containsPredicate = new RowPredicate<String>() {
                        @Override
                        public boolean accept(String value) {
                            return matchesContains(value);
                        }

                        public boolean matchesContains(String countryName) {
                            return countryName.contains(prefix);
                        }
                    };
                    for (CountryLocale countryLocale : allItems) {
                        addMatching(matchValues, countryLocale, containsPredicate);
                    }
                    results.values = matchValues;
                    results.count = matchValues.size();
                }
                return results;
            }

            /**
             * Tests the localized name, then the English name, both lowercased; the contains check
             * stops an entry being added twice across both names or both passes.
             */
            private void addMatching(ArrayList<CountryLocale> matchValues, CountryLocale item, RowPredicate<String> predicate) {
                String name = item.name.toLowerCase();
                if (predicate.accept(name) && !matchValues.contains(item)) {
                    matchValues.add(item);
                }

                name = item.englishName.toLowerCase();
                if (predicate.accept(name) && !matchValues.contains(item)) {
                    matchValues.add(item);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result becomes an empty list, so getCount never sees null.
                items = (ArrayList<CountryLocale>) (results.values != null ? results.values : new ArrayList<>());
                // Non-empty results refresh the dropdown; an empty result invalidates the data set
                // instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            /**
             * Treats every character up to the space code, control characters included, as
             * whitespace, like String.trim but on the left only.
             */
            private String trimLeadingWhitespace(String str) {
                int len = str.length();
                int st = 0;

                while ((st < len) && (str.charAt(st) <= ' ')) {
                    st++;
                }
                return ((st > 0) ? str.substring(st, str.length()) : str);
            }
        }
    }

    /**
     * Text is valid exactly when searchCountryCode finds a name match in the fragment's sorted
     * list.
     */
    private class CountryValidator implements AutoCompleteTextView.Validator {

        @Override
        public boolean isValid(CharSequence text) {
            return searchCountryCode(text.toString()) != null;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Returns the text unchanged, so validation never rewrites what the user typed.
            return invalidText;
        }
    }

    /**
     * Implemented by the host to receive the completed phone.
     */
    interface PhoneActivationListener {
        void onPhoneActivation(IbKeyPhone phone);
    }
}
