package atws.ibkey;

import AlvoVik.ActivationError;

import com.ib.ibkey.IbKeyItem;

/**
 * An authenticator error as shown to the user: the SDK's error code with its text.
 */
public class IbKeyError extends IbKeyItem {
    public IbKeyError(ActivationError error) {
        super(error, error.getMessage());
    }
}
