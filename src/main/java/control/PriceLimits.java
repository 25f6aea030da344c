package control;

/**
 * What prices a contract's orders may have: contracts whose prices may be negative (spreads,
 * combinations) may also have a price of zero; others need a price above zero.
 */
public class PriceLimits {
    private final boolean m_negativeAllowed;

    public PriceLimits(boolean negativeAllowed) {
        m_negativeAllowed = negativeAllowed;
    }

    public boolean allowsNegative() {
        return m_negativeAllowed;
    }

    public boolean allowsZero() {
        return m_negativeAllowed;
    }
}
