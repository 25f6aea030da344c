package fees;

/**
 * How a contract's trading costs are charged: only regulatory fees (commission free), or a
 * commission.
 */
public class FeeSettings {
    private final boolean m_regulatoryFee;

    public FeeSettings(boolean regulatoryFee) {
        m_regulatoryFee = regulatoryFee;
    }

    public boolean isRegulatoryFee() {
        return m_regulatoryFee;
    }
}
