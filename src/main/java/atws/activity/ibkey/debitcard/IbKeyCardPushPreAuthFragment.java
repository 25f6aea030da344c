/*
 * Shows a pending card payment (card label, merchant and amount) and hands each of its three
 * button presses to a Listener, which decides which alert follows. The fragment is built through
 * createFragment, which puts the card label and the PaymentDetails into the arguments, and
 * onCreateViewGuarded reads them back under the same keys. The listener is held only in a field,
 * so presses have an effect only after setOnIbKeyCardPushPreAuthFragmentListener has been called.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.PaymentDetails;

/**
 * An in-person card payment to authorize: the card, the merchant and the amount, with authorize,
 * deny and disable-card buttons.
 */
public class IbKeyCardPushPreAuthFragment extends IbKeyBaseFragment {
    /**
     * The argument keys carry the class name as a prefix so they do not collide with other keys in
     * the same Bundle.
     */
    private static final String CARD = "IbKeyCardPushPreAuthFragment.card";
    private static final String PAYMENT = "IbKeyCardPushPreAuthFragment.payment";

    private Listener m_listener;

    public interface Listener {
        void showAuthorizeAlert();

        void showDeniedAlert();

        void showDisableCardAlert();
    }

    public static IbKeyCardPushPreAuthFragment createFragment(String displayPrn, PaymentDetails payment) {
        IbKeyCardPushPreAuthFragment fragment = new IbKeyCardPushPreAuthFragment();
        Bundle args = createBundle(R.string.AUTHORIZE_TRANSACTION);
        args.putString(CARD, displayPrn);
        args.putParcelable(PAYMENT, payment);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnIbKeyCardPushPreAuthFragmentListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_card_push_preauth_fragment, container, false);
        PaymentDetails payment = getArguments().getParcelable(PAYMENT);
        ((TextView) root.findViewById(R.id.cardTitle)).setText(getArguments().getString(CARD));
        ((TextView) root.findViewById(R.id.merchantTextView)).setText(payment.getMerchant());
        ((TextView) root.findViewById(R.id.amountTextView)).setText(payment.getAmount());
        // Each button only forwards to the listener, and a press with no listener set is ignored.
        root.findViewById(R.id.authorizeButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.showAuthorizeAlert();
            }
        });
        root.findViewById(R.id.denyButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.showDeniedAlert();
            }
        });
        root.findViewById(R.id.disableCardButton).setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.showDisableCardAlert();
            }
        });
        return root;
    }
}
