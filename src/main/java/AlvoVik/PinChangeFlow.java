/*
 * Changes a PIN through a chain of synchronous steps. Each step calls the next on success, or
 * reports to the listener and returns on failure. The chain starts with a UUID check and loading
 * stored OCRA key data, then runs preliminary server checks and an SRP exchange with the auth URL.
 * It then fetches OCRA and RSA parameters, computes an OCRA response, and sends the RSA-encrypted
 * new password before saving keys. The params object collects values across these steps, and
 * srpSession carries SRP state between the two SRP rounds. Checked exceptions from any step
 * propagate up to checkUuid, which turns them into a generic error.
 */
package AlvoVik;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flow state lives in instance fields, so all steps of one PIN change run on the same instance.
 * params and srpSession keep their contents after a flow ends, and a later checkUuid reuses
 * srpSession while its hash is set.
 */
final class PinChangeFlow {

    /**
     * Supplies the request and auth URLs, error-response parsing, stored preferences, keys and
     * server environment used throughout the flow.
     */
    private SdkContext server;
    private ActionRequests httpClient;

    /**
     * checkKeys stores ocraKey, serialNo and counter here, and startOcraInitialization adds algo,
     * exponent, modulus, hashAlgo and challenge. Later steps read these back with getString or
     * getInt, which throw JSONException for a key that was never put.
     */
    private JSONObject params = new JSONObject();
    /**
     * Counts consecutive srpInit retries caused by the server sending different SRP parameters; it
     * is reset before the first srpInit and again in sendPinChange.
     */
    private int srpInitAttempts = 0;
    /**
     * SRP state written by srpInit and read by srpComplete; created lazily in checkUuid.
     */
    private SrpSession srpSession;

    /**
     * Only stores the context and creates the HTTP client; no request is made until checkUuid
     * runs.
     */
    PinChangeFlow(SdkContext server) {
        super();
        this.server = server;
        this.httpClient = new ActionRequests();
    }

    /**
     * Final step: encrypts the new password with the RSA key from GET_PARAMS and sends it with the
     * OCRA response and stored serial number to the PIN change URL. Keys are saved only on a true
     * RESULT, and onResult(true) follows only if saving succeeds.
     */
    private void sendPinChange(final boolean debug, final String activationCode, final String email, final String ocraResponse, final String password, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) {
            logger.log("IBKey PIN Change", 1, "sendPinChange() called");
        }

        // Clears the retry counter so a later flow on this instance starts from zero.
        srpInitAttempts = 0;
        // RSA Encrypt
        BigInteger modulusbx = new BigInteger(params.getString("modulus"), 16);
        // modulus and exponent are hex strings, so with radix 16 an exponent of "10001" parses as
        // 65537.
        BigInteger exponentbx = new BigInteger(params.getString("exponent"), 16);
        String rsaEncryptedNewPass = SrpProtocolUtil.rsaEncryptHex(password, modulusbx, exponentbx);

        // This request goes to requestUrl, whereas the SRP rounds use authUrl.
        String pinChangeResponse = httpClient.changePin(debug, SdkContext.pinChangeUrl, ocraResponse, rsaEncryptedNewPass, params.getString("serialNo"), server.requestUrl, logger);
        if (debug) {
            logger.log("IBKey PIN Change", 2, "pin_change response: " + pinChangeResponse);
        }

        // An error response is mapped to an ActivationError through its extracted code, and
        // nothing is saved.
        if (server.isErrorResponse(pinChangeResponse)) {
            ActivationError error = SdkContext.toActivationError(server.extractErrorCode(pinChangeResponse));
            logger.log("IBKey PIN Change", 4, "(PIN change) pinChangeResponse: " + pinChangeResponse);
            listener.onError(error);
            return;
        }

        String pinChangeResultStr = ActionRequests.getJsonValue(pinChangeResponse, "RESULT", logger);
        // parseBoolean yields true only for "true" in any case, so a missing, empty or other
        // RESULT counts as failure.
        boolean pinChangeResult = Boolean.parseBoolean(pinChangeResultStr);
        if (!pinChangeResult) {
            logger.log("IBKey PIN Change", 4, "Server responded that PIN change failed.");
            listener.onError(ActivationError.PIN_CHANGE_FAILED);
            // pin change failed!
            return;
        }
        // KeySaver is reached only after the server confirms the change, so a rejected change
        // never writes keys here.
        if (KeySaver.saveKeys(debug, password, email, params, keys, preferenceStore, logger)) {
            logger.log("IBKey PIN Change", 2, "keys saved.");
            listener.onResult(true);
        } else {
            listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
        }
    }

    /**
     * Builds the OCRA response: decimalToHex converts the challenge, and the password is hashed
     * with the server-chosen algorithm and upper-cased. The stored counter becomes lowercase hex,
     * so 26 becomes "1a". These values and the stored OCRA key go to OcraCalculator with algo as
     * the suite string.
     */
    private void constructChallengeResponse(final boolean debug, final String activationCode, final String email, final String password, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) {
            logger.log("IBKey PIN Change", 1, "constructChallengeResponsePINChange() called");
        }

        String paddedChallenge = params.getString("challenge");
        paddedChallenge = SrpProtocolUtil.decimalToHex(paddedChallenge);
        String passwordDigestHexRaw = SrpProtocolUtil.digestStrings(params.getString("hashAlgo"), new String[]{password}).toUpperCase();

        String ocraInput = params.getString("algo");
        String counter = Integer.toHexString(params.getInt("counter"));
        String ocraResponse = OcraCalculator.calculate(ocraInput, params.getString("ocraKey"), counter, paddedChallenge, passwordDigestHexRaw, null, null);
        if (debug) {
            logger.log("IBKey PIN Change", 2, "Generated OCRA response: " + ocraResponse);
        }

        // send to server...
        sendPinChange(debug, activationCode, email, ocraResponse, password, logger, preferenceStore, keys, listener);
    }


    /**
     * Runs after SRP authentication succeeds and copies the GET_PARAMS values into params. It
     * continues to constructChallengeResponse only when both modulus and exponent are non-empty.
     */
    private void startOcraInitialization(final boolean debug, final String activationCode, final String email, final String password, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) {
            logger.log("IBKey PIN Change", 1, "startOcraInitializationPINChange() called");
        }

        String ocraInitializationResponse = httpClient.getParams(debug, server.requestUrl, logger);
        if (debug) {
            logger.log("IBKey PIN Change", 2, "(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);
        }

        if (server.isErrorResponse(ocraInitializationResponse)) {
            ActivationError error = SdkContext.toActivationError(server.extractErrorCode(ocraInitializationResponse));
            logger.log("IBKey PIN Change", 4, "(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);
            listener.onError(error);
            return;
        }

        params.put("algo", ActionRequests.getJsonValue(ocraInitializationResponse, "ALGO", logger));
        params.put("exponent", ActionRequests.getJsonValue(ocraInitializationResponse, "EXPONENT", logger));
        params.put("modulus", ActionRequests.getJsonValue(ocraInitializationResponse, "MODULUS", logger));
        params.put("hashAlgo", ActionRequests.getJsonValue(ocraInitializationResponse, "HASH_ALGO", logger));
        // Spaces are stripped before storing, so "12 34" is kept as "1234" for decimalToHex.
        params.put("challenge", ActionRequests.getJsonValue(ocraInitializationResponse, "CHALLENGE", logger).replace(" ", ""));

        if (debug) {
            logger.log("IBKey PIN Change", 2, "ocra.exponent: " + params.getString("exponent"));
            logger.log("IBKey PIN Change", 2, "ocra.modulus: " + params.getString("modulus"));
        }

        // An empty modulus or exponent would make the radix-16 BigInteger parse in sendPinChange
        // throw, so the flow stops here with a specific error instead.
        if (params.getString("modulus") == null || params.getString("modulus").isEmpty() || params.getString("exponent") == null || params.getString("exponent").isEmpty()) {
            logger.log("IBKey PIN Change", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            listener.onError(ActivationError.MISSING_MODULUS_OR_EXPONENT);
            return;
        }

        constructChallengeResponse(debug, activationCode, email, password, logger, preferenceStore, keys, listener);
    }


// ****************************** M1 & M2 ******************************** //

    private void srpComplete(final boolean debug, final boolean verbose, final String activationCode, final String email, final String password, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Second SRP round: derives the session key K, the client proof M1 and the expected server
        // proof M2 from values stored by srpInit, then sends M1. The reply is checked for an
        // error, a max-login flag, a rejected M1 and a matching server M2, in that order, before
        // OCRA initialization starts.
        if (debug) {
            logger.log("IBKey PIN Change", 1, "srpCompletePINChange() called");
        }

        // compute K, M1 and the client M2
        srpSession.setK(SrpProtocolUtil.computeK(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16), srpSession.getClientPublicHex(), srpSession.getSalt(),
                srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16), srpSession.getHash()));
        // M1 uses the same inputs as K, and generateM2 reads both K and M1 back from the session,
        // so setK and setM1 must run before setClientM2.
        srpSession.setM1(SrpProtocolUtil.generateM1(srpSession.getUsername(), srpSession.getPassword(), srpSession.getClientSecret().toString(16), srpSession.getClientPublicHex(), srpSession.getSalt(),
                srpSession.getN(), srpSession.getG(), srpSession.getServerPublic().toString(16), srpSession.getHash(), logger));
        srpSession.setClientM2(SrpProtocolUtil.generateM2(srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(), srpSession.getHash(), logger));

        // The username, secret a and K pass through logger.getServerUrl before being logged, while
        // the other values are logged as hex.
        if (debug && verbose) {
            logger.log("IBKey PIN Change", 2, "SRP username " + logger.getServerUrl(srpSession.getUsername()));
            logger.log("IBKey PIN Change", 2, "SRP salt " + srpSession.getSalt());
            logger.log("IBKey PIN Change", 2, "SRP a " + logger.getServerUrl(srpSession.getClientSecret().toString(16)));
            logger.log("IBKey PIN Change", 2, "SRP A " + srpSession.getClientPublicHex());
            logger.log("IBKey PIN Change", 2, "SRP B " + srpSession.getServerPublic().toString(16));
            logger.log("IBKey PIN Change", 2, "SRP K " + logger.getServerUrl(srpSession.getK().toString()));
            logger.log("IBKey PIN Change", 2, "SRP M1 " + srpSession.getM1().toString(16));
            logger.log("IBKey PIN Change", 2, "SRP M2 Client " + srpSession.getClientM2().toString(16));

        }

        // Only M1 is sent; the reply carries the server's M2 or an error.
        String httpCompleteAuthResponse = httpClient.completeAuth(debug, verbose, srpSession.getM1().toString(16), server.authUrl, logger);
        if (server.isErrorResponse(httpCompleteAuthResponse)) {
            ActivationError error = SdkContext.toActivationError(server.extractErrorCode(httpCompleteAuthResponse));
            logger.log("IBKey PIN Change", 4, "(PIN change) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            listener.onError(error);
            return;
        }

        if (debug) {
            logger.log("IBKey PIN Change", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        }

        // The flag is parsed only when present, and only a value of "true" stops the flow.
        if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", logger) && Boolean.parseBoolean(ActionRequests.getJsonValue(httpCompleteAuthResponse, "reached_max_login", logger))) { // Need to notify people that max login error has occurred
            logger.log("IBKey PIN Change", 4, "Reached max login for " + logger.getServerUrl(srpSession.getUsername()) + "when attempting to COMPLETEAUTH");
            listener.onError(ActivationError.MAX_LOGINS_REACHED);
            return;
        }
        // An M2 of the literal text "null", in any case, is reported as M1_REJECTED, separately
        // from a proof mismatch.
        if (ActionRequests.jsonPropExists(httpCompleteAuthResponse, "M2", logger)) {
            String m1Rejected = ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", logger);
            if (m1Rejected.equalsIgnoreCase("null")) {
                logger.log("IBKey PIN Change", 4, "Server rejected our M1");
                listener.onError(ActivationError.M1_REJECTED);
                return;
            }
        }
        String serverM2 = ActionRequests.getJsonValue(httpCompleteAuthResponse, "M2", logger);

        /* M2 verification */
        if (!SrpProtocolUtil.verifyProof(serverM2, srpSession.getClientPublicHex(), srpSession.getK(), srpSession.getM1(), srpSession.getHash(), logger)) {
            // verifyProof checks the server M2 against A, K and M1. On a mismatch both proofs are
            // logged and the flow stops before any OCRA request.
            logger.log("IBKey PIN Change", 4, "verifyM2 failed, server and client M2 do not match.");
            logger.log("IBKey PIN Change", 4, "Server M2: " + serverM2);
            logger.log("IBKey PIN Change", 4, "Client M2: " + srpSession.getClientM2().toString(16));
            listener.onError(ActivationError.CLIENT_SERVER_M2_MISMATCH);
            return;
        } else {
            logger.log("IBKey PIN Change", 2, "Server M2 verified successfully.");
        }

        /* auth successful, start OCRA for pin change */

        startOcraInitialization(debug, activationCode, email, password, logger, preferenceStore, keys, new BooleanResultListener() {
            // Wraps the caller's listener so that success from the OCRA and PIN change steps is
            // logged and passed on as true, while errors pass through unchanged.
            @Override
            public void onResult(boolean result) {
                logger.log("IBKey PIN Change", 2, "PIN change successful srpComplete.");
                listener.onResult(true);
            }

            @Override
            public void onError(ActivationError error) {
                listener.onError(error);
            }
        });
    }

// ***************************** init ****************************** //

    private void srpInit(final boolean debug, final boolean verbose, final String password, final String activationCode, final String email, final String pushId, final String newIbDevUuid, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // First SRP round: draws a random 256-bit secret a, computes A from a, g and N as hex, and
        // sends A to the auth URL. The reply gives B, salt and the server's hash, N, g and proto.
        // If any of those four differs from the session's current value, the session adopts the
        // server's values and the round repeats with a fresh a after a one-second pause.
        if (debug) {
            logger.log("IBKey PIN Change", 1, "srpInitPINChange() called");
        }
        // The SRP username comes from the password argument and the SRP password from
        // activationCode; requestInitJsonp below is also given password.
        srpSession.setUsername(password);
        srpSession.setPassword(activationCode);
        SecureRandom rnd = new SecureRandom();
        // A fresh secret is drawn on each retry, uniform in 0 to 2^256 - 1.
        srpSession.setClientSecret(new BigInteger(256, rnd));
        srpSession.setClientPublic(SrpProtocolUtil.modPowHex(srpSession.getClientSecret(), srpSession.getG(), srpSession.getN()));
        String httpAuthResponse = httpClient.requestInitJsonp(debug, verbose, password, srpSession.getClientPublicHex(), server.authUrl, logger);

        if (debug) {
            logger.log("IBKey PIN Change", 2, "(PIN change) httpAuthResponse: " + httpAuthResponse);
        }

        if (server.isErrorResponse(httpAuthResponse)) {
            ActivationError error = SdkContext.toActivationError(server.extractErrorCode(httpAuthResponse));
            logger.log("IBKey PIN Change", 4, "(PIN change) httpAuthResponse: " + httpAuthResponse);
            listener.onError(error);
            return;
        }

        // Verify that our default params match the server's :
        if (!srpSession.getHash().equals(ActionRequests.getJsonValue(httpAuthResponse, "hash", logger)) || !srpSession.getN().equals(ActionRequests.getJsonValue(httpAuthResponse, "N", logger))
                || !srpSession.getG().equals(ActionRequests.getJsonValue(httpAuthResponse, "g", logger)) || !srpSession.getProto().equals(ActionRequests.getJsonValue(httpAuthResponse, "proto", logger))) {


            // The comparison above uses string equality, so the same number written in a different
            // format still counts as a mismatch and triggers adoption and a retry.
            logger.log("IBKey PIN Change", 2, "server values did not match with defaults, calling srpInit() again for try: " + srpInitAttempts);
            // re-init with new values provided by server
            srpSession.setHash(ActionRequests.getJsonValue(httpAuthResponse, "hash", logger));
            srpSession.setN(ActionRequests.getJsonValue(httpAuthResponse, "N", logger));
            srpSession.setG(ActionRequests.getJsonValue(httpAuthResponse, "g", logger));
            srpSession.setProto(ActionRequests.getJsonValue(httpAuthResponse, "proto", logger));

            // Trace: the first mismatch makes the counter 1 and recurses, and the fifth
            // consecutive mismatch makes it 5 and ends with SRPINIT_LOOP_SAFEGUARD. So at most
            // five init requests are sent, and the one-second sleep still happens before that
            // final error.
            srpInitAttempts++;
            TimeUnit.SECONDS.sleep(1); // sleep for 1 second
            if (srpInitAttempts >= 5) {
                logger.log("IBKey PIN Change", 4, "srpInitPINChange() was called too many times. Executing callback.fail()");
                listener.onError(ActivationError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }

            // Retries by recursion; the return after the call stops this frame from going on with
            // the mismatched response.
            srpInit(debug, verbose, password, activationCode, email, pushId, newIbDevUuid, logger, preferenceStore, keys, listener);
            return;
        }

        // handle long password if enabled
        logger.log("IBKey PIN Change", 2, "long passwords enabled: " + Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", logger)));
        // Without long-password support the SRP password keeps only its first 8 characters, so a
        // 12-character value loses its last 4; values of 8 or fewer characters are unchanged.
        if (!Boolean.parseBoolean(ActionRequests.getJsonValue(httpAuthResponse, "lp", logger)) && srpSession.getPassword().length() > 8) {
            srpSession.setPassword(srpSession.getPassword().substring(0, 8));
        }

        // B is parsed from hex into a number, while the salt is kept as the server's string.
        srpSession.setServerPublic(new BigInteger(ActionRequests.getJsonValue(httpAuthResponse, "B", logger), 16));
        srpSession.setSalt(ActionRequests.getJsonValue(httpAuthResponse, "s", logger));
        srpComplete(debug, verbose, email, pushId, newIbDevUuid, logger, preferenceStore, keys, listener);


    }

    /**
     * Runs the preconditions in order: a server environment must be set, the network check must
     * pass, and the CHANGE_PIN init request must succeed. SRP then starts with a zeroed retry
     * counter. The IBKeyCore checks receive the listener, and on false this method returns without
     * calling the listener itself.
     */
    private void initializePINChange(final boolean debug, final boolean verbose, final String password, final String activationCode, final String email, final String pushId, final String newIbDevUuid, final ServerEnvironment environmentName, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final ActivationKeys keys, final BooleanResultListener listener) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) {
            logger.log("IBKey PIN Change", 1, "initializePINChange() called");
        }
        if (environmentName == null) {
            logger.log("IBKey PIN Change", 4, "initializePINChange(): No Server Environment.");
            listener.onError(ActivationError.NO_SERVER_ENVIRONMENT);
            return;
        }

        // run basic checks
        if (!IBKeyCore.checkNetwork(logger, listener)) {
            return;
        }

        if (!IBKeyCore.runInitRequest(debug, "CHANGE_PIN", logger, httpClient, server, listener)) {
            return;
        }

        // Reset so that retries counted in an earlier flow do not count against this one.
        srpInitAttempts = 0;
        srpInit(debug, verbose, password, activationCode, email, pushId, newIbDevUuid, logger, preferenceStore, keys, listener);
    }

    /**
     * Reads the stored keys for this email and pushId, copies ocraKey, serialNo and counter into
     * params for the OCRA step, and starts the PIN change. If nothing is read, it reports
     * FAILED_TO_READ_DATA. The keys used come from server.keys.
     */
    private void checkKeys(final boolean debug, final boolean verbose, final String password, final String activationCode, final String email, final String pushId, final String newIbDevUuid, final IbKeyAccessor logger, final PreferenceStore preferenceStore, final BooleanResultListener listener) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (debug) {
            logger.log("IBKey PIN Change", 1, "checkKeysPINChange() called for additional user");
        }
        final ActivationKeys keys = server.keys;
        JSONObject storedKeys = KeySaver.readKeys(debug, email, pushId, keys, preferenceStore, logger);
        if (storedKeys != null) {
            params.put("ocraKey", storedKeys.get("ocraKey"));
            params.put("serialNo", storedKeys.get("serialNo"));
            params.put("counter", storedKeys.get("counter"));
            initializePINChange(debug, verbose, password, activationCode, email, pushId, newIbDevUuid, server.serverEnvironment, logger, preferenceStore, keys, new BooleanResultListener() {
                // On success the activation is checked again before the caller gets
                // onResult(true). If that check fails, this callback just returns, since the
                // helper was given the caller's listener.
                @Override
                public void onResult(boolean result) {
                    if (debug) {
                        logger.log("IBKey PIN Change", 2, "Converting StartReturn result to FinishReturn result");
                    }
                    if (!IBKeyCore.checkAppActivated(debug, logger, server, keys, listener)) {
                        return;
                    }
                    listener.onResult(true);
                }

                @Override
                public void onError(ActivationError error) {
                    listener.onError(error);
                }
            });

            // This return keeps the FAILED_TO_READ_DATA report below from also firing after a flow
            // has started.
            return;
        }

        listener.onError(ActivationError.FAILED_TO_READ_DATA);
    }

    /**
     * Entry point. Every step runs synchronously inside this try, so any exception, including JSON
     * and crypto errors and an interrupted retry sleep, is logged here and reported as
     * ActivationError.ERROR.
     */
    void checkUuid(final boolean debug, final boolean verbose, final String password, final String activationCode, final String email, final String pushId, final String newIbDevUuid, final IbKeyAccessor logger, final ActivationKeys keys, final BooleanResultListener listener) {
        try {
            if (debug) {
                logger.log("IBKey PIN Change", 1, "checkUUIDPINChange() called ");

            }

            // A session is reused while its hash is non-empty, so SRP parameters adopted from the
            // server in an earlier run carry over and can spare another mismatch retry.
            if (srpSession == null || !IBKeyCore.isNotEmpty(srpSession.getHash())) {
                srpSession = new SrpSession(logger);
            }

            PreferenceStore preferenceStore = server.preferences;

            // The flow continues only when this returns true; the helper receives the listener,
            // and on false nothing more runs here.
            if (IBKeyCore.checkUuidUnchangedWithCallback(debug, pushId, logger, server, preferenceStore, listener)) {
                // proceed to check the keys.
                logger.log("IBKey PIN Change", 2, "UUID not changed, proceeding to call checkKeysPINChange()");
                checkKeys(debug, verbose, password, activationCode, email, pushId, newIbDevUuid, logger, preferenceStore, listener);
            }


        } catch (Exception e) {
            logger.log("IBKey PIN Change", 4, "checkUUIDPINChange() hit an exception in execution");
            logger.logException("IBKey PIN Change", "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Cloning always fails, so an instance cannot be copied along with its params and srpSession
     * state through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
