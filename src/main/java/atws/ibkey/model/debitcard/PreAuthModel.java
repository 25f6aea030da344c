package atws.ibkey.model.debitcard;

import AlvoVik.DebitCard;

import atws.ibkey.AmountValidator;

import com.ib.ibkey.model.ModelProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Model of the pre-authorization screens: the user's cards, the merchants an amount can be
 * authorized for, and the card requests of DebitCardModel.
 */
public class PreAuthModel extends DebitCardModel {
    public static final String ID_PREFIX = createKey("PREAUTH");

    private final AtomicReference<MerchantsData.Result> m_merchantsResult = new AtomicReference<>();
    private AmountInput[] m_merchants;
    private Listener m_listener;

    public PreAuthModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return ID_PREFIX;
    }

    /** The user's cards, as the authenticator keeps them. */
    public PreAuthCard[] getCards() {
        List<DebitCard> cards = getSdkContext().getDebitCards();
        PreAuthCard[] result = new PreAuthCard[cards.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PreAuthCard(cards.get(i).prn, cards.get(i).locked);
        }
        return result;
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        super.setListener(listener);
    }

    @Override
    protected void notifyResults() {
        super.notifyResults();
        MerchantsData.Result merchants = m_listener == null ? null : m_merchantsResult.getAndSet(null);
        if (merchants != null) {
            m_listener.onMerchantsResult(merchants);
        }
    }

    public void requestMerchants() {
        prepareRequest();
        new MerchantsData(getSdkContext(), this, new MerchantsData.Callback() {
            @Override
            public void onResult(MerchantsData.Result result) {
                if (!result.isError()) {
                    m_merchants = result.getMerchants();
                }
                m_merchantsResult.set(result);
            }

            @Override
            public void onNotify() {
                notifyResults();
            }
        }).start();
    }

    /** The merchants last received, or null. */
    public AmountInput[] getMerchants() {
        return m_merchants;
    }

    /** Amounts are positive and within the server's pre-authorization limit. */
    @Override
    public AmountValidator getAmountValidator() {
        return new AmountValidator(getSdkContext().getPreAuthorizationLimit());
    }

    /**
     * Receives the results of the pre-authorization screens.
     */
    public interface Listener extends DebitCardModel.Listener {
        void onMerchantsResult(MerchantsData.Result result);
    }
}
