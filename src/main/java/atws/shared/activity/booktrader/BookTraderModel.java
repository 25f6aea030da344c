package atws.shared.activity.booktrader;

import android.app.Dialog;

import account.Account;
import app.orders.ContractOrder;
import atws.shared.activity.order.TableModel;
import atws.shared.model.OrderModel;

/**
 * The order entry of the book trader as its panel and its order logic use it: the account, the
 * contract's order rules, the order's parameters (the primary row of its security type), its
 * price, the market data model, and the sending of the order.
 */
public interface BookTraderModel {
    void setAccount(Account account);

    Account getAccount();

    ContractOrder getContract();

    /** Sends the order of the type code (100 to 104), asking first when confirm is on. */
    void confirmAndSubmit(int orderType, boolean confirm);

    BookTraderOrderParams getPrimaryRow();

    /** The order's price; negative while none is set. */
    double getPrice();

    void setPrice(double price);

    void refreshSnapshot();

    OrderModel getMarketDataCallback();

    void setMarketDataCallback(OrderModel callback);

    void subscribe();

    /** False (and the reason shown) for a price no order can have. */
    boolean checkPrice(double price);

    /** The order's answers go here; it shows their errors. */
    TableModel getProgress();

    Dialog getWarningDialog();

    Dialog getMessageDialog();

    /** The order may be sent again (after it was sent, or its confirmation was declined). */
    void onOrderReady();

    /** The order is about to be sent. */
    default void beforeDispatch() {
    }

    /** An update of a contract with delayed data: the entry takes its snapshots from now on (subscribe, once). */
    default void requestRefresh() {
        subscribe();
    }

    /** The header's tap in an entry of delayed data: a new snapshot. */
    default void openChart() {
        refreshSnapshot();
    }
}
