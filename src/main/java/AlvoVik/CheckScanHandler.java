/*
 * Runs check-scan requests for an activated device, with each request first confirming that the
 * stored UUID still decrypts the data and that the app is activated. checkScanVerify builds an
 * HMAC-SHA256 over the account and stored counter with a key derived from the saved ocraKey,
 * re-saves the keys, and uploads both images with that hash. It then keeps the server's "key" in
 * requestKey. checkScanDetails later sends that same requestKey to fetch the check's state, so it
 * relies on an earlier successful verify on the same instance. The static disclaimerReviewed works
 * apart from the session and marks every saved account's disclaimer as signed.
 */
package AlvoVik;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hidden class to handle Check Scan commands.
 */
final class CheckScanHandler {

    /**
     * The Session Context.  Initialized by the constructor.
     */
    private SdkContext activation;

    /**
     * The HTTP Client.  Initialized by the constructor.
     */
    private ActionRequests httpClient;

    /**
     * IBKey IbKeyAccessor.  Initialized by the constructor.
     */
    private IbKeyAccessor config;

    /**
     * IBKey ActivationKeys.  Initialized by the constructor.
     */
    private ActivationKeys storage;

    /**
     * IBKey PreferenceStore.  Initialized by the constructor.
     */
    private PreferenceStore storedPreferences;

    /**
     * The UUID.  Initialized by the constructor.
     */
    private String uuid;

    /**
     * Check scan request key.
     */
    private String requestKey;

    /**
     * Creates a CheckScanHandler.
     *
     * @param session The session.
     */
    CheckScanHandler(SdkContext session) {
        activation = session;
        httpClient = new ActionRequests();
        // The accessor, keys and preferences are the session's own objects, so handler reads and
        // writes act on the shared session state.
        config = activation.accessor;
        storage = activation.keys;
        storedPreferences = activation.preferences;
        // The device id is read once here, and each later UUID check and key read uses this value.
        uuid = config.getDeviceId();
        // No check is pending until checkScanVerify stores a server key.
        requestKey = null;
    }


    /**
     * Sends a verify request.
     * Error messages/failures are output via listener.
     *
     * @param debug         Enables debug logging.
     * @param pin           User's PIN
     * @param accountId     Account Id
     * @param amount        Amount to be cleared
     * @param imageF        Front image
     * @param imageB        Back image
     * @param listener      For returning success/failure
     */
    void checkScanVerify(boolean debug, String pin, String accountId, double amount, 
                         byte[] imageF, byte[] imageB, CompletionListener listener) {
        config.log(IBKeyCore.CHECK_SCAN_TAG, 2, "Check Scan Send start");

        // On a changed UUID the helper resets the session and has already told the listener, so
        // the method only returns.
        if (!IBKeyCore.checkUuidUnchangedWithCallback(debug, uuid, config, activation, storedPreferences, listener))
            return;

        if (!IBKeyCore.checkAppActivated(debug, config, activation, storage, listener))
            return;

        try {
            // The init request reports its own errors to the listener, so a false result needs no
            // further callback here.
            if (!IBKeyCore.runInitRequest(debug, "SCAN_CHECK_VERIFY", config, httpClient, activation, listener))
                return;

            // Cleared before any further step so that a verify which fails past this point leaves
            // no stale key for checkScanDetails.
            requestKey = null;

            // The server receives a SHA-1 hash of the device id, not the raw id.
            String uuidHashedFP = ActivationStorage.hashData("SHA-1", uuid);

            // A null result means the keys could not be read with this PIN and UUID, which is
            // reported as a read failure.
            JSONObject keys = KeySaver.readKeys(debug, pin, uuid, storage, storedPreferences, config);

            if (keys == null) {
                listener.onError(ActivationError.FAILED_TO_READ_DATA);
                return;
            }

            String serialNo = keys.optString("serialNo", null);
            String ocraKey = keys.optString("ocraKey", null);

            // The signed text joins the account, the fixed ":CHSC:" tag and the stored counter,
            // each separated by a colon.
            String message =  SrpProtocolUtil.stripLeadingZeroChars(
                                    accountId + ":CHSC:" + keys.optString("counter", null));

            // The stored ocraKey is decoded, then derived to the HMAC-SHA256 key bytes as CustomerVerifier does.
            byte[] res = SrpProtocolUtil.hmacSha256(
                            IbtkCalculator.deriveKey(
                                    IbtkCalculator.decodeKey(ocraKey)), message.getBytes());

            if (res == null) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "Hashing failed");
                listener.onError(ActivationError.ERROR);
                return;
            }

            // The 32-byte HMAC is sent as hex text in the request.
            String checkHash = IbtkCalculator.toHex(res);

            // The keys are written back before any upload, so a failed save stops the flow before
            // the images leave the device.
            if (!KeySaver.saveKeys(debug, pin, uuid, keys, storage, storedPreferences, config)) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
                return;
            }

            String httpResponse = httpClient.sendImageVerify(debug, uuidHashedFP, serialNo, accountId,
                                                                     amount, imageF, imageB, checkHash, 
                                                                     activation.requestUrl, config);

            if (debug)
                config.log(IBKeyCore.CHECK_SCAN_TAG, 1, "checkScanVerify HTTP response: " + httpResponse);

            // A null or empty body is treated as a generic error and leaves requestKey null.
            if (httpResponse == null || httpResponse.isEmpty()) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "checkScanVerify response is empty");
                listener.onError(ActivationError.ERROR);
                return;
            }

            JSONObject json = new JSONObject(httpResponse);

            // Any server "ERROR" entry, whatever its content, is reported as CHECK_SCAN_ERROR.
            if (json.has("ERROR")) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "Check Scan Verify error: " + json.get("ERROR"));
                listener.onError(ActivationError.CHECK_SCAN_ERROR);
                return;
            }

            // The key stays on this instance and is what checkScanDetails later sends.
            requestKey = json.optString("key", null);

            // A response with neither "ERROR" nor "key" still counts as a failure.
            if (requestKey == null) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "checkScanVerify response has no KEY");
                listener.onError(ActivationError.ERROR);
                return;
            }

            if (debug)
                config.log(IBKeyCore.CHECK_SCAN_TAG, 2, "Request KEY saved: " + requestKey);

            // Success is signalled only after the key is stored.
            listener.onComplete();
        }
        catch (JSONException | InvalidKeyException e) {
            // Malformed JSON or a rejected HMAC key ends in a generic error, and requestKey stays
            // as last set.
            config.logException(IBKeyCore.CHECK_SCAN_TAG, "Check Scan Send Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Gets more details about a previously sent check scan with an HTTP request for the check details.
     * Error messages/failures are output via listener.
     *
     * @param debug     Enables debug logging.
     * @param listener  Listener for error messages and returning details (if success).
     */
    void checkScanDetails(boolean debug, CheckScanDetailsCallback listener) {
        config.log(IBKeyCore.CHECK_SCAN_TAG, 2, "Check Scan Details start");

        if (!IBKeyCore.checkUuidUnchangedWithCallback(debug, uuid, config, activation, storedPreferences, listener))
            return;

        if (!IBKeyCore.checkAppActivated(debug, config, activation, storage, listener))
            return;

        try {
            // Sends whatever requestKey the most recent checkScanVerify call on this instance left
            // behind.
            String httpResponse = httpClient.getCheckDetails(debug, requestKey, activation.requestUrl, config);

            if (debug)
                config.log(IBKeyCore.CHECK_SCAN_TAG, 1, "checkScanDetails HTTP response: " + httpResponse);

            if (httpResponse == null || httpResponse.isEmpty()) {
                config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "checkScanDetails response is empty");
                listener.onError(ActivationError.ERROR);
                return;
            }

            JSONObject json = new JSONObject(httpResponse);

            if (json.has("ERROR")) {
                Object errObj = json.get("ERROR");

                // An array gets the specific path only if every entry has a non-empty field. For
                // example, with two entries where only one has a field, the flag turns false and
                // the listener gets CHECK_SCAN_ERROR. An empty array keeps the flag true, so
                // onErrors receives a zero-length array.
                if (errObj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) errObj;
                    int jsonArrayLen = jsonArray.length();
                    CheckScanError[] errs = new CheckScanError[jsonArrayLen];
                    boolean areSpecificIssuesKnown = true;

                    for (int i = 0; i < jsonArrayLen; i++) {
                        CheckScanError err = CheckScanError.fromJson(jsonArray.getJSONObject(i));
                        errs[i] = err;
                        areSpecificIssuesKnown &= err.field != null && err.field.length() > 0;
                    }

                    config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "Check Scan Details errors: " +
                                                                            Arrays.toString(errs));

                    if (areSpecificIssuesKnown)
                        listener.onErrors(errs);
                    else
                        listener.onError(ActivationError.CHECK_SCAN_ERROR);
                }
                else {
                    // A non-array error value, such as a plain string, is logged and reported as
                    // CHECK_SCAN_ERROR.
                    config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "Check Scan Details error: " + errObj.toString());
                    listener.onError(ActivationError.CHECK_SCAN_ERROR);
                }

                return;
            }

            String state = json.optString("state", null);
            String checkNumber = json.optString("check_number", null);

            // onPending fires only for a case-insensitive "PENDING" state with no check number. A
            // pending state that already carries "check_number" goes to the parser as details.
            if (state != null && state.equalsIgnoreCase("PENDING") && checkNumber == null)
                listener.onPending();
            else
                listener.onDetails(CheckScanDetailsParser.parse(json));

        }
        catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // Besides malformed JSON, the details parser can throw for a transaction state type it
            // does not know.
            config.logException(IBKeyCore.CHECK_SCAN_TAG, "Check Scan Details Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Mark the Check Scan Disclaimer as reviewed (local) for all saved accounts.
     *
     * @param config The accessor used for logging and loading the preferences.
     * @return True if the saved accounts were updated.  Otherwise, false.
     */
    static boolean disclaimerReviewed(IbKeyAccessor config) {
        config.log(IBKeyCore.CHECK_SCAN_TAG, 2, "disclaimerReviewed() Save Reviewed Pending");

        // Being static, this method loads its own PreferenceStore from the given accessor instead
        // of using a session's.
        PreferenceStore backupStoredPreferences = new PreferenceStore();
        backupStoredPreferences.load(config);
        String accounts = backupStoredPreferences.get("CHECK_SCAN_ACCOUNTS");

        // With no saved accounts, the pending-reviewed flag is left unset and false is returned.
        if (accounts == null || accounts.isEmpty()) {
            config.log(IBKeyCore.CHECK_SCAN_TAG, 4, "disclaimerReviewedLocal() No accounts found");
            return false;
        }

        try {
            JSONArray savedAccounts = new JSONArray(accounts);
            int numSavedAccounts = savedAccounts.length();

            for (int i = 0; i < numSavedAccounts; i++) {
                JSONObject savedAccount = savedAccounts.getJSONObject(i);

                // Each entry is an object inside the parsed array, and writing it back at index i
                // keeps the order unchanged.
                savedAccount.put("is_disclaimer_signed", true);
                savedAccounts.put(i, savedAccount);
            }

            // The accounts are stored back as JSON text, and the pending-reviewed flag is written
            // only after every entry is updated.
            backupStoredPreferences.put("CHECK_SCAN_ACCOUNTS", String.valueOf(savedAccounts));
            backupStoredPreferences.put("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED", String.valueOf(true));

            return true;
        }
        catch (JSONException e) {
            // Malformed stored JSON, or an entry that is not an object, returns false before
            // either put runs, so neither stored value is changed.
            config.logException(IBKeyCore.CHECK_SCAN_TAG, "disclaimerReviewedLocal Exception: ", e);
            return false;
        }
    }
}
