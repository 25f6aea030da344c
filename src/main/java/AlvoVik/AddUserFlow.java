/*
 * Registers an extra user on a device that already holds activation data, as a chain of server
 * requests whose results are checked and passed either to the next step or to a caller callback.
 * start runs an ADD_USER init request and an SRP handshake (runSrpInit, then runSrpComplete). The
 * handshake ends in one of three ways: it lists the offered second-factor types, it fetches a
 * challenge for the single offered type, or it goes straight to the user-enabled check. The caller
 * then answers through chooseSecondFactor and verifySecondFactor, which lead back to
 * checkSecondFactorNeeded. Activation finishes through checkDeviceUuid or
 * loadAndValidateActivationCode, which load stored keys into ocraData, fetch OCRA parameters, send
 * the computed response and save the keys. State is kept in fields between calls (srpSession,
 * secondFactorType, secondFactorData, ocraData and the device identifiers), so one instance
 * carries one user through these calls in order.
 */
package AlvoVik;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orchestrates adding an additional user to an existing IB Key device.
 */
class AddUserFlow {

    /**
     * Log calls in this class use level 1 on method entry, 2 for progress and responses, and 3 or
     * 4 on failures.
     */
    private static final String TAG = "IBKey AddUser";

    /**
     * Supplies authUrl for the SRP and second-factor requests and requestUrl for the others. It
     * also supplies platform and the key and preference stores, and it detects error replies and
     * maps them to ActivationError values.
     */
    private SdkContext apiSettings;
    /**
     * Created once in the constructor, so every request in the flow goes through this one client.
     * handleSecondFactorType reads its session id when it builds the image URL.
     */
    private ActionRequests serverApi;
    /**
     * start replaces the session only when it is absent or has an empty hash. A later start on the
     * same instance therefore keeps the group values that an earlier server reply stored.
     */
    private SrpSession srpSession;

    /**
     * Set when runSrpComplete finds exactly one offered type, or when chooseSecondFactor runs.
     * verifySecondFactorWithStoredType passes it on, and it is null if neither of those has run.
     */
    private SecondFactorType secondFactorType;
    /**
     * Cleared to an empty string by start, and filled by checkDeviceUuid or readDeviceData. It is
     * an input to key lookup, the value hashed as the second OCRA input, and part of the save key.
     */
    private String userDeviceId;
    /**
     * Paired with userDeviceId for reading and saving keys. checkDeviceUuid stores its uuid
     * argument here.
     */
    private String deviceUuid;
    private String serialNumber;

    /**
     * Set only by startLegacy, and start does not reset it, so it keeps its value across later
     * start calls on the same instance. checkSecondFactorNeeded reads it to decide whether the
     * phone list is fetched.
     */
    @Deprecated private boolean checkUserEnabled;

    /**
     * Holds sftype and challenge from handleSecondFactorType, then the challengeResponse from
     * verifySecondFactor. verifySecondFactor branches on the sftype stored here, not on its type
     * argument.
     */
    private JSONObject secondFactorData = new JSONObject();
    /**
     * Collects the stored key fields (ocraKey, serialNo, counter), the server's OCRA parameters
     * and the two activation flags. saveKeys persists this whole object.
     */
    private JSONObject ocraData = new JSONObject();

    /**
     * Counts group renegotiations in runSrpInit, so a server that keeps changing the group cannot
     * cause unbounded recursion.
     */
    private int srpRetryCount = 0;

    /**
     * The settings object is held by reference. start must run before any method that reads
     * srpSession.
     */
    AddUserFlow(SdkContext apiSettings) {
        this.apiSettings = apiSettings;
        this.serverApi = new ActionRequests();
    }

    /**
     * Behaves like start but first sets checkUserEnabled. A successful user-enabled check with an
     * ActivationCallback then also fetches the phone list and delivers it through onPhoneNumbers.
     */
    @Deprecated
    void startLegacy(boolean debug, boolean log, final String username, final String pin,
                     final ServerEnvironment serverEnvironment, final IbKeyAccessor ibKeyCallback,
                     boolean userEnabled, ActivationCallback callback) {
        checkUserEnabled = userEnabled;
        start(debug, log, username, pin, serverEnvironment, ibKeyCallback, callback);
    }

    /**
     * Runs the checks and the first handshake steps synchronously on the calling thread, including
     * a one-second sleep for each SRP retry. Any exception from the chain below, including JSON or
     * hex parsing failures in the replies, is reported as ActivationError.ERROR.
     */
    void start(final boolean debug, final boolean log, final String username, final String pin,
                      final ServerEnvironment serverEnvironment, final IbKeyAccessor ibKeyCallback,
                      final ActivationCallback callback) {
        try {
            if (debug) ibKeyCallback.log(TAG, 1, "Initialize called");

            if (serverEnvironment == null) {
                ibKeyCallback.log(TAG, 4, "initialize(): No Server Environment.");
                callback.onError(ActivationError.NO_SERVER_ENVIRONMENT);
                return;
            }
            // When this check or runInitRequest returns false, start returns without calling
            // callback itself. Both helpers are given the callback so they can report the failure.
            if (!IBKeyCore.checkNetwork(ibKeyCallback, callback)) {
                return;
            }

            // A session with a non-empty hash is reused, so group values from an earlier server
            // reply carry over into this handshake.
            if (srpSession == null || !IBKeyCore.isNotEmpty(srpSession.getHash())) {
                srpSession = new SrpSession(ibKeyCallback);
            }

            // Clears device identifiers left by a previous run. Only checkDeviceUuid or
            // readDeviceData fill them again.
            userDeviceId = "";
            deviceUuid = "";
            serialNumber = "";

            if (!IBKeyCore.runInitRequest(debug, "ADD_USER", ibKeyCallback, serverApi, apiSettings, callback)) {
                return;
            }

            // Reset before each handshake, so every start gets the full allowance of five init
            // attempts.
            srpRetryCount = 0;
            runSrpInit(debug, log, username, pin, ibKeyCallback, callback);
        } catch (Exception e) {
            ibKeyCallback.log(TAG, 4, "start() failed during the method chain starting with initialize() ");
            ibKeyCallback.logException(TAG, "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Sends the client public value A for the username and reads back the server group, B and the
     * salt. The mismatch branch recurses instead of looping, and each level recomputes a and A
     * from the updated group.
     */
    private void runSrpInit(final boolean debug, final boolean log, final String username, final String pin,
                            final IbKeyAccessor ibKeyCallback, final ActivationCallback callback) throws InterruptedException, JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "srpInit() called");

        srpSession.setUsername(username);
        srpSession.setPassword(pin);

        // The client secret is a random value in the range [0, 2^256).
        srpSession.setClientSecret(new BigInteger(256, new SecureRandom()));
        // The client public value is computed from the session's group: the defaults, or the server's after a retry.
        srpSession.setClientPublic(SrpProtocolUtil.modPowHex(srpSession.getClientSecret(), srpSession.getG(), srpSession.getN()));

        String httpAuthResponse = serverApi.requestInitJsonp(debug, log, username,
                srpSession.getClientPublicHex(), apiSettings.authUrl, ibKeyCallback);
        if (debug) ibKeyCallback.log(TAG, 2, "httpAuthResponse: " + httpAuthResponse);
        // An error reply is mapped to an ActivationError by the settings object and ends the flow.
        // No retry is made on this path.
        if (apiSettings.isErrorResponse(httpAuthResponse)) {
            ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpAuthResponse));
            ibKeyCallback.log(TAG, 4, "(additional) httpAuthResponse: " + httpAuthResponse);
            callback.onError(error);
            return;
        }

        // The server echoes the hash, N, g and proto it expects. If any of them differs from the
        // session's value, the session takes the server's values and init is repeated with a new
        // client secret. The session getters must not return null here, or the comparison throws
        // and start reports ERROR.
        if (!srpSession.getHash().equals(ActionRequests.getJsonValue(httpAuthResponse, "hash", ibKeyCallback)) ||
                !srpSession.getN().equals(ActionRequests.getJsonValue(httpAuthResponse, "N", ibKeyCallback)) ||
                !srpSession.getG().equals(ActionRequests.getJsonValue(httpAuthResponse, "g", ibKeyCallback)) ||
                !srpSession.getProto().equals(ActionRequests.getJsonValue(httpAuthResponse, "proto", ibKeyCallback))) {

            ibKeyCallback.log(TAG, 2, "server values did not match with defaults, calling srpInit() again for try: " + srpRetryCount);
            srpSession.setHash(ActionRequests.getJsonValue(httpAuthResponse, "hash", ibKeyCallback));
            srpSession.setN(ActionRequests.getJsonValue(httpAuthResponse, "N", ibKeyCallback));
            srpSession.setG(ActionRequests.getJsonValue(httpAuthResponse, "g", ibKeyCallback));
            srpSession.setProto(ActionRequests.getJsonValue(httpAuthResponse, "proto", ibKeyCallback));

            // Safeguard against calling srpInit() again without end
            srpRetryCount++;
            // The sleep happens before the limit check. Trace: mismatches on calls 1 to 4 raise
            // the count to 4, and each one recurses after one second. A fifth mismatch raises it
            // to 5 and, after its sleep, gives SRPINIT_LOOP_SAFEGUARD. So at most five init
            // requests are sent per start.
            TimeUnit.SECONDS.sleep(1);
            if (srpRetryCount >= 5) {
                ibKeyCallback.log(TAG, 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.onError(ActivationError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }
            // Returns after the recursive call so this level does not go on to read B from the
            // reply whose group did not match.
            runSrpInit(debug, log, username, pin, ibKeyCallback, callback);
            return;
        }

        // lp is read with Boolean.parseBoolean, so any value other than true (in any case) counts
        // as false.
        ibKeyCallback.log(TAG, 2, "long passwords enabled: " + Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", ibKeyCallback)));
        // When lp is not true, a PIN longer than 8 characters is cut to its first 8 before the
        // proof is computed; for example, 123456789 becomes 12345678. The shortened value stays in
        // the session.
        if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", ibKeyCallback)) && srpSession.getPassword().length() > 8) {
            srpSession.setPassword(srpSession.getPassword().substring(0, 8));
        }

        // B is parsed as hex. A missing or non-hex value throws, and start's catch reports ERROR.
        srpSession.setServerPublic(new BigInteger(ActionRequests.getJsonValue(httpAuthResponse, "B", ibKeyCallback), 16));
        srpSession.setSalt(ActionRequests.getJsonValue(httpAuthResponse, "s", ibKeyCallback));

        // This point is reached only when the server's group matches the session, so the proof
        // uses the same N and g that produced A.
        runSrpComplete(debug, log, username, ibKeyCallback, callback);
    }

    /**
     * Derives K, M1 and the expected M2 from the session, sends M1 and checks the server's M2. It
     * then routes on how many second-factor types the reply offers.
     */
    private void runSrpComplete(final boolean debug, final boolean log, final String username, final IbKeyAccessor ibKeyCallback, final ActivationCallback callback) throws JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "srpComplete() called");

        // The secret a and the server value B go in as lowercase hex from BigInteger.toString(16),
        // without padding, together with the salt, N, g and hash strings as the server sent them.
        srpSession.setK(SrpProtocolUtil.computeK(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16), srpSession.getClientPublicHex(), srpSession.getSalt(),
                srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16), srpSession.getHash()));
        srpSession.setM1(SrpProtocolUtil.generateM1(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16), srpSession.getClientPublicHex(), srpSession.getSalt(),
                srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16), srpSession.getHash(), ibKeyCallback));
        // The client M2 is computed before M1 is sent, so it can be logged beside the server's
        // value on a mismatch. The check itself is verifyProof on the received M2.
        srpSession.setClientM2(SrpProtocolUtil.generateM2(srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(), srpSession.getHash(), ibKeyCallback));

        // Handshake values are logged only when both debug and log are set.
        if (debug && log) {
            ibKeyCallback.log(TAG, 2, "SRP username " + ibKeyCallback.getServerUrl(srpSession.getUsername()));
            ibKeyCallback.log(TAG, 2, "SRP salt " + srpSession.getSalt());
            ibKeyCallback.log(TAG, 2, "SRP a " + ibKeyCallback.getServerUrl(srpSession.getClientSecret().toString(16)));
            ibKeyCallback.log(TAG, 2, "SRP A " + srpSession.getClientPublicHex());
            ibKeyCallback.log(TAG, 2, "SRP B " + srpSession.getServerPublic().toString(16));
            ibKeyCallback.log(TAG, 2, "SRP K " + ibKeyCallback.getServerUrl(srpSession.getK().toString()));
            ibKeyCallback.log(TAG, 2, "SRP M1 " + srpSession.getM1().toString(16));
            ibKeyCallback.log(TAG, 2, "SRP M2 Client " + srpSession.getClientM2().toString(16));
        }

        String httpCompleteAuthResponse = serverApi.completeAuth(debug, log, srpSession.getM1().toString(16), apiSettings.authUrl, ibKeyCallback);
        if (apiSettings.isErrorResponse(httpCompleteAuthResponse)) {
            ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpCompleteAuthResponse));
            ibKeyCallback.log(TAG, 4, "(additional) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.onError(error);
            return;
        }
        if (debug) ibKeyCallback.log(TAG, 2, "(additionalUser) httpCompleteAuthResponse: " + httpCompleteAuthResponse);

        // Reply checks run in this order. The max-login flag comes first. Next, an M2 equal to the
        // text null (any case) means the server rejected M1. Otherwise the received M2 goes to
        // proof verification.
        if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", ibKeyCallback) &&
                Boolean.parseBoolean(ActionRequests.getJsonValue(httpCompleteAuthResponse, "reached_max_login", ibKeyCallback))) {
            ibKeyCallback.log(TAG, 4, "Reached max login for " + ibKeyCallback.getServerUrl(srpSession.getUsername()) + "when attempting to COMPLETEAUTH");
            callback.onError(ActivationError.MAX_LOGINS_REACHED);
        } else if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "M2", ibKeyCallback) &&
                ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", ibKeyCallback).equalsIgnoreCase("null")) {
            ibKeyCallback.log(TAG, 4, "Server rejected our M1");
            callback.onError(ActivationError.M1_REJECTED);
        } else {
            String M2 = ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", ibKeyCallback);
            if (!SrpProtocolUtil.verifyProof(M2, srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(), srpSession.getHash(), ibKeyCallback)) {
                ibKeyCallback.log(TAG, 4, "verifyM2 failed, server and client M2 do not match.");
                ibKeyCallback.log(TAG, 4, "Server M2: " + M2);
                ibKeyCallback.log(TAG, 4, "Client M2: " + srpSession.getClientM2());
                callback.onError(ActivationError.CLIENT_SERVER_M2_MISMATCH);
                return;
            }
            ibKeyCallback.log(TAG, 2, "Server M2 verified successfully.");

            // If the reply has no sftypes key, or the array is empty, no second factor is
            // requested. The flow goes straight to the user-enabled check with isSecondFactor
            // false, so the ActivationCallback receives the result.
            if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "sftypes", ibKeyCallback)) {
                // The reply is parsed again as a JSONObject. An sftypes value that is not an array
                // throws JSONException, which start reports as ERROR.
                JSONArray sftypes = (new JSONObject(httpCompleteAuthResponse)).getJSONArray("sftypes");
                if (sftypes.length() == 0) {
                    checkSecondFactorNeeded(debug, callback, false, false, ibKeyCallback);
                } else if (sftypes.length() == 1) {
                    // if the secondFactors array has 1 found factor, sftypes will contain only that value

                    if (debug) ibKeyCallback.log(TAG, 2, "sftypes[0]: " + sftypes.getString(0));

                    String type = sftypes.getString(0);
                    // The mapped type is stored for verifySecondFactorWithStoredType. The raw code
                    // string is still what the challenge request and handleSecondFactorType
                    // receive.
                    secondFactorType = SecondFactorType.fromCode(type);

                    // Request the challenge for the single type and return it to the developer callback
                    String httpCompleteAuth2Response = serverApi.completeAuthJson(debug, type, apiSettings.authUrl, ibKeyCallback);
                    if (debug) ibKeyCallback.log(TAG, 2, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    if (apiSettings.isErrorResponse(httpCompleteAuth2Response)) {
                        ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpCompleteAuth2Response));
                        ibKeyCallback.log(TAG, 4, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                        callback.onError(error);
                        return;
                    }

                    // The challenge is passed on exactly as read from the reply.
                    handleSecondFactorType(debug, username, ActionRequests.getJsonValue(httpCompleteAuth2Response, "challenge", ibKeyCallback), type, ibKeyCallback, callback);
                } else {
                    ibKeyCallback.log(TAG, 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sftypes);

                    // With two or more types the flow pauses here. The caller picks one and
                    // resumes through chooseSecondFactor. The list keeps the server's order.
                    ArrayList<SecondFactorType> factors = new ArrayList<>();
                    for (int i = 0; i < sftypes.length(); i++) {
                        factors.add(SecondFactorType.fromCode(sftypes.getString(i)));
                    }

                    ibKeyCallback.log(TAG, 2, "Returning list of multiple second factor types.");
                    callback.onSecondFactorTypes(factors);
                }
            } else {
                checkSecondFactorNeeded(debug, callback, false, false, ibKeyCallback);
            }
        }
    }

    /**
     * The callback's type must match isSecondFactor. The error and not-allowed paths cast it to
     * ActivationCallback when the flag is false and to CompletionListener when it is true.
     */
    private void checkSecondFactorNeeded(boolean debug, Object callback, boolean isSecondFactor, boolean getCellPhoneData, final IbKeyAccessor ibKeyCallback) {
        if (debug) ibKeyCallback.log(TAG, 1, "isUserEnabled called with isSecondFactor = " + isSecondFactor);

        // Queries requestUrl with the platform from the settings. The reply decides whether the
        // flow succeeds or ends with an error.
        String isUserEnabledResponse = serverApi.isUserEnabled(debug, apiSettings.platform, apiSettings.requestUrl, ibKeyCallback);
        if (debug) ibKeyCallback.log(TAG, 2, "isUserEnabled() response for platform " + apiSettings.platform + ": " + isUserEnabledResponse);

        if (apiSettings.isErrorResponse(isUserEnabledResponse)) {
            if (isSecondFactor) {
                CompletionListener cellPhoneCallback = (CompletionListener) callback;
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(isUserEnabledResponse));
                ibKeyCallback.log(TAG, 4, "(secondFactor) httpUserEnabledResponse: " + isUserEnabledResponse);
                cellPhoneCallback.onError(error);
            } else {
                ActivationCallback jsonpCallback = (ActivationCallback) callback;
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(isUserEnabledResponse));
                ibKeyCallback.log(TAG, 4, "httpUserEnabledResponse: " + isUserEnabledResponse);
                jsonpCallback.onError(error);
            }
            return;
        }

        String userAllowed = ActionRequests.getJsonValue(isUserEnabledResponse, "USER_ALLOWED", ibKeyCallback);
        // Only the exact string 0 counts as allowed. Null, 1 or any other text leads to
        // USER_NOT_ALLOWED.
        if (userAllowed != null && userAllowed.equals("0")) {
            if (debug) ibKeyCallback.log(TAG, 2, "User is enabled.");
            // The two instanceof checks are independent, so a callback implementing both
            // interfaces gets onPhoneNumbers and onComplete.
            if (callback instanceof ActivationCallback) {
                final ActivationCallback jsonpCallback = (ActivationCallback) callback;
                @Deprecated
                boolean cbCheckUserEnabled = checkUserEnabled;
                // This flag is set only through startLegacy. When it is true, the phone list is
                // fetched and delivered through onPhoneNumbers; otherwise onPhoneNumbers gets null and no
                // phone data is requested.
                if (cbCheckUserEnabled) {
                    // checkUserEnabledWithList calls the listener before it returns, so
                    // onPhoneNumbers or onError runs inside this call.
                    checkUserEnabledWithList(debug, new ResultListListener() {
                        @Override
                        public void onResults(ArrayList<PhoneNumber> result) {
                            jsonpCallback.onPhoneNumbers(result);
                        }

                        @Override
                        public void onError(ActivationError error) {
                            jsonpCallback.onError(error);
                        }
                    }, ibKeyCallback);
                }
                else {
                    jsonpCallback.onPhoneNumbers((ArrayList<PhoneNumber>) null);
                }
            }
            // On the second-factor path, reached from verifySecondFactor, this onComplete is the
            // success signal of the user check.
            if (callback instanceof CompletionListener) {
                ((CompletionListener) callback).onComplete();
            }
        } else {
            // The returned value for UserAllowed was either not '0' or was null.
            ibKeyCallback.log(TAG, 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if (!isSecondFactor) { ((ActivationCallback) callback).onError(ActivationError.USER_NOT_ALLOWED); }
            else ((CompletionListener) callback).onError(ActivationError.USER_NOT_ALLOWED);
        }
    }

    /**
     * Resumes the flow after onSecondFactorTypes. It stores the chosen type, requests that type's
     * challenge from authUrl and passes it to handleSecondFactorType. Any exception, including one
     * from a null type, is reported as ERROR.
     */
    void chooseSecondFactor(final boolean debug, final boolean log, final String userName, SecondFactorType type, final IbKeyAccessor ibKeyCallback, final ActivationCallback callback) {
        try {
            if (debug) ibKeyCallback.log(TAG, 1, "secondFactorChosen() called");

            // Stored before the request, so the type stays set even if the request fails.
            this.secondFactorType = type;
            String httpCompleteAuth2Response = serverApi.completeAuthJson(debug, type.getCode(), apiSettings.authUrl, ibKeyCallback);
            if (debug) ibKeyCallback.log(TAG, 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
            if (apiSettings.isErrorResponse(httpCompleteAuth2Response)) {
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpCompleteAuth2Response));
                ibKeyCallback.log(TAG, 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                callback.onError(error);
                return;
            }

            handleSecondFactorType(debug, userName, ActionRequests.getJsonValue(httpCompleteAuth2Response, "challenge", ibKeyCallback), type.getCode(), ibKeyCallback, callback);
        } catch (Exception e) {
            ibKeyCallback.log(TAG, 4, "secondFactorChosen() hit an exception in execution");
            ibKeyCallback.logException(TAG, "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Fetches the second-factor config, records the type and challenge, and calls exactly one
     * ActivationCallback method chosen by the type code, compared without regard to case. Codes 6,
     * 3, 4.1, the four 5 variants and 4.2 each have their own callback, and any other code gives
     * UNKNOWN_SECOND_FACTOR_TYPE. HAS_DYNAMIC_AUTHENTICATOR is true only when its text is true.
     */
    private void handleSecondFactorType(boolean debug, String userName, String challenge, String sfType, IbKeyAccessor ibKeyCallback, ActivationCallback callback) throws JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "secondFactorTypeReturn() called");

        String httpSecondFactorConfigResponse = serverApi.getSecondFactorConfig(debug, apiSettings.requestUrl, ibKeyCallback);
        if (debug) ibKeyCallback.log(TAG, 2, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
        if (apiSettings.isErrorResponse(httpSecondFactorConfigResponse)) {
            ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpSecondFactorConfigResponse));
            ibKeyCallback.log(TAG, 4, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
            callback.onError(error);
            return;
        }

        String hasDynamicAuthenticator = ActionRequests.getJsonValue(httpSecondFactorConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", ibKeyCallback);

        // Stored before dispatch, so verifySecondFactor later sees this sftype even when the code
        // turns out to be unknown.
        secondFactorData.put("sftype", sfType);
        secondFactorData.put("challenge", challenge);

        if (sfType.equalsIgnoreCase("6")) {
            ibKeyCallback.log(TAG, 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            callback.onDynamicAuthenticator(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sfType.equalsIgnoreCase("3")) {
            String bingoImgPrefix;
            try {
                // The image URL prefix is derived from requestUrl. A malformed URL stops the flow
                // with INCOMPLETE_SERVER_RESPONSE.
                bingoImgPrefix = SdkContext.getUrl(apiSettings.requestUrl);
            } catch (MalformedURLException e) {
                ibKeyCallback.logException(TAG, "Bingo image URL parse failed.", e);
                callback.onError(ActivationError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }

            if (debug) ibKeyCallback.log(TAG, 2, "bingoImgPrefix: " + bingoImgPrefix);

            if (debug) ibKeyCallback.log(TAG, 2, "bingoImg challenge: " + challenge);
            // The challenge is split at '?' into the image path and its query
            String[] bingoParts = challenge.split("\\?");
            // The challenge must contain a question mark; otherwise bingoParts[1] throws and the
            // caller's catch reports ERROR. Example: the challenge p/img?x=1 gives prefix +
            // p/img;jsessionid=<id>?x=1&USER=<name>&rand=<random double>. Any text after a second
            // question mark is dropped by the split.
            String bingoImg = bingoImgPrefix + bingoParts[0] + ";jsessionid=" + serverApi.getSessionId() + "?" + bingoParts[1] + "&USER=" + userName + "&rand=" + String.valueOf(new SecureRandom().nextDouble());
            callback.onBingoChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, bingoImg);
        } else if (sfType.equalsIgnoreCase("4.1")) {
            ibKeyCallback.log(TAG, 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
            callback.onDynamicAuthenticatorSwtk(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sfType.equalsIgnoreCase("5") || sfType.equalsIgnoreCase("5.1") || sfType.equalsIgnoreCase("5.2a") || sfType.equalsIgnoreCase("5.2i")) {
            ibKeyCallback.log(TAG, 2, "Type " + sfType + ", returning SWCR challenge: " + challenge);
            // Only these four codes are mapped to a SecondFactorType, which is passed on to the
            // callback.
            SecondFactorType factorType = SecondFactorType.fromCode(sfType);
            callback.onSwcrChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, factorType);
        } else if (sfType.equalsIgnoreCase("4.2")) {
            ibKeyCallback.log(TAG, 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            callback.onDynamicAuthenticatorSms(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else {
            callback.onError(ActivationError.UNKNOWN_SECOND_FACTOR_TYPE);
        }
    }

    /**
     * Uses the type recorded by runSrpComplete or chooseSecondFactor. If neither has run, null
     * reaches verifySecondFactor and the result is ERROR.
     */
    void verifySecondFactorWithStoredType(boolean debug, boolean log, String username, String challengeResponse, boolean getCellPhoneData, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        verifySecondFactor(debug, log, username, challengeResponse, secondFactorType, getCellPhoneData, ibKeyCallback, callback);
    }

    /**
     * Sends the upper-cased challenge response to authUrl. When auth_res is true, it runs the
     * user-enabled check with isSecondFactor true, so the CompletionListener receives the outcome.
     * A null challengeResponse throws and is reported as ERROR.
     */
    void verifySecondFactor(final boolean debug, final boolean log, final String userName, String challengeResponse, SecondFactorType type, final boolean getCellPhoneData, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        if (debug)
            ibKeyCallback.log(TAG, 1, "secondFactor() called");

        if (type == null) {
            ibKeyCallback.log(TAG, 4, "secondFactor() called with sftype=null");
            callback.onError(ActivationError.ERROR);
            return;
        }

        try {
            secondFactorData.put("challengeResponse", challengeResponse.toUpperCase());
            // Follows the sftype saved by handleSecondFactorType, or an empty string if that never
            // ran. For code 6, the stored challenge with spaces removed and the upper-cased input
            // are combined by IbtkCalculator, and the result replaces challengeResponse before it
            // is sent.
            if (secondFactorData.optString("sftype").equals("6")) {
                if (debug) ibKeyCallback.log(TAG, 2, "IBTK challenge: " + secondFactorData.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + secondFactorData.getString("challengeResponse"));
                secondFactorData.put("challengeResponse", IbtkCalculator.calculate(secondFactorData.getString("challenge").replaceAll(" ", ""), secondFactorData.getString("challengeResponse")));
                if (debug) ibKeyCallback.log(TAG, 2, "IBTK calculated challengeResponse: " + secondFactorData.get("challengeResponse"));
            }

            // The code sent comes from the type argument, which can differ from the stored sftype
            // if the caller passes a different type.
            String httpCompleteTwoFactResponse = serverApi.completeTwoFactor(debug, log, userName, secondFactorData.getString("challengeResponse"), type.getCode(), apiSettings.authUrl, ibKeyCallback);

            if (debug) ibKeyCallback.log(TAG, 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
            if (apiSettings.isErrorResponse(httpCompleteTwoFactResponse)) {
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpCompleteTwoFactResponse));
                ibKeyCallback.log(TAG, 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                callback.onError(error);
                return;
            }

            // Only an auth_res of true (in any case) passes. Any other value gives
            // SECOND_FACTOR_AUTH_FAILED, and the server's error text is logged.
            if (Boolean.parseBoolean(ActionRequests.getJsonValue(httpCompleteTwoFactResponse, "auth_res", ibKeyCallback))) {
                if (debug) ibKeyCallback.log(TAG, 2, "Challenge response is valid. Calling isUserEnabled()");
                checkSecondFactorNeeded(debug, callback, true, getCellPhoneData, ibKeyCallback);
            } else {
                ibKeyCallback.log(TAG, 4, "Challenge response is invalid, auth_res is false. Error: " + ActionRequests.getJsonValue(httpCompleteTwoFactResponse, "error", ibKeyCallback));
                callback.onError(ActivationError.SECOND_FACTOR_AUTH_FAILED);
            }
        } catch (Exception e) {
            ibKeyCallback.log(TAG, 4, "secondFactor() hit an exception in execution");
            ibKeyCallback.logException(TAG, "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Fetches the phone list from requestUrl and reports it synchronously through the listener. An
     * empty array yields an empty list, not null.
     */
    @Deprecated
    void checkUserEnabledWithList(boolean debug, final ResultListListener cellPhoneCallback, final IbKeyAccessor ibKeyCallback) {
        try {
            if (debug) ibKeyCallback.log(TAG, 1, "getCellPhoneData() called");

            String httpCellPhoneResponse = serverApi.getPhoneData(debug, apiSettings.requestUrl, ibKeyCallback);
            if (debug) ibKeyCallback.log(TAG, 2, "getCellPhoneData() response: " + httpCellPhoneResponse);

            // A reply that starts with [ is taken as the list and skips the error test.
            if (httpCellPhoneResponse.charAt(0) != '[' && apiSettings.isErrorResponse(httpCellPhoneResponse)) {
                ibKeyCallback.log(TAG, 4, "getCellPhoneData() error: " + apiSettings.extractErrorCode(httpCellPhoneResponse));
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpCellPhoneResponse));
                ibKeyCallback.log(TAG, 4, "(secondFactor) httpCellPhoneResponse: " + httpCellPhoneResponse);
                cellPhoneCallback.onError(error);
                return;
            }

            JSONArray phoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneNumber> phones = new ArrayList<>();

            if (phoneArray.length() > 0) {
                for (int i = 0; i < phoneArray.length(); i++) {
                    // Each array element is read as a string and parsed as its own JSON object.
                    // Missing fields become empty strings through optString.
                    JSONObject phoneJson = new JSONObject(phoneArray.getString(i));
                    phones.add(new PhoneNumber(phoneJson.optString("PHONE_NUM"), PhoneType.fromCode(phoneJson.optString("PHONE_TYPE")), phoneJson.optString("COUNTRY_CD")));
                }
            } else {
                ibKeyCallback.log(TAG, 2, "No phone numbers listed");
            }
            cellPhoneCallback.onResults(phones);
        } catch (JSONException e) {
            ibKeyCallback.logException(TAG, "Exception", e);
            cellPhoneCallback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Sends the phone number, the phone type's enum name and counyCode to requestUrl. When
     * SET_PHONE_DATA is true the callback gets the validity flag and the formatted number; any
     * other value gives PHONE_DATA_NOT_SET. Exceptions, including one from a null phoneType, give
     * ERROR.
     */
    @Deprecated
    void sendCellPhoneNumber(boolean debug, String cellPhoneNumber, PhoneType phoneType, String counyCode, final IbKeyAccessor ibKeyCallback, final CellPhoneCallback cellPhoneCallback) {
        try {
            if (debug) ibKeyCallback.log(TAG, 1,"sendCellPhoneData() called");

            String setPhoneDataReponse = serverApi.setPhoneData(debug, cellPhoneNumber, phoneType.name(), counyCode, apiSettings.requestUrl, ibKeyCallback);
            if (debug) ibKeyCallback.log(TAG, 2,"sendCellPhoneData() response: " + setPhoneDataReponse);

            if (apiSettings.isErrorResponse(setPhoneDataReponse)) {
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(setPhoneDataReponse));
                ibKeyCallback.log(TAG, 4, "httpSetPhoneDataResponse: " + setPhoneDataReponse);
                cellPhoneCallback.onError(error);
            } else if (Boolean.parseBoolean(ActionRequests.getJsonValue(setPhoneDataReponse, "SET_PHONE_DATA", ibKeyCallback))) {
                ibKeyCallback.log(TAG, 2,"sendCellPhoneData() succeeded for phone number: " + cellPhoneNumber);
                // The first argument parses SET_PHONE_DATA again, so on this branch it is always
                // true.
                cellPhoneCallback.onPhoneDataSet(Boolean.parseBoolean(ActionRequests.getJsonValue(setPhoneDataReponse, "SET_PHONE_DATA", ibKeyCallback)),
                        Boolean.parseBoolean(ActionRequests.getJsonValue(setPhoneDataReponse, "IS_VALID_PHONE", ibKeyCallback)),
                        ActionRequests.getJsonValue(setPhoneDataReponse, "FORMATTED_NUMBER", ibKeyCallback));
            } else {
                ibKeyCallback.log(TAG, 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                cellPhoneCallback.onError(ActivationError.PHONE_DATA_NOT_SET);
            }
        } catch (Exception e) {
            ibKeyCallback.log(TAG, 4, "sendCellPhoneData() hit an exception in execution");
            ibKeyCallback.logException(TAG, "Exception: ", e);
            cellPhoneCallback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Loads stored keys for the given identifiers. Only when a record is found does it adopt those
     * identifiers for the flow and copy ocraKey, serialNo and counter into ocraData. Missing
     * fields become empty strings.
     */
    private void readDeviceData(final boolean debug, final String userDeviceIdArg, final String deviceUuidArg,
                               final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        try {
            JSONObject deviceData = KeySaver.readKeys(debug, userDeviceIdArg, deviceUuidArg, apiSettings.keys, apiSettings.preferences, ibKeyCallback);
            if (deviceData != null) {
                String serial = deviceData.optString("serialNo", "");

                this.userDeviceId = userDeviceIdArg;
                this.deviceUuid = deviceUuidArg;
                this.serialNumber = serial;

                ocraData.put("ocraKey", deviceData.optString("ocraKey", ""));
                ocraData.put("serialNo", serial);
                ocraData.put("counter", deviceData.optString("counter", ""));

                callback.onComplete();
            } else {
                callback.onError(ActivationError.FAILED_TO_READ_DATA);
            }
        } catch (JSONException e) {
            ibKeyCallback.logException(TAG, "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * The parameter deviceUuid hides the field of the same name. After both the UUID-unchanged and
     * app-activated checks pass, the deviceUuid argument becomes userDeviceId and uuid becomes the
     * deviceUuid field. If either check returns false, the method returns and leaves reporting to
     * that helper.
     */
    void checkDeviceUuid(boolean debug, String uuid, String deviceUuid, IbKeyAccessor ibKeyCallback, CompletionListener callback) {
        try {
            if (debug) ibKeyCallback.log(TAG, 1, "checkUUID() called");

            ActivationKeys installedKeys = apiSettings.keys;
            PreferenceStore preferences = apiSettings.preferences;

            if (IBKeyCore.checkUuidUnchangedWithCallback(debug, uuid, ibKeyCallback, apiSettings, preferences, callback)) {
                if (IBKeyCore.checkAppActivated(debug, ibKeyCallback, apiSettings, installedKeys, callback)) {
                    userDeviceId = deviceUuid;
                    this.deviceUuid = uuid;
                    // The rest of activation (key loading, OCRA parameters, the response and
                    // saving) completes before this method returns.
                    fetchOcraKeys(debug, ibKeyCallback, callback);
                }
            }
        } catch (Exception e) {
            ibKeyCallback.log(TAG, 4, "additionalUserFinish() checkUUID() hit an exception in execution");
            ibKeyCallback.logException(TAG, "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Works like readDeviceData but uses the identifiers already in the fields and copies values
     * with get. A stored record missing any of the three keys therefore throws JSONException,
     * which checkDeviceUuid reports as ERROR.
     */
    private void fetchOcraKeys(final boolean debug, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) throws JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "checkKeys() called");

        ActivationKeys keyData = apiSettings.keys;
        PreferenceStore settings = apiSettings.preferences;

        JSONObject deviceData = KeySaver.readKeys(debug, userDeviceId, deviceUuid, keyData, settings, ibKeyCallback);
        if (deviceData != null) {
            ocraData.put("ocraKey", deviceData.get("ocraKey"));
            ocraData.put("serialNo", deviceData.get("serialNo"));
            ocraData.put("counter", deviceData.get("counter"));
            initOcra(debug, ibKeyCallback, callback);
        } else {
            callback.onError(ActivationError.FAILED_TO_READ_DATA);
        }
    }

    /**
     * Reads stored keys for the given identifiers and validates the activation code only if that
     * read succeeds. Errors from either step reach the caller's listener unchanged.
     */
    @Deprecated
    void loadAndValidateActivationCode(final boolean debug, final String uuid, final String userDeviceId, final String activationCode, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        readDeviceData(debug,
            userDeviceId,
            uuid,
            ibKeyCallback,
            new CompletionListener() {
                @Override
                public void onComplete() {
                    validateActivationCode(debug, activationCode, ibKeyCallback, callback);
                }

                @Override
                public void onError(ActivationError error) {
                    callback.onError(error);
                }
            }
        );
    }

    /**
     * Continues to OCRA setup only when RESULT is exactly true; the comparison is case-sensitive.
     * initOcra adds only the server parameters, so ocraData must already hold ocraKey, serialNo
     * and counter from readDeviceData or fetchOcraKeys.
     */
    void validateActivationCode(boolean debug, String activationCode, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        if (debug) ibKeyCallback.log(TAG, 1, "validate() called");

        String httpAcValidationResponse = serverApi.validateAccessCode(debug, activationCode, apiSettings.requestUrl, ibKeyCallback);
        if (debug) ibKeyCallback.log(TAG, 2, "(additional user) activation code validation response: " + httpAcValidationResponse);
        if (apiSettings.isErrorResponse(httpAcValidationResponse)) {
            ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode( httpAcValidationResponse));
            ibKeyCallback.log(TAG, 4, "(additional) acValidationResponse: " + httpAcValidationResponse);
            callback.onError(error);
            return;
        }

        if ("true".equals(ActionRequests.getJsonValue(httpAcValidationResponse, "RESULT", ibKeyCallback))) {
            ibKeyCallback.log(TAG, 2, "Activation Code is valid");
            initOcra(debug, ibKeyCallback, callback);
        } else {
            ibKeyCallback.log(TAG, 3, "Activation Code is invalid");
            callback.onError(ActivationError.SE_SMS_NOT_VALIDATED);
        }
    }

    /**
     * Fetches the algorithm, exponent, modulus, hash algorithm and challenge from requestUrl into
     * ocraData. JSON and digest-algorithm exceptions from the later steps are caught here and
     * reported as ERROR.
     */
    private void initOcra(boolean debug, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) {
        if (debug) ibKeyCallback.log(TAG, 1, "startOcraInit() called");

        try {
            String httpOcraInitializationResponse = serverApi.getParams(debug, apiSettings.requestUrl, ibKeyCallback);
            if (debug) ibKeyCallback.log(TAG, 2, "(addiitonal user) ocraInitializationResponse: " + httpOcraInitializationResponse);
            if (apiSettings.isErrorResponse(httpOcraInitializationResponse)) {
                ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpOcraInitializationResponse));
                ibKeyCallback.log(TAG, 4, "(additional) ocraInitializationResponse: " + httpOcraInitializationResponse);
                callback.onError(error);
                return;
            }

            // In org.json, putting a null value removes the key, so a field missing from the reply
            // makes the later getString throw and end as ERROR.
            ocraData.put("algo", ActionRequests.getJsonValue(httpOcraInitializationResponse, "ALGO", ibKeyCallback));
            ocraData.put("exponent", ActionRequests.getJsonValue(httpOcraInitializationResponse, "EXPONENT", ibKeyCallback));
            ocraData.put("modulus", ActionRequests.getJsonValue(httpOcraInitializationResponse, "MODULUS", ibKeyCallback));
            ocraData.put("hashAlgo", ActionRequests.getJsonValue(httpOcraInitializationResponse, "HASH_ALGO", ibKeyCallback));
            // Spaces are stripped so the challenge can be converted from decimal in
            // constructChallengeResponse.
            ocraData.put("challenge", ActionRequests.getJsonValue(httpOcraInitializationResponse, "CHALLENGE", ibKeyCallback).replace(" ", ""));

            if (debug) ibKeyCallback.log(TAG, 2, "ocra.exponent: " + ocraData.getString("exponent"));
            if (debug) ibKeyCallback.log(TAG, 2, "ocra.modulus: " + ocraData.getString("modulus"));

            // In org.json, getString throws for a missing key, so an absent value ends in the
            // catch as ERROR, while an empty one gives MISSING_MODULUS_OR_EXPONENT.
            if (ocraData.getString("modulus") == null || ocraData.getString("modulus").isEmpty()
                    || ocraData.getString("exponent") == null || ocraData.getString("exponent").isEmpty()) {
                ibKeyCallback.log(TAG, 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.onError(ActivationError.MISSING_MODULUS_OR_EXPONENT);
                return;
            }

            constructChallengeResponse(debug, ibKeyCallback, callback);
        } catch (JSONException | NoSuchAlgorithmException e) {
            ibKeyCallback.logException(TAG, "Exception", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Builds the OCRA response from the server's algorithm, the stored key and counter, the
     * challenge converted from decimal to hex, and the hashed userDeviceId, then sends it.
     */
    private void constructChallengeResponse(boolean debug, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) throws NoSuchAlgorithmException, JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "constructChallengeResponse() called");

        String pin = SrpProtocolUtil.decimalToHex(ocraData.getString("challenge"));
        // The second OCRA input is the hash of userDeviceId, using the server's HASH_ALGO,
        // upper-cased. userDeviceId must already be set by checkDeviceUuid or readDeviceData;
        // after start alone it is "".
        String secondPin = SrpProtocolUtil.digestStrings(ocraData.getString("hashAlgo"), new String[]{userDeviceId}).toUpperCase();
        // getInt reads the counter, which is passed as lowercase hex without padding; for example,
        // 26 becomes 1a. The last two calculator inputs are null.
        String ocraResponse = OcraCalculator.calculate(ocraData.getString("algo"), ocraData.getString("ocraKey"), Integer.toHexString(ocraData.getInt("counter")), pin, secondPin, null, null);

        if (debug) ibKeyCallback.log(TAG, 2, "Generated OCRA response: " + ocraResponse);

        sendChallengeResponse(debug, ocraResponse, ibKeyCallback, callback);
    }

    /**
     * Sends the response with the stored serial number under the COMPLETE_SETUP_ADD action, then
     * routes on two reply flags. RESULT not true gives ACTIVATION_FAILED_OCRA. RESULT true with
     * ACTIVATION_RESULT true saves the keys. RESULT true alone gives ACTIVATION_FAILED.
     */
    private void sendChallengeResponse(boolean debug, String generatedResponse, final IbKeyAccessor ibKeyCallback, final CompletionListener callback) throws JSONException {
        if (debug) ibKeyCallback.log(TAG, 1, "sendChallengeResponse() called");
        String httpAddResponse = serverApi.completeSetupAdd(debug, SdkContext.COMPLETE_SETUP_ADD, generatedResponse, ocraData.getString("serialNo"), apiSettings.requestUrl, ibKeyCallback);
        if (debug) ibKeyCallback.log(TAG, 2, "sendChallengeResponse() COMPLETE_SETUP_ADD response: " + httpAddResponse);

        if (apiSettings.isErrorResponse(httpAddResponse)) {
            ActivationError error = SdkContext.toActivationError(apiSettings.extractErrorCode(httpAddResponse));
            ibKeyCallback.log(TAG, 4, "httpAddResponse: " + httpAddResponse);
            callback.onError(error);
            return;
        }

        // Both flags are stored in ocraData, so on success they are saved along with the keys.
        ocraData.put("activation_result", ActionRequests.getJsonValue(httpAddResponse, "ACTIVATION_RESULT", ibKeyCallback));
        ocraData.put("RESULT", ActionRequests.getJsonValue(httpAddResponse, "RESULT", ibKeyCallback));
        if (!Boolean.parseBoolean(ocraData.getString("RESULT"))) {
            ibKeyCallback.log(TAG, 3, "sendChallengeResponse() calculation failed");
            callback.onError(ActivationError.ACTIVATION_FAILED_OCRA);
        } else if (Boolean.parseBoolean(ocraData.getString("activation_result"))) {
            saveKeys(debug, ocraData, ibKeyCallback, callback);
        } else {
            ibKeyCallback.log(TAG, 3, "sendChallengeResponse() could not activate, try again later");
            callback.onError(ActivationError.ACTIVATION_FAILED);
        }
    }

    /**
     * Persists the whole ocraData object under the current userDeviceId and deviceUuid. The
     * boolean result of KeySaver.saveKeys decides between onComplete and FAILED_TO_SAVE_DATA.
     */
    private void saveKeys(boolean debug, JSONObject deviceData, IbKeyAccessor ibKeyCallback, CompletionListener callback) {
        if (debug) ibKeyCallback.log(TAG, 1,"saveKeys() called");
        if (KeySaver.saveKeys(debug, userDeviceId, deviceUuid, deviceData, apiSettings.keys, apiSettings.preferences, ibKeyCallback)) {
            ibKeyCallback.log(TAG, 2,"Additional user's keys saved. Add user successful.");
            callback.onComplete();
        } else {
            callback.onError(ActivationError.FAILED_TO_SAVE_DATA);
        }
    }
}
