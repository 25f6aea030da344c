/*
 * A form for a pre-authorization: the card title from the arguments, an amount field and a spinner
 * of merchants. Merchants arrive through setMerchants, possibly before the view exists, and are
 * bound to the spinner once both are present. Authorize parses the amount and passes it, with the
 * selected merchant, to the Listener; the validation result comes back through setAmountValidity.
 * Merchants are saved as parallel id and name arrays and rebuilt as AmountInput objects on
 * recreation.
 */
package atws.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.model.debitcard.AmountInput;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.ValidityState;

/**
 * The amount to pre-authorize and the merchant it is for. The merchants arrive after the screen
 * opens.
 */
public class IbKeyCardPreAuthSelectAmountFragment extends IbKeyBaseFragment {
    private static final String CARD_TITLE = "IbKeyCardPreAuthSelectAmountFragment.cardTitle";
    private static final String MERCHANT_IDS = "IbKeyCardPreAuthSelectAmountFragment.merchantIds";
    private static final String MERCHANT_NAMES = "IbKeyCardPreAuthSelectAmountFragment.merchantNames";

    /**
     * Null until setMerchants or a restore; while it is null the spinner has no items.
     */
    private AmountInput[] m_merchants;
    private Listener m_listener;
    private Spinner m_merchantSpinner;
    private TextInputLayout m_amountHolder;

    public interface Listener {
        /** input: the chosen merchant or null; merchant: its id. */
        void onAmountEntered(AmountInput input, int amount, String merchant);
    }

    /** cardTitle: the card the amount is for, shown above the form. */
    public static IbKeyCardPreAuthSelectAmountFragment createFragment(String cardTitle) {
        IbKeyCardPreAuthSelectAmountFragment fragment = new IbKeyCardPreAuthSelectAmountFragment();
        Bundle args = createBundle(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT);
        args.putString(CARD_TITLE, cardTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnIbKeyCardPreAuthSelectAmountFragmentListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Without a view the validity is dropped, not kept for the next view.
     */
    public void setAmountValidity(ValidityState validity) {
        if (m_amountHolder != null) {
            setEditTextErrorState(m_amountHolder, validity);
        }
    }

    public void setMerchants(AmountInput[] merchants) {
        m_merchants = merchants;
        // Before the view exists the list is only stored; onCreateViewGuarded binds it.
        if (m_merchantSpinner != null) {
            bindMerchants();
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Both arrays are needed; onSaveInstanceGuarded writes them together, so they have the
        // same length.
        String[] ids = savedInstanceState == null ? null : savedInstanceState.getStringArray(MERCHANT_IDS);
        String[] names = savedInstanceState == null ? null : savedInstanceState.getStringArray(MERCHANT_NAMES);
        if (ids != null && names != null) {
            m_merchants = new AmountInput[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // Pairs ids[i] with names[i]; for example ids {"a","b"} and names {"A","B"} give
                // two inputs, ("a","A") and ("b","B").
                m_merchants[i] = new AmountInput(ids[i], names[i]);
            }
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_card_select_amount_fragment, container, false);
        ((TextView) root.findViewById(R.id.cardTitle)).setText(getArguments().getString(CARD_TITLE));
        m_merchantSpinner = root.findViewById(R.id.merchantSpinner);
        m_amountHolder = root.findViewById(R.id.amountHolder);
        addClearingTextChangedListener(m_amountHolder);
        root.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAuthorizeClicked();
            }
        });
        // Merchants that came before the view, or were restored, are bound now.
        if (m_merchants != null) {
            bindMerchants();
        }
        return root;
    }

    private void bindMerchants() {
        // ArrayAdapter shows each AmountInput through its toString. Setting a new adapter moves
        // the selection back to the first item, so a late merchant list resets the user's choice.
        ArrayAdapter<AmountInput> adapter = new ArrayAdapter<>(m_merchantSpinner.getContext(), android.R.layout.simple_spinner_item, m_merchants);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_merchantSpinner.setAdapter(adapter);
    }

    /** An amount that is not a whole number is sent as 0, which the validation refuses. */
    private void onAuthorizeClicked() {
        // With no listener the click is dropped before any parsing.
        if (m_listener == null) {
            return;
        }
        int amount;
        try {
            // Trimming accepts " 250 " as 250. Text such as "12.5", an empty field or a value
            // beyond the int range throws and gives 0, while "-5" parses and is passed on as -5.
            amount = Integer.parseInt(m_amountHolder.getEditText().getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Null when the spinner has no items, e.g. before merchants arrive or when the list is
        // empty; the merchant id is then null too.
        AmountInput input = (AmountInput) m_merchantSpinner.getSelectedItem();
        m_listener.onAmountEntered(input, amount, input != null ? input.getMerchantId() : null);
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Nothing is saved when the merchants never arrived, so the restore leaves m_merchants
        // null.
        if (m_merchants != null) {
            String[] ids = new String[m_merchants.length];
            String[] names = new String[m_merchants.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = m_merchants[i].getMerchantId();
                names[i] = m_merchants[i].getMerchant();
            }
            outState.putStringArray(MERCHANT_IDS, ids);
            outState.putStringArray(MERCHANT_NAMES, names);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released so that setMerchants and setAmountValidity after this only store or
        // drop their values.
        m_merchantSpinner = null;
        m_amountHolder = null;
    }
}
