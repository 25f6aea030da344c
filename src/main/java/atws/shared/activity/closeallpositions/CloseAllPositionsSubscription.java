/*
 * Data crosses threads in steps: sendOrder's callback parses the reply into OrderRequests, then
 * swaps them into m_orders on the UI thread and shows dialog 110, and createPreviewDialog builds
 * that dialog from m_orders. Its Transmit button calls transmit, which submits a copy of the list.
 * Errors from either step go through showError to dialog 113, which createErrorDialog builds from
 * the message in the bundle. Both dialogs are shown by id, so the work relies on the activity
 * sending ids 110 and 113 to these two builders.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.control.Control;
import app.orders.OrderMessageListener;
import app.orders.OrderMessageResponse;
import app.orders.OrderRequest;
import app.orders.OrderRequestBase;
import atws.shared.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.dialog.ErrorMessageDialog;
import atws.shared.resources.ResourceStrings;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import orders.request.OrderPreviewRequest;

/**
 * Sends the close-all preview ("CL"), whose reply lists the orders that close the positions (one
 * block per order, from ACCOUNT); the preview dialog shows them and its confirmation places them
 * as orders (Control.submitOrderRequest), with the order time of the request. A refusal shows the
 * error dialog.
 */
public class CloseAllPositionsSubscription<T extends Activity> extends BaseSubscription<T> {
    /**
     * Changed only inside postToUi, so every change happens on the UI thread.
     */
    private final List<OrderRequest> m_orders = new ArrayList<>();

    public CloseAllPositionsSubscription(SubscriptionKey key) {
        super(key);
    }

    public void sendOrder(OrderPreviewRequest request) {
        // Read once from the request, so each order in the reply carries the same manual time, or
        // null when the request had none.
        final String manualTime = FieldKeys.START_TIME.get(request);
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                final List<OrderRequest> orders = new ArrayList<>();
                // The body is split into one block per order at each ACCOUNT key. A missing limit
                // gives a null price, while a missing or non-numeric QUANTITY throws
                // NumberFormatException inside this callback.
                for (MessageBlock b : MessageParser.parse(FieldKeys.ACCOUNT.getKey(), message.getBody())) {
                    String limit = FieldKeys.LIMIT_PRICE.get(b);
                    orders.add(new OrderRequest(FieldKeys.ACCOUNT.get(b), FieldKeys.CONID_EX.get(b), FieldKeys.SIDE.get(b),
                            Double.parseDouble(FieldKeys.QUANTITY.get(b)), FieldKeys.ORDER_TYPE.get(b),
                            limit != null ? Double.valueOf(limit) : null, null, "DAY"));
                    // Sets the manual time on the order just added.
                    orders.get(orders.size() - 1).setManualTime(manualTime != null ? Long.valueOf(manualTime) : null);
                }
                // The orders are filled into a local list first and swapped in on the UI thread,
                // so the dialog never reads a half-filled list.
                postToUi(() -> {
                    m_orders.clear();
                    m_orders.addAll(orders);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Removing the dialog first makes showDialog build it again from the new
                        // orders; otherwise the dialog kept by the activity would show the old
                        // text.
                        activity.removeDialog(110);
                        activity.showDialog(110);
                    }
                });
            }

            @Override
            protected void onError(final String error) {
                showError(error);
            }
        });
    }

    /**
     * Posts to the UI thread because network callbacks call it; the message travels in the bundle
     * under the key createErrorDialog reads.
     */
    private void showError(final String error) {
        postToUi(() -> {
            Activity activity = getActivity();
            if (activity != null) {
                Bundle args = new Bundle();
                args.putString("cap_error_message", error);
                activity.showDialog(113, args);
            }
        });
    }

    /** The orders that close the positions, with Transmit to place them. */
    public Dialog createPreviewDialog() {
        // Each line shows the side (SELL for 'S', BUY for anything else), then the quantity,
        // conid, order type, the limit price if any, and the account in brackets.
        StringBuilder text = new StringBuilder();
        for (OrderRequest o : m_orders) {
            text.append(o.getSide() == 'S' ? "SELL " : "BUY ").append(o.quantity()).append(' ')
                    .append(o.getConid()).append(' ').append(o.orderType())
                    .append(o.limitPrice() != null ? " " + o.limitPrice() : "").append(" (").append(o.getAccount()).append(")\n");
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(ResourceStrings.getString(R.string.CLOSE_ALL_POSITIONS))
                .setMessage(m_orders.isEmpty() ? ResourceStrings.getString(R.string.NO_POSITIONS_TO_CLOSE) : text.toString().trim())
                .setPositiveButton(R.string.TRANSMIT, (d, w) -> transmit())
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }

    public Dialog createErrorDialog(Activity activity, Bundle args) {
        // Without args the error dialog shows an empty message.
        return new ErrorMessageDialog(activity, 113, args != null ? args.getString("cap_error_message", "") : "");
    }

    /** Places the previewed orders; once all are answered the screen closes. */
    private void transmit() {
        // A copy, so a new preview arriving while orders go out does not change the list being
        // sent.
        final List<OrderRequest> orders = new ArrayList<>(m_orders);
        // Counts the answers still due, and only a success that brings it to zero closes the
        // screen. With an empty list nothing is sent and the screen stays open.
        final AtomicInteger left = new AtomicInteger(orders.size());
        for (OrderRequest order : orders) {
            Control.getInstance().submitOrderRequest(order, new OrderMessageListener() {
                @Override
                public void onOrderResponse(OrderRequestBase response) {
                    // If the last answer to arrive is an error, the count reaches zero in onError,
                    // which shows the error and leaves the screen open.
                    if (left.decrementAndGet() == 0) {
                        postToUi(() -> {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        });
                    }
                }

                @Override
                public void onOrderMessage(OrderMessageResponse response) {
                    // Order messages and timeouts are handled as errors, so they also count down.
                    onError(String.valueOf(response.getMessages()));
                }

                @Override
                public void onTimeout() {
                    onError("timeout");
                }

                @Override
                public void onError(String errMsg) {
                    left.decrementAndGet();
                    showError(errMsg);
                }
            });
        }
    }
}
