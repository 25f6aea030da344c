/*
 * Gives the authenticator's screens their shared plumbing: onResumeGuarded applies each subclass's
 * hooks for the options menu, soft input mode and activity title, and the title comes from an int
 * argument that createBundle stores. Factory methods build input filters for PIN, username and
 * password fields. TextInputLayout helpers show or clear validation errors, and a listener clears
 * a field's error as the user types. Text helpers turn plain line breaks into HTML breaks and make
 * links in the result tappable.
 */
package atws.activity.ibkey;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.resources.ResourceStrings;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.ValidityState;

/**
 * Base of the authenticator's screens: input error states, the PIN input filter and HTML texts.
 */
public abstract class IbKeyBaseFragment extends BaseFragment<BaseSubscription<?>> {
    /**
     * Argument key of the title resource id; IbKeyFragmentController also writes it into alert and
     * PIN fragments' arguments, where 0 means keep the current title.
     */
    protected static final String TITLE = "atws.ibkey.title";

    /** Arguments holding the screen's title. */
    public static Bundle createBundle(int titleId) {
        Bundle bundle = new Bundle();
        bundle.putInt(TITLE, titleId);
        return bundle;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    /** The activity's title while this screen shows, 0 to keep it. */
    protected int getTitleTextResId() {
        // Missing arguments and a missing key both give 0, which getTitleText maps to null so
        // onResumeGuarded leaves the activity's title as it is.
        return getArguments() == null ? 0 : getArguments().getInt(TITLE, 0);
    }

    protected CharSequence getTitleText() {
        int titleId = getTitleTextResId();
        return titleId == 0 ? null : getString(titleId);
    }

    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /** The screen offers the activity's menu. */
    protected boolean needOverflowMenu() {
        return false;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume, so the menu matches this screen again after another screen was
        // shown.
        setHasOptionsMenu(needOverflowMenu());
        // Resize by default, so the focused field stays above the keyboard; subclasses change this
        // through getSoftInputMode.
        getActivity().getWindow().setSoftInputMode(getSoftInputMode());
        CharSequence title = getTitleText();
        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    /** Digits only, at most the PIN's maximal length. */
    protected InputFilter[] createPinFilter() {
        // Filters run in array order: the length limit trims first, then non-digits are dropped.
        return new InputFilter[]{new InputFilter.LengthFilter(IbKeyValidator.PIN_MAX), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder digits = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (Character.isDigit(source.charAt(i))) {
                        digits.append(source.charAt(i));
                    }
                }
                // Null accepts the typed text unchanged; for example, pasting "12a3" returns
                // "123", and typing "5" returns null.
                return digits.length() == end - start ? null : digits;
            }
        }};
    }

    /** No spaces, at most 64 characters. */
    protected InputFilter[] createUsernameFilter() {
        return new InputFilter[]{new InputFilter.LengthFilter(64), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                // Removes every whitespace character, including tabs and line breaks, so "john
                // doe" becomes "johndoe".
                String kept = text.replaceAll("\\s", "");
                return kept.length() == text.length() ? null : kept;
            }
        }};
    }

    /** At most 64 characters. */
    protected InputFilter[] createPasswordFilter() {
        return new InputFilter[]{new InputFilter.LengthFilter(64)};
    }

    /** Typing into the field clears its error. */
    protected void addClearingTextChangedListener(final TextInputLayout holder) {
        EditText edit = holder.getEditText();
        if (edit != null) {
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires on any change, including one made by setText, so filling a field in
                    // code also clears its error.
                    clearEditTextError(holder);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    protected void clearEditTextError(TextInputLayout holder) {
        holder.setError(null);
        // Disabling the error also removes the space reserved for it below the field.
        holder.setErrorEnabled(false);
    }

    /** Shows the field's state: nothing when valid, else its error text (or just the error mark). */
    protected void setEditTextErrorState(TextInputLayout holder, ValidityState state) {
        // A null state counts as valid.
        if (state == null || state.isValid()) {
            clearEditTextError(holder);
        } else {
            String message = state.errorMessage();
            holder.setErrorEnabled(true);
            // A single space keeps the field marked as in error without showing text when the
            // state carries no message, since a null error would clear the mark.
            holder.setError(message == null ? " " : message);
        }
    }

    /** Plain text line breaks become HTML ones. */
    protected String preprocessHtml(String text) {
        // CRLF is replaced first, so "a\r\nb" becomes "a<br>b" with no stray carriage return; null
        // gives an empty string.
        return text == null ? "" : text.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    protected void preprocessHtmlAndSetText(TextView textView, String text) {
        textView.setText(Html.fromHtml(preprocessHtml(text)));
        // Without this movement method, links from the HTML are drawn but do not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void preprocessHtmlAndSetText(TextView textView, int textId) {
        preprocessHtmlAndSetText(textView, ResourceStrings.getString(textId));
    }
}
