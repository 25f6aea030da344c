/*
 * Runs three SDK requests for the challenge screen: generating a passcode from a PIN and a
 * challenge, and starting and finishing a seamless authentication. Each request runs as an Action
 * whose SDK callback stores its outcome in its own AtomicReference slot and calls finish(); the
 * Action's notifier then forwards that slot to the listener. Forwarding empties the slot with
 * getAndSet(null), so each outcome reaches a listener once. A result that arrives while no
 * listener is set waits in its slot until setListener delivers it. startSeamless also records the
 * received challenge in seamlessChallenge for the screen to read.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.ActivationError;
import AlvoVik.BooleanResultListener;
import AlvoVik.ResultCallback;
import AlvoVik.SdkContext;

import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.model.IbKeyInfo;
import com.ib.ibkey.model.ModelProvider;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Model of the challenge screen: generates the passcode (the OCRA response) for a PIN and a
 * challenge, and runs the seamless authentication whose challenge comes from a pushed URL.
 */
public class IbKeyChallengeModel extends IbKeyInfo {
    public static final String ID_PREFIX = createKey("CHLG");

    private final IbKeyValidator validator = new IbKeyValidator();
    private ChallengeListener listener;
    /**
     * There is one slot per request kind, so a newer outcome replaces an undelivered older one of
     * the same kind.
     */
    private final AtomicReference<ChallengeResponse.Outcome> generateResult = new AtomicReference<>();
    private final AtomicReference<SeamlessResult> seamlessStartResult = new AtomicReference<>();
    private final AtomicReference<Result> seamlessFinishResult = new AtomicReference<>();
    /**
     * Set only by a successful seamless start and never cleared here, so it keeps its value after
     * later ignored or failed starts.
     */
    private volatile String seamlessChallenge;

    public IbKeyChallengeModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return ID_PREFIX;
    }

    public IbKeyValidator getValidator() {
        return validator;
    }

    /**
     * No user is registered on this device yet.
     */
    public boolean isFirstUser() {
        return getUserId() == null;
    }

    /**
     * Checks that a challenge came from the server: the verifier must match the challenge and
     * this device.
     */
    public boolean isValidChallenge(String challenge, String verifier) {
        return getSdkContext().verifyChallenge(challenge, verifier);
    }

    public String getSeamlessChallenge() {
        return seamlessChallenge;
    }

    /**
     * Pending results are delivered on registration; each slot may deliver null.
     */
    public void setListener(ChallengeListener listener) {
        // Registering delivers all three slots at once, so the new listener receives null for each
        // kind that has nothing pending; a null listener leaves later results parked in their
        // slots.
        this.listener = listener;
        if (listener != null) {
            notifyGenerate();
            notifySeamlessStart();
            notifySeamlessFinish();
        }
    }

    public void generate(final String pin, final String challenge) {
        prepareRequest();
        new Action("GenerateAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifyGenerate();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.generateResponse(pin, challenge, new ResultCallback() {
                    @Override
                    public void onResult(String response, boolean isDeferred) {
                        logger.log("passcode generated", true);
                        generateResult.set(new ChallengeResponse.Outcome(response));
                        // The PIN is stored only after the SDK produced a passcode; the error path
                        // does not store it.
                        storePin(pin, false);
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        logger.err("generate failed: " + e);
                        generateResult.set(new ChallengeResponse.Outcome(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    public void startSeamless(final String url, final long arrivalTime) {
        prepareRequest();
        new Action("StartSeamlessAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifySeamlessStart();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.startSeamless(url, arrivalTime, new SdkContext.SeamlessListener() {
                    @Override
                    public void onChallenge(String challenge) {
                        // The challenge is saved before the result is set, so getSeamlessChallenge
                        // already returns it when the start result is delivered.
                        seamlessChallenge = challenge;
                        seamlessStartResult.set(new SeamlessResult(false, null));
                        finish();
                    }

                    @Override
                    public void onIgnored() {
                        // An ignored start has ignored set to true and no error, while a failed
                        // start has ignored set to false and carries the error.
                        seamlessStartResult.set(new SeamlessResult(true, null));
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        seamlessStartResult.set(new SeamlessResult(false, e));
                        finish();
                    }
                });
            }
        }.start();
    }

    public void finishSeamless(final String passcode) {
        prepareRequest();
        new Action("FinishSeamlessAction", getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> notifySeamlessFinish();
            }

            @Override
            protected void execute(SdkContext sdk) {
                sdk.finishSeamless(passcode, new BooleanResultListener() {
                    @Override
                    public void onResult(boolean accepted) {
                        // A refused passcode becomes an INVALID_CHALLENGE_RESPONSE error, so
                        // refusal and SDK failure both reach the listener as a Result with an
                        // error; only acceptance gives a Result built without one.
                        seamlessFinishResult.set(accepted ? new Result() : new Result(ActivationError.INVALID_CHALLENGE_RESPONSE));
                        finish();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        seamlessFinishResult.set(new Result(e));
                        finish();
                    }
                });
            }
        }.start();
    }

    private void notifyGenerate() {
        if (listener != null) {
            // getAndSet(null) hands the pending outcome over and clears it, so a second call,
            // whether from setListener or the notifier, passes null.
            listener.onChallengeResult(generateResult.getAndSet(null));
        }
    }

    private void notifySeamlessStart() {
        if (listener != null) {
            listener.onStartSeamlessResult(seamlessStartResult.getAndSet(null));
        }
    }

    private void notifySeamlessFinish() {
        if (listener != null) {
            listener.onCheckResult(seamlessFinishResult.getAndSet(null));
        }
    }

    /**
     * Start of a seamless authentication: ignored (already handled or expired), failed, or ready
     * with its challenge.
     */
    public static class SeamlessResult extends Result {
        /**
         * True only when the SDK reported the start as ignored; false both for a ready challenge
         * and for a failure.
         */
        private final boolean ignored;

        SeamlessResult(boolean ignored, ActivationError error) {
            super(error);
            this.ignored = ignored;
        }

        public boolean isIgnored() {
            return ignored;
        }
    }
}
