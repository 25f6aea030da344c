package atws.shared.activity.order;

/**
 * An order form told the account of the order it shows once the rules refresh learned it.
 */
public interface UrlFactory {
    void setAccountId(Long accountId);
}
