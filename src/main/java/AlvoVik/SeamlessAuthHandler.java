package AlvoVik;

import android.text.TextUtils;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling the seamless auth flow.
 * It calls back using {@link SeamlessCallback} or {@link BooleanResultListener} if errors occurred or when a seamless auth step is done.
 */
final class SeamlessAuthHandler {
    private static final String[] SEAMLESS_TYPES = {"sa", "sa2", "wa", "wa2"};
    private static final String[] URL_SCHEMES = {"http:", "https:"};
    private static final String[] TRUSTED_DOMAINS = {
            "portal-one.example",
            "portal-one-hk.example",
            "portal-two.example",
            "portal-two-cn.example",
            "portal-three.example"
    };
    private SdkContext activator;
    private ActionRequests seamlessClient;
    private boolean seamlessRequested = false;

    SeamlessAuthHandler(SdkContext activator) {
        this.activator = activator;
        this.seamlessClient = new ActionRequests();
    }

    /**
     * Final step of the seamless auth flow started with {@link #startSeamless(boolean, String, Date, String, SeamlessCallback)}.
     * It sends the seamless challenge response to the server.
     * <p/>
     * The server then responds whether or not the seamless user was successfully authenticated.
     * This method checks the server's response and calls onResult() with a result of true if the user was authenticated, or calls onError() with an ActivationError of INVALID_CHALLENGE_RESPONSE if the user was not authenticated.
     *
     * @param verbose      whether or not additional diagnostic information should be logged
     * @param ocraResponse the user-entered resulting challenge response,
     *                     returned by OCRA based on their entered seamless challenge and hashed UUID
     * @param listener     the error callback to handle errors (or yes/no auth results)
     */
    void finishSeamless(boolean verbose, String ocraResponse, BooleanResultListener listener) {
        final IbKeyAccessor logger = activator.accessor;
        try {
            if (verbose) {
                logger.log("IBKey Seamless", 1, "finishSeamless() called. Preparing to send seamless challenge response to server");
            }
            String seamlessPostResponse = seamlessClient.sendCrRequest(verbose, ocraResponse, activator.seamlessUrl, logger);
            if (verbose) {
                logger.log("IBKey Seamless", 2, "seamlessPostResponse: " + seamlessPostResponse);
            }

            if (activator.isErrorResponse(seamlessPostResponse)) {
                String errorCode = activator.extractErrorCode(seamlessPostResponse);
                ActivationError e = SdkContext.toActivationError(errorCode);
                String message = "(seamless) seamlessPostResponse: " + seamlessPostResponse;
                logger.log("IBKey Seamless", 4, message);
                listener.onError(e);
                return;
            }

            // -----------------------------
            // Parse seamless authentication result from server response.
            // -----------------------------
            JSONObject seamlessPostResponseObj = new JSONObject(seamlessPostResponse);
            boolean returnValue;
            if (seamlessPostResponseObj.has("retval")) {
                returnValue = (seamlessPostResponseObj.getInt("retval") == 1);
            } else if (seamlessPostResponseObj.has("result")) {
                returnValue = seamlessPostResponseObj.getBoolean("result");
            } else if (seamlessPostResponseObj.has("auth_res")) {
                returnValue = seamlessPostResponseObj.getBoolean("auth_res");
            } else {
                logger.log("IBKey Seamless", 4, "The seamless post response lacks a result.");
                listener.onError(ActivationError.INVALID_CHALLENGE_RESPONSE);
                return;
            }

            if (returnValue) {
                listener.onResult(true);
            } else {
                listener.onError(ActivationError.INVALID_CHALLENGE_RESPONSE);
            }
        } catch (Exception e) {
            logger.log("IBKey Seamless", 4, "finishSeamless() hit an exception in execution");
            logger.logException("IBKey Seamless", "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * First step of the seamless auth flow.
     * The incoming Seamless Auth URL should be used as the input parameter here.
     * <p/>
     * It first checks if the app is not yet activated, and reports an error to the callback if so.
     * Then it checks if three minutes have passed since the seamless auth request was received, and if so, reports it as expired.
     * Otherwise the URL is processed with processSeamlessAuthUrl().
     * <p/>
     * processSeamlessAuthUrl() parses the URL and updates the activator's seamless url and mode:
     * a seamless URL either has its seamless type (sa, sa2, wa, wa2) as the third part, or starts with http: or https:
     * and has the seamless type as the fourth part. Any other URL is treated as a mobile TWS URL whose last part is a
     * base64 encoded challenge object.
     * <p/>
     * In seamless mode, requestSeamless() retrieves the seamless challenge and verifier from the server and hands them to onChallenge().
     * In mobile TWS mode, the decoded challenge is verified and handed to onTwsChallenge().
     * <p/>
     * The OCRA response is then sent with {@link #finishSeamless(boolean, String, BooleanResultListener)}.
     *
     * @param verbose whether or not additional diagnostic information should be logged
     * @param payload the URL address where the seamless authentication request came from.
     * @param callback either onChallenge() for seamless, or onTwsChallenge() if it's from TWS.
     */
    void startSeamless(boolean verbose,
                        String payload,
                        Date receivedDate, String sessionId,
                        SeamlessCallback callback) {
        final IbKeyAccessor logger = activator.accessor;
        final PreferenceStore prefs = activator.preferences;
        seamlessRequested = false;
        try {
            if (verbose) {
                logger.log("IBKey Seamless", 1, "startSeamless() called");
            }
            logger.log("IBKey Seamless", 2, "seamless incoming url: " + payload);
            logger.log("IBKey Seamless", 2, "seamless initially received on phone at: " + receivedDate);

            if (!activator.isActivated(verbose, logger, activator.keys)) {
                logger.log("IBKey Seamless", 4, "Error: an activated app is required.");
                callback.onError(ActivationError.APP_NOT_ACTIVATED);
                return;
            }

            long diff = (new Date()).getTime() - receivedDate.getTime();
            if (diff >= (1000 * 60 * 3)) {
                String errorMessage = "Error: the seamless auth notification arrived over 3 minutes ago, it has probably expired.";
                logger.log("IBKey Seamless", 4, errorMessage);
                callback.onError(ActivationError.SEAMLESS_AUTH_EXPIRED);
                return;
            }

            processSeamlessAuthUrl(verbose, payload, sessionId, logger, prefs, callback);
        } catch (Exception e) {
            logger.log("IBKey Seamless", 4, "startSeamless() hit an exception in execution");
            logger.logException("IBKey Seamless", "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    private void processSeamlessAuthUrl(boolean verbose,
                                        String seamlessAuthUrl,
                                        String sessionId,
                                        IbKeyAccessor logger,
                                        PreferenceStore pref,
                                        SeamlessCallback callback) throws NoSuchAlgorithmException, JSONException {
        if (verbose) {
            logger.log("IBKey Seamless", 1, "processSeamlessAuthURL() called");
        }

        String[] urlTokens = seamlessAuthUrl.split("/");
        if (urlTokens.length < 4) {
            callback.onError(ActivationError.INVALID_SEAMLESS_AUTH_URL);
            return;
        }

        if (Arrays.asList(SEAMLESS_TYPES).contains(urlTokens[2])) { // seamless id
            if (verbose) {
                logger.log("IBKey Seamless", 2, "seamless id");
            }
            activator.seamlessMode = true;
            activator.seamlessUrl = parseSeamlessParams(verbose, urlTokens[3], urlTokens[2],
                    Arrays.copyOfRange(urlTokens, 4, urlTokens.length),
                    logger);
        } else if (Arrays.asList(URL_SCHEMES).contains(urlTokens[0])
                && Arrays.asList(SEAMLESS_TYPES).contains(urlTokens[3])) { // seamless scheme with push notification
            if (verbose) {
                logger.log("IBKey Seamless", 2, "seamless scheme with push notification");
            }
            activator.seamlessMode = true;
            activator.seamlessUrl = parseSeamlessParams(verbose, urlTokens[2], urlTokens[3],
                    Arrays.copyOfRange(urlTokens, 4, urlTokens.length), // last parts
                    logger);
        } else { // mobileTWS
            if (verbose) {
                logger.log("IBKey Seamless", 2, "mobileTWS");
            }
            activator.seamlessMode = false;
            activator.seamlessUrl = "";
        }

        //////////////////////////////////////////
        // URLs mocked by the TestOcra tool: drop "/sa2" from the url and use http for localhost.
        /////////////////////////////////////////
        if (urlTokens.length > 5 && urlTokens[5].contains("TestOcra")) {
            logger.log("IBKey Seamless", 2, "TestOcra mocked URL noted");
            activator.seamlessUrl = activator.seamlessUrl.replace("/sa2", "");
            if (urlTokens[3].contains("localhost")) {
                logger.log("IBKey Seamless", 2, "Using localhost for testing, switching to http.");
                activator.seamlessUrl = activator.seamlessUrl.replace("https", "http");
            }
        }
        /////////////////////////////////////////

        if (verbose) {
            logger.log("IBKey Seamless", 2, "Seamless base url is: " + activator.seamlessUrl);
        }
        if (verbose) {
            logger.log("IBKey Seamless", 2, "Integration mode is seamless: " + activator.seamlessMode);
        }
        if (activator.seamlessMode) {
            // Request seamless
            this.requestSeamless(verbose, this.activator.seamlessUrl, sessionId, logger, pref, callback);
        } else { // in case of tws case.

            // ------------------- Below is for TWS case only
            String encoded = urlTokens[urlTokens.length - 1];
            String content = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));
            JSONObject decoded = new JSONObject(content);

            if (verbose) {
                logger.log("IBKey Seamless", 2, "parsed: " + decoded.toString());
            }

            verifyTwsChallenge(verbose, decoded, sessionId, logger, callback);
        }
    }

    /**
     * This is a helper method for processSeamlessAuthUrl().
     * It is used to verify an incoming challenge from mobile TWS.
     *
     * @param verbose      whether or not additional diagnostic information should be logged
     * @param decoded      the whole challenge object
     * @param callback the onError callback
     * @throws NoSuchAlgorithmException
     * @throws JSONException
     */
    private void verifyTwsChallenge(boolean verbose, JSONObject decoded, String sessionId, IbKeyAccessor logger, SeamlessCallback callback) throws NoSuchAlgorithmException, JSONException {
        boolean validMessage = decoded.has("challenge") && decoded.has("tokenSubtype") && decoded.has("callback");
        if (validMessage) {
            if (decoded.getInt("tokenSubtype") == 2 && !decoded.has("verifier")) {
                String errorMessage = "The challenge object from mobile TWS specified a tokenSubtype of 2, but lacks a verifier.";
                logger.log("IBKey Seamless", 4, errorMessage);
                callback.onError(ActivationError.SEAMLESS_FROM_TWS_NO_VERIFIER);
                return;
            } else {
                String challenge = decoded.getString("challenge").replaceAll(" ", "");
                String challengeCallback = decoded.getString("callback");
                String verifier = decoded.optString("verifier");
                boolean isChallengeVerified = KeySaver.verifyChallenge(verbose, challenge, ActivationStorage.hashData("SHA-1", sessionId), verifier, logger);
                if (isChallengeVerified) {
                    if (verbose) {
                        logger.log("IBKey Seamless", 1, "Seamless from TWS: Challenge verified. Attempting to verify callback.");
                    }
                    boolean isCallbackValid = KeySaver.isCallbackValid(verbose, challengeCallback, logger);
                    if (isCallbackValid) {
                        if (verbose) {
                            logger.log("IBKey Seamless", 1, "Seamless from TWS: Callback verified. Checking if chgdev is enabled.");
                        }
                        boolean isChgDevEnabled = decoded.has("chgdev") && (decoded.getString("chgdev").equalsIgnoreCase("enabled"));
                        callback.onTwsChallenge(challenge,
                                challengeCallback,
                                verifier,
                                isChgDevEnabled);
                    } else { // challenge valid, callback invalid
                        logger.log("IBKey Seamless", 4, "Callback verification failed.");
                        callback.onError(ActivationError.SEAMLESS_FROM_TWS_INVALID_CALLBACK);
                    }
                } else { // challenge invalid
                    callback.onError(ActivationError.COULD_NOT_VERIFY_CHALLENGE);
                }
            }
        } else { // lacking challenge, tokenSubtype, or callback parameter.
            logger.log("IBKey Seamless", 4, "The challenge object from mobile TWS is incomplete: " + decoded);
            callback.onError(ActivationError.SEAMLESS_FROM_TWS_INCOMPLETE);
        }
    }

    /**
     * @param verbose  whether or not additional diagnostic information should be logged
     * @param urlHost  the URL address where seamless authentication request came from.
     * @param urlType the seamless type, appended after the host for hosts outside the trusted domains
     * @param lastParts last pieces of the URL
     * @return return processed seamless url string
     */
    private String parseSeamlessParams(boolean verbose, String urlHost, String urlType, String[] lastParts, final IbKeyAccessor logger) {
        if (verbose) {
            logger.log("IBKey Seamless", 1, "parseSeamlessParams() called");
        }

        String protocol = "https:";
        if (urlHost.contains(":15000")) {
            protocol = "http:";
        }
        String baseURL = protocol + "//" + urlHost;

        // Do not add port or integration to TRUSTED HOST.
        boolean trustedHost = false;
        for (String domain : TRUSTED_DOMAINS) {
            if (urlHost.contains(domain)) {
                trustedHost = true;
            }
        }

        if (!trustedHost) {
            logger.log("IBKey Seamless", 2, "doesn't contain predefined domain");
            if (!urlHost.contains(":")) {
                baseURL += ":4001"; // default port
            }
            baseURL += "/" + urlType;
        }

        if (logger.isTestMode()) {
            for (String urlToken : lastParts) {
                baseURL += "/" + urlToken;
            }
        } else {
            baseURL += "/" + TextUtils.join("/", lastParts);
        }

        if (verbose) {
            logger.log("IBKey Seamless", 2, "parseSeamlessParams() result: " + baseURL);
        }
        return baseURL;
    }

    /**
     * Step of the seamless auth flow started with {@link #startSeamless(boolean, String, Date, String, SeamlessCallback)}.
     * It is called in seamless mode, and is used to obtain the seamless challenge for the end user along with a verifier string.
     * Upon retrieving seamless challenge + verifier, it will invoke the callback's onChallenge().
     * A second request while one is already made is ignored.
     *
     * @param verbose whether or not additional diagnostic information should be logged
     * @param callback the error callback to handle errors
     */
    private void requestSeamless(boolean verbose, String seamlessBaseUrl, String sessionId, IbKeyAccessor logger, PreferenceStore pref, SeamlessCallback callback) throws JSONException {
        if (verbose) {
            logger.log("IBKey Seamless", 1, "seamlessRequest() called");
        }
        if (seamlessRequested) {
            logger.log("IBKey Seamless", 2, "seamlessRequested is true, returning");
            return;
        }
        seamlessRequested = true;

        String seamlessGetParamsResponse = this.seamlessClient.sendQuery(verbose, seamlessBaseUrl, logger);
        if (verbose) {
            logger.log("IBKey Seamless", 2, "generatorSeamlessGetParamsResponse: " + seamlessGetParamsResponse);
        }

        if (activator.isErrorResponse(seamlessGetParamsResponse)) {
            String errorCode = activator.extractErrorCode(seamlessGetParamsResponse);
            ActivationError e = SdkContext.toActivationError(errorCode);
            String message = "(seamless) generatorSeamlessGetParamsResponse: " + seamlessGetParamsResponse;
            logger.log("IBKey Seamless", 4, message);
            callback.onError(e);
            return;
        }

        JSONObject json = new JSONObject(seamlessGetParamsResponse);
        if (!json.has("challenge") || !json.has("verifier")) {
            logger.log("IBKey Seamless", 4, "generatorSeamlessGetParamsResponse lacks either a challenge, a verifier, or both");
            callback.onError(ActivationError.INCOMPLETE_SERVER_RESPONSE);
            return;
        } else {
            if (!IBKeyCore.checkUuidUnchangedWithCallback(verbose, sessionId, logger, activator, pref, callback)) {
                return;
            }

            // If the uuid is unchanged, hand the challenge and verifier to the onChallenge callback method.
            String seamlessChallenge = json.getString("challenge").replaceAll(" ", "");
            String verifier = json.getString("verifier");
            callback.onChallenge(seamlessChallenge, verifier);
        }
    }

    /**
     * Cloning is not supported.
     *
     * @throws CloneNotSupportedException always
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
