package atws.ibkey;

import com.ib.ibkey.IbKeyValidationError;

/**
 * Checks an amount typed for a payment or a deposit: a number above zero and, when the server set
 * one, not above the limit.
 */
public class AmountValidator {
    private final Integer m_limit;

    public AmountValidator(Integer limit) {
        m_limit = limit;
    }

    public IbKeyValidationError validate(double amount) {
        if (Double.isNaN(amount)) {
            return IbKeyValidationError.EMPTY;
        }
        if (amount <= 0 || (m_limit != null && amount > m_limit)) {
            return IbKeyValidationError.OUT_OF_RANGE;
        }
        return IbKeyValidationError.NO_ERROR;
    }
}
