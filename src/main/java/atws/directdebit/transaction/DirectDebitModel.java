/*
 * Runs the direct debit actions for one user and holds their results until a listener can take
 * them. Each request method starts an action whose callback writes the result into that action's
 * own AtomicReference slot. On notify, the callback calls the matching notify method, and a
 * verified PIN is saved through storePin. A notify method hands the slot's content to the listener
 * and clears it. With no listener it leaves the result in place, so setListener can deliver it
 * later. deactivate drops the listener, after which results wait in their slots.
 */
package atws.directdebit.transaction;

import AlvoVik.ActivationError;

import atws.ibkey.check.CheckByIdAction;

import com.connection.context.ContextHolder;
import com.ib.ibkey.IbKeyItem;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.ModelProvider;
import com.ib.session.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

public class DirectDebitModel extends IbKeyInfo {

    /**
     * getKey returns this key, and it is also the log prefix of every action this model starts.
     */
    public static String DIRECT_DEBIT_TYPE = createKey("DD");
    private DirectDebitListener listener;
    /**
     * There is one slot per result type, so a result of one kind never overwrites another kind. A
     * newer result of the same kind replaces an undelivered older one.
     */
    private AtomicReference<DdGetRequestsAction.DdGetRequestsResult> pendingGetRequestsResult = new AtomicReference<>();
    private AtomicReference<CheckByIdAction.CheckByIdResult> pendingCheckByIdResult = new AtomicReference<>();
    private AtomicReference<DdGetRequestByIdAction.DdGetRequestByIdResult> pendingGetRequestByIdResult = new AtomicReference<>();
    private AtomicReference<DdAuthorizeDenyRequestAction.DdAuthorizeDenyResult> pendingAuthDenyResult = new AtomicReference<>();

    public DirectDebitModel(ModelProvider modelProvider, String modelClass) {
        super(modelProvider, modelClass);
    }

    public static class DirectDebitResult extends Result {
        public DirectDebitResult() {
        }

        public DirectDebitResult(ActivationError e) {
            super(e);
        }

        /**
         * True only for an error whose activation error is DIRECT_DEBIT_NO_EXISTING_SESSION. A
         * success result has no error, so it gives false.
         */
        public boolean isNoExistingSession() {
            IbKeyItem i = getError();
            return i != null && i.getActivationError() == ActivationError.DIRECT_DEBIT_NO_EXISTING_SESSION;
        }
    }

    @Override
    protected String getKey() {
        return DIRECT_DEBIT_TYPE;
    }

    @Override
    public void deactivate() {
        // Cleared before the base deactivation so that no later notify reaches the old listener.
        listener = null;
        super.deactivate();
    }

    public interface DirectDebitListener {
        void onCheckResult(DdGetRequestsAction.DdGetRequestsResult ddGetRequestsResult);

        void onCheckResult(CheckByIdAction.CheckByIdResult checkByIdResult);

        void onCheckResult(DdGetRequestByIdAction.DdGetRequestByIdResult ddGetRequestByIdResult);

        void onCheckResult(DdAuthorizeDenyRequestAction.DdAuthorizeDenyResult ddAuthorizeDenyRequestResult);
    }

    /**
     * After the listener was set to the model any pending result will be notified and deliver to a listener with
     * the following removal of pending results from the Model.
     */
    public void setListener(DirectDebitListener listener) {
        this.listener = listener;
        // All four slots are flushed, so the listener gets four calls, with null for each kind
        // that has nothing pending. Listeners must accept null.
        notifyGetRequestsResult();
        notifyGetRequestByIdResult();
        notifyGetCheckByIdResult();
        notifyAuthDenyRequestResult();
    }

    public boolean requestGetRequests(final int index, int count, EncryptedString pin) {
        // The PIN request is signalled only when a PIN is actually sent.
        if (pin != null) {
            onPinRequested();
        }
        // Returns whatever startAction reports for the new action.
        return startAction(
                new DdGetRequestsAction(
                        getSdkContext(),
                        index,
                        count,
                        pin,
                        this,
                        new DdGetRequestsAction.DdGetRequestsCallback() {
                            @Override
                            public String getLogPrefix() {
                                return DirectDebitModel.this.getKey();
                            }

                            @Override
                            public void onResult(DdGetRequestsAction.DdGetRequestsResult result) {
                                // The result is stored, not delivered; delivery happens in
                                // onNotify through notifyGetRequestsResult.
                                pendingGetRequestsResult.set(result);
                            }

                            @Override
                            public void onNotify() {
                                notifyGetRequestsResult();
                            }

                            @Override
                            public void onPinVerified(String msg) {
                                // The PIN is saved only after the SDK has accepted it.
                                DirectDebitModel.this.storePin(msg, false);
                            }
                        }
                )
        );
    }

    public boolean requestGetRequestById(long requestId, EncryptedString pin) {
        if (pin != null) {
            onPinRequested();
        }
        return startAction(
                new DdGetRequestByIdAction(
                        getSdkContext(),
                        requestId,
                        pin,
                        this,
                        new DdGetRequestByIdAction.DdGetRequestByIdCallback() {
                            @Override
                            public String getLogPrefix() {
                                return DirectDebitModel.this.getKey();
                            }

                            @Override
                            public void onResult(DdGetRequestByIdAction.DdGetRequestByIdResult result) {
                                pendingGetRequestByIdResult.set(result);
                            }

                            @Override
                            public void onNotify() {
                                notifyGetRequestByIdResult();
                            }

                            @Override
                            public void onPinVerified(String msg) {
                                DirectDebitModel.this.storePin(msg, false);
                            }
                        }
                )
        );
    }

    public boolean requestAuthorizeDeny(boolean authorize, NestedTransaction parentRequests, EncryptedString pin) {
        // Signalled without a null check because this action always sends a PIN.
        onPinRequested();
        return startAction(
                new DdAuthorizeDenyRequestAction(
                        getSdkContext(),
                        authorize,
                        parentRequests,
                        pin,
                        this,
                        new DdAuthorizeDenyRequestAction.DdAuthorizeDenyCallback() {
                            @Override
                            public String getLogPrefix() {
                                return DirectDebitModel.this.getKey();
                            }

                            @Override
                            public void onResult(DdAuthorizeDenyRequestAction.DdAuthorizeDenyResult result) {
                                pendingAuthDenyResult.set(result);
                            }

                            @Override
                            public void onNotify() {
                                notifyAuthDenyRequestResult();
                            }

                            @Override
                            public void onPinVerified(String msg) {
                                DirectDebitModel.this.storePin(msg, false);
                            }
                        }
                )
        );
    }

    /**
     * Same pattern for a check lookup, with the result held in pendingCheckByIdResult.
     */
    public boolean requestGetCheckById(long requestId, EncryptedString pin) {
        if (pin != null) {
            onPinRequested();
        }
        return startAction(
                new CheckByIdAction(
                        getSdkContext(),
                        requestId,
                        pin,
                        this,
                        new CheckByIdAction.CheckByIdCallback() {
                            @Override
                            public String getLogPrefix() {
                                return DirectDebitModel.this.getKey();
                            }

                            @Override
                            public void onResult(CheckByIdAction.CheckByIdResult result) {
                                pendingCheckByIdResult.set(result);
                            }

                            @Override
                            public void onNotify() {
                                notifyGetCheckByIdResult();
                            }

                            @Override
                            public void onPinVerified(String msg) {
                                DirectDebitModel.this.storePin(msg, false);
                            }
                        }
                )
        );
    }

    public String getTitle() {
        // Read from the SDK on each call, not cached.
        return getSdkContext().getDirectDebitTitle(ContextHolder.get());
    }

    private void notifyGetRequestsResult() {
        if (listener != null) {
            // getAndSet(null) clears the slot while reading it, so each result reaches the
            // listener once. The value passed may be null when nothing is pending.
            listener.onCheckResult(pendingGetRequestsResult.getAndSet(null));
        } else {
            // Without a listener the result stays in the slot for setListener. Only a non-null
            // result is logged.
            if (pendingGetRequestsResult.get() != null) {
                logger.log("notifyGetRequestsResult with not null result is skipped due to missing listener" + stateInfo(), true);
            }
        }
    }

    private void notifyGetRequestByIdResult() {
        if (listener != null) {
            listener.onCheckResult(pendingGetRequestByIdResult.getAndSet(null));
        } else {
            if (pendingGetRequestByIdResult.get() != null) {
                logger.log("notifyGetRequestByIdResult with not null result is skipped due to missing listener" + stateInfo(), true);
            }
        }
    }

    private void notifyGetCheckByIdResult() {
        if (listener != null) {
            listener.onCheckResult(pendingCheckByIdResult.getAndSet(null));
        } else {
            if (pendingCheckByIdResult.get() != null) {
                logger.log("notifyGetCheckByIdResult with not null result is skipped due to missing listener" + stateInfo(), true);
            }
        }
    }

    private void notifyAuthDenyRequestResult() {
        if (listener != null) {
            listener.onCheckResult(pendingAuthDenyResult.getAndSet(null));
        } else {
            if (pendingAuthDenyResult.get() != null) {
                logger.log("notifyAuthDenyRequestResult with not null result is skipped due to missing listener" + stateInfo(), true);
            }
        }
    }
}
