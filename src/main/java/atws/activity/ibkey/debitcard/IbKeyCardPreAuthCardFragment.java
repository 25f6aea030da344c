/*
 * Shows one card: its picture from a shared BitmapFragment, its number, a disable switch, a
 * pre-authorize button, and buttons for the spendable balance, direct debits and check deposit.
 * The last two are hidden unless IbKeyFeatureSupport reports them. The fragment forwards each user
 * action to its Listener and changes no card state itself. setCard and onHowMuchCanISpendResult
 * may come before or after the view exists: they store the value and bind it only while views are
 * present, and onCreateViewGuarded binds whatever was stored. Only the balance text is kept in the
 * saved state; the owner must set the card, the bitmap source and the listener again.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import AlvoVik.IbKeyFeatureSupport;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.PreAuthCard;
import atws.ibkey.model.debitcard.SpendableBalance;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * One debit card: its picture, the switch that disables it, and the actions: pre-authorize an
 * amount, ask how much it can spend, and open the direct debits or the check deposit when the
 * authenticator offers them.
 */
public class IbKeyCardPreAuthCardFragment extends IbKeyBaseFragment {
    private static final String TRANSITION = "IbKeyCardPreAuthCardFragment.transition";
    private static final String BALANCE = "IbKeyCardPreAuthCardFragment.balance";

    /**
     * Null until setCard; the view binds the card only once this is set.
     */
    private PreAuthCard m_card;
    /**
     * Without it the card image keeps the layout's default content.
     */
    private BitmapFragment m_bitmapFragment;
    private Listener m_listener;
    /**
     * Either the formatted spendable amount or the error message; null hides the balance text.
     */
    private String m_balance;
    /**
     * Non-null only between onCreateViewGuarded and onDestroyView, so setCard uses it to tell
     * whether a view exists to bind.
     */
    private ImageView m_image;
    private TextView m_number;
    private CompoundButton m_disableSwitch;
    private View m_preAuthorizeButton;
    private TextView m_balanceText;

    public interface Listener {
        /** key: the direct debit screen's tab flags. */
        void onDirectDebitRequested(int key);

        void onDepositCheckRequested();

        void onSelectAmountRequested();

        /** The user turned the "disable card" switch to disabled. */
        void onCardEnabledChanged(boolean disabled);

        /** How much can the card spend. */
        void onHmcisRequested();
    }

    public static IbKeyCardPreAuthCardFragment createFragment() {
        return createFragment(null);
    }

    /** transitionName: the shared element name of the card picture coming from the list. */
    public static IbKeyCardPreAuthCardFragment createFragment(String transitionName) {
        IbKeyCardPreAuthCardFragment fragment = new IbKeyCardPreAuthCardFragment();
        Bundle args = createBundle(R.string.IBKEY_DEBITCARD_CARD_TITLE);
        args.putString(TRANSITION, transitionName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnIbKeyCardPreAuthCardFragmentListener(Listener listener) {
        m_listener = listener;
    }

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
    }

    /** Shows the card's state; the switch follows the card, not the user's last touch. */
    public void setCard(PreAuthCard card) {
        m_card = card;
        // A card set while there is no view is only stored; onCreateViewGuarded binds it later.
        if (m_image != null) {
            bindCard();
        }
    }

    /** Shows how much the card can spend, or why that is not known. */
    public void onHowMuchCanISpendResult(SpendableBalance.Result result) {
        // An error message takes the balance's place, so the user sees why the amount is missing
        // in the same text view.
        m_balance = result.isError() ? result.getErrorMessage() : getString(R.string.IBKEY_DEBITCARD_SPENDABLE, result.getBalance());
        // Without a view the value waits in m_balance until onCreateViewGuarded calls bindBalance.
        if (m_balanceText != null) {
            bindBalance();
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Restores a result received before recreation, so it is still shown without asking again.
        if (savedInstanceState != null) {
            m_balance = savedInstanceState.getString(BALANCE);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_card_fragment, container, false);
        m_image = root.findViewById(R.id.cardImage);
        // The list names each thumbnail "card_" plus the card's prn; the picture here must get
        // that same name for a shared element transition to link the two images.
        String transitionName = getArguments().getString(TRANSITION);
        if (transitionName != null) {
            ViewCompat.setTransitionName(m_image, transitionName);
        }
        m_number = root.findViewById(R.id.cardNumber);
        m_disableSwitch = root.findViewById(R.id.disableCardSwitch);
        m_preAuthorizeButton = root.findViewById(R.id.preAuthorizeButton);
        m_balanceText = root.findViewById(R.id.balanceText);
        m_preAuthorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onSelectAmountRequested();
                }
            }
        });
        root.findViewById(R.id.balanceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onHmcisRequested();
                }
            }
        });
        View directDebit = root.findViewById(R.id.directDebitButton);
        // Support is checked once for each created view; a later change shows only when the view
        // is built again.
        directDebit.setVisibility(IbKeyFeatureSupport.isDirectDebitSupported(true, IbKeyInfo.platformContext()) ? View.VISIBLE : View.GONE);
        directDebit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    // The fixed key 1 is passed as the direct debit screen's tab flags.
                    m_listener.onDirectDebitRequested(1);
                }
            }
        });
        View depositCheck = root.findViewById(R.id.depositCheckButton);
        depositCheck.setVisibility(IbKeyFeatureSupport.isDepositCheckSupported(true, IbKeyInfo.platformContext()) ? View.VISIBLE : View.GONE);
        depositCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onDepositCheckRequested();
                }
            }
        });
        // The card may not have arrived yet; setCard binds it later in that case.
        if (m_card != null) {
            bindCard();
        }
        // Always called, so a restored balance is shown and a missing one hides the text.
        bindBalance();
        return root;
    }

    private void bindCard() {
        if (m_bitmapFragment != null) {
            // The width comes from a dimension resource; BitmapFragment caches by prn, disabled
            // state and width, so the picture is drawn only once per state.
            m_image.setImageBitmap(m_bitmapFragment.getCardBitmap(m_card, getResources().getDimensionPixelSize(R.dimen.ibkey_card_width)));
        }
        m_number.setText(m_card.getDisplayPrn());
        // Pre-authorizing is blocked while the card is disabled.
        m_preAuthorizeButton.setEnabled(!m_card.isDisabled());
        // The listener is detached before setChecked so that matching the switch to the card does
        // not call onCardEnabledChanged as if the user had touched it.
        m_disableSwitch.setOnCheckedChangeListener(null);
        m_disableSwitch.setChecked(m_card.isDisabled());
        // Attached again after the state is set, so only user toggles reach the listener.
        m_disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (m_listener != null) {
                    // checked true means the user asks to disable the card. The switch keeps the
                    // user's position until the next setCard shows the card's actual state.
                    m_listener.onCardEnabledChanged(checked);
                }
            }
        });
    }

    private void bindBalance() {
        // No balance yet: the text is hidden instead of left empty.
        if (m_balance == null) {
            m_balanceText.setVisibility(View.GONE);
        } else {
            m_balanceText.setVisibility(View.VISIBLE);
            m_balanceText.setText(m_balance);
        }
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Only the balance is saved; the card comes from the owner again.
        outState.putString(BALANCE, m_balance);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released so that setCard and balance results that arrive after this only store
        // their values.
        m_image = null;
        m_number = null;
        m_disableSwitch = null;
        m_preAuthorizeButton = null;
        m_balanceText = null;
    }
}
