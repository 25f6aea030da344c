/*
 * Shows the PIN and challenge entry form, passes the typed values to a listener and displays the
 * generated response for a limited time. Buttons and the Enter key route through doGenerate or a
 * listener callback, and every callback is skipped while no listener is set. The mode and the
 * optional change-device and read-only buttons come from the arguments built by createBundle. The
 * response is stored with its creation time in elapsedRealtime. On view creation the remaining
 * time decides whether the response holder is shown, and a one-shot countdown timer hides it when
 * the sixty seconds run out. The passcode and timestamp are saved in the instance state so a
 * recreated view can resume the countdown.
 */
package atws.activity.ibkey.challenge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import utils.AppLog;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import com.google.android.material.textfield.TextInputLayout;

import com.ib.ibkey.ValidityState;

public class IbKeyChallengeFragment extends IbKeyBaseFragment {

    private static final String PASSCODE = "passcode";
    private static final String TIMESTAMP = "timeStamp";
    private static final String CHALLENGE_MODE = "challengeMode";
    private static final String CHANGE_DEVICE = "changeDevice";
    /**
     * The passcode will be resetted if the fragment is recreated in more than this time after generation.
     */
    private static final long VISIBILITY_TIME = 60L * 1000L;
    private static final String READ_ONLY = "readOnly";

    /**
     * The response as displayed, with a space after the fourth character; null once cleared.
     */
    private CharSequence m_passcode;
    private TextInputLayout m_pinIL;
    private TextInputLayout m_challengeIL;
    private View m_enableUserBtn;
    private View m_changePinBtn;
    private Button m_passcodeBtn;

    /**
     * if first user is added now
     */
    private boolean m_firstUser;

    /**
     * used to track recreation.
     */
    private long m_timeStamp;
    private TextView m_addEnableUser;
    private IbKeyChallengeListener m_listener;
    private TextView m_passcodeTV;
    private View m_responseStringHolder;
    /**
     * One-shot timer that hides the response holder; at most one runs at a time, because
     * startTimer cancels any previous one.
     */
    private CountDownTimer m_timer;

    public void setOnIbKeyChallengeFragmentListener(IbKeyChallengeListener listener) {
        m_listener = listener;
    }

    /**
     * The enum ordinal is stored, so getChallengeMode depends on ChallengeMode keeping the same
     * declaration order between writing and reading the bundle.
     */
    public static Bundle createBundle(ChallengeMode mode, boolean changeDevice, boolean readOnly) {
        Bundle result = new Bundle();
        result.putInt(CHALLENGE_MODE, mode.ordinal());
        result.putBoolean(CHANGE_DEVICE, changeDevice);
        result.putBoolean(READ_ONLY, readOnly);
        return result;
    }

    /**
     * Without the two flags, the change-device and read-only buttons are both hidden, because
     * their getBoolean reads default to false.
     */
    public static Bundle createBundle(ChallengeMode mode) {
        Bundle result = new Bundle();
        result.putInt(CHALLENGE_MODE, mode.ordinal());
        return result;
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.ibkey_challenge_fragment, viewGroup, false);
        ((TextView) inflated.findViewById(R.id.namePlate)).setText(ResourceStrings.getString(R.string.IBKEY_WELCOME_TITLE, "${keyApp}"));
        ((TextView) inflated.findViewById(R.id.pinHelpTextView)).setText(ResourceStrings.getString(R.string.IBKEY_PIN_NOTE, "${keyApp}"));
        inflated.findViewById(R.id.namePlate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onNamePlateClicked();
                }
            }
        });

        m_responseStringHolder = inflated.findViewById(R.id.response_string_holder);
        m_passcodeTV = m_responseStringHolder.findViewById(R.id.passcodeTextView);
        m_passcodeTV.setTextIsSelectable(true);
        initPasscodeCopyButton();

        m_pinIL = inflated.findViewById(R.id.pinInputLayout);
        m_pinIL.getEditText().setFilters(createPinFilter());
        View pinHelpTV = inflated.findViewById(R.id.pinHelpTextView);
        // The PIN note is visible only while the PIN field has focus.
        m_pinIL.getEditText().setOnFocusChangeListener(new PinFocusVisibilityListener(pinHelpTV));

        m_challengeIL = inflated.findViewById(R.id.challengeInputLayout);
        m_addEnableUser = inflated.findViewById(R.id.addEnableUser);

        // Re-applies a firstUser value that may have been set before the view existed, since
        // firstUser only updates the label when m_addEnableUser is non-null.
        firstUser(m_firstUser);

        m_passcodeBtn = inflated.findViewById(R.id.generatePasscodeLoginButton);
        m_passcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(view);
                doGenerate();
            }
        });

        m_enableUserBtn = inflated.findViewById(R.id.enableUserButton);
        m_enableUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null) {
                    m_listener.onAddEnableUserClicked();
                }
            }
        });

        m_changePinBtn = inflated.findViewById(R.id.changePinButton);
        m_changePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null) {
                    m_listener.onChangePinClicked();
                }
            }
        });

        View changeDeviceBtn = inflated.findViewById(R.id.changeDeviceButton);
        if (getArguments().getBoolean(CHANGE_DEVICE, false)) {
            changeDeviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null) {
                        m_listener.onChangeDeviceClicked();
                    }
                }
            });
        } else {
            changeDeviceBtn.setVisibility(View.GONE);
        }

        View btnReadOnly = inflated.findViewById(R.id.readOnlyButton);
        if (getArguments().getBoolean(READ_ONLY, false)) {
            btnReadOnly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onReadOnlyClicked();
                    }
                }
            });
        } else {
            btnReadOnly.setVisibility(View.GONE);
        }

        // Runs after every button has been found, because it changes their visibility; it may hide
        // the response holder, and the timestamp check below then sets that visibility again.
        applyMode(getChallengeMode());

        // A timestamp of -VISIBILITY_TIME marks a cleared passcode; in that case, or on a fresh
        // start, nothing is restored from the bundle and the marker is set.
        if (m_timeStamp == -VISIBILITY_TIME || savedInstanceState == null) {
            m_timeStamp = -VISIBILITY_TIME;
        } else {
            m_passcode = savedInstanceState.getCharSequence(PASSCODE);
            m_timeStamp = savedInstanceState.getLong(TIMESTAMP);
        }

        m_passcodeTV.setText(m_passcode);
        Selection.selectAll((Spannable) m_passcodeTV.getText());

        // Example: a response generated at elapsedRealtime 100000 and a view rebuilt at 130000
        // gives 100000 + 60000 - 130000 = 30000 ms left, so the holder shows for 30 s more. The
        // marker gives -now, which is never positive, so the holder stays hidden.
        long timeToShow = m_timeStamp + VISIBILITY_TIME - SystemClock.elapsedRealtime();
        if (timeToShow > 0) {
            m_responseStringHolder.setVisibility(View.VISIBLE);
            startTimer(timeToShow);
        } else {
            m_responseStringHolder.setVisibility(View.GONE);
        }
        return inflated;
    }

    private void initPasscodeCopyButton() {
        View imageView = m_responseStringHolder.findViewById(R.id.passcodeCopyImageView);
        // extend touch area of the copy button
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect touchArea = new Rect();
                view.getHitRect(touchArea);
                View parentView = (View) view.getParent();
                // An empty hit rectangle, such as one from a zero-size icon, removes the delegate
                // instead of installing one.
                if (!touchArea.isEmpty()) {
                    // The dimension is negated because Rect.inset shrinks the rectangle for
                    // positive values; a negative inset grows the hit area on every side.
                    int touchDelta = view.getResources().getDimensionPixelSize(R.dimen.ibKey_touch_extension) * -1;
                    touchArea.inset(touchDelta, touchDelta);
                    parentView.setTouchDelegate(new TouchDelegate(touchArea, view));
                } else {
                    parentView.setTouchDelegate(null);
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();

                // Copies the displayed text, which includes the inserted space.
                ClipData clip = ClipData.newPlainText(view.getResources().getString(R.string.RESPONSE_STRING), m_passcodeTV.getText());
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.IBKEY_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        addClearingTextChangedListener(m_pinIL);
        addClearingTextChangedListener(m_challengeIL);
    }

    private ChallengeMode getChallengeMode() {
        // getInt returns 0 when the key is missing, so a bundle without a mode maps to the first
        // ChallengeMode constant.
        return ChallengeMode.values()[getArguments().getInt(CHALLENGE_MODE)];
    }

    private void applyMode(ChallengeMode mode) {
        // The three PIN-only modes hide the challenge field, the response and the user and PIN
        // buttons, and send from the PIN field's Enter key; IME_FLAG_NO_EXTRACT_UI keeps the
        // keyboard out of full-screen extract mode.
        if (mode == ChallengeMode.PIN || mode == ChallengeMode.PIN_SEAMLESS || mode == ChallengeMode.CONTACT_US_PIN) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.GONE);
            m_addEnableUser.setVisibility(View.GONE);
            m_enableUserBtn.setVisibility(View.GONE);
            m_changePinBtn.setVisibility(View.GONE);
            m_passcodeBtn.setText(ResourceStrings.getString(R.string.LOG_IN));
            m_pinIL.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ConfigItemsHelper.setOnEnterAction(getContext(), m_pinIL.getEditText(),
                    new Runnable() {
                        @Override
                        public void run() {
                            doGenerate();
                        }
                    });
        } else if (mode == ChallengeMode.PIN_AND_CHALLENGE) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.VISIBLE);
            m_addEnableUser.setVisibility(View.VISIBLE);
            m_enableUserBtn.setVisibility(View.VISIBLE);
            m_changePinBtn.setVisibility(View.VISIBLE);
            m_passcodeBtn.setText(ResourceStrings.getString(R.string.IBKEY_GENERATE_RESPONSE));
            ConfigItemsHelper.setOnEnterAction(getContext(), m_challengeIL.getEditText(),
                    new Runnable() {
                        @Override
                        public void run() {
                            doGenerate();
                        }
                    });
        } else {
            AppLog.err("Unexpected Challenge Mode is applied to Challenge Fragment: " + mode.name() + ". It should be impossible.");
        }
    }

    private void doGenerate() {
        if (m_listener != null) {
            // A keyboard Enter that arrives while the fragment is hidden is logged and dropped.
            // Both strings go to the listener as typed, empty when blank, and the challenge is
            // read even in PIN-only modes where its field is hidden.
            if (isVisible()) {
                String pin = m_pinIL.getEditText().getText().toString();
                String challenge = m_challengeIL.getEditText().getText().toString();
                m_listener.onGenerate(pin, challenge);
            } else {
                AppLog.warning("doGenerate triggered by user event (e.g. enter at keyboard) when fragment is not visible, so it's ignored.");
            }
        }
    }

    private void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    private void startTimer(long timeDelta) {
        cancelTimer();
        // The interval equals the whole duration, so onFinish fires once after timeDelta ms with
        // no meaningful ticks before it.
        m_timer = new PasscodeCountDownTimer(timeDelta, timeDelta);
        m_timer.start();
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        // Saves the formatted passcode, which is also the displayed text while the view exists.
        outState.putCharSequence(PASSCODE, m_passcode);
        // The timestamp is in elapsedRealtime, which keeps counting through device sleep, so the
        // remaining time computed on recreation includes any time spent asleep.
        outState.putLong(TIMESTAMP, m_timeStamp);
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the views are dropped; the setters below check for null
        // views, so calls that arrive later do nothing.
        cancelTimer();
        m_responseStringHolder = null;
        m_pinIL = null;
        m_challengeIL = null;
        m_passcodeTV = null;
        m_addEnableUser = null;
        m_enableUserBtn = null;
        m_changePinBtn = null;
        m_passcodeBtn = null;
        super.onDestroyView();
    }

    private void setPasscodeTV() {
        if (m_passcodeTV != null) {
            m_passcodeTV.setText(m_passcode);
            // The cast relies on setTextIsSelectable having made the text Spannable; selecting all
            // lets the user copy the response straight away.
            Selection.selectAll((Spannable) m_passcodeTV.getText());
        }
    }

    private void setPasscodeHolderVisibility(int visibility) {
        if (m_responseStringHolder != null) {
            m_responseStringHolder.setVisibility(visibility);
        }
    }

    private void requestPasscodeHolderFocus() {
        if (m_responseStringHolder != null) {
            // Focus is cleared and then requested again, so the holder ends up focused after a new
            // response is shown.
            m_responseStringHolder.clearFocus();
            m_responseStringHolder.requestFocus();
        }
    }

    public void clearPasscode() {
        cancelTimer();
        // Resetting to the marker makes a later view recreation show nothing.
        m_timeStamp = -VISIBILITY_TIME;
        m_passcode = null;
        setPasscodeTV();
        setPasscodeHolderVisibility(View.GONE);
    }

    public void setPasscode(CharSequence passcode) {
        // The response stays visible for VISIBILITY_TIME from this moment.
        m_timeStamp = SystemClock.elapsedRealtime();
        StringBuilder passcodeBuilder = new StringBuilder(passcode);
        // Example: "12345678" becomes "1234 5678", while a code of four characters or fewer is
        // left unchanged.
        if (passcodeBuilder.length() > 4) {
            passcodeBuilder.insert(4, " ");
        }
        m_passcode = passcodeBuilder.toString();
        setPasscodeTV();
        setPasscodeHolderVisibility(View.VISIBLE);
        requestPasscodeHolderFocus();
        startTimer(VISIBILITY_TIME);
    }

    public void clearPin() {
        if (m_pinIL != null) {
            m_pinIL.getEditText().setText("");
        }
    }

    public void firstUser(boolean firstUser) {
        AppLog.log("IbKeyChallengeFragment.onResumeGuarded firstUser=" + firstUser);
        m_firstUser = firstUser;
        if (m_addEnableUser != null) {
            m_addEnableUser.setText(firstUser ? R.string.IBKEY_ENABLE_USER : R.string.ADD_USER);
        }
    }

    public void pinValidity(ValidityState state) {
        setEditTextErrorState(m_pinIL, state);
    }

    public void challengeValidity(ValidityState state) {
        setEditTextErrorState(m_challengeIL, state);
    }

    @Override
    protected boolean needOverflowMenu() {
        return true;
    }

    /**
     * Implemented by the host and set through setOnIbKeyChallengeFragmentListener; each button,
     * and the Enter action through doGenerate, calls one of these methods.
     */
    interface IbKeyChallengeListener {
        void onGenerate(String pin, String challenge);

        void onChangeDeviceClicked();

        void onAddEnableUserClicked();

        void onChangePinClicked();

        void onNamePlateClicked();

        void onReadOnlyClicked();
    }

    private class PasscodeCountDownTimer extends CountDownTimer {
        PasscodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Left empty because the interval equals the duration, so only onFinish matters.
         */
        @Override
        public void onTick(long timeDelta) {
        }

        @Override
        public void onFinish() {
            // Goes through the null-checked setter, so a finish after the view is gone changes
            // nothing.
            setPasscodeHolderVisibility(View.GONE);
        }
    }

    private class PinFocusVisibilityListener implements View.OnFocusChangeListener {
        private final View helpView;

        PinFocusVisibilityListener(View view) {
            this.helpView = view;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            helpView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }
}
