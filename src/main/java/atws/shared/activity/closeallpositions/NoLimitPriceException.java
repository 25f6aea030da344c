package atws.shared.activity.closeallpositions;

/**
 * The close-all form asks for a limit price and holds none that is valid.
 */
public class NoLimitPriceException extends Exception {
    public NoLimitPriceException(String text) {
        super(text);
    }
}
