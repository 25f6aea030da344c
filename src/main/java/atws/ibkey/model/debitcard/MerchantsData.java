/*
 * Runs one SDK request for the merchant list and turns it into AmountInput entries for the amount
 * screen, delivering either the entries or the error to its callback before finishing.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.ActivationError;
import AlvoVik.DebitCardMerchant;
import AlvoVik.SdkContext;

import com.ib.ibkey.model.IbKeyInfo;

import java.util.List;

/**
 * Fetches the merchants that an amount can be pre-authorized for.
 */
public class MerchantsData extends IbKeyInfo.IbKeyAction {
    private final Callback m_callback;

    public MerchantsData(SdkContext sdk, IbKeyInfo modelToNotify, Callback callback) {
        super("MerchantsAction", sdk, modelToNotify);
        m_callback = callback;
    }

    @Override
    protected Runnable createNotifier() {
        // The notifier forwards to the callback's onNotify.
        return m_callback::onNotify;
    }

    @Override
    protected void execute(SdkContext sdk) {
        sdk.getMerchants(new SdkContext.MerchantsListener() {
            @Override
            public void onMerchants(List<DebitCardMerchant> merchants) {
                // The merchant's name fills both the id and the label; an empty list gives an
                // empty array, not null.
                AmountInput[] inputs = new AmountInput[merchants.size()];
                for (int i = 0; i < inputs.length; i++) {
                    inputs[i] = new AmountInput(merchants.get(i).name, merchants.get(i).name);
                }
                m_callback.onResult(new Result(inputs, null));
                finish();
            }

            @Override
            public void onError(ActivationError e) {
                // On error the merchants are null, so readers check the error first.
                m_callback.onResult(new Result(null, e));
                finish();
            }
        });
    }

    public interface Callback {
        void onResult(Result result);

        void onNotify();
    }

    public static class Result extends IbKeyInfo.Result {
        private final AmountInput[] m_merchants;

        /**
         * The success form passes a null error to the base result.
         */
        Result(AmountInput[] merchants, ActivationError e) {
            super(e);
            m_merchants = merchants;
        }

        public AmountInput[] getMerchants() {
            return m_merchants;
        }
    }
}
