/*
 * Asks the SDK for the challenge of one service and user, and hands the outcome to a
 * ChallengeListener. execute calls requestChallenge with the session's client context. The SDK
 * callback fills the result field, either with the challenge or with the ActivationError, and then
 * calls finish(). The notifier made by createNotifier passes that same field to onChallengeResult.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.ActivationError;
import AlvoVik.ChallengeCallback;
import AlvoVik.SdkContext;

import com.ib.ibkey.model.IbKeyInfo;
import com.ib.session.StudyGroup;

/**
 * Asks the authenticator server for the challenge of a service on behalf of a user.
 */
public class ChallengeAction extends IbKeyInfo.IbKeyAction {
    private final String user;
    private final String serviceId;
    private final boolean debug;
    private final ChallengeListener listener;
    /**
     * Volatile because the SDK callback writes it and the notifier's run reads it, possibly on
     * another thread; it stays null until a callback arrives.
     */
    private volatile ChallengeData result;

    public ChallengeAction(SdkContext sdk, String user, String serviceId, boolean debug, ChallengeListener listener) {
        super("ChallengeAction", sdk, null);
        this.user = user;
        this.serviceId = serviceId;
        this.debug = debug;
        this.listener = listener;
    }

    @Override
    protected Runnable createNotifier() {
        return new Runnable() {
            @Override
            public void run() {
                listener.onChallengeResult(result);
            }
        };
    }

    @Override
    protected void execute(SdkContext sdk) {
        // Written only when debug is set; the log line carries the user and service ids.
        if (debug) {
            StudyGroup.instance().log("ChallengeAction for " + user + "/" + serviceId + " of " + listener.getKey(), true);
        }
        sdk.requestChallenge(StudyGroup.instance().clientContext(), serviceId, new ChallengeCallback() {
            @Override
            public void onSuccess(String key, String challenge) {
                // The session key reaches the listener only on success, before the result is
                // built.
                listener.onKey(key);
                result = new ChallengeData(user, serviceId, challenge, null);
                finish();
            }

            @Override
            public void onError(ActivationError error) {
                // A failed request still yields ChallengeData, with a null challenge and the error
                // kept by the base Result.
                result = new ChallengeData(user, serviceId, null, error);
                finish();
            }
        });
    }

    public interface ChallengeListener {
        /** The key of the model that asked. */
        String getKey();

        /** The session key the server returned with the challenge. */
        void onKey(String key);

        void onChallengeResult(ChallengeData result);
    }

    /**
     * A challenge received for a user and service, or the error of the request.
     */
    public static class ChallengeData extends IbKeyInfo.Result {
        private final String user;
        private final String serviceId;
        private final String challenge;

        ChallengeData(String user, String serviceId, String challenge, ActivationError error) {
            super(error);
            this.user = user;
            this.serviceId = serviceId;
            this.challenge = challenge;
        }

        public String getChallenge() {
            return challenge;
        }
    }
}
