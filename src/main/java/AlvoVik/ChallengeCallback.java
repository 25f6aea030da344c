package AlvoVik;

/**
 * Result of a challenge request: the session key and the challenge to answer.
 */
public interface ChallengeCallback extends ErrorCallback {
    void onSuccess(String key, String challenge);
}
