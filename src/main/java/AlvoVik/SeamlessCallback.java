package AlvoVik;

/**
 * Steps of a seamless (pushed) authentication: the challenge the server asks the user to approve,
 * with its verifier, or the challenge that mobile TWS passed on with the callback to answer.
 */
interface SeamlessCallback extends ErrorCallback {
    void onChallenge(String challenge, String verifier);

    void onTwsChallenge(String challenge, String callback, String verifier, boolean changeDeviceEnabled);
}
