package AlvoVik;

/**
 * A merchant a debit card payment can be pre-authorized for: its name (a text key when
 * translateName), and how long (minutes) its approval holds.
 */
public class DebitCardMerchant {
    public final String name;
    public final int timeout;
    public final boolean translateName;

    public DebitCardMerchant(String name, int timeout, boolean translateName) {
        this.name = name;
        this.timeout = timeout;
        this.translateName = translateName;
    }

    @Override
    public String toString() {
        return name;
    }
}
