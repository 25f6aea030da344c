/*
 * Drives the password flow for one transaction: asynchronous SDK actions fetch a challenge, turn a
 * PIN into a response and exchange that response for a password, and a listener receives each
 * outcome. Each action parks its result in an atomic slot, and its notifier hands the result to
 * the current listener; when none is registered the result waits and is replayed by
 * requestPasswordWith. The usual order is requestChallenge, which stores the challenge, then
 * submitPin, which needs it. A valid password starts a five-minute timer whose expiry sets
 * timedOut and tells the listener to clear the password.
 */
package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.ChallengeCallback;
import AlvoVik.PasswordCallback;
import AlvoVik.PasswordData;
import AlvoVik.ResultCallback;
import AlvoVik.SdkContext;

import android.os.CountDownTimer;

import com.ib.ibkey.model.challenge.ChallengeAction;
import com.ib.net.NamedTask;
import com.ib.session.EncryptedString;
import com.ib.session.Password;
import com.ib.session.StudyGroup;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p/>基本上Model做的事，主要有4種回傳;
 * <p/>1.0傳正常password資訊，
 * <p/>2.傳失敗訊息，
 * <p/>4.在計時五分鐘後,密碼清空;回傳清空
 * <p/>1-1執行request密碼功能
 * <p/>1-2錯誤時，可執行request challenge 功能。
 * <p/>2-1執行request challenge 功能
 * <p/>2-2回傳challenge 值。
 */
public class PasswordModel extends IbKeyInfo {

    public interface PasswordListener {
        void onChallengeResult(ChallengeAction.ChallengeData data);

        void onRequestChallengeResult(ChallengeResult result);

        void onPasswordResult(PasswordResult result);

        void onClearPassword();
    }

    /**
     * Identifies this model type; getKey returns it, and the ChallengeAction started by
     * requestPassword asks for it through its listener.
     */
    public static String MODEL_KEY = createKey("NPWD");

    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * One listener at a time; a new registration replaces the previous one, and null makes later
     * results wait in their slots.
     */
    private PasswordListener listener;

    /**
     * Only PasswordTimeout.onFinish sets this, and delivering a new valid password resets it.
     * While set, every later registration also gets onClearPassword.
     */
    private boolean timedOut;

    /**
     * At most one countdown exists, because startTimeout cancels the old timer before creating a
     * new one and cancelTimeout nulls it.
     */
    private CountDownTimer timeout;

    /**
     * Filled on SDK callback threads and emptied with getAndSet(null) when delivered, so each
     * result reaches a listener at most once.
     */
    private final AtomicReference<ChallengeResult> requestChallengeResult = new AtomicReference<>();
    private final AtomicReference<PasswordResult> requestPasswordResult = new AtomicReference<>();

    /**
     * Unlike the atomic slots, this holds ChallengeAction data only while no listener is
     * registered; deliverChallengeResult clears it right after handing it over.
     */
    private ChallengeAction.ChallengeData challengeResult;

    /** The challenge of the message delivered for the session, once requested. */
    private volatile String challenge;

    protected PasswordModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return MODEL_KEY;
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    private void startTimeout(long millisInFuture) {
        cancelTimeout();

        timeout = new PasswordTimeout(millisInFuture, millisInFuture);
        timeout.start();
    }

    @Override
    public void destroy() {
        // Cancelling first keeps a pending PasswordTimeout from firing onFinish and notifying the
        // listener of a model that is being destroyed.
        cancelTimeout();
        super.destroy();
    }

    /**
     * 1-2看是否有密碼及錯誤時，目前為最新狀態
     */
    public void requestPasswordWith(PasswordListener listener) {
        // A deactivated model ignores the registration entirely, so the listener gets no replay of
        // stored results.
        if (isDeactivated()) {
            logger.error("Attempt to register to deactivated model!" + stateInfo());
            return;
        }

        this.listener = listener;
        // Replays everything pending in a fixed order: challenge data, challenge result, password
        // result, then the clear signal if the timer has already expired. The first three may
        // reach the listener as null when nothing is pending.
        if (listener != null) {
            deliverChallengeResult(challengeResult);
            notifyChallengeResult();
            notifyRequestPasswordResult();
            notifyClearPassword();
        }
    }

    /**
     * 2-1試圖去取得challenge 值
     */
    public void requestChallenge(String sessionId) {
        // prepareRequest runs before the action starts; on success the callback stores the
        // returned challenge, which submitPin later needs.
        prepareRequest();
        new RequestChallengeAction(getSdkContext(), sessionId).start();
    }

    /**
     * 1-1試圖去取得密碼  reqId = serviceId
     *
     * @param extUsername 使用者帳號 ext user
     * @param serviceId   對方service id
     */
    public void requestPassword(String extUsername, String serviceId) {
        // The ChallengeAction reports through this anonymous listener: a received key goes to
        // storePin, and challenge data goes to deliverChallengeResult, which reaches the listener
        // or waits for the next registration.
        new ChallengeAction(getSdkContext(), extUsername, serviceId, false, new ChallengeAction.ChallengeListener() {
            @Override
            public String getKey() {
                return PasswordModel.this.getKey();
            }

            @Override
            public void onKey(String key) {
                PasswordModel.this.storePin(key, false);
            }

            @Override
            public void onChallengeResult(ChallengeAction.ChallengeData result) {
                PasswordModel.this.deliverChallengeResult(result);
            }
        }).start();
    }

    /**
     * the client requests a password, passing encrypted by local service APK key's challenge
     * value received when the client requested the challenge
     *
     * @param challenge challenge
     */
    public void requestPasswordFor(EncryptedString challenge) {
        new RequestPasswordAction(getSdkContext(), challenge).start();
    }

    /**
     * The PIN the user entered answers the session's challenge; the answer requests the password.
     */
    public void submitPin(final String pin) {
        // The PIN and the challenge stored by RequestChallengeAction produce a response through
        // the SDK. On success nothing is stored here; the response is wrapped in an
        // EncryptedString and passed to requestPasswordFor, whose own action carries the password.
        // On error the failure lands in the password slot, so this action's notifier reports it.
        prepareRequest();
        new Action("SubmitPinAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifyRequestPasswordResult();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.generateResponse(pin, challenge, new ResultCallback() {
                    @Override
                    public void onResult(String response, boolean isDeferred) {
                        requestPasswordFor(new EncryptedString(response));
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        requestPasswordResult.set(new PasswordResult(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * challenge ver
     */
    private void deliverChallengeResult(ChallengeAction.ChallengeData result) {
        // Stores first, then either delivers and clears the value or keeps it for the next
        // registration; a null argument still reaches a registered listener as null.
        challengeResult = result;

        if (listener != null) {
            listener.onChallengeResult(challengeResult);
            challengeResult = null;
        } else if (challengeResult != null) {
            logger.log("notifyChallengeResult notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    private void notifyChallengeResult() {
        if (listener != null) {
            listener.onRequestChallengeResult(requestChallengeResult.getAndSet(null));
        } else if (requestChallengeResult.get() != null) {
            logger.log("notifyRequestChallengeResult notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    //password ver
    private void notifyRequestPasswordResult() {
        if (listener != null) {
            final PasswordResult result = requestPasswordResult.getAndSet(null);
            // Only a non-error result resets timedOut and restarts the countdown; an error or null
            // result is passed on without touching the timer. Example: a success at minute 0
            // schedules onClearPassword for minute 5, and another success at minute 3 moves it to
            // minute 8.
            if (result != null && !result.isError()) {
                //密碼有效時，啟動五分鐘倒數及回傳clear password
                timedOut = false;
                startTimeout(TIMEOUT_MS);
            }
            listener.onPasswordResult(result);
        } else if (requestPasswordResult.get() != null) {
            logger.log("notifyRequestPasswordResult notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    private void notifyClearPassword() {
        if (listener != null) {
            if (timedOut) {
                listener.onClearPassword();
            }
        } else if (timedOut) {
            logger.log("notifyClearPassword notification skipped due to missing listener." + stateInfo(), true);
        }
    }

    /**
     * 2-2
     */
    public class ChallengeResult extends Result {

        private final EncryptedString sessionId;
        private final String challenge;

        /**
         * The session id stays wrapped in an EncryptedString and is decrypted on each getSessionId
         * call.
         */
        public ChallengeResult(String sessionId, String challenge) {
            this.sessionId = new EncryptedString(sessionId);
            this.challenge = challenge;
        }

        /**
         * Error results carry no session id or challenge, so getSessionId must be called only on
         * success results.
         */
        public ChallengeResult(ActivationError error) {
            super(error);
            this.sessionId = null;
            this.challenge = null;
        }

        public String getSessionId() {
            return sessionId.getDecryptedValue();
        }

        public String getChallenge() {
            return challenge;
        }
    }

    /**
     * 2-1 request challenge
     */
    private class RequestChallengeAction extends Action {
        private final String sessionId;

        RequestChallengeAction(SdkContext sdk, String sessionId) {
            super("RequestChallengeAction", sdk);
            this.sessionId = sessionId;
        }

        @Override
        protected final NamedTask createNotifier() {
            return new NamedTask("RequestChallengeAction notify") {
                @Override
                public void run() {
                    notifyChallengeResult();
                }
            };
        }

        @Override
        protected void execute(SdkContext sdk) {
            logger.log("RequestChallengeAction started; sessionId = " + sessionId, true);
            ChallengeCallback callback = new ChallengeCallback() {
                @Override
                public void onError(ActivationError error) {
                    logger.error("***RequestChallengeAction fail*** error: " + error);
                    requestChallengeResult.set(new ChallengeResult(error));
                    finish();
                }

                @Override
                public void onSuccess(String scKey, String challenge) {
                    logger.log("***RequestChallengeAction success", true);
                    // Stored on the model before the result is set, so a submitPin issued after
                    // this success can use the challenge.
                    PasswordModel.this.challenge = challenge;
                    requestChallengeResult.set(new ChallengeResult(scKey, challenge));
                    finish();
                }
            };
            sdk.requestChallenge(StudyGroup.instance().clientContext(), sessionId, callback);
        }
    }

    /**
     * password and error
     */
    public class PasswordResult extends Result {
        private final Password password;

        /**
         * Wraps the password string from PasswordData in a Password; the error constructor leaves
         * it null.
         */
        public PasswordResult(String id) {
            password = new Password(id);
        }

        public PasswordResult(ActivationError error) {
            super(error);
            this.password = null;
        }

        public Password getPassword() {
            return password;
        }
    }

    /**
     * 1-1取得密碼
     */
    private class RequestPasswordAction extends Action {

        private final EncryptedString key;

        RequestPasswordAction(SdkContext sdk, EncryptedString key) {
            super("RequestPasswordAction", sdk);
            this.key = key;
        }

        @Override
        protected final NamedTask createNotifier() {
            return new NamedTask("RequestPasswordAction notify") {
                @Override
                public void run() {
                    notifyRequestPasswordResult();
                }
            };
        }

        @Override
        protected void execute(SdkContext sdk) {
            logger.log("RequestPasswordAction started", true);
            PasswordCallback callback = new PasswordCallback() {
                @Override
                public void onError(ActivationError error) {
                    logger.error("***RequestPasswordAction fail*** error: " + error);
                    requestPasswordResult.set(new PasswordResult(error));
                    finish();
                }

                @Override
                public void onSuccess(PasswordData data) {
                    logger.log("***RequestPasswordAction success", true);
                    requestPasswordResult.set(new PasswordResult(data.password));
                    finish();
                }
            };
            // The key is decrypted only here, at the moment the SDK call is made.
            sdk.requestPassword(StudyGroup.instance().clientContext(), key.getDecryptedValue(), callback);
        }
    }

    /**
     * The tick interval equals the full duration and onTick is empty, so the only effect is
     * onFinish after the given time.
     */
    private class PasswordTimeout extends CountDownTimer {
        PasswordTimeout(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // If no listener is registered at expiry, this flag alone records the expiry, and the
            // clear signal is only logged as skipped.
            timedOut = true;
            notifyClearPassword();
        }
    }
}
