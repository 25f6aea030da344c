package atws.ibkey.model.debitcard;

/**
 * A merchant that an amount can be pre-authorized for, as offered on the amount screen.
 */
public class AmountInput {
    private final String m_merchantId;
    private final String m_merchant;

    public AmountInput(String merchantId, String merchant) {
        m_merchantId = merchantId;
        m_merchant = merchant;
    }

    public String getMerchantId() {
        return m_merchantId;
    }

    /** The merchant's name. */
    public String getMerchant() {
        return m_merchant;
    }

    @Override
    public String toString() {
        return m_merchant;
    }
}
