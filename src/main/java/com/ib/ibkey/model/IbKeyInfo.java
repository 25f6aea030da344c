package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.CheckScanAccount;
import AlvoVik.DebitCard;
import AlvoVik.DebitCardMerchant;
import AlvoVik.DirectDebitAccount;
import AlvoVik.IbKeyAccessor;
import AlvoVik.PreferenceStore;
import AlvoVik.ReportCallback;
import AlvoVik.SdkContext;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import atws.ibkey.AmountValidator;
import atws.ibkey.IbKeyError;
import atws.ibkey.platform.IbKeyPlatformContext;
import atws.shared.app.AppHolder;

import com.ib.ibkey.IbKeyItem;
import com.ib.ibkey.IbKeyLogger;
import com.ib.ibkey.IbKeyReportingBroadcastReceiver;
import com.ib.session.EncryptedString;
import com.ib.session.StudyGroup;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the authenticator's screen models. A model belongs to one transaction id of one
 * controller; it runs its SDK calls as actions on a worker thread and keeps their results until a
 * listener takes them. A model that is deactivated, or idle longer than EXPIRY_MS, is replaced by the
 * controller on its next request.
 */
public abstract class IbKeyInfo {
    private static final long EXPIRY_MS = 10 * 60 * 1000L;
    private static final ExecutorService s_executor = Executors.newCachedThreadPool();
    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());

    protected final IbKeyLogger logger;
    private final ModelProvider m_provider;
    private final String m_transactionId;
    private volatile boolean m_deactivated;
    private volatile boolean m_started;
    private long m_lastRequestTime = SystemClock.elapsedRealtime();
    private IbKeyAction m_runningAction;
    private EncryptedString m_verifiedPin;

    protected IbKeyInfo(ModelProvider provider, String tid) {
        m_provider = provider;
        m_transactionId = tid;
        logger = new IbKeyLogger("IBK " + tid);
    }

    /**
     * The model key: the prefix of the transaction ids this model is created for.
     */
    protected abstract String getKey();

    public static String createKey(String code) {
        return "IBK_" + code;
    }

    protected ModelProvider getModelProvider() {
        return m_provider;
    }

    public String getTransactionId() {
        return m_transactionId;
    }

    public boolean matchesTransaction(String tid) {
        return !m_deactivated && m_transactionId != null && m_transactionId.equals(tid);
    }

    public void deactivate() {
        m_deactivated = true;
    }

    public void destroy() {
        deactivate();
        m_verifiedPin = null;
    }

    public boolean isDeactivated() {
        return m_deactivated;
    }

    public boolean isActive() {
        return !m_deactivated;
    }

    /** An action of the model was started, and the model is still active. */
    public boolean isStarted() {
        return m_started && !m_deactivated;
    }

    /** Checks amounts typed for this model's requests: any positive amount. */
    public AmountValidator getAmountValidator() {
        return new AmountValidator(null);
    }

    public boolean isExpired() {
        return m_deactivated || SystemClock.elapsedRealtime() - m_lastRequestTime > EXPIRY_MS;
    }

    /**
     * Marks the model as in use, so it does not expire while a request runs.
     */
    protected void prepareRequest() {
        m_lastRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * A request with a new PIN starts: the PIN verified earlier is dropped.
     */
    protected void onPinRequested() {
        prepareRequest();
        m_verifiedPin = null;
    }

    /**
     * Keeps the PIN the server just accepted for this model. With persist it is also stored,
     * encrypted, as the fingerprint login secret.
     */
    protected void storePin(String pin, boolean persist) {
        m_verifiedPin = new EncryptedString(pin);
        if (persist) {
            getStorage().put("encryptedAccess", atws.security.Crypto.encrypt(pin));
        }
    }

    protected String stateInfo() {
        return " [" + getKey() + " tid=" + m_transactionId + (m_deactivated ? "; deactivated" : "") + "]";
    }

    protected SdkContext getSdkContext() {
        return defaultSdk();
    }

    public PreferenceStore getStorage() {
        return getSdkContext().getPreferences();
    }

    /**
     * Starts the action unless another action of this model still runs.
     */
    protected boolean startAction(IbKeyAction action) {
        synchronized (this) {
            if (m_runningAction != null) {
                return false;
            }
        }
        action.start();
        return true;
    }

    private synchronized void onActionStarted(IbKeyAction action) {
        m_runningAction = action;
        m_started = true;
        prepareRequest();
    }

    private synchronized void onActionFinished(IbKeyAction action) {
        if (m_runningAction == action) {
            m_runningAction = null;
        }
    }

    // ---- the authenticator instance of this app ----

    public static SdkContext defaultSdk() {
        return SdkContext.instance(isPaper(), platformContext());
    }

    public static IbKeyPlatformContext platformContext() {
        return new IbKeyPlatformContext(AppHolder.instance().getContext());
    }

    /**
     * The paper trading session has an authenticator instance of its own.
     */
    public static boolean isPaper() {
        return StudyGroup.flags().isLoggedIn() && AppHolder.instance().getConnectionManager().getAccountManager().getTradingModes().isPaperTrading();
    }

    public static boolean isIbKeyActivated() {
        return SdkContext.instanceExists(isPaper(), platformContext());
    }

    public static boolean isUserKeyEnabled() {
        return defaultSdk().isUserKeyEnabled();
    }

    public static boolean isBiometricSupported() {
        return StudyGroup.flags().isBiometricEnabled();
    }

    public static boolean isDebugEnabled() {
        return StudyGroup.instance().isDebugLogging();
    }

    /**
     * The user registered on this device's authenticator, or null.
     */
    public static String getUserId() {
        return defaultSdk().getUserId();
    }

    public static String getCurrent() {
        return getUserId();
    }

    /**
     * The serial number of this device's authenticator, or null while it is not activated.
     */
    public static String getIdentifier() {
        return defaultSdk().getSerialNumber();
    }

    public static KeyInfo keyInfoFor(IbKeyAccessor accessor) {
        return new KeyInfo(accessor);
    }

    /**
     * After a successful recovery the recovered instance is activated with the new PIN.
     */
    public static void applyRecovery(String pin, IbKeyLogger logger) {
        logger.log("applyRecovery: activating recovered instance", true);
        defaultSdk().setActive(true);
        // the device id change that started the recovery is handled
        StudyGroup.flags().setFingerprintEnabled(false);
        ModelProvider.activateAndReport();
    }

    /**
     * Reports this device to the server in the background, when forced or when a report is due;
     * once it ends the screens are told that the authenticator's state (its banking options)
     * changed.
     */
    public static void report(final boolean force) {
        new IbKeyAction("ReportAction", defaultSdk(), null) {
            @Override
            protected Runnable createNotifier() {
                return () -> IbKeyReportingBroadcastReceiver.report(StudyGroup.instance().appContext());
            }

            @Override
            protected void execute(SdkContext sdk) {
                boolean started = sdk.report(force, new ReportCallback() {
                    @Override
                    public void onSuccess(boolean hasDebitCard, ArrayList<DebitCard> cards, ArrayList<DebitCardMerchant> merchants,
                                          boolean hasBanking, boolean hasDirectDebit, DirectDebitAccount[] directDebitAccounts,
                                          boolean hasCheckScan, CheckScanAccount[] checkScanAccounts) {
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        utils.AppLog.log("IBK: report to the server failed: " + e, true);
                        finish();
                    }
                });
                if (!started) {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Device data of the authenticator instance that an accessor reaches.
     */
    public static class KeyInfo {
        private final IbKeyAccessor m_accessor;

        KeyInfo(IbKeyAccessor accessor) {
            m_accessor = accessor;
        }

        /**
         * True when the device id the instance was activated with differs from the current one.
         */
        public boolean hasUuidChanged(boolean userKeyEnabled) {
            return SdkContext.instance(isPaper(), m_accessor).hasUuidChanged(userKeyEnabled);
        }
    }

    /**
     * Result of an SDK call: success, or the error it failed with.
     */
    public static class Result {
        private final IbKeyItem error;

        public Result() {
            error = null;
        }

        /** A null error makes a successful result. */
        public Result(ActivationError e) {
            error = e == null ? null : new IbKeyError(e);
        }

        public boolean isError() {
            return error != null;
        }

        public IbKeyItem getError() {
            return error;
        }

        public ActivationError getErrorCode() {
            return error == null ? null : error.getActivationError();
        }

        public String getErrorMessage() {
            return error == null ? null : error.getDescription();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + (error == null ? "[ok]" : "[" + error + "]");
        }
    }

    /**
     * Callback of an action that verifies a PIN.
     */
    public interface ActionCallback {
        void onPinVerified(String pin);
    }

    /**
     * One SDK call of a model. execute runs on a worker thread; finish ends the action and runs the
     * notifier on the UI thread.
     */
    public abstract static class IbKeyAction {
        private final String m_name;
        private final SdkContext m_sdk;
        private final IbKeyInfo m_model;

        protected IbKeyAction(String name, SdkContext sdk, IbKeyInfo modelToNotify) {
            m_name = name;
            m_sdk = sdk;
            m_model = modelToNotify;
        }

        protected abstract Runnable createNotifier();

        protected abstract void execute(SdkContext sdk);

        public void start() {
            if (m_model != null) {
                m_model.onActionStarted(this);
            }
            s_executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        execute(m_sdk);
                    } catch (RuntimeException e) {
                        utils.AppLog.err(m_name + " failed: " + e, e);
                        finish();
                    }
                }
            });
        }

        protected void finish() {
            if (m_model != null) {
                m_model.onActionFinished(this);
            }
            s_uiHandler.post(createNotifier());
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    /**
     * An action of this model.
     */
    public abstract class Action extends IbKeyAction {
        protected Action(String name, SdkContext sdk) {
            super(name, sdk, IbKeyInfo.this);
        }
    }
}
