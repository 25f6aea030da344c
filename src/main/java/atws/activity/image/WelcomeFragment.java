/*
 * The authenticator's welcome page, which forwards each button press to a listener and shows only
 * the buttons whose bits are set in the controller's flags. The flags and the banking button's
 * text can arrive before the view exists. They are kept in fields, applied once the view is
 * inflated, and carried across recreation in the saved bundle. With no listener set, taps do
 * nothing and the long press is not consumed.
 */
package atws.activity.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;

/**
 * The authenticator's welcome screen. Which buttons show is set by the controller as a bit set:
 * 1 register, 2 add user (an authenticator exists), 4 banking, 8 recovery badge, 0x10 and 0x20 the
 * two links, 0x40 trade. A long press on the picture opens the debug screen.
 */
public class WelcomeFragment extends IbKeyBaseFragment {
    /**
     * These bundle keys keep the flags and banking text across recreation, so the page looks the
     * same after rotation without the controller setting them again.
     */
    private static final String BUTTON_FLAGS = "atws.activity.image.buttonFlags";
    private static final String BANKING_TEXT = "atws.activity.image.bankingText";

    public interface OnWelcomeFragmentListener {
        void onBackClicked();

        void onRegisterClicked();

        void onRegisterBadgeClicked();

        void onSupportClicked();

        void onBankingClicked();

        void onTradeClicked();

        void openFirstLink();

        void openSecondLink();

        /** The authenticator's debug screen, opened by a long press on the picture. */
        void openDebugActivity();
    }

    private OnWelcomeFragmentListener m_listener;
    private int m_buttonFlags;
    private int m_bankingTextId = R.string.IBKEY_DEBITCARD_BANKING_TITLE;
    private View m_root;

    public void setOnWelcomeFragmentListener(OnWelcomeFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * This may be called before the view exists; the value is stored, and applyButtons() skips
     * until onCreateViewGuarded applies it.
     */
    public void setButtonFlags(int flags) {
        m_buttonFlags = flags;
        applyButtons();
    }

    public void setBankingText(int textId) {
        m_bankingTextId = textId;
        applyButtons();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // When a key is missing, the current field value is kept as the default, so a missing
            // entry does not reset the flags to zero.
            m_buttonFlags = savedInstanceState.getInt(BUTTON_FLAGS, m_buttonFlags);
            m_bankingTextId = savedInstanceState.getInt(BANKING_TEXT, m_bankingTextId);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_root = inflater.inflate(R.layout.welcome_fragment, container, false);
        TextView title = m_root.findViewById(R.id.welcomeTitle);
        title.setText(ResourceStrings.getString(R.string.IBKEY_WELCOME_TITLE, "${keyApp}"));
        TextView description = m_root.findViewById(R.id.welcomeDescription);
        description.setText(ResourceStrings.getString(R.string.IBKEY_WELCOME_DESCRIPTION, "${keyApp}"));
        ((TextView) m_root.findViewById(R.id.recoveryBadge)).setText(ResourceStrings.getString(R.string.IBKEY_WELCOME_RECOVER, "${keyApp}"));

        onClick(R.id.welcomeCloseButton, () -> m_listener.onBackClicked());
        onClick(R.id.registerButton, () -> m_listener.onRegisterClicked());
        // Add user and register lead to the same listener call; the flags decide which of the two
        // buttons is visible.
        onClick(R.id.addUserButton, () -> m_listener.onRegisterClicked());
        onClick(R.id.recoveryBadge, () -> m_listener.onRegisterBadgeClicked());
        onClick(R.id.bankingButton, () -> m_listener.onBankingClicked());
        onClick(R.id.supportButton, () -> m_listener.onSupportClicked());
        onClick(R.id.firstLinkButton, () -> m_listener.openFirstLink());
        onClick(R.id.secondLinkButton, () -> m_listener.openSecondLink());
        onClick(R.id.tradeButton, () -> m_listener.onTradeClicked());
        // The long press returns true only when a listener handled it, so without a listener the
        // event is left unconsumed.
        m_root.findViewById(R.id.welcomeImage).setOnLongClickListener(v -> {
            if (m_listener != null) {
                m_listener.openDebugActivity();
            }
            return m_listener != null;
        });
        // The view was built after any setButtonFlags or setBankingText calls, so the stored state
        // is applied here. Until then every button keeps its layout visibility.
        applyButtons();
        return m_root;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(BUTTON_FLAGS, m_buttonFlags);
        outState.putInt(BANKING_TEXT, m_bankingTextId);
    }

    /**
     * Every click checks the listener when it happens, not when it is wired, so a listener set
     * after the view is built still gets the clicks.
     */
    private void onClick(int id, final Runnable action) {
        m_root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Each bit shows one view and hides it (GONE) otherwise. For example, flags 0x41 (1 | 0x40)
     * show only Register and Trade. Flags 0 hide every button here, but the close button and the
     * picture stay.
     */
    private void applyButtons() {
        if (m_root == null) {
            return;
        }
        show(R.id.registerButton, 1);
        show(R.id.addUserButton, 2);
        show(R.id.bankingButton, 4);
        show(R.id.recoveryBadge, 8);
        show(R.id.firstLinkButton, 0x10);
        show(R.id.secondLinkButton, 0x20);
        show(R.id.tradeButton, 0x40);
        ((Button) m_root.findViewById(R.id.bankingButton)).setText(m_bankingTextId);
    }

    private void show(int id, int flag) {
        m_root.findViewById(id).setVisibility((m_buttonFlags & flag) != 0 ? View.VISIBLE : View.GONE);
    }
}
