/*
 * Builds the PIN-change form: username, password, current, new and repeat PIN inputs, a submit
 * button and a collapsible guidelines section. The open state of the guidelines survives
 * recreation through the saved-state bundle. The repeat field is checked against the new PIN while
 * typing and on focus loss. That check sets m_pinValid, which gates submission. Submitting passes
 * the first four values, without the repeat, to the listener the controller set. Editing a field
 * clears its error, and the controller reports validation errors back through the four Validity
 * methods.
 */
package atws.activity.ibkey.changepin;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.HtmlTagHandler;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.ValidityState;

import text.TemplateFormatter;

/** Fragment representing the logic of PIN change. */
public class IbKeyChangePinFragment extends IbKeyBaseFragment {

    interface PinChangeListener {
        void submitPinChange(String username, String password, String currentPIN, String newPIN);
    }

    /**
     * Set by the controller; submitPinChange calls it with no null check.
     */
    private PinChangeListener m_listener;

    private TextInputLayout m_userNameHolder;
    private TextInputLayout m_passwordHolder;
    private TextInputLayout m_currentPinHolder;
    private TextInputLayout m_newPinHolder;
    private TextInputLayout m_repeatPinHolder;
    private Button m_submitPinButton;
    private View m_content;

    private TextView m_pinGuidelinesText;
    private TextView m_pinGuidelinesTitle;
    private static final String GUIDELINES_OPEN = "guidelines_open";

    /**
     * True only when the last repeat check found the new and repeat PINs equal. It starts false,
     * so a submit before any check only runs that check.
     */
    private boolean m_pinValid = false;
    private boolean m_guidelinesOpen = false;

    public void setOnIbKeyChangePinFragmentListener(PinChangeListener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.ibkey_change_pin_fragment, container, false);

        m_userNameHolder = (TextInputLayout) m_content.findViewById(R.id.username_holder);
        m_passwordHolder = (TextInputLayout) m_content.findViewById(R.id.password_holder);
        m_currentPinHolder = (TextInputLayout) m_content.findViewById(R.id.current_pin_holder);
        m_newPinHolder = (TextInputLayout) m_content.findViewById(R.id.new_pin_holder);
        m_repeatPinHolder = (TextInputLayout) m_content.findViewById(R.id.repeat_pin_holder);
        m_submitPinButton = (Button) m_content.findViewById(R.id.submit_btn);

        m_pinGuidelinesTitle = (TextView) m_content.findViewById(R.id.pin_guidelines_title);
        m_pinGuidelinesText = (TextView) m_content.findViewById(R.id.pin_guidelines_text);

        // The guidelines resource is formatted, preprocessed and parsed as HTML;
        // LinkMovementMethod makes any links in it clickable.
        final String guidelinesText = preprocessHtml(TemplateFormatter.format(ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_CONTENT)));
        m_pinGuidelinesText.setText(Html.fromHtml(guidelinesText, null, HtmlTagHandler.create(getActivity())));
        m_pinGuidelinesText.setMovementMethod(LinkMovementMethod.getInstance());

        // Restores the expanded state on recreation; it defaults to collapsed.
        if (savedInstanceState != null) {
          m_guidelinesOpen = savedInstanceState.getBoolean(GUIDELINES_OPEN, false);
        }
        // The title carries a minus sign (U+2212) when open and "+" when collapsed, matching the
        // labels the click handler sets.
        if (m_guidelinesOpen) {
            m_pinGuidelinesTitle.setText("\u2212 " + ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE));
            m_pinGuidelinesText.setVisibility(View.VISIBLE);
        } else {
            m_pinGuidelinesTitle.setText("+ " + ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE));
            m_pinGuidelinesText.setVisibility(View.GONE);
        }

        m_pinGuidelinesTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_guidelinesOpen) {
                    m_pinGuidelinesTitle.setText("+ " + ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE));
                    m_pinGuidelinesText.setVisibility(View.GONE);
                    m_guidelinesOpen = false;
                } else {
                    m_pinGuidelinesTitle.setText("\u2212 " + ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE));
                    m_pinGuidelinesText.setVisibility(View.VISIBLE);
                    m_guidelinesOpen = true;
                    // Expanding scrolls the title into view so the newly shown text is reachable.
                    ViewUtils.ensureVisible(m_pinGuidelinesTitle);
                }
            }
        });

        // Each input gets input filters from the base fragment; the three PIN fields use the same
        // PIN filter.
        m_userNameHolder.getEditText().setFilters(createUsernameFilter());
        m_passwordHolder.getEditText().setFilters(createPasswordFilter());
        m_currentPinHolder.getEditText().setFilters(createPinFilter());
        m_newPinHolder.getEditText().setFilters(createPinFilter());
        m_repeatPinHolder.getEditText().setFilters(createPinFilter());

        // Losing focus (focus false) checks the repeat as completed, so a partial entry now shows
        // an error; gaining focus checks it as still being typed.
        m_repeatPinHolder.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                validatePinRepeatField(m_newPinHolder.getEditText().getText().toString(),
                        m_repeatPinHolder.getEditText().getText().toString(), !focus);
            }
        });

        // The Enter key on the repeat field submits only while the button is enabled, the same
        // gate a user faces when clicking.
        ConfigItemsHelper.setOnEnterAction(getContext(), m_repeatPinHolder.getEditText(), new Runnable() {
            @Override
            public void run() {
                if (m_submitPinButton.isEnabled()) {
                    submitPinChange();
                }
            }
        });

        m_submitPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPinChange();
            }
        });


        return m_content;
    }

    private void submitPinChange() {
        // Without a matching repeat, the check is re-run as completed so the mismatch is shown
        // instead of submitting.
        if (m_pinValid) {
            if (m_content != null) {
                // The keyboard is hidden before the values are handed to the controller.
                ViewUtils.hideKeyboard(getActivity(), m_content.getWindowToken());
            }
            String username = m_userNameHolder.getEditText().getText().toString();
            String password = m_passwordHolder.getEditText().getText().toString();
            String currentPIN = m_currentPinHolder.getEditText().getText().toString();
            String newPIN = m_newPinHolder.getEditText().getText().toString();
            m_listener.submitPinChange(username, password, currentPIN, newPIN);
        } else {
            validatePinRepeatField(m_newPinHolder.getEditText().getText().toString(), m_repeatPinHolder.getEditText().getText().toString(), true);
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded (outState);
        // Only the guidelines state is saved here; field text is left to the base call and the
        // framework.
        outState.putBoolean(GUIDELINES_OPEN, m_guidelinesOpen);
    }

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Typing in these fields clears any error the controller set on them.
        addClearingTextChangedListener(m_userNameHolder);
        addClearingTextChangedListener(m_passwordHolder);
        addClearingTextChangedListener(m_currentPinHolder);

        m_newPinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changing the new PIN empties the repeat field, which fires the repeat watcher
                // with "". Since any string starts with "", that shows VALID, yet m_pinValid
                // becomes false unless the new PIN is empty too.
                m_repeatPinHolder.getEditText().setText("");
                clearEditTextError(m_newPinHolder);
            }
        });

        m_repeatPinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the repeat as still being typed, so each keystroke updates m_pinValid.
                validatePinRepeatField(m_newPinHolder.getEditText().getText().toString(), s.toString(), false);
            }
        });
    }

    /**
     * The controller passes IbKeyValidationError values here as ValidityState.
     */
    public void usernameValidity(ValidityState error) {
        setEditTextErrorState(m_userNameHolder, error);
    }

    public void passwordValidity(ValidityState error) {
        setEditTextErrorState(m_passwordHolder, error);
    }

    public void currentPinValidity(ValidityState error) {
        setEditTextErrorState(m_currentPinHolder, error);
    }

    public void newPinValidity(ValidityState error) {
        setEditTextErrorState(m_newPinHolder, error);
    }

    // While the repeat field is still being typed, a prefix of the new PIN counts as valid.
    private void validatePinRepeatField(String pin1, String pin2, boolean completed) {
        // Example with new PIN "1234": a repeat of "12" while typing shows VALID as a prefix, but
        // once completed shows ERROR. m_pinValid is false in both cases and true only for "1234".
        m_pinValid = pin1.equals(pin2);
        setEditTextErrorState(m_repeatPinHolder, completed ?
                (m_pinValid ? ValidityState.VALID : ValidityState.ERROR) :
                pin1.startsWith(pin2) ?
                        ValidityState.VALID : ValidityState.ERROR);
    }
}
