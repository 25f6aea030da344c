/*
 * Carries one device activation from SRP login through second-factor checks to OCRA key setup, and
 * reports every outcome through callbacks rather than return values. initialize sends an INIT
 * request and runs the SRP exchange (srpInit, then srpComplete). That exchange ends at one of
 * three places: the phone-number list, a single automatically chosen second factor, or a list of
 * types from which the caller picks one through secondFactorChosen. The caller then answers the
 * challenge with secondFactor or secondFactorWithType, and may register a phone with
 * sendCellPhoneData. checkUUID finishes the job: it may validate an access code, fetches OCRA
 * parameters, derives a key from the SRP session key and the UUID, sends an RSA-encrypted setup
 * request and saves the keys, all on shared instance state that must be filled in this order.
 */
package AlvoVik;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the activation flow state machine steps.
 */
class ActivationFlow {

    /**
     * One instance carries a single activation across calls. The SRP session, the chosen second
     * factor, secondFactorData and ocraData persist between steps, so callers must use the same
     * instance from initialize through checkUUID.
     */
    private final SdkContext settings;
    /**
     * Created once per instance, so every request of the activation goes through the same client;
     * the Bingo challenge URL reads its session id from this same client.
     */
    private final ActionRequests httpClient;

    /**
     * Kept across initialize calls once it has a non-empty hash, so SRP group values adopted from
     * the server during a srpInit retry are used again next time. constructChallengeResponse reads
     * its session key K; while srpSession is still null that read throws inside checkUUID's try
     * and is reported as ERROR.
     */
    private SrpSession srpSession;
    /**
     * Set in two places: srpComplete when the server offers exactly one type, and
     * secondFactorChosen when the caller picks one. initialize clears it to null and secondFactor
     * reads it.
     */
    private SecondFactorType secondFactorType;
    /**
     * Filled in stages. secondFactorTypeReturn stores "sftype" and "challenge", and
     * secondFactorWithType adds "challengeResponse". Nothing here clears it, so keys from an
     * earlier round stay until overwritten.
     */
    private JSONObject secondFactorData = new JSONObject();
    /**
     * Filled by startOcraInitialization from GET_PARAMS, then extended with the key, counter and
     * activation results before being handed to KeySaver.
     */
    private JSONObject ocraData = new JSONObject();
    /**
     * Bounds the srpInit self-retry when the server's SRP group differs. It is reset in
     * initialize so each initialize gets its own budget.
     */
    private int srpInitAttempts = 0;

    /**
     * settings is kept by reference and supplies the URLs, platform and device fields, keys and
     * preferences for every step; no method here assigns any of its fields.
     */
    ActivationFlow(SdkContext settings) {
        this.settings = settings;
        this.httpClient = new ActionRequests();
    }

    // ==================== initialize ====================

    void initialize(boolean log, boolean sensitiveLog, String username, String password,
                      ServerEnvironment serverEnvironment,
                      IbKeyAccessor iBKIntf, ActivationCallback activateCallback) {
        // Exceptions thrown anywhere in the chained private steps (srpInit, srpComplete,
        // isUserEnabled, getCellPhoneData, secondFactorTypeReturn) land in this catch and are
        // reported as ActivationError.ERROR.
        try {
            if (log) {
                iBKIntf.log("IBKey Activate", 1, "Initialize called");
            }
            // The environment is only tested for null; a null value ends the call with
            // NO_SERVER_ENVIRONMENT before any network check or request is made.
            if (serverEnvironment == null) {
                iBKIntf.log("IBKey Activate", 4, "initialize(): No Server Environment.");
                activateCallback.onError(ActivationError.NO_SERVER_ENVIRONMENT);
                return;
            }

            // A false result returns at once with no callback from this method; activateCallback
            // is handed to the check itself.
            if (!IBKeyCore.checkNetwork(iBKIntf, activateCallback)) return;

            // A session is rebuilt only when none exists or its hash is empty; otherwise the
            // previous one is reused, including any hash, N, g and proto taken from the server.
            // Username, password and client secret are overwritten by srpInit either way.
            if (srpSession == null || !IBKeyCore.isNotEmpty(srpSession.getHash())) {
                srpSession = new SrpSession(iBKIntf);
            }

            // Reset the chosen second factor type
            secondFactorType = null;

            // Make a request for INIT: {.INIT}(ENABLE_USER)
            if (!IBKeyCore.runInitRequest(log, "ENABLE_USER", iBKIntf, httpClient, settings, activateCallback)) {
                return; // Failed or aborted.
            }

            // Reset before the first srpInit call so the loop safeguard counts only attempts from
            // this initialize.
            srpInitAttempts = 0;
            // Next
            srpInit(log, sensitiveLog, username, password, iBKIntf, activateCallback);
        } catch (Exception e) {
            iBKIntf.log("IBKey Activate", 4, "initialize() failed");
            iBKIntf.logException("IBKey Activate", "Exception: ", e);
            activateCallback.onError(ActivationError.ERROR);
        }
    }

    // ==================== srpInit ====================

    private void srpInit(boolean log, boolean sensitiveLog, String username, String password,
                           IbKeyAccessor iBKIntf, ActivationCallback activateCallback) throws InterruptedException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "srpInit() called");
        }

        // SRP Init Stage
        srpSession.setUsername(username);
        // The password is stored as given and may be cut to eight characters later in this method,
        // once the server's lp flag has been read.
        srpSession.setPassword(password);
        // Random private value a and the public value A derived from it
        srpSession.setClientSecret(new BigInteger(256, new SecureRandom()));
        // A is computed from the session's prime and generator (the server's after a retry), using a
        // fresh 256-bit a in [0, 2^256 - 1] on every srpInit call, retries included.
        srpSession.setClientPublic(SrpProtocolUtil.modPowHex(srpSession.getClientSecret(), srpSession.getG(),
                srpSession.getN()));

        // 1st Network: {.INIT}
        // Get json values hash,g,N,lp,B,s from {.INIT}
        String httpAuthResponse = httpClient.requestInitJsonp(log, sensitiveLog, username, srpSession.getClientPublicHex(),
                settings.authUrl, iBKIntf);
        if (log) {
            iBKIntf.log("IBKey Activate", 2, "httpAuthResponse: " + httpAuthResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(httpAuthResponse)) {
            // The server's error code is mapped to an ActivationError and delivered as is; an
            // error reply is never retried, unlike the group mismatch handled below.
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpAuthResponse));
            iBKIntf.log("IBKey Activate", 4, "httpAuthResponse: " + httpAuthResponse);
            activateCallback.onError(error);
            return;
        }

        // Compare server values for hash,g,N,proto with constants
        if (!srpSession.getHash().equals(ActionRequests.getJsonValue(httpAuthResponse, "hash", iBKIntf))
                || !srpSession.getN().equals(ActionRequests.getJsonValue(httpAuthResponse, "N", iBKIntf))
                || !srpSession.getG().equals(ActionRequests.getJsonValue(httpAuthResponse, "g", iBKIntf))
                || !srpSession.getProto().equals(ActionRequests.getJsonValue(httpAuthResponse, "proto", iBKIntf))) {

            // Call it again if not using defaults, and make group constants match server values
            // but wait 1 second between requests
            iBKIntf.log("IBKey Activate", 2,
                    "server values did not match with defaults, calling srpInit() again for try: " + srpInitAttempts);
            // The server's hash, N, g and proto replace the session's values before the retry, so
            // the nested srpInit computes A with the server's g and N and compares against them.
            srpSession.setHash(ActionRequests.getJsonValue(httpAuthResponse, "hash", iBKIntf));
            srpSession.setN(ActionRequests.getJsonValue(httpAuthResponse, "N", iBKIntf));
            srpSession.setG(ActionRequests.getJsonValue(httpAuthResponse, "g", iBKIntf));
            srpSession.setProto(ActionRequests.getJsonValue(httpAuthResponse, "proto", iBKIntf));
            // Counting example: a first mismatch sets the counter to 1 and retries; if every reply
            // keeps mismatching, the fifth mismatch brings it to 5 and stops with
            // SRPINIT_LOOP_SAFEGUARD, so one initialize makes at most five INIT requests and five
            // one-second waits.
            srpInitAttempts++;
            // The sleep blocks the calling thread for one second; an interrupt throws
            // InterruptedException, which initialize's catch turns into ERROR.
            TimeUnit.SECONDS.sleep(1);

            // Safeguard against too many calls
            if (srpInitAttempts >= 5) {
                iBKIntf.log("IBKey Activate", 4, "srpInit() was called too many times. Executing callback.fail()");
                activateCallback.onError(ActivationError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }

            // Rerun SRPInit now that values have been updated
            srpInit(log, sensitiveLog, username, password, iBKIntf, activateCallback);
            // Returning here keeps the outer call from running the lp, B and salt handling on the
            // mismatching reply after the nested call has finished its own pass.
            return;
        }

        iBKIntf.log("IBKey Activate", 2, "long passwords enabled: "
                + Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", iBKIntf)));
        // When lp does not parse as true (Boolean.parseBoolean accepts only "true" in any letter
        // case), a password longer than eight characters is cut to its first eight; for example
        // "abcdefghij" becomes "abcdefgh", and that shortened value feeds K and M1 in srpComplete.
        if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", iBKIntf))
                && srpSession.getPassword().length() > 8) {
            srpSession.setPassword(srpSession.getPassword().substring(0, 8));
        }

        // B arrives as hex. A value that is not hex throws NumberFormatException, which becomes
        // ERROR in initialize.
        srpSession.setServerPublic(new BigInteger(ActionRequests.getJsonValue(httpAuthResponse, "B", iBKIntf), 16));
        // The salt is kept as the server's text and is passed to SrpProtocolUtil unchanged.
        srpSession.setSalt(ActionRequests.getJsonValue(httpAuthResponse, "s", iBKIntf));

        // Next
        srpComplete(log, sensitiveLog, username, iBKIntf, activateCallback);
    }

    // ==================== srpComplete ====================

    private void srpComplete(boolean log, boolean sensitiveLog, String username,
                               IbKeyAccessor iBKIntf, ActivationCallback activateCallback) throws JSONException {
        // Runs only after srpInit has stored B, the salt and the possibly shortened password;
        // every SRP value read below comes from the session filled there.
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "srpComplete() called");
        }

        // K, M1 and the client M2 come from the same inputs: username, the stored password, a and
        // A as hex, salt, N, g, B as hex and the hash name. BigInteger.toString(16) gives
        // lowercase hex without leading zeros.
        srpSession.setK(SrpProtocolUtil.computeK(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16),
                srpSession.getClientPublicHex(), srpSession.getSalt(), srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16), srpSession.getHash()));
        srpSession.setM1(SrpProtocolUtil.generateM1(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16),
                srpSession.getClientPublicHex(), srpSession.getSalt(), srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16),
                srpSession.getHash(), iBKIntf));
        // The client's expected M2 comes from A, K and M1; it is kept for the mismatch log, while
        // the actual check goes through verifyProof with the same inputs.
        srpSession.setClientM2(SrpProtocolUtil.generateM2(srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(), srpSession.getHash(), iBKIntf));

        // These lines need both log and sensitiveLog; with log alone the SRP values are not
        // written to the log.
        if (log && sensitiveLog) {
            iBKIntf.log("IBKey Activate", 2, "SRP username " + iBKIntf.getServerUrl(srpSession.getUsername()));
            iBKIntf.log("IBKey Activate", 2, "SRP salt " + srpSession.getSalt());
            iBKIntf.log("IBKey Activate", 2, "SRP a " + srpSession.getClientSecret().toString(16));
            iBKIntf.log("IBKey Activate", 2, "SRP A " + srpSession.getClientPublicHex());
            iBKIntf.log("IBKey Activate", 2, "SRP B " + srpSession.getServerPublic().toString(16));
            iBKIntf.log("IBKey Activate", 2, "SRP K " + iBKIntf.getServerUrl(srpSession.getK().toString()));
            iBKIntf.log("IBKey Activate", 2, "SRP M1 " + srpSession.getM1().toString(16));
            iBKIntf.log("IBKey Activate", 2, "SRP M2 Client " + srpSession.getClientM2().toString(16));
        }

        // 2nd: {.COMPLETEAUTH}
        String httpCompleteAuthResponse = httpClient.completeAuth(log, sensitiveLog, srpSession.getM1().toString(16), settings.authUrl, iBKIntf);

        // Check if response was an error
        if (settings.isErrorResponse(httpCompleteAuthResponse)) {
            // Same handling as in srpInit: the server's error code becomes the ActivationError
            // handed to the callback, and the flow stops.
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCompleteAuthResponse));
            iBKIntf.log("IBKey Activate", 4, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            activateCallback.onError(error);
            return;
        }
        if (log) {
            iBKIntf.log("IBKey Activate", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        }

        // The login limit is checked before M2, so a reply carrying reached_max_login as true
        // reports MAX_LOGINS_REACHED whatever its M2 holds.
        if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", iBKIntf)
                && Boolean.parseBoolean(ActionRequests.getJsonValue(httpCompleteAuthResponse, "reached_max_login", iBKIntf))) {
            iBKIntf.log("IBKey Activate", 4, "Reached max login for "
                    + iBKIntf.getServerUrl(srpSession.getUsername()) + "when attempting to COMPLETEAUTH");
            activateCallback.onError(ActivationError.MAX_LOGINS_REACHED);
            return;
        }

        // A present M2 whose text is "null" in any case means the server refused M1; an absent M2
        // skips this test and goes on to verifyProof.
        if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "M2", iBKIntf)
                && ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", iBKIntf).equalsIgnoreCase("null")) {
            iBKIntf.log("IBKey Activate", 4, "Server rejected our M1");
            activateCallback.onError(ActivationError.M1_REJECTED);
            return;
        }

        // Verify the server M2
        String serverM2 = ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", iBKIntf);
        // Only a server M2 that matches the one derived from A, K, M1 and the hash reaches the
        // second-factor branches; anything else ends in CLIENT_SERVER_M2_MISMATCH.
        if (SrpProtocolUtil.verifyProof(serverM2, srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(),
                srpSession.getHash(), iBKIntf)) {
            iBKIntf.log("IBKey Activate", 2, "Server M2 verified successfully.");

            if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "sftypes", iBKIntf)) {
                JSONArray sftypes;
                JSONObject httpCompleteAuthJson = new JSONObject(httpCompleteAuthResponse);
                // sftypes may arrive as a JSON array or as a single value, and the first character
                // of its text decides which. A single value is wrapped into a one-element array so
                // both shapes share the count test below; for example "4.2" becomes ["4.2"] and
                // takes the one-type path.
                if (httpCompleteAuthJson.getString("sftypes").charAt(0) == '[') {
                    sftypes = httpCompleteAuthJson.getJSONArray("sftypes");
                } else {
                    sftypes = new JSONArray();
                    sftypes.put(httpCompleteAuthJson.getString("sftypes"));
                }

                // An empty list behaves like a reply without sftypes and goes straight to
                // isUserEnabled as a first-factor call.
                if (sftypes.length() == 0) {
                    isUserEnabled(log, activateCallback, false, false, iBKIntf);
                } else if (sftypes.length() == 1) {
                    if (log) {
                        iBKIntf.log("IBKey Activate", 2, "sftypes[0]: " + sftypes.getString(0));
                    }

                    // {.COMPLETEAUTH2}
                    String sftype = sftypes.getString(0);
                    // Stored before COMPLETEAUTH2 so that secondFactor later uses this
                    // automatically chosen type.
                    secondFactorType = SecondFactorType.fromCode(sftype);
                    // COMPLETEAUTH2 carries the chosen type code; its reply supplies the challenge
                    // that secondFactorTypeReturn stores and forwards.
                    String httpCompleteAuth2Response = httpClient.completeAuthJson(log, sftype, settings.authUrl, iBKIntf);
                    if (log) {
                        iBKIntf.log("IBKey Activate", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    }

                    // Check if response was an error
                    if (settings.isErrorResponse(httpCompleteAuth2Response)) {
                        // An error here stops the flow with secondFactorType already set to the
                        // type stored above.
                        ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCompleteAuth2Response));
                        iBKIntf.log("IBKey Activate", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                        activateCallback.onError(error);
                        return;
                    }

                    // Get second factor challenge
                    String challenge = ActionRequests.getJsonValue(httpCompleteAuth2Response, "challenge", iBKIntf);
                    // Next
                    secondFactorTypeReturn(log, username, challenge, sftype, iBKIntf, activateCallback);
                } else {
                    // Multiple second factor types exist, the user chooses which one to use.
                    iBKIntf.log("IBKey Activate", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: "
                            + sftypes);
                    // With two or more types the flow stops here. The caller picks one and
                    // continues with secondFactorChosen.
                    ArrayList<SecondFactorType> enabledDevices = new ArrayList<>();
                    // Each code is mapped with SecondFactorType.fromCode in server order.
                    // secondFactorType stays null on this path, so secondFactor reports ERROR
                    // until secondFactorChosen sets it.
                    for (int i = 0; i < sftypes.length(); i++) {
                        enabledDevices.add(SecondFactorType.fromCode(sftypes.getString(i)));
                    }
                    iBKIntf.log("IBKey Activate", 2, "Returning list of multiple second factor types.");
                    // This callback ends the current initialize; no second-factor data has been
                    // stored yet.
                    activateCallback.onSecondFactorTypes(enabledDevices);
                }
            } else {
                // No second factor types, continue with isUserEnabled
                isUserEnabled(log, activateCallback, false, false, iBKIntf);
            }
        } else {
            // The session keeps its values after a mismatch, so a new initialize starts from the
            // same group constants.
            iBKIntf.log("IBKey Activate", 4, "verifyM2 failed, server and client M2 do not match.");
            iBKIntf.log("IBKey Activate", 4, "Server M2: " + serverM2);
            iBKIntf.log("IBKey Activate", 4, "Client M2: " + srpSession.getClientM2().toString(16));
            activateCallback.onError(ActivationError.CLIENT_SERVER_M2_MISMATCH);
        }
    }

    // ==================== isUserEnabled ====================

    private void isUserEnabled(boolean log, Object callback,
                                boolean secondFactor,
                                boolean mustRegInUse, IbKeyAccessor iBKIntf) throws JSONException {
        // callback is typed Object: with secondFactor false it must be an ActivationCallback, and
        // with true a ResultListListener. Any other pairing throws ClassCastException at the first
        // cast it reaches.
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "isUserEnabled called with isSecondFactor = " + secondFactor);
        }

        // {.USER_ENABLED}
        String isUserEnabledResponse = httpClient.isUserEnabled(log, settings.platform, settings.requestUrl, iBKIntf);
        if (log) {
            iBKIntf.log("IBKey Activate", 2, "isUserEnabled() response for platform " + settings.platform + ": " + isUserEnabledResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(isUserEnabledResponse)) {
            // Both branches map the same error code; only the callback type and the log text
            // differ.
            if (!secondFactor) {
                ActivationCallback ac = (ActivationCallback) callback;
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(isUserEnabledResponse));
                iBKIntf.log("IBKey Activate", 4, "httpUserEnabledResponse: " + isUserEnabledResponse);
                ac.onError(error);
            } else {
                ResultListListener rllc = (ResultListListener) callback;
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(isUserEnabledResponse));
                iBKIntf.log("IBKey Activate", 4, "(secondFactor) httpUserEnabledResponse: " + isUserEnabledResponse);
                rllc.onError(error);
            }
            return;
        }

        // Only the exact text "0" lets the flow continue; "1", an empty string or a null value all
        // end with USER_NOT_ALLOWED.
        String isUserEnabled = ActionRequests.getJsonValue(isUserEnabledResponse, "USER_ALLOWED", iBKIntf);
        if (isUserEnabled != null && isUserEnabled.equals("0")) {
            if (log) {
                iBKIntf.log("IBKey Activate", 2, "User is enabled. Calling getCellPhoneData()");
            }
            // Next - getCellPhoneData
            if (mustRegInUse) {
                ((ResultListListener) callback).onResults(null);
            } else {
                // Reached only when mustRegInUse is false; with true, the listener instead gets
                // onResults(null), a null list rather than an empty one, and no phone request is
                // sent. srpComplete always passes false, so only secondFactorWithType can take
                // that shortcut.
                getCellPhoneData(log, callback, secondFactor, iBKIntf);
            }
        } else {
            iBKIntf.log("IBKey Activate", 4, "User is not enabled. USER_ALLOWED = " + isUserEnabled);
            // The callback type follows secondFactor, as in the error branch above.
            if (!secondFactor) {
                ((ActivationCallback) callback).onError(ActivationError.USER_NOT_ALLOWED);
            } else {
                ((ResultListListener) callback).onError(ActivationError.USER_NOT_ALLOWED);
            }
        }
    }

    // ==================== secondFactorChosen ====================

    void secondFactorChosen(boolean log, boolean sensitiveLog, String username, SecondFactorType sftype,
                              IbKeyAccessor iBKIntf, ActivationCallback mirrorCallback) {
        try {
            if (log) {
                iBKIntf.log("IBKey Activate", 1, "secondFactorChosen() called");
            }
            // Save this selection for secondFactor()
            secondFactorType = sftype;
            // sftype must be non-null: a null choice throws NullPointerException here, which the
            // catch reports as ERROR after secondFactorType has already been set to null.
            String sftypeCode = sftype.getCode();

            // {.COMPLETEAUTH2}
            String httpCompleteAuth2Response = httpClient.completeAuthJson(log, sftypeCode, settings.authUrl, iBKIntf);
            if (log) {
                iBKIntf.log("IBKey Activate", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
            }

            // Check if response was an error
            if (settings.isErrorResponse(httpCompleteAuth2Response)) {
                // Same handling as the COMPLETEAUTH2 step in srpComplete, but reported through the
                // mirror callback.
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCompleteAuth2Response));
                iBKIntf.log("IBKey Activate", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                mirrorCallback.onError(error);
                return;
            }

            // Get second factor challenge to return
            String challenge = ActionRequests.getJsonValue(httpCompleteAuth2Response, "challenge", iBKIntf);
            // Next
            secondFactorTypeReturn(log, username, challenge, sftypeCode, iBKIntf, mirrorCallback);
        } catch (Exception e) {
            iBKIntf.log("IBKey Activate", 4, "secondFactorChosen() hit an exception in execution");
            iBKIntf.logException("IBKey Activate", "Exception: ", e);
            mirrorCallback.onError(ActivationError.ERROR);
        }
    }

    // ==================== secondFactorTypeReturn ====================

    private void secondFactorTypeReturn(boolean log, String username, String serverRequestData,
                                          String sftype, IbKeyAccessor iBKIntf, ActivationCallback callback) throws JSONException {
        // Reached from srpComplete with the single offered type or from secondFactorChosen.
        // serverRequestData is the COMPLETEAUTH2 challenge, and the type code alone picks which
        // callback method is called.
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "secondFactorTypeReturn() called");
        }

        // {.GET_SWC_CONFIG}
        String getSwcConfigResponse = httpClient.getSecondFactorConfig(log, settings.requestUrl, iBKIntf);
        if (log) {
            iBKIntf.log("IBKey Activate", 2, "httpSecondFactorConfigResponse: " + getSwcConfigResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(getSwcConfigResponse)) {
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(getSwcConfigResponse));
            iBKIntf.log("IBKey Activate", 4, "httpSecondFactorConfigResponse: " + getSwcConfigResponse);
            callback.onError(error);
            return;
        }

        // Read before the type test so every branch can report it; each branch turns it into a
        // boolean with Boolean.parseBoolean, so anything but "true" in any letter case counts as
        // false.
        String hasDynamicAuthenticator = ActionRequests.getJsonValue(getSwcConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", iBKIntf);
        // Both keys are written before the type test, so even an unknown type leaves its code and
        // challenge in secondFactorData for secondFactorWithType.
        secondFactorData.put("sftype", sftype);
        secondFactorData.put("challenge", serverRequestData);

        // Codes are compared ignoring case, so "5.2A" matches "5.2a". "6" is the only type whose
        // entry secondFactorWithType transforms before sending.
        if (sftype.equalsIgnoreCase("6")) {
            iBKIntf.log("IBKey Activate", 2,
                    "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            callback.onDynamicAuthenticator(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sftype.equalsIgnoreCase("3")) { // Bingo
            String bingoImgPrefix;

            try {
                // SdkContext.getUrl turns requestUrl into the prefix for the image path; a
                // malformed URL gives INCOMPLETE_SERVER_RESPONSE rather than the generic ERROR.
                bingoImgPrefix = SdkContext.getUrl(settings.requestUrl);
            } catch (MalformedURLException e) {
                iBKIntf.logException("IBKey Activate", "Bingo image URL parse failed.", e);
                callback.onError(ActivationError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }

            if (log) {
                iBKIntf.log("IBKey Activate", 2, "bingoImgPrefix: " + bingoImgPrefix);
            }
            if (log) {
                iBKIntf.log("IBKey Activate", 2, "bingoImg challenge: " + serverRequestData);
            }

            // The challenge holds an image path and a query part separated by '?'
            String[] bingoSplit = serverRequestData.split("\\?");
            // Example: prefix P, challenge "img/b.png?id=7", session S and user u give P +
            // "img/b.png;jsessionid=S?id=7&USER=u&rand=" followed by a random double in [0, 1). A
            // challenge with no '?' leaves bingoSplit with one element, so the [1] access throws
            // into the caller's catch as ERROR; text after a second '?' is dropped.
            String baseChallengeUrl = bingoImgPrefix + bingoSplit[0]
                    + ";jsessionid=" + httpClient.getSessionId()
                    + "?" + bingoSplit[1]
                    + "&USER=" + username
                    + "&rand=" + new SecureRandom().nextDouble();

            // The raw challenge is passed along with the built URL, so the caller gets both forms.
            callback.onBingoChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), serverRequestData, baseChallengeUrl);
        } else if (sftype.equalsIgnoreCase("4.1")) { // SWTK
            iBKIntf.log("IBKey Activate", 2,
                    "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
            callback.onDynamicAuthenticatorSwtk(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sftype.equalsIgnoreCase("5")
                || sftype.equalsIgnoreCase("5.1")
                || sftype.equalsIgnoreCase("5.2a")
                || sftype.equalsIgnoreCase("5.2i")) {
            iBKIntf.log("IBKey Activate", 2, "Type " + sftype + ", returning SWCR challenge: " + serverRequestData);
            // The code is mapped again so the callback receives the enum value for whichever of
            // the four SWCR variants arrived.
            SecondFactorType type = SecondFactorType.fromCode(sftype);

            callback.onSwcrChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), serverRequestData, type);
        } else if (sftype.equalsIgnoreCase("4.2")) { // SMS
            iBKIntf.log("IBKey Activate", 2,
                    "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            callback.onDynamicAuthenticatorSms(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else { // Unknown sftype
            // An unknown code stops here; secondFactorData still holds it and its challenge.
            callback.onError(ActivationError.UNKNOWN_SECOND_FACTOR_TYPE);
        }
    }

    // ==================== secondFactor ====================

    /**
     * Uses the second factor type chosen earlier in the flow.
     */
    void secondFactor(boolean log, boolean sensitiveLog, String username,
                        String challengeResponse, boolean mustRegInUse, IbKeyAccessor iBKIntf, ResultListListener mirrorCallback) {
        // Null when no type has been chosen since initialize reset it; secondFactorWithType then
        // reports ERROR.
        SecondFactorType sftype = this.secondFactorType;
        // sftype was read from the field once, so the value used is whatever srpComplete or
        // secondFactorChosen stored before this call.
        secondFactorWithType(log, sensitiveLog, username, challengeResponse, sftype, mustRegInUse, iBKIntf, mirrorCallback);
    }

    /**
     * Sends the second factor challenge response.
     *
     * @param log                 Enable logging
     * @param sensitiveLog        Log sensitive data when true
     * @param username            Username
     * @param challengeResponse   Second factor challenge response
     * @param sftype              Second Factor type
     * @param mustRegInUse        Skip the phone data lookup when true
     * @param iBKIntf           Container for local methods
     * @param mirrorListener Result listener
     */
    void secondFactorWithType(boolean log, boolean sensitiveLog, String username,
                               String challengeResponse, SecondFactorType sftype, boolean mustRegInUse,
                               IbKeyAccessor iBKIntf, ResultListListener mirrorListener) {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "secondFactor() called");
        }

        // The null check comes before the try and reports through the listener without touching
        // secondFactorData.
        if (sftype == null) {
            iBKIntf.log("IBKey Activate", 4, "secondFactor() called with sftype=null");
            mirrorListener.onError(ActivationError.ERROR);
            return;
        }

        // The entry is uppercased before it is stored, so "ab12" becomes "AB12". Any exception
        // inside, such as a null challengeResponse at toUpperCase or a JSONException from a
        // missing challenge key, is reported as ERROR.
        try {
            // Complete auth 2
            secondFactorData.put("challengeResponse", challengeResponse.toUpperCase());

            // IBTK responses are calculated from the challenge before sending
            if (secondFactorData.optString("sftype").equals("6")) { // IBTK
                if (log) {
                    iBKIntf.log("IBKey Activate", 2,
                            "IBTK challenge: " + secondFactorData.getString("challenge").replaceAll(" ", "")
                                    + ", IBTK response: " + secondFactorData.getString("challengeResponse"));
                }

                // The IBTK test uses the code stored by secondFactorTypeReturn, not the sftype
                // argument, while the request below sends sftype.getCode(). Both must name the
                // same type. The sent value is calculated from the challenge with all spaces
                // removed and the uppercased entry.
                secondFactorData.put("challengeResponse", IbtkCalculator.calculate(
                        secondFactorData.getString("challenge").replaceAll(" ", ""), secondFactorData.getString("challengeResponse")));

                if (log) {
                    iBKIntf.log("IBKey Activate", 2, "IBTK calculated challengeResponse: "
                            + secondFactorData.get("challengeResponse"));
                }
            }

            // {.COMPLETE2FACT}
            String httpCompleteTwoFactResponse = httpClient.completeTwoFactor(log, sensitiveLog, username,
                    secondFactorData.getString("challengeResponse"), sftype.getCode(), settings.authUrl, iBKIntf);
            if (log) {
                iBKIntf.log("IBKey Activate", 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
            }

            // Check if response was an error
            if (settings.isErrorResponse(httpCompleteTwoFactResponse)) {
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCompleteTwoFactResponse));
                iBKIntf.log("IBKey Activate", 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                mirrorListener.onError(error);
                return;
            }

            // auth_res must parse as true; a false or unparseable value gives
            // SECOND_FACTOR_AUTH_FAILED, and the server's error text goes only to the log.
            if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpCompleteTwoFactResponse, "auth_res", iBKIntf))) {
                iBKIntf.log("IBKey Activate", 4, "Challenge response is invalid, auth_res is false. Error: "
                        + ActionRequests.getJsonValue(httpCompleteTwoFactResponse, "error", iBKIntf));
                mirrorListener.onError(ActivationError.SECOND_FACTOR_AUTH_FAILED);
            } else {
                if (log) {
                    iBKIntf.log("IBKey Activate", 2, "Challenge response is valid. Calling isUserEnabled()");
                }

                // isSecondFactor = true
                isUserEnabled(log, mirrorListener, true, mustRegInUse, iBKIntf);
            }
        } catch (Exception e) {
            iBKIntf.log("IBKey Activate", 4, "secondFactor() hit an exception in execution");
            iBKIntf.logException("IBKey Activate", "Exception: ", e);
            mirrorListener.onError(ActivationError.ERROR);
        }
    }

    // ==================== getCellPhoneData ====================

    private void getCellPhoneData(boolean log, Object callback,
                                    boolean isSecondFactor,
                                    IbKeyAccessor iBKIntf) throws JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "getCellPhoneData() called");
        }

        // {.GET_PHONE_DATA}
        String httpCellPhoneResponse = httpClient.getPhoneData(log, settings.requestUrl, iBKIntf);
        // The reply is a JSON array on success, so the error test below runs only when the text
        // does not start with '['. An empty reply throws StringIndexOutOfBoundsException at
        // charAt(0), which the calling step's catch reports as ERROR.
        if (log) {
            iBKIntf.log("IBKey Activate", 2, "getCellPhoneData() response: " + httpCellPhoneResponse);
        }

        // Check if response was an error
        if (httpCellPhoneResponse.charAt(0) != '['
                && settings.isErrorResponse(httpCellPhoneResponse)) { // If it's an array, it can't be an error (errors are not inside a JSON array)
            iBKIntf.log("IBKey Activate", 4, "getCellPhoneData() error: " + settings.extractErrorCode(httpCellPhoneResponse));

            if (!isSecondFactor) {
                ActivationCallback ac = (ActivationCallback) callback;
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCellPhoneResponse));
                iBKIntf.log("IBKey Activate", 4, "httpCellPhoneResponse: " + httpCellPhoneResponse);
                ac.onError(error);
            } else {
                ResultListListener rllc = (ResultListListener) callback;
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpCellPhoneResponse));
                iBKIntf.log("IBKey Activate", 4, "(secondFactor) httpCellPhoneResponse: " + httpCellPhoneResponse);
                rllc.onError(error);
            }
            return;
        }

        // Both branches build the same list. The first-factor path calls onPhoneNumbers on the
        // ActivationCallback, and the second-factor path calls onResults on the
        // ResultListListener; an empty array gives an empty list, not null.
        if (!isSecondFactor) {
            // Phone numbers are always returned from this method, so we generate the list and pass it to our Callback
            ActivationCallback ac = (ActivationCallback) callback;
            JSONArray jPhoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneNumber> phoneList = new ArrayList<>();

            if (jPhoneArray.length() > 0) {
                for (int i = 0; i < jPhoneArray.length(); i++) {
                    // Each element is read as text and parsed as its own JSON object. optString
                    // yields an empty string for a missing field, and PhoneType.fromCode receives
                    // that text unchanged.
                    JSONObject phone = new JSONObject(jPhoneArray.getString(i));
                    phoneList.add(new PhoneNumber(
                            phone.optString("PHONE_NUM"),
                            PhoneType.fromCode(phone.optString("PHONE_TYPE")),
                            phone.optString("COUNTRY_CD")));
                }
            } else {
                iBKIntf.log("IBKey Activate", 2, "No phone numbers listed");
            }

            iBKIntf.log("IBKey Activate", 2, "No existing second factors, returning phone numbers.");
            ac.onPhoneNumbers(phoneList);
        } else {
            // Phone numbers are always returned from this method, so we generate the list and pass it to our Callback
            ResultListListener rlc = (ResultListListener) callback;
            JSONArray jPhoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneNumber> phoneList = new ArrayList<>();

            if (jPhoneArray.length() > 0) {
                for (int i = 0; i < jPhoneArray.length(); i++) {
                    // Same element parsing as the first-factor branch above.
                    JSONObject phone = new JSONObject(jPhoneArray.getString(i));
                    phoneList.add(new PhoneNumber(
                            phone.optString("PHONE_NUM"),
                            PhoneType.fromCode(phone.optString("PHONE_TYPE")),
                            phone.optString("COUNTRY_CD")));
                }
            } else {
                iBKIntf.log("IBKey Activate", 2, "No phone numbers listed");
            }

            // Unlike the mustRegInUse shortcut in isUserEnabled, this path always passes a
            // non-null list.
            rlc.onResults(phoneList);
        }
    }

    // ==================== sendCellPhoneData ====================

    /**
     * Set the phone number and type.
     *
     * @param log                 Enable debug-mode logging
     * @param phoneNumberProvided Phone number for SMS authentication
     * @param phoneTypeProvided   Phone type
     * @param countryCode         Country code
     * @param iBKIntf           Container for local methods
     * @param mirrorCallback      Activation result callback
     */
    void sendCellPhoneData(boolean log, String phoneNumberProvided, PhoneType phoneTypeProvided,
                             String countryCode, IbKeyAccessor iBKIntf, CellPhoneCallback mirrorCallback) {
        try {
            if (log) {
                iBKIntf.log("IBKey Activate", 1, "sendCellPhoneData() called");
            }

            // The phone type is sent as its enum constant name; a null phoneTypeProvided throws at
            // name() and ends as ERROR.
            String httpSetPhoneDataResponse = httpClient.setPhoneData(log, phoneNumberProvided, phoneTypeProvided.name(), countryCode,
                    settings.requestUrl, iBKIntf);

            if (log) {
                iBKIntf.log("IBKey Activate", 2, "sendCellPhoneData() response: " + httpSetPhoneDataResponse);
            }

            // Check if response was an error
            if (settings.isErrorResponse(httpSetPhoneDataResponse)) {
                ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpSetPhoneDataResponse));
                iBKIntf.log("IBKey Activate", 4, "httpSetPhoneDataResponse: " + httpSetPhoneDataResponse);
                mirrorCallback.onError(error);
                return;
            }

            // SET_PHONE_DATA decides success, so on the success branch the first argument to
            // onPhoneDataSet is always true. IS_VALID_PHONE and FORMATTED_NUMBER come from the
            // same reply.
            if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", iBKIntf))) {
                iBKIntf.log("IBKey Activate", 4, "httpSetPhoneDataResponse is invalid." +
                        " Failed to send cell phone data.");
                mirrorCallback.onError(ActivationError.PHONE_DATA_NOT_SET);
            } else {
                iBKIntf.log("IBKey Activate", 2, "sendCellPhoneData() succeeded for phone number: " + phoneNumberProvided);
                mirrorCallback.onPhoneDataSet(
                        Boolean.parseBoolean(ActionRequests.getJsonValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", iBKIntf)),
                        Boolean.parseBoolean(ActionRequests.getJsonValue(httpSetPhoneDataResponse, "IS_VALID_PHONE", iBKIntf)),
                        ActionRequests.getJsonValue(httpSetPhoneDataResponse, "FORMATTED_NUMBER", iBKIntf));
            }
        } catch (Exception e) {
            iBKIntf.log("IBKey Activate", 4, "sendCellPhoneData() hit an exception in execution");
            iBKIntf.logException("IBKey Activate", "Exception: ", e);
            mirrorCallback.onError(ActivationError.ERROR);
        }
    }

    // ==================== checkUUID ====================

    void checkUUID(boolean log, String inputUsername, String userUuidProvided,
                     String accessCode, IbKeyAccessor iBKIntf, CompletionListener mirrorCallback) {
        // The final stage needs a finished SRP exchange on this instance, because the key
        // derivation further down reads the session key K.
        try {
            if (log) {
                iBKIntf.log("IBKey Activate", 1, "checkUUID() called");
            }

            // The store is read once and passed down, so the UUID check, key saving and the
            // activated flag all use the same PreferenceStore.
            PreferenceStore preferenceStore = settings.preferences;
            // A false result ends here with no further callback from this method; the listener is
            // handed to the check itself.
            if (IBKeyCore.checkUuidUnchangedWithCallback(log, userUuidProvided, iBKIntf,
                    settings, preferenceStore, mirrorCallback)) {
                iBKIntf.log("IBKey Activate", 2, "UUID not changed, proceeding to call checkKeys()");
                checkKeys(log, inputUsername, userUuidProvided, accessCode, iBKIntf, preferenceStore,
                        mirrorCallback);
            }
        } catch (Exception e) {
            iBKIntf.log("IBKey Activate", 4, "activateFinish() hit an exception in execution");
            iBKIntf.logException("IBKey Activate", "Exception: ", e);
            mirrorCallback.onError(ActivationError.ERROR);
        }
    }

    private void checkKeys(boolean log, String inputUsername, String userUuidProvided,
                             String accessCode, IbKeyAccessor iBKIntf,
                             PreferenceStore preferenceStore, CompletionListener mirrorCallback) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "checkKeys() called for first user");
        }

        // A null accessCode skips server validation and goes straight to GET_PARAMS; any non-null
        // value is first checked by validate.
        if (accessCode == null) {
            startOcraInitialization(log, inputUsername, userUuidProvided, iBKIntf, preferenceStore, mirrorCallback);
        } else {
            validate(log, inputUsername, userUuidProvided, accessCode, iBKIntf, preferenceStore, mirrorCallback);
        }
    }

    private void validate(boolean log, String inputUsername, String userUuidProvided, String accessCode,
                            IbKeyAccessor iBKIntf, PreferenceStore preferenceStore, CompletionListener mirrorCallback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "validate() called");
        }

        // Validate the activation code with the server
        String httpAccessCodeValidationResponse = httpClient.validateAccessCode(log, accessCode, settings.requestUrl, iBKIntf);

        if (log) {
            iBKIntf.log("IBKey Activate", 2, "activation code validation response: " + httpAccessCodeValidationResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(httpAccessCodeValidationResponse)) {
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpAccessCodeValidationResponse));
            iBKIntf.log("IBKey Activate", 4, "acValidationResponse: " + httpAccessCodeValidationResponse);
            mirrorCallback.onError(error);
            return;
        }

        // RESULT must equal the lowercase text "true" exactly. Unlike the Boolean.parseBoolean
        // checks elsewhere, "TRUE" fails here and yields SE_SMS_NOT_VALIDATED.
        String isValidToActivate = ActionRequests.getJsonValue(httpAccessCodeValidationResponse, "RESULT", iBKIntf);

        if (!"true".equals(isValidToActivate)) {
            iBKIntf.log("IBKey Activate", 3, "Activation Code is invalid");
            mirrorCallback.onError(ActivationError.SE_SMS_NOT_VALIDATED);
        } else {
            iBKIntf.log("IBKey Activate", 2, "Activation Code is valid");
            startOcraInitialization(log, inputUsername, userUuidProvided, iBKIntf, preferenceStore, mirrorCallback);
        }
    }

    private void startOcraInitialization(boolean log, String inputUsername, String userUuidProvided,
                                           IbKeyAccessor iBKIntf, PreferenceStore preferenceStore, CompletionListener mirrorCallback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "startOcraInitialization() called");
        }

        // {.GET_PARAMS}
        String ocraInitializationResponse = httpClient.getParams(log, settings.requestUrl, iBKIntf);

        if (log) {
            iBKIntf.log("IBKey Activate", 2, "ocraInitializationResponse: " + ocraInitializationResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(ocraInitializationResponse)) {
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(ocraInitializationResponse));
            iBKIntf.log("IBKey Activate", 4, "ocraInitializationResponse: " + ocraInitializationResponse);
            mirrorCallback.onError(error);
            return;
        }

        // Get JSON values
        ocraData.put("algo", ActionRequests.getJsonValue(ocraInitializationResponse, "ALGO", iBKIntf));
        ocraData.put("exponent", ActionRequests.getJsonValue(ocraInitializationResponse, "EXPONENT", iBKIntf));
        ocraData.put("modulus", ActionRequests.getJsonValue(ocraInitializationResponse, "MODULUS", iBKIntf));
        ocraData.put("hashAlgo", ActionRequests.getJsonValue(ocraInitializationResponse, "HASH_ALGO", iBKIntf));
        // Spaces are removed from the challenge, so "12 34 56" is stored as "123456" before
        // constructChallengeResponse converts it.
        ocraData.put("challenge", ActionRequests.getJsonValue(ocraInitializationResponse, "CHALLENGE", iBKIntf).replace(" ", ""));

        if (log) {
            iBKIntf.log("IBKey Activate", 2, "ocra.exponent: " + ocraData.getString("exponent"));
            iBKIntf.log("IBKey Activate", 2, "ocra.modulus: " + ocraData.getString("modulus"));
        }

        // org.json's put removes a key when given a null value, so a null field above leaves
        // ocraData without that key and the getString calls here throw JSONException, which
        // checkUUID reports as ERROR. Only empty modulus or exponent text reaches
        // MISSING_MODULUS_OR_EXPONENT.
        if (ocraData.getString("modulus") != null && !ocraData.getString("modulus").isEmpty()
                && ocraData.getString("exponent") != null && !ocraData.getString("exponent").isEmpty()) {
            constructChallengeResponse(log, inputUsername, userUuidProvided, iBKIntf, preferenceStore, mirrorCallback);
        } else {
            iBKIntf.log("IBKey Activate", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            mirrorCallback.onError(ActivationError.MISSING_MODULUS_OR_EXPONENT);
        }
    }

    private void constructChallengeResponse(boolean log, String inputUsername, String userUuidProvided,
                                              IbKeyAccessor iBKIntf, PreferenceStore preferenceStore, CompletionListener mirrorCallback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "constructChallengeResponse() called");
        }

        // Fix challenge
        String ocraChallenge = SrpProtocolUtil.decimalToHex(ocraData.getString("challenge"));

        // Build response: the OCRA key is derived from the SRP session key and the UUID
        String usernameHashSha1 = SrpProtocolUtil.digestStrings(ocraData.getString("hashAlgo"),
                new String[]{inputUsername}).toUpperCase();
        String[] sharedSecret = new String[]{new String(srpSession.getK().toByteArray())};
        // hashedSk is the hex digest of K's two's-complement bytes under the server's hashAlgo.
        // The OCRA key is then the hex digest of that hex text's bytes followed by the UUID's
        // bytes, both taken with String.getBytes() in the platform default charset. The username
        // digest above uses the same hashAlgo.
        String hashedSk = SrpProtocolUtil.digestBytesHex(ocraData.getString("hashAlgo"), new byte[][]{srpSession.getK().toByteArray()});
        ocraData.put("ocraKey", SrpProtocolUtil.digestBytesHex(ocraData.getString("hashAlgo"),
                new byte[][]{hashedSk.getBytes(), userUuidProvided.getBytes()}));
        // The counter starts at 1 and is passed to OcraCalculator as hex text, so 1 becomes "1";
        // it stays in ocraData for KeySaver.
        ocraData.put("counter", 1);

        // The key material is logged only when SdkContext.debugLogging is also set.
        if (log && SdkContext.debugLogging) {
            iBKIntf.log("IBKey Activate", 2, "hashedSK: " + hashedSk);
            iBKIntf.log("IBKey Activate", 2, "ocraKey: " + ocraData.getString("ocraKey"));
        }

        // The two trailing arguments are null, so the algorithm string, key, counter, converted
        // challenge and username digest are the inputs to the calculation.
        String challengeResponseSha1 = OcraCalculator.calculate(ocraData.getString("algo"),
                ocraData.getString("ocraKey"), Integer.toHexString(ocraData.getInt("counter")), ocraChallenge,
                usernameHashSha1, null, null);

        if (log) {
            iBKIntf.log("IBKey Activate", 2, "Generated OCRA response: " + challengeResponseSha1);
        }
        // Next
        sendChallengeResponseAsFirstUser(log, inputUsername, userUuidProvided, challengeResponseSha1, iBKIntf, preferenceStore, mirrorCallback);
    }

    private void sendChallengeResponseAsFirstUser(boolean log, String inputUsername, String userUuidProvided,
                                                    String challengeResponseSha1, IbKeyAccessor iBKIntf, PreferenceStore preferenceStore, CompletionListener mirrorCallback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "sendChallengeResponseAsFirstUser()");
        }

        // Read before the request so the same keys object is passed to saveKeysAsFirstUser.
        ActivationKeys keys = settings.keys;

        // {.COMPLETE_SETUP}
        String encryptedUuid = SrpProtocolUtil.rsaEncryptHex(userUuidProvided, new BigInteger(ocraData.getString("modulus"), 16),
                new BigInteger(ocraData.getString("exponent"), 16));
        // The UUID and the username are both RSA-encrypted with the GET_PARAMS modulus and
        // exponent parsed as hex; a non-hex value throws NumberFormatException, which checkUUID
        // reports as ERROR.
        String encryptedUsername = SrpProtocolUtil.rsaEncryptHex(inputUsername, new BigInteger(ocraData.getString("modulus"), 16),
                new BigInteger(ocraData.getString("exponent"), 16));
        // Besides the OCRA response and the two encrypted values, the request carries platform,
        // language, country, device serial and model from settings and the user agent from
        // iBKIntf.
        String httpChallengeResponse = httpClient.completeSetup(log, challengeResponseSha1, encryptedUsername, encryptedUuid,
                settings.platform, settings.language, settings.country, settings.deviceSerial, settings.deviceModel,
                iBKIntf.getUserAgent(), settings.requestUrl, iBKIntf);

        if (log) {
            iBKIntf.log("IBKey Activate", 2, "sendChallengeResponseAsFirstUser() response: " + httpChallengeResponse);
        }

        // Check if response was an error
        if (settings.isErrorResponse(httpChallengeResponse)) {
            ActivationError error = SdkContext.toActivationError(settings.extractErrorCode(httpChallengeResponse));
            iBKIntf.log("IBKey Activate", 4, "httpChallengeResponse: " + httpChallengeResponse);
            mirrorCallback.onError(error);
            return;
        }

        // RESULT true with ACTIVATION_RESULT not true gives ACTIVATION_FAILED. RESULT not true
        // gives ACTIVATION_FAILED_OCRA whatever ACTIVATION_RESULT says. Only when both are true
        // does the flow reach key saving.
        if (Boolean.parseBoolean(ActionRequests.getJsonValue(httpChallengeResponse, "RESULT", iBKIntf))
                && !Boolean.parseBoolean(ActionRequests.getJsonValue(httpChallengeResponse, "ACTIVATION_RESULT", iBKIntf))) {
            iBKIntf.log("IBKey Activate", 3, "sendChallengeResponse() could not activate, try again later");
            iBKIntf.log("IBKey Activate", 4, "httpChallengeResponse: " + httpChallengeResponse);
            mirrorCallback.onError(ActivationError.ACTIVATION_FAILED);
        } else if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpChallengeResponse, "RESULT", iBKIntf))) {
            iBKIntf.log("IBKey Activate", 3, "sendChallengeResponse() calculation failed");
            iBKIntf.log("IBKey Activate", 4, "httpChallengeResponse: " + httpChallengeResponse);
            mirrorCallback.onError(ActivationError.ACTIVATION_FAILED_OCRA);
        } else {
            // Get JSON values
            ocraData.put("activation_result", ActionRequests.getJsonValue(httpChallengeResponse, "ACTIVATION_RESULT", iBKIntf));
            // The raw texts of ACTIVATION_RESULT, RESULT and SERIAL_NO join the key, counter and
            // parameters already in ocraData, and the whole object is handed to KeySaver.
            ocraData.put("RESULT", ActionRequests.getJsonValue(httpChallengeResponse, "RESULT", iBKIntf));
            ocraData.put("serialNo", ActionRequests.getJsonValue(httpChallengeResponse, "SERIAL_NO", iBKIntf));

            // Save keys as first user, for manually-entered username
            saveKeysAsFirstUser(log, inputUsername, userUuidProvided, ocraData, iBKIntf, keys, preferenceStore, mirrorCallback);
        }
    }

    /**
     * The method is static, so ocraData and keys arrive as parameters rather than being read from
     * the instance.
     */
    private static void saveKeysAsFirstUser(boolean log, final String inputUsername,
                                              final String userUuidProvided, JSONObject ocraData, IbKeyAccessor iBKIntf,
                                              ActivationKeys keys, PreferenceStore preferenceStore, CompletionListener mirrorCallback) {
        if (log) {
            iBKIntf.log("IBKey Activate", 1, "saveKeysAsFirstUser() called");
        }

        // When KeySaver.saveKeys returns false, the flow gives FAILED_TO_SAVE_DATA and this method
        // writes nothing to preferenceStore.
        if (KeySaver.saveKeys(log, inputUsername, userUuidProvided, ocraData, keys, preferenceStore, iBKIntf)) {
            // No issues occurred - set preference saying app was activated
            preferenceStore.put("IBK_APP_ACTIVATED", "true");

            // Store the HUUID (hashed UUID)
            try {
                // The activated flag has already been written when this call runs, so it stays set
                // whether the hashed UUID is stored or this call throws.
                KeySaver.savePhoneAuthHuuid(log, userUuidProvided, preferenceStore, iBKIntf);
            } catch (Exception e) {
                iBKIntf.log("IBKey Activate", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                iBKIntf.logException("IBKey Activate", "Exception: ", e);
                mirrorCallback.onError(ActivationError.ERROR);
            }
            iBKIntf.log("IBKey Activate", 2, "Activation keys saved. Activation successful.");
            mirrorCallback.onComplete();
        } else {
            mirrorCallback.onError(ActivationError.FAILED_TO_SAVE_DATA);
        }
    }

} // endOf - ActivationFlow
