/*
 * Text view that can switch its text into a privacy display form, with a forced color and normal
 * style, while the host context reports privacy mode. The mode comes from the privacyMode XML
 * attribute or from initPrivacyDisplayMode, and only takes effect when the context implements
 * PrivacyModeHost. Each such view registers a local receiver while attached; sendBroadcast makes
 * every registered view rerun setPrivacyText, which picks the mode and reapplies color, style and
 * the stored original text.
 */
package atws.shared.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import account.Account;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;
import app.control.AllowedFeatures;

public class PrivacyModeTextView extends AppCompatTextView {

    public static final String PRIVACY_MODE_ACTION = "atws.PRIVACY_MODE_ACTION";

    private PrivacyMode m_privacyDisplayMode;
    /**
     * Last text accepted by getPrivacyModeFormattedText; setPrivacyText puts it back on each
     * refresh.
     */
    private CharSequence m_origText;
    private PrivacyMode m_defDisplayMode;
    private int m_privacyColor;
    private int m_origColor;
    private int m_origStyle;

    private PrivacyModeReceiver m_broadcastReceiver;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager m_broadcastManager;
    private boolean m_forceLtr = false;

    private boolean m_keepOriginalTextColor;

    private PrivacyMode m_initialDisplayMode;

    public PrivacyModeTextView(Context context) {
        super(context);
        m_privacyDisplayMode = null;
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttribs(attrs);
        initPrivacyDisplayMode();
    }

    /**
     * Unlike the two-argument constructor, this one reads no attributes, so the initial mode stays
     * null and nothing is registered until initPrivacyDisplayMode gets a mode.
     */
    public PrivacyModeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPrivacyDisplayMode();
    }

    public PrivacyMode privacyDisplayMode() {
        return m_privacyDisplayMode;
    }

    public boolean isPrivacyModeActive() {
        return m_privacyDisplayMode != null && m_privacyDisplayMode != PrivacyMode.NORMAL;
    }

    public PrivacyMode initialPrivacyMode() {
        return m_initialDisplayMode;
    }

    private void initBroadcast(Context context) {
        if (m_broadcastReceiver == null) {
            m_broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
            m_broadcastReceiver = new PrivacyModeReceiver();

            // If the view is not yet attached, onAttachedToWindow registers instead, so the
            // receiver is only registered while attached.
            if (isAttachedToWindow()) {
                registerReceiver(m_broadcastReceiver);
            }
        }
    }

    private void readAttribs(AttributeSet attrs) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, AppResources.StyleableAttrs.PrivacyModeTextView);
        try {
            m_forceLtr = ta.getBoolean(AppResources.StyleableAttrs.PrivacyModeTextView_force_ltr, m_forceLtr);
            m_keepOriginalTextColor = ta.getBoolean(AppResources.StyleableAttrs.PrivacyModeTextView_keep_orig_text_color, false);
            // Integer.MAX_VALUE marks an absent attribute; a present value is used as an enum
            // ordinal, so XML values must follow the PrivacyMode declaration order.
            final int ordinal = ta.getInt(AppResources.StyleableAttrs.PrivacyModeTextView_privacyMode, Integer.MAX_VALUE);
            m_initialDisplayMode = ordinal != Integer.MAX_VALUE ? PrivacyMode.values()[ordinal] : null;
        } finally {
            ta.recycle();
        }
    }

    private void initPrivacyDisplayMode() {
        m_privacyColor = ViewUtils.attrColor(getContext(), AppResources.ThemeIds.primary_text);
        // With keep_orig_text_color the current text color is kept as the original; otherwise the
        // theme's primary text color is used, the same as the privacy color.
        m_origColor = m_keepOriginalTextColor ? getTextColors().getDefaultColor() : ViewUtils.attrColor(getContext(), AppResources.ThemeIds.primary_text);

        final Typeface typeface = getTypeface() == null ? Typeface.DEFAULT : getTypeface();
        m_origStyle = typeface.getStyle();

        initPrivacyDisplayMode(m_initialDisplayMode);
    }

    public void initPrivacyDisplayMode(PrivacyMode defDisplayMode) {
        if (!AllowedFeatures.privacyModeSetting.allowed(true))
            return;

        m_defDisplayMode = defDisplayMode;
        // A null mode is stored but triggers no refresh; the receiver is created once and reused
        // on later calls.
        if (getContext() instanceof PrivacyModeHost && defDisplayMode != null) {
            initBroadcast(getContext());
            setPrivacyText();
        }
    }

    public CharSequence getPrivacyModeFormattedText(CharSequence formatted) {
        if (formatted == null) {
            formatted = "";
        }

        // Text with more than two '*' characters is returned untouched and not stored as the
        // original: "***" returns at the third star, while "a*b*" is stored and formatted.
        int cnt = 0;
        for (int idx = 0; idx < formatted.length(); idx++) {
            if (formatted.charAt(idx) == '*' && ++cnt > 2) {
                return formatted;
            }
        }
        m_origText = formatted;

        final PrivacyMode displayMode = privacyDisplayMode();
        return displayMode != null ? displayMode.format(formatted) : formatted;
    }

    @Override
    public void setTextColor(int color) {
        // A color equal to the privacy color is not remembered, so reapplying it does not
        // overwrite the saved original. While privacy is active the privacy color is shown unless
        // keep_orig_text_color is set.
        if (color != m_privacyColor) {
            m_origColor = color;
        }
        super.setTextColor(isPrivacyModeActive() && !m_keepOriginalTextColor ? m_privacyColor : color);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // NORMAL is not recorded, so forcing normal style during privacy mode keeps the earlier
        // bold or italic for restoration.
        if (style != Typeface.NORMAL) {
            m_origStyle = style;
        }
        super.setTypeface(typeface, isPrivacyModeActive() ? Typeface.NORMAL : style);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (m_broadcastReceiver != null) {
            registerReceiver(m_broadcastReceiver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (m_broadcastReceiver != null) {
            unRegisterReceiver(m_broadcastReceiver);
        }
    }

    public static void sendBroadcast(Context context) {
        final Intent intent = new Intent(PRIVACY_MODE_ACTION);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        final IntentFilter filter = new IntentFilter(PRIVACY_MODE_ACTION);
        // Refreshing right after registering lets a view attached after a mode change catch up.
        m_broadcastManager.registerReceiver(receiver, filter);
        setPrivacyText();
    }

    private void unRegisterReceiver(BroadcastReceiver receiver) {
        m_broadcastManager.unregisterReceiver(receiver);
    }

    private void setPrivacyText() {
        final Context context = getContext();
        if (!(context instanceof PrivacyModeHost))
            return;

        // With host privacy off, the mode becomes null and getPrivacyModeFormattedText returns
        // text unformatted.
        m_privacyDisplayMode = ((PrivacyModeHost) context).privacyMode() ? m_defDisplayMode : null;

        setTextColor(m_origColor);
        setTypeface(getTypeface(), m_origStyle);

        setText(m_origText);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // force_ltr wraps every text, including the restore done by setPrivacyText.
        super.setText(m_forceLtr ? ViewUtils.forceLtr(text) : text, type);
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView view, Account account) {
        adjustPrivacyModeImpl(view,
                view.privacyDisplayMode() /*current*/,
                account != null && account.isPrivacyExempt() /*we need to adjust to true value only */);
    }

    /**
     * Exempt accounts switch the view to NORMAL unless it is already NORMAL; other accounts go
     * back to the XML initial mode when the current mode differs. Because the current mode is null
     * while host privacy is off, a null current mode also triggers the switch to NORMAL.
     */
    private static void adjustPrivacyModeImpl(PrivacyModeTextView view, PrivacyMode processed /*We don't need initial display mode now*/, boolean adjust) {
        if (adjust) {
            if (processed != PrivacyMode.NORMAL) {
                view.initPrivacyDisplayMode(PrivacyMode.NORMAL);
            }
        } else {
            if (processed != view.initialPrivacyMode()) {
                view.initPrivacyDisplayMode(view.initialPrivacyMode());
            }
        }
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView view, String account) {
        adjustPrivacyModeImpl(view,
                view.privacyDisplayMode() /*current*/,
                Account.isPrivacyExemptAccount(account) /*we need to adjust to true value only */);
    }

    /**
     * Being an inner class, each receiver refreshes only the view that registered it.
     */
    private class PrivacyModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPrivacyText();
        }
    }

}
