/*
 * Builds a full-screen authenticator step from its argument bundle alone: createFragment and
 * createPinFragment fill a Bundle through createFragmentBundle, and onCreateViewGuarded reads it
 * back to show or hide each view. A zero int or a null or empty string means that element is
 * absent. The action button reports onInput with the typed text in PIN mode, else onAction; cancel
 * reports onCancel. Each report carries the alert id from the arguments, and with no listener set,
 * clicks do nothing.
 */
package atws.activity.ibkey;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A full-screen step of the authenticator: an alert with an image, title, text and buttons, or the
 * PIN entry. Its buttons report to the listener with the alert's id.
 */
public class IbKeyAlertFragment extends IbKeyBaseFragment {
    /**
     * Argument keys; the view is built only from the arguments Bundle, so an alert looks the same
     * after the fragment is recreated.
     */
    private static final String ID = "atws.ibkey.alert.id";
    private static final String CANCELABLE = "atws.ibkey.alert.cancelable";
    private static final String EMPHASIZED = "atws.ibkey.alert.emphasized";
    private static final String TITLE_TEXT = "atws.ibkey.alert.title";
    private static final String TEXT = "atws.ibkey.alert.text";
    private static final String NOTE = "atws.ibkey.alert.note";
    private static final String IMAGE = "atws.ibkey.alert.image";
    private static final String IMAGE_TINT = "atws.ibkey.alert.tint";
    private static final String OK = "atws.ibkey.alert.ok";
    private static final String CANCEL = "atws.ibkey.alert.cancel";
    private static final String PIN = "atws.ibkey.alert.pin";
    private static final String BUTTON_COLOR = "atws.ibkey.alert.buttonColor";

    /**
     * Set by the host and not kept in the arguments, so it has to be set again on a recreated
     * fragment.
     */
    private OnIbKeyAlertFragmentListener m_listener;
    /**
     * Kept so the click handler can read the PIN and flag the field.
     */
    private TextInputLayout m_pinHolder;

    public interface OnIbKeyAlertFragmentListener {
        void onCancel(int cancelCode);

        void onAction(int actionCode);

        /** The text typed into the alert, for example the PIN, was submitted. */
        default void onInput(int id, String text) {
        }
    }

    public static int warningImage() {
        return R.drawable.ibkey_warning;
    }

    public static int errorImage() {
        return R.drawable.ibkey_error;
    }

    public static int successImage() {
        return R.drawable.ibkey_success;
    }

    public static int pendingImage() {
        return R.drawable.ibkey_pending;
    }

    public static int deniedImage() {
        return R.drawable.ibkey_denied;
    }

    public static int signupImage() {
        return R.drawable.ibkey_signup;
    }

    /**
     * CANCELABLE is always true here, and both factories overwrite it. ok and cancel are string
     * resource ids: 0 means the default OK label or no cancel button.
     */
    public static Bundle createFragmentBundle(int id, String title, String text, int image, int ok, int cancel) {
        Bundle args = new Bundle();
        args.putInt(ID, id);
        args.putBoolean(CANCELABLE, true);
        args.putString(TITLE_TEXT, title);
        args.putString(TEXT, text);
        args.putInt(IMAGE, image);
        args.putInt(OK, ok);
        args.putInt(CANCEL, cancel);
        return args;
    }

    /**
     * imageTintAttr is a theme attribute, not a colour; 0 leaves the image untinted.
     */
    static IbKeyAlertFragment createFragment(int id, boolean cancelable, boolean emphasized, String title, String text, String note,
                                             int image, int imageTintAttr, int ok, int cancel) {
        Bundle args = createFragmentBundle(id, title, text, image, ok, cancel);
        args.putBoolean(CANCELABLE, cancelable);
        args.putBoolean(EMPHASIZED, emphasized);
        args.putString(NOTE, note);
        args.putInt(IMAGE_TINT, imageTintAttr);
        IbKeyAlertFragment fragment = new IbKeyAlertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    static IbKeyAlertFragment createPinFragment(int id, boolean cancelable, String title, String message, int button, int buttonColorId) {
        // No image is shown, and the cancel button exists only when cancelable; for example,
        // cancelable false passes cancel 0, so the button is hidden.
        Bundle args = createFragmentBundle(id, title, message, 0, button, cancelable ? R.string.CANCEL : 0);
        args.putBoolean(CANCELABLE, cancelable);
        args.putBoolean(PIN, true);
        args.putInt(BUTTON_COLOR, buttonColorId);
        IbKeyAlertFragment fragment = new IbKeyAlertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnIbKeyAlertFragmentListener(OnIbKeyAlertFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * Needs arguments set by one of the factories; without them getArguments returns null.
     */
    public int getAlertId() {
        return getArguments().getInt(ID);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.ibkey_alert_fragment, container, false);
        ImageView image = view.findViewById(R.id.alertImage);
        int imageId = args.getInt(IMAGE);
        if (imageId != 0) {
            image.setImageResource(imageId);
            int tintAttr = args.getInt(IMAGE_TINT);
            if (tintAttr != 0) {
                TypedValue value = new TypedValue();
                // The attribute is resolved against the inflater's theme, so the tint follows the
                // current theme; if it can't be resolved, the image stays untinted.
                if (inflater.getContext().getTheme().resolveAttribute(tintAttr, value, true)) {
                    image.setImageTintList(ColorStateList.valueOf(value.data));
                }
            }
        } else {
            image.setVisibility(View.GONE);
        }
        TextView title = view.findViewById(R.id.alertTitle);
        title.setText(args.getString(TITLE_TEXT));
        if (args.getBoolean(EMPHASIZED)) {
            // Emphasized alerts get a 24sp title.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        setOptionalText(view.findViewById(R.id.alertText), args.getString(TEXT));
        setOptionalText(view.findViewById(R.id.alertNote), args.getString(NOTE));

        m_pinHolder = view.findViewById(R.id.alertPinHolder);
        final boolean pin = args.getBoolean(PIN);
        if (pin) {
            // PIN mode limits input with the inherited createPinFilter and adds the inherited
            // clearing listener to the field.
            m_pinHolder.getEditText().setFilters(createPinFilter());
            addClearingTextChangedListener(m_pinHolder);
        } else {
            m_pinHolder.setVisibility(View.GONE);
        }

        Button action = view.findViewById(R.id.alertActionButton);
        // An OK id of 0 falls back to the standard OK label.
        action.setText(args.getInt(OK) == 0 ? R.string.OK : args.getInt(OK));
        int buttonColor = args.getInt(BUTTON_COLOR);
        if (buttonColor != 0) {
            // buttonColor is a colour resource id; 0 keeps the layout's own button tint.
            action.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(buttonColor)));
        }
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener == null) {
                    return;
                }
                if (pin) {
                    String text = m_pinHolder.getEditText().getText().toString();
                    // An empty PIN is not reported to the listener; the single-space error flags
                    // the field without a readable message.
                    if (text.isEmpty()) {
                        m_pinHolder.setError(" ");
                        return;
                    }
                    m_listener.onInput(getAlertId(), text);
                } else {
                    m_listener.onAction(getAlertId());
                }
            }
        });
        Button cancel = view.findViewById(R.id.alertCancelButton);
        // A cancel id of 0 hides the button, so the alert can then be left only through the action
        // button.
        if (args.getInt(CANCEL) != 0) {
            cancel.setText(args.getInt(CANCEL));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null) {
                        m_listener.onCancel(getAlertId());
                    }
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }
        return view;
    }

    private static void setOptionalText(TextView view, String text) {
        // Null or empty text hides the view, so no blank line is left in the layout.
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
