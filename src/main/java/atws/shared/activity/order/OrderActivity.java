/*
 * Base controller for order screens that queues their dialogs: order warnings, order confirmation
 * messages, plain messages and an hourglass. Warnings and confirmations can be set from any
 * thread. Each setter posts to the WorkerThread, stores the data, marks its DialogState pending
 * and calls refreshState, and the state's createDialog then builds the dialog. Warnings show one
 * at a time; once the last is answered the rules are requested, or onRulesFailed runs if the
 * operation failed. A confirmation's button hides the hourglass and sends the answer through
 * Control with the progress table.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.app.Dialog;

import java.util.Hashtable;
import java.util.List;

import app.control.Control;
import app.control.DisconnectReason;
import app.control.OrderRecord;
import app.orders.OrderMessageResponse;
import app.orders.OrderStatus;
import atws.shared.AppResources;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.app.Disconnector;
import atws.shared.app.WorkerThread;
import atws.shared.dialog.ChoiceDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import model.ActivityModel;
import utils.AppLog;
import utils.SplitResult;
import com.connection.util.StringUtils;

public abstract class OrderActivity<T extends Activity> extends DelegatingActivityController<T, ActivityModel, OrderRecord> {

    private final WarningDialogs warningDialogs = new WarningDialogs();
    private final ActivityBase<T>.MessageState messageDialogs = new ActivityBase.MessageState();
    private final MessageDialogs confirmDialogs = new MessageDialogs();
    private final ActivityBase<T>.ProgressState hourglass = new ActivityBase.ProgressState(false, null);
    /**
     * Table model sent with every confirmation answer through Control.
     */
    private final TableModel progress = new TableModel(this);

    protected OrderActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public Dialog getWarningDialog() {
        return warningDialogs.getDialog();
    }

    public Dialog getMessageDialog() {
        return confirmDialogs.getDialog();
    }

    public TableModel getProgress() {
        return progress;
    }

    public void submitOrder(Hashtable warnings, Long accountId, Long odsOrderId, String operation) {
        // A failed operation skips the forced rules request, but its warnings are still queued.
        if (!OrderStatus.isFailed(operation)) {
            requestRulesWithRefresh(accountId, odsOrderId, true);
        }
        warningDialogs.setWarnings(warnings, accountId, odsOrderId, operation);
    }

    public void showError(String message) {
        messageDialogs.showMessage(message);
    }

    /** Shows a message; null closes the one shown. */
    public void showMessage(BaseSubscription.Message message) {
        if (message == null) {
            closeWith(messageDialogs);
        } else {
            messageDialogs.showMessage(message.text);
        }
    }

    protected void showMessageAndExit(String message) {
        // The runnable given with the message closes it and then disconnects with MESSAGE_TIMEOUT.
        messageDialogs.showMessage(message, new Runnable() {
            @Override
            public void run() {
                closeWith(messageDialogs);
                Disconnector.disconnect(DisconnectReason.MESSAGE_TIMEOUT);
            }
        });
    }

    public void showMessageWithDefault(String message) {
        // The base's finishAction goes with this message in place of the exit runnable above.
        messageDialogs.showMessage(message, finishAction);
    }

    protected void showOrderMessage(OrderMessageResponse omr) {
        confirmDialogs.showMessage(omr);
    }

    public void hideHourglass() {
        closeWith(hourglass);
    }

    public void refreshIfChanged() {
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and skips onOrderReady while the hourglass is the
                // current state.
                if (state() != hourglass) {
                    onOrderReady();
                }
            }
        });
    }

    /** The fragment that shows this order screen's data (null: none). */
    public void setListener(atws.activity.base.ActivityListener listener) {
        // A copy of the list is iterated so that removeListener does not change the list being
        // looped over; afterwards at most the given listener remains.
        for (atws.activity.base.ActivityListener l : new java.util.ArrayList<>(getListeners())) {
            removeListener(l);
        }
        if (listener != null) {
            addListener(listener);
        }
    }

    public boolean isRunning() {
        return getActivity() != null;
    }

    protected boolean isProgressShown() {
        return hourglass.isActive();
    }

    protected boolean shouldShowHourglass() {
        return true;
    }

    protected abstract void onOrderReady();

    protected abstract void requestRules(Long accountId, Long psOrderId);

    protected abstract void requestRulesWithRefresh(Long m_accountId, Long odsOrderId, boolean force);

    protected abstract void onRulesLoaded(Long accountId, boolean by_user_action);

    protected abstract void onRulesFailed();

    @Override
    protected ActivityLifecycleHandler<T, ActivityModel, OrderRecord> createHandler() {
        return null;
    }

    private class WarningDialogs extends ActivityBase<T>.DialogState {

        /**
         * Queued warnings, keyed by warning key with the message as value; each entry is removed
         * once its dialog is answered.
         */
        private Hashtable warnings = new Hashtable();
        /**
         * Status of the submitted operation; once the warnings run out it decides between
         * requestRules and onRulesFailed.
         */
        private String status;
        private Long accountId;
        private Long orderId;
        private boolean pending;

        @Override
        protected boolean isPending() {
            return pending;
        }

        private void setWarnings(final Hashtable warnings, final Long accountId, final Long odsOrderId, final String status) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // All fields change on the worker thread. The table is cleared and refilled
                    // instead of keeping the caller's table, and setShown(false) lets the first
                    // warning be built anew.
                    WarningDialogs.this.status = status;
                    WarningDialogs.this.accountId = accountId;
                    WarningDialogs.this.orderId = odsOrderId;
                    WarningDialogs.this.warnings.clear();
                    WarningDialogs.this.warnings.putAll(warnings);
                    WarningDialogs.this.setShown(false);
                    WarningDialogs.this.invalidate();
                    WarningDialogs.this.pending = true;
                    OrderActivity.this.refreshState();
                }
            };
            WorkerThread.getInstance().post(task);
        }

        private void checkNextWarning() {
            // An empty table ends the warning chain; otherwise the next warning is queued by
            // marking the state pending again.
            if (warnings.isEmpty()) {
                if (!OrderStatus.isFailed(status)) {
                    OrderActivity.this.requestRules(accountId, orderId);
                } else {
                    OrderActivity.this.onRulesFailed();
                }
            } else {
                pending = true;
                OrderActivity.this.refreshState();
            }
        }

        @Override
        protected void onReset() {
            pending = false;
            super.onReset();
        }

        @Override
        protected Dialog createDialog() {
            Dialog dialog = null;
            if (!warnings.isEmpty()) {
                // Hashtable enumeration order is not insertion order, so any remaining warning may
                // come first.
                final String key = (String) warnings.keys().nextElement();
                String message = (String) warnings.get(key);
                if (AppLog.isDebug()) {
                    AppLog.debug(StringUtils.concat("  Warning[", key, "]: ", message));
                }
                // With no activity attached, no dialog is built, null is returned and the warning
                // stays in the table.
                if (OrderActivity.this.getActivity() != null) {
                    MessageDialog d = new MessageDialog(OrderActivity.this.getActivity(),
                            getDialogId(), key, true, isProgressShown(),
                            AppResources.LayoutIds.message_suppressible_buttons, null);
                    dialog = d;
                    d.setMessageText(ViewUtils.toMessageText(message));
                    d.setTitle(ResourceStrings.getString(AppResources.StringKey.MESSAGE));
                    d.setButtons(MessageDialog.DEFAULT_BUTTONS, null, null, new MessageDialog.ButtonListener() {
                        @Override
                        public void onButton(String name) {
                            // Answering removes only this warning; checkNextWarning then shows the
                            // next one or ends the chain.
                            warnings.remove(key);
                            setShown(false);
                            checkNextWarning();
                        }
                    });
                }
            }
            return dialog;
        }

        @Override
        public int getDialogId() {
            // Dialog id for warnings; the confirmation state uses 13.
            return 16;
        }
    }

    private class MessageDialogs extends ActivityBase<T>.DialogState {
        /**
         * The latest confirmation received; each showMessage replaces it, so only the newest one
         * is shown.
         */
        private OrderConfirmDialog dialog;
        private boolean pending;

        @Override
        protected boolean isPending() {
            return pending;
        }

        private void showMessage(final OrderMessageResponse omr) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (AppLog.isDebug()) {
                        AppLog.debug(StringUtils.concat("  msgId=", omr.getMessageIds(), ", text: ", omr.getMessages()));
                    }
                    boolean finalwarn = omr.isFinal();
                    SplitResult options = omr.getOptions();
                    if (AppLog.isDebug()) {
                        AppLog.debug(StringUtils.concat("   options: ", options));
                    }
                    // Resetting the shown flag and invalidating make createDialog build a new
                    // dialog from the new confirmation on the next refreshState.
                    setShown(false);
                    dialog = new OrderConfirmDialog(options.getItems(), omr.getMessageIds(), omr.getMessages(),
                            omr.getMessageId(), finalwarn, omr.getOrderId(), omr.isReactivation(), omr.getButtonIds());
                    invalidate();
                    pending = true;
                    OrderActivity.this.refreshState();
                }
            };
            WorkerThread.getInstance().post(task);
        }

        @Override
        protected void onReset() {
            pending = false;
            super.onReset();
        }

        @Override
        protected Dialog createDialog() {
            Dialog dialog = null;
            if (OrderActivity.this.getActivity() != null) {
                // this.dialog is the stored confirmation, not the local variable; it builds the
                // dialog that is shown, using the progress table.
                dialog = this.dialog.show(OrderActivity.this, OrderActivity.this.getActivity(),
                        progress, isProgressShown());
            }
            return dialog;
        }

        @Override
        public int getDialogId() {
            return 13;
        }
    }

    /**
     * Confirmation content from an OrderMessageResponse; the answer carries its message id and the
     * order id.
     */
    private static class OrderConfirmDialog extends MessageDialogBase {
        /**
         * Set by show before the dialog exists, so the button listener can reach the activity and
         * the table.
         */
        private OrderActivity orderActivity;
        private final Long orderId;
        private TableModel table;

        public OrderConfirmDialog(String[] options, List<String> ids, List<String> messages, String msgId,
                boolean isFinal, Long orderId, boolean reactivation, List<String> btnIds) {
            super(options, null, ids, messages, null, msgId, isFinal, reactivation, btnIds);
            this.orderId = orderId;
        }

        public Dialog show(OrderActivity orderActivity, Activity activity, TableModel table, boolean showProgress) {
            this.orderActivity = orderActivity;
            this.table = table;
            // Id 13 matches the id MessageDialogs reports.
            return super.createDialog(activity, 13, showProgress);
        }

        @Override
        protected MessageDialog.ButtonListener createListener(final MessageDialog dialog) {
            return new MessageDialog.ButtonListener() {
                @Override
                public void onButton(String option) {
                    // The hourglass closes first. Then the chosen option and the choice dialog's
                    // selection are sent with the message id and the order id.
                    orderActivity.hideHourglass();
                    OrderMessageResponse response = new OrderMessageResponse(getMessageId(), orderId, option,
                            getSelection((ChoiceDialog) dialog));
                    Control.getInstance().sendOrderMessage(response, table);
                }
            };
        }
    }
}
