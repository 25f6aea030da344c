package AlvoVik;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hidden class to handle core SDK commands.
 */
final class IBKeyCore {

    static boolean initialized = false;

    /**
     * Session Context.  Initialized by the constructor.
     */
    private SdkContext activation;

    /**
     * HTTP Client.  Initialized by the constructor.
     */
    private ActionRequests httpClient;

    /**
     * Authenticator manager URLs checked by pingHosts.
     */
    private static final String hostUrls[] = {
            "https://www.broker.example/sso/AuthenticatorMgr",
            "https://qa.broker.example/sso/AuthenticatorMgr",
            "https://ndcdyn.broker.example/sso/AuthenticatorMgr",
            "https://cdcdyn.broker.example/sso/AuthenticatorMgr",
            "https://www.broker-hk.example/sso/AuthenticatorMgr",
            "https://www.portal.example/sso/AuthenticatorMgr",
            "https://www.portal-hk.example/sso/AuthenticatorMgr",
            "https://192.168.79.10/sso/AuthenticatorMgr",
            "https://www.broker-cn.example/sso/AuthenticatorMgr"
    };

    /**
     * Tag to use for log messages.
     */
    private static final String TAG = "IBKey Core";

    /**
     * Log tag shared with CheckScanHandler.
     */
    static final String CHECK_SCAN_TAG = "IBKey Check Scan";

    /**
     * Creates a IBKeyCore.
     *
     * @param session A session context.
     */
    IBKeyCore(SdkContext session) {
        activation = session;
        httpClient = new ActionRequests();
    }


    /**
     * SHA-1 hashes the given UUID and then verifies the challenge with the given verifier.
     *
     * @param debug     Enables debug logging.
     * @param challenge The challenge.
     * @param verifier  The verifier to use.
     * @param uuid      The uuid to hash and use to verify the challenge
     * @param config    The accessor.
     * @return True if the challenge is verified, otherwise false.
     */
    boolean verifyChallenge(boolean debug, String challenge, String verifier, String uuid, IbKeyAccessor config) {
        // The result stays false unless verification completes. Any exception, including one from
        // hashing, gives false.
        boolean result = false;

        if (debug)
            config.log(TAG, 2, "Using verifier " + verifier + " to verify challenge: " + challenge);

        try {
            String uuidHashedFP = ActivationStorage.hashData("SHA-1", uuid);
            result = KeySaver.verifyChallenge(debug, challenge, uuidHashedFP, verifier, config);
        }
        catch (Exception e) {
            config.log(TAG, 4, "verifyChallenge() hit an exception in execution");
            config.logException(TAG, "Exception: ", e);
        }

        return result;
    }

    /**
     * Generates a response to challenge.  Error messages/failures are output via listener.
     *
     * @param debug Enables debug logging.
     * @param fb    Flag to determine if fall back is allowed or not.
     * @param pin   User's PIN
     * @param challenge The challenge to respond to.
     * @param val The verifier used to verify the challenge.
     * @param uuid The UUID to use for verifying the challenge.
     * @param config    The accessor.
     * @param storedPreferences The stored preferences.
     * @param storage The activation keys.
     * @param listener IBKey's client's result/error listener.
     */
    void generate(boolean debug, boolean fb, String pin, String challenge, String val, String uuid,
                    IbKeyAccessor config, PreferenceStore storedPreferences, ActivationKeys storage, 
                    ResultCallback listener) {

        try {
            if (debug)
                config.log(TAG, 1, "generate() called");

            config.log(TAG, 2, "UUID given: " + uuid);

            // Spaces are removed so a challenge typed in groups, such as "123 456", becomes
            // "123456" before the decimal-to-hex conversion.
            String challengeNormalized = challenge.replaceAll(" ",  "");
            // This conversion runs before the UUID and activation checks. Any exception from it
            // lands in the outer catch as ERROR.
            String challengeHex = SrpProtocolUtil.decimalToHex(challengeNormalized);

            if (!checkUuidUnchangedWithCallback(debug, uuid, config, activation, storedPreferences, listener))
                return;

            if (!checkAppActivated(debug, config, activation, storage, listener))
                return;

            // The verifier is optional. When given, the server's test challenge must verify
            // against the hashed device id before any key is read.
            if (val != null && !val.isEmpty()) {
                if (debug)
                    config.log(TAG, 2, "Using verifier to verify test OCRA");

                String uuidHashedFP = ActivationStorage.hashData("SHA-1", uuid);

                if (!KeySaver.verifyChallenge(debug, challengeNormalized, uuidHashedFP, val, config)) {
                    config.log(TAG, 4, "Test OCRA challenge could not be verified.");
                    listener.onError(ActivationError.COULD_NOT_VERIFY_CHALLENGE);
                    return;
                }

                config.log(TAG, 2, "Successfully verified server's test OCRA challenge");
            }

            JSONObject keys = KeySaver.readKeys(debug, pin, uuid, storage, storedPreferences, config);

            if (keys != null) {
                // The suite below takes the PIN as a SHA-1 hash, uppercased here.
                String pinDigest = SrpProtocolUtil.digestStrings("SHA-1", pin).toUpperCase();

                // The suite takes a counter, a numeric challenge of up to 6 digits and a SHA-1 PIN
                // hash, and gives an 8-digit HOTP-SHA1 response. The counter goes in as hex, so 26
                // becomes "1a".
                String result = OcraCalculator.calculate(
                                        "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1",
                                        keys.getString("ocraKey"),
                                        Integer.toHexString(keys.getInt("counter")),
                                        challengeHex,
                                        pinDigest,
                                        null, 
                                        null);

                // The response is handed out only after the keys were saved back. If saving fails,
                // the caller gets FAILED_TO_SAVE_DATA and never sees the computed response.
                if (KeySaver.saveKeys(debug, pin, uuid, keys, storage, storedPreferences, config)) {
                    try {
                        config.log(TAG, 2, "Resaved keys to update counter.");
                        config.log(TAG, 2, "Successfully generated response to challenge " + challengeNormalized);
                        listener.onResult(result, false);
                    }
                    catch (Exception e) {
                        config.log(TAG, 4, "generate()'s inner function hit an exception in execution");
                        config.logException(TAG, "Exception: ", e);
                        listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
                    }
                }
                else {
                    config.log(TAG, 2, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                    listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
                }
            }
            else if (fb) {
                // Keys could not be read, so the fallback returns an 8-digit random nonce. The
                // flag is true so the caller can tell it from a real OCRA response.
                String nonce = generateNonce();
                listener.onResult(nonce, true);
            }
            else
                listener.onError(ActivationError.FAILED_TO_READ_DATA);
        }
        catch (Exception e) {
            config.log(TAG, 4, "generate() hit an exception in execution");
            config.logException(TAG, "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }


    /**
     * Gets help information.
     *
     * @param debug Enables debug logging.
     * @param pin   User's PIN.  Null if no PIN available or relevant for this command.
     * @param storageKey Server environment.
     * @param uuid UUID
     * @param locale Locale to get the Help information for.
     * @param config The accessor.
     * @param storedPreferences The stored preferences.
     * @param storage The activation keys.
     * @param listener IBKey's client's result/error listener.
     */
    void getContactInfo(boolean debug, String pin, ServerEnvironment storageKey, 
                    String uuid, String locale, IbKeyAccessor config, PreferenceStore storedPreferences,
                    ActivationKeys storage, HelpCallback listener) {

        try {
            // This is checked before the network and init steps, so a missing environment never
            // starts a request.
            if (storageKey == null) {
                config.log(TAG, 4, "getContactInfo(): No Server Environment.");
                listener.onError(ActivationError.NO_SERVER_ENVIRONMENT);
                return;
            }

            if (!checkNetwork(config, listener))
                return;

            if (!runInitRequest(debug, "CUSTOM_HELP", config, httpClient, activation, listener))
                return;

            String httpCustomHelpResponse;

            // Without a PIN no keys are read, and the help request carries no serial number.
            if (pin == null) {
                httpCustomHelpResponse = httpClient.getCustomHelp(
                                                    debug,
                                                    SdkContext.helpContext,
                                                    ActivationStorage.hashData("SHA-1", uuid),
                                                    null,
                                                    null,
                                                    locale, // locale
                                                    activation.requestUrl, 
                                                    config);
            }
            else {
                JSONObject keys = KeySaver.readKeys(debug, pin, uuid, storage, storedPreferences, config);

                if (keys != null) {
                    String serialNo = keys.getString("serialNo");

                    httpCustomHelpResponse = httpClient.getCustomHelp(
                                                        debug, 
                                                        SdkContext.helpContext,
                                                        ActivationStorage.hashData("SHA-1", uuid),
                                                        serialNo, 
                                                        null,
                                                        locale, 
                                                        activation.requestUrl, 
                                                        config);
                }
                else {
                    // A wrong PIN or unreadable keys do not fail the call. The request goes out
                    // like the no-PIN variant.
                    config.log(TAG, 3, "Failed to read data with PIN. Defaulting to generic help.");
                    httpCustomHelpResponse = httpClient.getCustomHelp(
                                                        debug, 
                                                        SdkContext.helpContext,
                                                        ActivationStorage.hashData("SHA-1", uuid),
                                                        null, 
                                                        null,
                                                        locale, 
                                                        activation.requestUrl, 
                                                        config);
                }
            }

            if (debug)
                config.log(TAG, 2, "httpCustomHelpResponse: " + httpCustomHelpResponse);

            // Server error codes are mapped to an ActivationError. Otherwise the reply must hold
            // the help text under RESULT.
            if (activation.isErrorResponse(httpCustomHelpResponse)) {
                ActivationError code = SdkContext.toActivationError(activation.extractErrorCode(httpCustomHelpResponse));
                config.log(TAG, 4, "httpCustomHelpResponse: " + httpCustomHelpResponse);
                listener.onError(code);
            }
            else {
                JSONObject json = new JSONObject(httpCustomHelpResponse);

                if (json.has("RESULT"))
                    listener.onHelpText(json.getString("RESULT"));
                else {
                    config.log(TAG, 4, "GET_CUSTOM_HELP missing necessary parameters: " + httpCustomHelpResponse);
                    listener.onError(ActivationError.SERVER_ERROR);
                }
            }
        }
        catch (Exception e) {
            config.log(TAG, 4, "getUrl() failed");
            config.logException(TAG, "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Sends a test push notification.
     *
     * @param debug Enables debug logging.
     * @param pin PIN of the application.
     * @param uuid UUID of the application
     * @param config The accessor.
     * @param storedPreferences The stored preferences.
     * @param storage The activation keys.
     * @param listener IBKey's client's result/error listener.
     */
    void sendTestPush(boolean debug, String pin, String uuid, IbKeyAccessor config,
                      PreferenceStore storedPreferences, ActivationKeys storage,
                      BooleanResultListener listener) {
        try {
            config.log(TAG, 2, "pushNotificationTest start");
            config.log(TAG, 2, "UUID given: " + uuid);

            if (!checkUuidUnchangedWithCallback(debug, uuid, config, activation, storedPreferences, listener))
                return;

            if (!checkAppActivated(debug, config, activation, storage, listener))
                return;

            // Keys are read before the init request, so a failed read reports FAILED_TO_READ_DATA
            // without any network request.
            JSONObject keys = KeySaver.readKeys(debug, pin, uuid, storage, storedPreferences, config);

            if (keys != null) {
                String serialNo = keys.getString("serialNo");
                String hashedFP = ActivationStorage.hashData("SHA-1", uuid);

                if (!runInitRequest(debug, "PUSH_TEST", config, httpClient, activation, listener))
                    return;

                String httpResponse = httpClient.sendPushTest(debug, serialNo, hashedFP, activation.requestUrl, config);

                config.log(TAG, 1, "sendTestPushResponse: " + httpResponse);

                JSONObject json = new JSONObject(httpResponse);

                String errCode = activation.getErrorCode(json);

                if (errCode != null) {
                    ActivationError code = SdkContext.toActivationError(errCode);
                    config.log(TAG, 4, "sendTestPushResponse: " + httpResponse);
                    listener.onError(code);
                }
                else {
                    // A missing or false RESULT counts as a failure.
                    boolean result = json.has("RESULT") && json.getBoolean("RESULT");

                    if (result)
                        listener.onResult(true);
                    else
                        listener.onError(ActivationError.ERROR);
                }
            }
            else
                listener.onError(ActivationError.FAILED_TO_READ_DATA);
        }
        catch (Exception e) {
            config.log(TAG, 4, "pushNotificationTest() hit an exception in execution");
            config.logException(TAG, "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Pings necessary addresses to make sure they are accessible.
     *
     * @param config  IBKey IbKeyAccessor implementation
     * @return String that labels the amount of successfully resolved addresses.
     */
    @SuppressWarnings("unused")
    static String pingHosts(IbKeyAccessor config) {
        config.log(TAG, 2, "******INITIATING HOST PINGS******");

        int counter = 0;

        // Each host is tried once, in order. The result reads "Passed 7/9" when seven of the nine
        // answer.
        for (String currUrl : hostUrls)
            if (ActionRequests.checkResponse(currUrl, config))
                counter++;

        String successMsg = "Passed " + counter + "/" + hostUrls.length;

        config.log(TAG, 2, successMsg);
        return successMsg;
    }


    /**
     * Checks if String isn't null or empty.
     *
     * @param  toCheck The String to check.
     * @return True if String is neither null nor empty.  Otherwise, false.
     */
    static boolean isNotEmpty(String toCheck) {
        return toCheck != null && !toCheck.isEmpty();
    }

    /**
     * Checks if the UUID saved in storage is the old one by seeing if the currently entered UUID can
     * be used to decrypt the encrypted data.
     *
     * @param debug Enables debug logging.
     * @param uuid The UUID to use for decrypting.
     * @param config The accessor.
     * @param activation The session context.
     * @param storedPreferences The stored preferences.
     * @return True if the UUID has not changed.  Otherwise, false.
     */
    static boolean checkUuidUnchanged(boolean debug, String uuid, IbKeyAccessor config, SdkContext activation,
                                      PreferenceStore storedPreferences) throws NoSuchAlgorithmException {
        // A changed UUID is not only reported: the session is reset before false is returned.
        if (KeySaver.hasUuidChanged(debug, uuid, storedPreferences, config)) {
            config.log(TAG, 4, "UUID changed. Encrypted contents no longer readable.");
            activation.reset(debug);
            return false;
        }
        else
            return true;
    }

    /**
     * Checks if UUID has changed by passing success/error info into a ErrorCallback listener.
     *
     * @param debug Enables debug logging.
     * @param uuid The UUID to use for decrypting.
     * @param config The accessor.
     * @param activation The session context.
     * @param storedPreferences The stored preferences.
     * @param listener IBKey's client's error listener.
     * @return True if the UUID has not changed.  Otherwise, false.
     */
    static boolean checkUuidUnchangedWithCallback(boolean debug, String uuid, IbKeyAccessor config,
                                                  SdkContext activation, PreferenceStore storedPreferences,
                                                  ErrorCallback listener) {
        // As with the other check helpers, a false result means the listener has already been
        // told. Callers just return.
        try {
            boolean res = checkUuidUnchanged(debug, uuid, config, activation, storedPreferences);

            if (res)
                return true;

            listener.onError(ActivationError.UUID_CHANGED);
            return false;
        }
        catch (NoSuchAlgorithmException e) {
            // A missing hash algorithm is reported as a generic ERROR, not as UUID_CHANGED.
            config.log(TAG, 4, "NoSuchAlgorithmException exception while calling " +
                                             "PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            config.logException(TAG, "Exception: ", e);
            listener.onError(ActivationError.ERROR);
            return false;
        }
    }

    /**
     * Checks if App is activated and issues err message if not.
     *
     * @param debug Enables debug logging.
     * @param listener IBKey's client's error listener.
     * @param config The accessor.
     * @param activation The session context.
     * @param storage The activation keys.
     * @return True if the App is activated.  Otherwise, false.
     */
    static boolean checkAppActivated(boolean debug, IbKeyAccessor config, SdkContext activation, 
                                     ActivationKeys storage, ErrorCallback listener) {
        // On false the listener already has APP_NOT_ACTIVATED, so callers must not report again.
        if (!activation.isActivated(debug, config, storage)) {
            config.log(TAG, 4, "Error: an activated app is required.");
            listener.onError(ActivationError.APP_NOT_ACTIVATED);
            return false;
        }
        else
            return true;
    }

    /**
     * Checks network connectivity and issues err message if no connectivity.
     * 
     * @param config The accessor.
     * @param listener IBKey's client's error listener.
     * @return True if there is network connectivity.  Otherwise, false.
     */
    static boolean checkNetwork(IbKeyAccessor config, ErrorCallback listener) {
        if (!config.isOnline()) {
            config.log(TAG, 4, "Error: no network connectivity..");
            listener.onError(ActivationError.NO_NETWORK_CONNECTIVITY);
            return false;
        }
        else
            return true;
    }

    /**
     * @return a 8 digit number in string format.
     */
    static String generateNonce() {
        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 yields 10000000 to 99999999.
        // The result is always eight digits with no leading zero.
        return String.valueOf(NONCE_RANDOM.nextInt(90000000) + 10000000);
    }

    /**
     * Random source for generated nonces.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Masks the characters before the first '.' of an ipv4 address with *s.
     * Ex: "1.1.1.1" --> "*.1.1.1"
     * 
     * @param unmaskedIp Unmasked ipv4 address
     * @return Masked version of the ipv4 address.
     */
    private static String maskIp(String unmaskedIp) {
        // Null or empty input is returned unchanged.
        if (unmaskedIp == null || unmaskedIp.isEmpty())
            return unmaskedIp;

        int initIdx = unmaskedIp.indexOf('.');

        // With no dot, or a dot at the start, nothing is kept and the result is empty.
        if (initIdx == -1 || initIdx == 0)
            return "";
        else {
            StringBuilder s = new StringBuilder(new String(new char[initIdx]));
            return s.toString().replace('\0', '*') + unmaskedIp.substring(initIdx);
        }
    }

    /**
     * Wrapper method for runInitRequestWithUrl with mode type as the main parameter and no custom url.
     *
     * @param debug Enables debug logging.
     * @param modeType Main parameter for the init request
     * @param config The accessor.
     * @param httpClient The HTTP client.
     * @param activation The session context.
     * @param listener IBKey's client's error listener.
     * @return true if the init request succeeded, otherwise false.
     * @throws JSONException
     */
    static boolean runInitRequest(boolean debug, String modeType, IbKeyAccessor config, 
                                      ActionRequests httpClient, SdkContext activation, ErrorCallback listener) throws JSONException {
        // A null custom URL makes the call start from the environment's default URL. That is the
        // only case where the production fallback can apply.
        return runInitRequestWithUrl(debug, modeType, null, config, httpClient, activation, listener);
    }

    /**
     * Runs the init request with an optional custom Authenticator Manager URL.
     *
     * @param debug Enables debug logging.
     * @param initMode Main parameter for the init request
     * @param customMgmtUrl URL of the MGMT service
     * @param config The accessor.
     * @param httpClient The HTTP client.
     * @param activation The session context.
     * @param listener IBKey's client's error listener.
     * @return true if the init request succeeded, otherwise false.
     * @throws JSONException
     */
    static boolean runInitRequestWithUrl(boolean debug, String initMode, String customMgmtUrl, IbKeyAccessor config, 
                                            ActionRequests httpClient, SdkContext activation, ErrorCallback listener) throws JSONException {
            if (debug)
                config.log(TAG, 1, "runInitRequest() mode: " + initMode + " ; " + "customMgmtUrl: " + customMgmtUrl);

            // A null mode is sent as an empty string.
            String initModeNormalized = initMode == null ? "" : initMode;
            String mgmtUrl = customMgmtUrl == null ? activation.getAuthenticatorUrl() : customMgmtUrl;

            String httpInitResponse = httpClient.requestInit(debug, initModeNormalized, mgmtUrl, config);

            JSONObject newJSON = isNotEmpty(httpInitResponse) ? new JSONObject(httpInitResponse) : new JSONObject();
            // The address is masked before logging. The masked value is also what
            // applyInitResponse receives, since newJSON itself is modified.
            String clientIp = newJSON.optString("CLIENT_IP");

            if (clientIp != null)
                newJSON.put("CLIENT_IP", maskIp(clientIp));

            config.log(TAG, 2, "httpInitResponse: " + newJSON.toString());

            // The fallback branch runs only in production, with no custom URL, and with an empty
            // or invalid reply. Any other environment or explicit URL is processed here even when
            // the reply is invalid.
            if ((httpInitResponse != null && !httpInitResponse.isEmpty() && !activation.isInvalidResponse(newJSON)) ||
                    activation.serverEnvironment != ServerEnvironment.PROD ||
                    customMgmtUrl != null) {
                String errCode = activation.getErrorCode(newJSON);

                if (errCode != null) {
                    ActivationError code = SdkContext.toActivationError(errCode);
                    config.log(TAG, 4, "httpInitResponse: " + newJSON.toString());
                    listener.onError(code);
                    return false;
                }

                // getBoolean throws JSONException when VALID_VERSION is missing. The exception
                // propagates to the caller.
                if (!newJSON.getBoolean("VALID_VERSION")) {
                    config.log(TAG, 4, "Server reported an invalid version.");
                    listener.onError(ActivationError.SERVER_INVALID_VERSION);
                    return false;
                }

                String newUrl = newJSON.optString("MGMT_URL", null);

                // A redirect is followed only from the default URL. The recursive call passes
                // newUrl as the custom URL, so it takes this branch again and cannot redirect or
                // fall back a second time. Each call makes at most two init requests.
                if (customMgmtUrl == null && newUrl != null && !mgmtUrl.equalsIgnoreCase(newUrl)) {
                    config.log(TAG, 2, "Redirect: " + mgmtUrl + " to " + newUrl);
                    return runInitRequestWithUrl(debug, initModeNormalized, newUrl, config, httpClient, activation, listener);
                }

                // Reached only after a response from the final URL has passed the error-code and
                // version checks.
                activation.applyInitResponse(newJSON);
                return true;
            }
            else {
                config.log(TAG, 2, "Received an error, but attempting to use backup URL since this is " +
                                                    "production.");

                // A stored PROD_BACKUP_URL takes precedence over the built-in backup.
                String fallbackUrl = config.getString("PROD_BACKUP_URL");

                if (fallbackUrl == null || fallbackUrl.isEmpty()) {
                    config.log(TAG, 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
                    fallbackUrl = "https://cdcdyn.broker.example/sso/AuthenticatorMgr";
                } else
                    config.log(TAG, 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an " +
                                                        "error.");

                // The fallback URL is passed as the custom URL, so this retry always takes the
                // first branch. It never falls back or redirects again: at most one extra request.
                return runInitRequestWithUrl(debug, initModeNormalized, fallbackUrl, config, httpClient, activation, listener);
            }
    }

    /**
     * Disables cloning.
     *
     * @throws CloneNotSupportedException Always.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Gets the URL for the given server environment.
     *
     * @param storageKey The server environment.
     * @return URL.  
     */
    String getServerUrl(ServerEnvironment storageKey) {
        return httpClient.getDirectDebitUrl(storageKey);
    }
}
