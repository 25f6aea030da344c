/*
 * Handles check deposits for one user. It starts the deposit action, polls the SDK for the deposit
 * outcome, and lists the accounts that accept scanned checks. requestDepositCheck keeps its result
 * in pendingCheckResult. startPolling schedules handler messages that run fetchDepositResult; its
 * action stores an outcome through setResult, then calls retryResult, which either delivers the
 * outcome and stops polling or schedules the next attempt. Account data is loaded from the SDK on
 * first use and cached in ddAccounts.
 */
package atws.ibkey.check;

import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitAccount;
import AlvoVik.SdkContext;

import android.os.Handler;
import android.os.Message;

import atws.directdebit.transaction.DdAccount;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

import com.connection.context.ContextHolder;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.ModelProvider;
import com.ib.session.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

public class DepositCheckModel extends IbKeyInfo {

    public static final String DEPOSIT_CHECK_TYPE = createKey("CHECK");

    /**
     * Raw request and response bytes kept for the deposit flow; deactivate clears both.
     */
    private byte[] checkRequestData;
    private byte[] checkResponseData;
    // holds the result of DepositCheckAction until it is delivered to the listener
    private final AtomicReference<Result> pendingCheckResult = new AtomicReference<>();
    private DepositCheckListener listener;
    // this field is need for storing subsequent result from DepositResultAction (if there is not next
    // result) this result will be waiting for GUI to delivered there and consumed.
    private final AtomicReference<DepositResultAction.DepositResult> pendingDepositResult = new AtomicReference<>();
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the model, and polling messages are handled on that thread.
     */
    private final Handler handler = new DepositCheckHandler();
    /**
     * Counts down on each empty poll. While the value read is positive, the next poll waits 1 s;
     * after that it waits 3 s.
     */
    private int retriesLeft;
    /**
     * True from startPolling until an outcome is delivered or a fetch cannot start; while true, a
     * second startPolling is refused.
     */
    private boolean polling;
    private DdAccount[] ddAccounts;
    /**
     * Stays true until loadChecks finds an account whose checksAllowed is false.
     */
    private boolean allChecksSupported = true;

    public DepositCheckModel(ModelProvider modelProvider, String modelProviderClass) {
        super(modelProvider, modelProviderClass);
    }

    @Override
    protected String getKey() {
        return DEPOSIT_CHECK_TYPE;
    }

    public byte[] getCheckRequestData() {
        return checkRequestData;
    }

    public byte[] getCheckResponseData() {
        return checkResponseData;
    }

    public boolean isDepositSupported() {
        // Asked of the SDK for this model's user on each call.
        return SdkContext.isDepositCheckSupported(getUserId());
    }

    public void setCheckRequestData(byte[] checkRequestData) {
        this.checkRequestData = checkRequestData;
    }

    public void setCheckResponseData(byte[] checkResponseData) {
        this.checkResponseData = checkResponseData;
    }

    @Override
    public void deactivate() {
        // Removing queued messages and clearing polling stops the poll loop. If a message is still
        // sent later, fetchDepositResult's isActive check stops it.
        handler.removeMessages(MSG_ID_DEPOSIT_CHECK_RESULT);
        polling = false;
        checkResponseData = null;
        checkRequestData = null;
        super.deactivate();
    }

    /**
     * After the listener was set to the model any pending result will be notified and delivered to it.
     */
    public void setListener(DepositCheckListener listener) {
        this.listener = listener;
        if (listener != null) {
            // With a listener set, the deposit action result and any pending deposit outcome are
            // delivered and cleared. Either call may pass null when nothing is pending.
            notifyResult();
            listener.onCheckResult(pendingDepositResult.getAndSet(null));
        }
    }

    /**
     * Builds the account list from the check scan accounts returned by the SDK.
     */
    private void loadChecks() {
        CheckScanAccount[] checkScanAccounts = SdkContext.getCheckScanAccounts(ContextHolder.get(), getUserId());

        if (checkScanAccounts != null) {
            ddAccounts = new DdAccount[checkScanAccounts.length];
            // Reset before the AND loop. Accounts with checksAllowed true and false give false,
            // and an empty array leaves the flag true.
            allChecksSupported = true;
            for (int i = 0; i < ddAccounts.length; i++) {
                CheckScanAccount ca = checkScanAccounts[i];
                allChecksSupported &= ca.checksAllowed;
                // Only the id, alias and checksAllowed come from the scan account. The nested
                // arrays are null, so the wrapped DdAccount has no requests or checks.
                DirectDebitAccount ddAcc = new DirectDebitAccount(
                        null, // systemAccountId
                        ca.accountId,   // accountId
                        null,  // client
                        false, // directDebitAllowed
                        false,  // depositCheckEligible
                        ca.checksAllowed,   // checksAllowed
                        ca.alias,   // alias
                        Integer.MAX_VALUE, // ordinal
                        null,   // requests
                        null    // checks
                );
                ddAccounts[i] = new DdAccount(ddAcc);
            }
        } else {
            // A null from the SDK leaves the cache empty, so the next getChecks or
            // isAllChecksSupported call asks the SDK again.
            ddAccounts = null;
            allChecksSupported = true;
        }
    }

    public DdAccount[] getChecks() {
        if (ddAccounts == null) {
            loadChecks();
        }

        return ddAccounts;
    }

    public String getDisclaimer() {
        String s = SdkContext.getDepositCheckDisclaimer(ContextHolder.get(), getUserId());

        // Falls back to the app's resource text when the SDK gives none.
        return s != null ? s : ResourceStrings.getString(AppResources.StringKey.IBKEY_DEPOSITCHECK_DISCLAIMER);
    }

    public boolean isAllChecksSupported() {
        // Loads first because the flag only reflects the accounts after loadChecks has run.
        if (ddAccounts == null) {
            loadChecks();
        }

        return allChecksSupported;
    }

    private void notifyResult() {
        if (listener != null) {
            // Reading and clearing in one step gives each action result to the listener only once.
            listener.onCheckResult(pendingCheckResult.getAndSet(null));
        } else {
            if (pendingCheckResult.get() != null) {
                logger.debug("notifyDepositCheckResult skipped due to missing listener" + stateInfo());
            }
        }
    }

    public boolean requestDepositCheck(EncryptedString encryptedPin, final String bankAccountId, final double checkAmount,
                                       byte[] requestData, byte[] responseData) {
        // Always signalled because this action always takes a PIN.
        onPinRequested();
        return startAction(
                new DepositCheckAction(
                        getSdkContext(),
                        encryptedPin,
                        bankAccountId,
                        checkAmount,
                        requestData,
                        responseData,
                        this,
                        new DepositCheckAction.DepositCheckCallback() {
                            @Override
                            public void onResult(Result result) {
                                pendingCheckResult.set(result);
                            }

                            @Override
                            public void onNotify() {
                                notifyResult();
                            }

                            @Override
                            public void onPinVerified(String msg) {
                                DepositCheckModel.this.storePin(msg, false);
                            }

                            @Override
                            public String getLogPrefix() {
                                return DepositCheckModel.this.getKey();
                            }
                        }
                )
        );
    }

    private void setResult(DepositResultAction.DepositResult result) {
        // A newer outcome replaces an unconsumed one; the old one is logged and dropped.
        DepositResultAction.DepositResult oldResultToBeConsumed = pendingDepositResult.getAndSet(result);
        if (oldResultToBeConsumed != null) {
            logger.err("IbKeyCheckGetResultAction called setResult(...) while result was not null in the model. It should not happen. Maybe getDepositResult() has been called multiple times. Please investigate.");
        }
    }

    /**
     * If there is new result - deliver it to a listener, reset the field and stop polling.
     * If there is no any result - schedule a new retry; the first retries use a shorter delay.
     */
    private void retryResult() {
        if (pendingDepositResult.get() == null) {
            // try again
            final int delayMs = retriesLeft-- > 0 ? 1000 : 3000;
            handler.sendEmptyMessageDelayed(MSG_ID_DEPOSIT_CHECK_RESULT, delayMs);
        } else {
            if (listener != null) {
                // Without a listener the outcome stays pending, and setListener delivers it later.
                listener.onCheckResult(pendingDepositResult.getAndSet(null));
            }
            polling = false;
        }
    }

    private void fetchDepositResult() {
        if (isActive()) {
            // Each fetch is a separate action. Its notify triggers retryResult, which decides
            // whether another message is sent.
            if (startAction(
                    new DepositResultAction(
                            getSdkContext(),
                            DepositCheckModel.this,
                            new DepositResultAction.DepositResultCallback() {
                                @Override
                                public void onResult(DepositResultAction.DepositResult result) {
                                    setResult(result);
                                }

                                @Override
                                public void onNotify() {
                                    retryResult();
                                }

                                @Override
                                public String getLogPrefix() {
                                    return DepositCheckModel.this.getKey();
                                }
                            }
                    )
            )
            ) {
                return;
            } else {
                logger.err("IbKeyCheckModel.getDepositResultInternal() is not stared, so another Action is running in the Model, but is impossible.  Something is not ok.");
            }
        } else {
            logger.warning("IbKeyCheckModel.getDepositResultInternal() is called, but Model is already deactivated.");
        }

        // Reached when the model is inactive or the action did not start. Clearing the flag ends
        // the loop and lets startPolling run again.
        polling = false;
    }

    // GUI should call this method to retrieve results from the Model; the result is delivered to the listener.
    // A second call while polling is still running is ignored.
    public void startPolling() {
        // Requires a started model; the first fetch comes 1 s after this call.
        if (isStarted()) {
            if (!polling) {
                polling = true;
                // Resets the budget of short-delay retries for this polling run.
                retriesLeft = 8;
                handler.sendEmptyMessageDelayed(MSG_ID_DEPOSIT_CHECK_RESULT, 1000);
            } else {
                logger.err("getDepositResult() is already running.");
            }
        } else {
            logger.err("getDepositResult() is called on a not started model.");
        }
    }


    // Receives the results delivered by the model.
    public interface DepositCheckListener {
        void onCheckResult(Result result);

        void onCheckResult(DepositResultAction.DepositResult result);
    }

    private static final int MSG_ID_DEPOSIT_CHECK_RESULT = 1;

    private class DepositCheckHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_DEPOSIT_CHECK_RESULT: {
                    // Each message triggers one fetch, and retryResult posts the next message.
                    fetchDepositResult();
                    break;
                }

                default:
                    logger.err("Unknown Message.what ( == " + msg.what + ") arrived to the handler in IbKeyCheckModel.");
                    break;

            }
        }
    }


}
