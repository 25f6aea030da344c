package atws.shared.activity.order;

/**
 * The answers to an order an order screen sent: they go to the screen (SubmitResultHandler); an
 * order that could not be built is reported the same way.
 */
public class TableModel extends SubmitResultHandler {

    public TableModel(OrderActivity<?> activity) {
        super(activity);
    }

    public void setErrorMessage(String message) {
        onError(message);
    }
}
