package atws.ibkey.model.debitcard;

import AlvoVik.ActivationError;
import AlvoVik.BalanceCallback;
import AlvoVik.SdkContext;

import com.ib.ibkey.model.IbKeyInfo;
import com.ib.session.EncryptedString;

/**
 * Asks how much a debit card can spend now; the PIN confirms the request.
 */
public class SpendableBalance extends IbKeyInfo.IbKeyAction {
    private final String m_prn;
    private final EncryptedString m_pin;
    private final Callback m_callback;

    public SpendableBalance(SdkContext sdk, String prn, EncryptedString pin, IbKeyInfo modelToNotify, Callback callback) {
        super("SpendableBalanceAction", sdk, modelToNotify);
        m_prn = prn;
        m_pin = pin;
        m_callback = callback;
    }

    @Override
    protected Runnable createNotifier() {
        return m_callback::onNotify;
    }

    @Override
    protected void execute(SdkContext sdk) {
        sdk.getSpendableBalance(m_pin.getDecryptedValue(), m_prn, new BalanceCallback() {
            @Override
            public void onBalance(int amount, String currency, long timestamp) {
                m_callback.onResult(new Result(Integer.toString(amount), currency, null));
                m_callback.onPinVerified(m_pin.getDecryptedValue());
                finish();
            }

            @Override
            public void onError(ActivationError e) {
                m_callback.onResult(new Result(e));
                finish();
            }
        });
    }

    public interface Callback extends IbKeyInfo.ActionCallback {
        void onResult(Result result);

        void onNotify();
    }

    /**
     * The amount the card can spend, or the challenge to authenticate first, or the error.
     */
    public static class Result extends IbKeyInfo.Result {
        private final String m_amount;
        private final String m_currency;
        private final String m_challenge;

        Result(String amount, String currency, String challenge) {
            m_amount = amount;
            m_currency = currency;
            m_challenge = challenge;
        }

        Result(ActivationError e) {
            super(e);
            m_amount = null;
            m_currency = null;
            m_challenge = null;
        }

        public boolean isPinRequired() {
            return m_challenge != null;
        }

        public String getChallenge() {
            return m_challenge;
        }

        /** For example "1250.00 USD". */
        public String getBalance() {
            return m_currency == null ? m_amount : m_amount + " " + m_currency;
        }
    }
}
