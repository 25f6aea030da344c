/*
 * Lets the user enter a PIN, plus an optional activation code and an optional repeated PIN, then
 * passes the code and PIN to a listener. The arguments Bundle from createBundle decides which
 * fields, note and guidelines appear. In enhanced mode m_pinValid tracks whether the repeat equals
 * the PIN and gates submission; otherwise it stays true. Field errors arrive from outside through
 * setActivationCodeValidity and setPinValidity, and watchers added after view-state restore clear
 * them on later edits.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import com.ib.ibkey.ValidityState;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;
import atws.config.ConfigItemsHelper;
import text.TemplateFormatter;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IbKeyValidationError;

/**
 * UI fragment for PIN input.
 */
public class IbKeyEnableUserActivationFragment extends IbKeyBaseFragment {
    /**
     * Saved-state key for whether the guidelines are expanded; the keys that follow are argument
     * keys written by createBundle.
     */
    private static final String GUIDELINES_OPEN = "guidelines_open";
    private static final String ACTIVATION_CODE = "activationCode";
    private static final String ENHANCED_PIN = "enhancedPin";
    private static final String ACTION_TEXT = "actionText";
    private static final String PIN_GUIDELINES_TEXT = "pinGuidelinesText";
    private static final String NOTE_TEXT = "noteText";
    private PinActivationListener m_listener;
    private TextInputLayout m_activationCodeHolder;
    private View m_content;
    private TextInputLayout m_pinHolder;
    private TextInputLayout m_repeatPinHolder;
    /**
     * Gates onActivate: set true once when there is no repeat field; in enhanced mode it is true
     * only while both PIN fields hold equal text.
     */
    private boolean m_pinValid;
    private View m_activationCodeHint;
    private View m_pinHint;
    private Button m_actionBtn;
    private TextView m_helpTitleTV;
    private TextView m_helpTV;
    private String m_helpTitleTextOpened;
    private String m_helpTitleTextClosed;
    /**
     * Expanded state of the guidelines, saved across recreation.
     */
    private boolean m_guidelinesOpen = false;
    /**
     * Guidelines string resource; 0 hides both the guidelines title and the guidelines text.
     */
    private int m_helpTextId;

    public void setOnIbKeyEnableUserActivationFragmentListener(PinActivationListener listener) {
        m_listener = listener;
    }

    /**
     * Short form with no repeat field and no guidelines.
     */
    public static Bundle createBundle(int title, boolean acCode, int actionText, int noteText) {
        return createBundle(title, acCode, false, actionText, 0, noteText);
    }

    /**
     * pinGuidelinesText and noteText of 0 mean none; actionText becomes the button label.
     */
    public static Bundle createBundle(int title, boolean acCode, boolean enhancedPin, int actionText, int pinGuidelinesText, int noteText) {
        Bundle b = IbKeyBaseFragment.createBundle(title);
        b.putBoolean(ACTIVATION_CODE, acCode);
        b.putBoolean(ENHANCED_PIN, enhancedPin);
        b.putInt(ACTION_TEXT, actionText);
        b.putInt(PIN_GUIDELINES_TEXT, pinGuidelinesText);
        b.putInt(NOTE_TEXT, noteText);
        return b;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Bundle args = getArguments();
        // Read at creation because the two title strings depend on it and are needed when the view
        // is built.
        m_helpTextId = args.getInt(PIN_GUIDELINES_TEXT, 0);
        if (m_helpTextId != 0) {
            String helpTitleText = ResourceStrings.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE);
            // The title gets a minus-sign prefix when expanded and a plus prefix when collapsed.
            m_helpTitleTextOpened = "\u2212 " + helpTitleText;
            m_helpTitleTextClosed = "+ " + helpTitleText;
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.ibkey_enable_user_activation_fragment, container, false);

        TextView titleTV = (TextView) m_content.findViewById(R.id.titleTextView);
        m_activationCodeHolder = (TextInputLayout) m_content.findViewById(R.id.activation_code_holder);
        m_activationCodeHint = m_content.findViewById(R.id.activation_code_hint);
        m_pinHolder = (TextInputLayout) m_content.findViewById(R.id.pin_holder);
        m_pinHint = m_content.findViewById(R.id.pin_hint);
        m_repeatPinHolder = (TextInputLayout) m_content.findViewById(R.id.repeat_pin_holder);
        m_actionBtn = (Button) m_content.findViewById(R.id.actionButton);
        m_helpTitleTV = (TextView) m_content.findViewById(R.id.pin_guidelines_title);
        m_helpTV = (TextView) m_content.findViewById(R.id.pin_guidelines_text);
        TextView noteTV = (TextView) m_content.findViewById(R.id.note_text);

        Bundle args = getArguments();
        // With an activation code the hint shows only while that field has focus; otherwise the
        // field is hidden, though onActivate still reads its text.
        if (args.getBoolean(ACTIVATION_CODE)) {
            titleTV.setText(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN_SMS);
            m_activationCodeHolder.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ViewUtils.setVisible(m_activationCodeHint, hasFocus);
                }
            });
        } else {
            titleTV.setText(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN);
            m_activationCodeHolder.setVisibility(View.GONE);
        }

        final EditText pinEdit = m_pinHolder.getEditText();
        final EditText repeatPinEdit = m_repeatPinHolder.getEditText();

        pinEdit.setFilters(createPinFilter());
        pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ViewUtils.setVisible(m_pinHint, hasFocus);
            }
        });

        // Enhanced PIN: the repeat field gets the same filter, is checked on every edit and on
        // every focus change, and its keyboard action submits.
        if (args.getBoolean(ENHANCED_PIN)) {
            repeatPinEdit.setFilters(createPinFilter());
            repeatPinEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Partial check while typing, so a correct beginning of the PIN is not
                    // flagged.
                    validatePinRepeatField(pinEdit.getText().toString(), s.toString(), false);
                }
            });
            repeatPinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A full match is required once focus leaves; on gaining focus only the prefix
                    // check applies.
                    validatePinRepeatField(pinEdit.getText().toString(), repeatPinEdit.getText().toString(), !hasFocus);
                }
            });
            ConfigItemsHelper.setImeActionHandler(getContext(), repeatPinEdit, new Runnable() {
                @Override
                public void run() {
                    onActivate();
                }
            });
        } else {
            // With no repeat field nothing can make the PIN invalid, and the PIN field's keyboard
            // action submits instead.
            m_repeatPinHolder.setVisibility(View.GONE);
            m_pinValid = true;
            // Clears only the action bits of the existing IME options and sets SEND, keeping every
            // other flag.
            pinEdit.setImeOptions(EditorInfo.IME_ACTION_SEND | (pinEdit.getImeOptions() & ~EditorInfo.IME_MASK_ACTION));
            ConfigItemsHelper.setImeActionHandler(getContext(), pinEdit, new Runnable() {
                @Override
                public void run() {
                    onActivate();
                }
            });
        }

        int noteTextId = args.getInt(NOTE_TEXT, 0);
        boolean isStreamline = IbKeyEnableUserActivity.isStreamlineMode(getActivity());
        // No note id in streamline mode gives the default note with a ${keyApp} placeholder, a
        // note id shows that text, and otherwise the note is hidden.
        if (noteTextId == 0 && isStreamline) {
            String template = ResourceStrings.getString(R.string.IBKEY_PIN_NOTE ,
                    "${keyApp}");
            preprocessHtmlAndSetText(noteTV, template);
        } else if (noteTextId != 0) {
            preprocessHtmlAndSetText(noteTV, noteTextId);
        } else {
            noteTV.setVisibility(View.GONE);
        }

        if (m_helpTextId == 0) {
            m_helpTitleTV.setVisibility(View.GONE);
            m_helpTV.setVisibility(View.GONE);
        } else {
            // Passed through TemplateFormatter and HTML preprocessing; the movement method makes
            // the links clickable.
            String commonUrl = TemplateFormatter.format(ResourceStrings.getString(m_helpTextId));
            preprocessHtmlAndSetText(m_helpTV, commonUrl);
            m_helpTV.setMovementMethod(LinkMovementMethod.getInstance());

            // Restores the expanded state; without saved state the field keeps its current value.
            if (null != savedInstanceState) {
                m_guidelinesOpen = savedInstanceState.getBoolean(GUIDELINES_OPEN, false);
            }
            if (m_guidelinesOpen) {
                m_helpTitleTV.setText(m_helpTitleTextOpened);
                m_helpTV.setVisibility(View.VISIBLE);
            } else {
                m_helpTitleTV.setText(m_helpTitleTextClosed);
                m_helpTV.setVisibility(View.GONE);
            }
            // Each tap swaps the title text, shows or hides the guidelines and records the new
            // state for saving.
            m_helpTitleTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (m_guidelinesOpen) {
                        m_helpTitleTV.setText(m_helpTitleTextClosed);
                        m_helpTV.setVisibility(View.GONE);
                        m_guidelinesOpen = false;
                    } else {
                        m_helpTitleTV.setText(m_helpTitleTextOpened);
                        m_helpTV.setVisibility(View.VISIBLE);
                        ViewUtils.ensureVisible(m_helpTitleTV);
                        m_guidelinesOpen = true;
                    }
                }
            });
        }

        int actionTextId = args.getInt(ACTION_TEXT, 0);
        m_actionBtn.setText(actionTextId);

        m_actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivate();
            }
        });

        return m_content;
    }

    /**
     * Submits when m_pinValid holds; otherwise flags the repeat field and sends nothing.
     */
    private void onActivate() {
        if (m_pinValid) {
            String acCode = m_activationCodeHolder.getEditText().getText().toString();
            String pin = m_pinHolder.getEditText().getText().toString();
            m_listener.onPinSubmitted(acCode, pin);
        } else {
            setEditTextErrorState(m_repeatPinHolder, ValidityState.ERROR);
        }
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Attached here, after view-state restore, so these watchers react only to later edits.
        if (getArguments().getBoolean(ACTIVATION_CODE)) {
            m_activationCodeHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setEditTextErrorState(m_activationCodeHolder, ValidityState.VALID);
                }
            });
        }

        m_pinHolder.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any PIN edit clears the PIN error and empties the repeat field. In enhanced mode
                // that re-runs the repeat check with "", which shows valid and enables the button
                // but leaves m_pinValid false unless the PIN is empty too.
                setEditTextErrorState(m_pinHolder, ValidityState.VALID);
                m_repeatPinHolder.getEditText().setText("");
            }
        });
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(GUIDELINES_OPEN, m_guidelinesOpen);
    }

    /**
     * Shows an externally computed result on the activation code field.
     */
    public void setActivationCodeValidity(IbKeyValidationError code) {
        setEditTextErrorState(m_activationCodeHolder, code);
    }

    /**
     * Shows an externally computed result on the PIN field.
     */
    public void setPinValidity(IbKeyValidationError code) {
        setEditTextErrorState(m_pinHolder, code);
    }

    /**
     * m_pinValid always means exact equality, while the shown state and the button follow exact
     * equality when fullMatch is true and a prefix test otherwise. PIN "1234" with repeat "12"
     * while typing shows valid and enables the button, yet m_pinValid is false; leaving the field
     * then shows an error and disables the button.
     */
    private boolean validatePinRepeatField(String pin, String repeatPin, boolean fullMatch) {
        m_pinValid = pin.equals(repeatPin);
        boolean valid = fullMatch ? m_pinValid : pin.startsWith(repeatPin);
        setEditTextErrorState(m_repeatPinHolder, valid ? ValidityState.VALID : ValidityState.ERROR);
        m_actionBtn.setEnabled(valid);
        return m_pinValid;
    }

    /**
     * Implemented by the host; code is the text of the activation code field.
     */
    interface PinActivationListener {
        void onPinSubmitted(String code, String pin);
    }

}
