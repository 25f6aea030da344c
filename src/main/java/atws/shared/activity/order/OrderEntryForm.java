/*
 * Contract for the order entry screen. It joins view hosting, order update callbacks and URL
 * building with field setters, locking, validation, preview and submit actions. Its two default
 * methods are thin adapters: setOrderListener forwards to setPreviewData and setStrategyListener
 * forwards to confirmTifConflict, so implementers supply only the latter pair.
 */
package atws.shared.activity.order;

import messages.InvalidDataException;

import account.Account;
import app.control.OrderRecord;
import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderRequest;
import orders.preview.OrderPreview;
import atws.shared.model.RecordUpdateListener;

public interface OrderEntryForm extends ActivityViewHost, OrderUpdateCallbacks, UrlFactory {
    void clearFields();

    void setAccountInfo( String info );

    void setPreviewData( OrderPreview.OrderPreviewResponse response );

    void confirmTifConflict( OrderEntryDataHolder.TifAndConflictedOrderTypeHolder holder );

    void clearRules();

    /**
     * Declared to throw InvalidDataException, so every caller must handle or pass on that
     * exception when turning the fields into an OrderRequest.
     */
    OrderRequest buildOrder( boolean allowIncomplete ) throws InvalidDataException;

    RecordUpdateListener getMarketData();

    default void setOrderListener( OrderPreview.OrderPreviewResponse callback ) { setPreviewData( callback ); }

    default void setStrategyListener( OrderEntryDataHolder.TifAndConflictedOrderTypeHolder callback ) { confirmTifConflict( callback ); }

    void setPrice( Double aDouble );

    void setText( String text );

    void setTextValue( String side, boolean enableTrigger );

    RecordUpdateListener getDepth();

    void setAccount( Account account );

    void setOrderType( OrderAttachType spec );

    void setEditable( boolean isEditable );

    void setLabel( String description );

    void setConfirmed( boolean value );

    void setBusy( boolean susy );

    void preview();

    void clearError();

    /**
     * OrderRow reads this once, at construction, when its host is an OrderEntryForm, so a row's
     * mode stays fixed to what this returned then.
     */
    OrderRecord getOrderMode();

    OrderRecord getDefaultMode();

    void resetAll();

    ContractOrder getOrderSpec();

    Account getAccount();

    void validate();

    void submit();

    void refresh();

    void openDetails();

    void clearForm();

    void dismiss();

    boolean isValid();

    void setListener( Account account );

    void lock();

    boolean isEditable();

    void unlock();

    void applyKey( ContractOrder ticket, char key );

    void showKeypad();

    char getSide();

    void toggle();

    String getCurrentText();

    boolean isConfirmed();

    boolean isBusy();
}
