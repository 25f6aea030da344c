package atws.ibkey.model.debitcard;

import com.ib.ibkey.model.ModelProvider;

/**
 * Model of the pushed pre-authorization: an in-person card payment the server asks the user to
 * authorize, with the card requests of DebitCardModel.
 */
public class PushPreAuthModel extends DebitCardModel {
    public static final String ID_PREFIX = createKey("PUSHPREAUTH");

    public PushPreAuthModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return ID_PREFIX;
    }
}
