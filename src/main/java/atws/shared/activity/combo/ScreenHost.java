package atws.shared.activity.combo;

import atws.activity.base.BaseDialog;
import orders.OrderPlacement;
import utils.SplitResult;
import validation.OrderWarnings;

/**
 * The option chain's data as the screen asks for it: the expiries, the legs' details of an
 * expiry's strikes, why it failed, and whether the combo may be placed.
 */
public interface ScreenHost {
    ComboExpiries getExpiries();

    /** @return true when the expiry is another than the one selected */
    boolean selectExpiry(String expiry);

    /** Stops the market data of the expiry's legs. */
    void release(String expiryId);

    /** Starts the market data of the legs of the expiry's strikes. */
    void requestLegDetails(ComboChainEntry expiry, SplitResult strikes);

    boolean confirmPlacement(OrderPlacement placement, OrderWarnings warnings, String message, boolean confirmed);

    boolean canProceed(boolean confirmed);

    ComboScreenModel.Action getFailureAction();

    String getFailureMessage();

    BaseDialog.Data getDialogData();
}
