/*
 * Sends one device report to the server as a single chain of steps and ends it through the
 * ReportCallback. report checks the context and reads the stored key data, then
 * checkScanPendingReviewed clears any pending disclaimer flag and registers the push endpoint. Its
 * listener hands off to recordPhoneAndSecurityInfo, which ends in checkBankingAndServices storing
 * the banking and services reply in preferences and calling onSuccess. Every step shares the
 * SdkContext, the ActionRequests client and the PreferenceStore. isReportNeeded stands apart and
 * reads LAST_REPORTED_AT, which only the last successful step writes, to decide whether a new
 * report is due.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each report runs on the calling thread; the client calls return their response strings directly,
 * and the next step is called inline.
 */
final class ServerReporter {

    /**
     * Supplies the logger, keys, preferences, request URL and device fields that every step reads.
     */
    private SdkContext context;
    /**
     * Each reporter builds its own client in the constructor and uses it for every server call in
     * the chain.
     */
    private ActionRequests apiClient;

    ServerReporter(SdkContext context) {
        this.context = context;
        this.apiClient = new ActionRequests();
    }

    /**
     * Ends in either callback.onError or, at the end of the chain, callback.onSuccess. The caught
     * exception below covers the checks made here as well as anything that escapes the later
     * steps.
     */
    void report(final boolean verbose, final String customerId, final String uuid, final ReportCallback callback) {
        try {
            final IbKeyAccessor logger = context.accessor;
            final ActivationKeys activationKeys = context.keys;
            final PreferenceStore preferences = context.preferences;

            // Checked before any network work, so a missing environment reports
            // NO_SERVER_ENVIRONMENT without reaching the checks below.
            if (context.serverEnvironment == null) {
                logger.log("IBKey Reporting", 4, "(report) initialize(): No Server Environment.");
                callback.onError(ActivationError.NO_SERVER_ENVIRONMENT);
                return;
            }

            // The && chain short-circuits, so once one check returns false the later ones are not
            // run. Each check is handed the callback, and this method itself returns without
            // calling it on that path.
            final boolean errorFree = IBKeyCore.checkUuidUnchangedWithCallback(verbose, uuid, logger, context, preferences, callback) &&
                    IBKeyCore.checkNetwork(logger, callback) &&
                    IBKeyCore.checkAppActivated(verbose, logger, context, activationKeys, callback);
            if (!errorFree) {
                return;
            }

            logger.log("IBKey Reporting", 2, "Reporting start");

            boolean initRequestSucceeded = IBKeyCore.runInitRequest(
                    verbose, "REPORT", logger, apiClient, context, callback);
            // A failed init request returns here without touching the callback. runInitRequest
            // receives it and owns any error reporting.
            if (!initRequestSucceeded) { return; }

            if (verbose) logger.log("IBKey Reporting", 1, "reportToServer() called");

            // A null result means the stored key data could not be read, and the report stops with
            // FAILED_TO_READ_DATA before any further server call.
            final JSONObject response = KeySaver.readKeyData(
                    verbose, customerId, uuid, activationKeys, preferences, logger);

            if (response == null) {
                callback.onError(ActivationError.FAILED_TO_READ_DATA);
                return;
            }

            // The SHA-1 hash of the uuid, not the raw uuid, is what the disclaimer, push and
            // phone-info steps send.
            final String hashedUuid = ActivationStorage.hashData("SHA-1", uuid);
            // Stays null when the key data has no serialNo, and is passed on like that to every
            // later call.
            final String serialNo = response.optString("serialNo", null);

            // The rest of the chain runs from inside this call, so by the time it returns the
            // callback has normally been called.
            checkScanPendingReviewed(verbose, hashedUuid, serialNo, logger, preferences, callback);

        } catch (Exception e) {
            context.accessor.log("IBKey Reporting", 4, "reportToServer() hit an exception in execution");
            context.accessor.logException("IBKey Reporting", "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    private void checkScanPendingReviewed(final boolean verbose, final String hashedUuid, final String serialNo,
                                          final IbKeyAccessor logger, final PreferenceStore preferences,
                                          final ReportCallback callback) {
        try {

            // Only the presence of the flag counts; its stored value is never read.
            final boolean disclaimerReviewedPending =
                    preferences.get("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED") != null;

            if (disclaimerReviewedPending) {
                logger.log("IBKey Reporting", 2, "Scan Check Disclaimer Reviewed start");

                // The argument after the hashed uuid is always null here.
                String response = apiClient.recordDisclaimerReviewed(
                        verbose, serialNo, hashedUuid, null, context.requestUrl, logger);

                // An empty or null response is logged and then read as an empty object, so the
                // report goes on and the flag removal below still runs.
                if (response == null || response.isEmpty()) {
                    logger.log("IBKey Reporting", 4, "(reporting) checkScanDisclaimerReviewed is empty");
                    response = "{}";
                }

                JSONObject jsonObject = new JSONObject(response);

                String error = jsonObject.optString("ERROR", null);
                if (error != null) {
                    logger.log("IBKey Reporting", 4, "checkScanDisclaimerReviewed error: " + error);
                }

                // A missing RESULT reads as false, so an empty reply is logged as a failure but
                // does not stop the report.
                boolean result = jsonObject.optBoolean("RESULT");
                if (!result) {
                    logger.log("IBKey Reporting", 4, "checkScanDisclaimerReviewed failed");
                }
            }

            // Runs whether or not the flag was set and whatever the server answered. If the call
            // above throws, this line is skipped and the flag stays set for the next report.
            preferences.remove("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED");

            // reporting goes on whether or not the push details were saved
            savePushNotificationDetails(
                    verbose, serialNo, null, hashedUuid, logger, preferences, new BooleanResultListener() {
                        // onResult gets true after a saved registration and false when the
                        // endpoint is empty; the value is ignored and both lead on to the next
                        // step.
                        @Override
                        public void onResult(boolean res) {
                            // Here hashedUuid fills the customerId parameter and serialNo fills
                            // the uuid parameter of recordPhoneAndSecurityInfo.
                            recordPhoneAndSecurityInfo(
                                    verbose, hashedUuid, serialNo, logger, preferences, callback);
                        }

                        @Override
                        public void onError(ActivationError error) {
                            logger.log("IBKey Reporting", 3,
                                    "savePushNotificationDetails() failed. Continue reporting process.");

                            recordPhoneAndSecurityInfo(
                                    verbose, hashedUuid, serialNo, logger, preferences, callback);
                        }
                    });
        } catch (Exception e) {
            context.accessor.log("IBKey Reporting", 4, "checkScanPendingReviewed() hit an exception in execution");
            context.accessor.logException("IBKey Reporting", "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Sends the device details, then the rooted-device record when it applies, and hands on to
     * checkBankingAndServices. Any exception from that step, including JSONException, lands in the
     * catch below as ERROR.
     */
    private void recordPhoneAndSecurityInfo(final boolean verbose, final String customerId, final String uuid,
                                            final IbKeyAccessor logger, final PreferenceStore preferences,
                                            final ReportCallback callback) {
        try {
            // Sends the platform, country, language, device serial and model from the context,
            // along with the two id values this method received.
            String recordPhoneInfo2Response = apiClient.recordPhoneInfo( verbose,
                    SdkContext.debugLogging, uuid, context.platform, context.country, context.language,
                    context.deviceSerial, customerId, context.deviceModel, context.requestUrl, logger);

            if (verbose) {
                logger.log("IBKey Reporting", 2, "recordPhoneInfo2Response: " + recordPhoneInfo2Response);
            }

            // A response that is not JSON text throws here and is reported as ERROR by the catch.
            JSONObject recordPhoneInfo2Json = new JSONObject(recordPhoneInfo2Response);
            // Only the presence of an ERROR key stops the report; RESULT is not checked for this
            // call.
            if (recordPhoneInfo2Json.has("ERROR")) {
                logger.log("IBKey Reporting", 4, "(reporting) recordPhoneInfo2Response: "+recordPhoneInfo2Response);
                callback.onError(ActivationError.ERROR);
                return;
            }

            // The security record (the device is rooted) is sent only for a rooted device, as
            // RecoveryFlow sends it. Otherwise it is skipped entirely.
            if (context.jailbroken) {

                // The literal "T" is the value sent for the security feature.
                String recordSecurityFeatureResponse = apiClient.recordSecondFactor(verbose,
                        SdkContext.debugLogging, customerId, uuid, "T", context.requestUrl, logger);

                if (verbose) {
                    logger.log("IBKey Reporting", 2, "recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
                }

                JSONObject recordSecurityFeatureJsonResponse = new JSONObject(recordSecurityFeatureResponse);
                if (recordSecurityFeatureJsonResponse.has("ERROR")) {
                    logger.log("IBKey Reporting", 4, "(reporting) recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
                    callback.onError(ActivationError.ERROR);
                    return;
                }

                // A true RESULT is only logged; the report goes on to the banking step either way.
                if (recordSecurityFeatureJsonResponse.optBoolean("RESULT")) {
                    logger.log("IBKey Reporting", 4, "sendSecurityFeature(): " +
                            "Server reported that the app is jailbroken. This is not a breaking error.");
                    // This app continues to serve just fine.
                }
            }

            checkBankingAndServices(verbose, customerId, uuid, logger, preferences, callback);
        } catch (Exception e) {
            logger.log("IBKey Reporting", 4, "reportToServer() inner hit an exception in execution");
            logger.logException("IBKey Reporting", "Exception: ", e);
            callback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Turns the banking reply into preference entries and the values passed to onSuccess. Any call
     * to getString, getInt, getBoolean or getJSONObject on a field that is missing or of the wrong
     * type throws JSONException, which the caller turns into ERROR.
     */
    private void checkBankingAndServices(final boolean verbose, final String customerId,
                                         final String uuid, final IbKeyAccessor logger,
                                         final PreferenceStore preferences, final ReportCallback callback)
            throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
        logger.log("IBKey Reporting", 2, "Check Debit Card for Reporting start");

        String checkBankingResponse = apiClient.checkBanking(verbose, customerId, uuid, context.requestUrl, logger);

        // An empty reply gives SERVER_ERROR rather than the plain ERROR used by the other steps.
        if (checkBankingResponse == null || checkBankingResponse.isEmpty()) {
            logger.log("IBKey Reporting", 4, "(reporting) checkBankingResponse is empty");
            callback.onError(ActivationError.SERVER_ERROR);
            return;
        }
        JSONObject checkBankingJsonResponse = new JSONObject(checkBankingResponse);
        // The masked copy is built only when it will be logged, either for verbose output or
        // because the reply carries an error.
        String weakMaskedResponse = "";
        if (verbose || checkBankingJsonResponse.has("ERROR")) {
            weakMaskedResponse = encryptAccountIds(checkBankingResponse, logger);
        }

        if (verbose) {
            logger.log("IBKey Reporting", 2, "(reporting) checkBankingResponse: "+weakMaskedResponse);
        }
        if (checkBankingJsonResponse.has("ERROR")) {
            // The server's error string is mapped to an ActivationError through
            // SdkContext.toActivationError, so the callback gets that error rather than a plain
            // ERROR.
            String strErrorCode = checkBankingJsonResponse.getString("ERROR");
            ActivationError error = SdkContext.toActivationError(strErrorCode);
            logger.log("IBKey Reporting", 4, "(reporting) checkBankingResponse: "+weakMaskedResponse);
            callback.onError(error);
            return;
        }

        boolean hasBankingFeature = checkBankingJsonResponse.optBoolean("BANKING", false);
        // Stored as "true" or "false"; a missing BANKING field stores "false".
        preferences.put("BANKING_AVAILABLE", String.valueOf(hasBankingFeature));

        JSONArray debitCardArray = null;
        JSONArray debitCardMerchantsArray = null;
        JSONArray directDebitArray = null;
        JSONArray checkScanArray = null;
        String checkScanDisclaimerHtml = null;
        ArrayList<DebitCard> cards = null;
        ArrayList<DebitCardMerchant> merchants = null;
        DirectDebitAccount[] directDebitAccounts = null;
        CheckScanAccount[] checkScanAccounts = null;

        boolean hasDirectDebit = false;
        boolean hasDebitCard = false;
        boolean hasCheckScan = false;

        // With no SERVICES object all three flags stay false, and the list entries are removed
        // below.
        JSONObject servicesObj = checkBankingJsonResponse.optJSONObject("SERVICES");
        if (servicesObj != null) {
            JSONObject directDebitObj = servicesObj.optJSONObject("DIRECT_DEBIT");
            JSONObject debitCardObj = servicesObj.optJSONObject("DEBIT_CARD");
            JSONObject checkScanObj = servicesObj.optJSONObject("CHECK_SCAN");

            if (directDebitObj != null) {
                directDebitArray = directDebitObj.optJSONArray("ACCOUNT_LIST");
                if (directDebitArray != null) {
                    int accountCount = directDebitArray.length();
                    directDebitAccounts = new DirectDebitAccount[accountCount];
                    for (int i = 0; i < accountCount; i++) {
                        JSONObject directDebitJson = directDebitArray.getJSONObject(i);
                        directDebitAccounts[i] = DirectDebitAccount.fromJson(directDebitJson);
                    }
                    // An ACCOUNT_LIST of [] builds a zero-length array, so hasDirectDebit is false
                    // while directDebitAccounts is an empty array rather than null.
                    hasDirectDebit = accountCount > 0;
                }
                // String.valueOf stores "null" when ACCOUNT_LIST is missing; that entry, like an
                // empty list, is removed again further down because hasDirectDebit is false.
                preferences.put("DIRECT_DEBIT_ACCOUNTS", String.valueOf(directDebitArray));
            }

            if (debitCardObj != null) {
                debitCardArray = debitCardObj.optJSONArray("DC_PRN");
                cards = new ArrayList<DebitCard>();
                if (debitCardArray != null && debitCardArray.length() > 0) {
                    for (int i = 0; i < debitCardArray.length(); i++) {
                        // Each DC_PRN entry must be a two-element array of the card number then a
                        // boolean; any other shape throws.
                        JSONArray debitCardJson = debitCardArray.getJSONArray(i);
                        String pan = debitCardJson.getString(0);
                        boolean canTransferToIBKey = debitCardJson.getBoolean(1);
                        DebitCard tmpCard = new DebitCard(pan, canTransferToIBKey);
                        cards.add(tmpCard);
                    }
                    // Written only when at least one card was read, which also sets the flag that
                    // keeps this entry from being removed below.
                    preferences.put("DEBIT_CARDS", debitCardArray.toString());
                    hasDebitCard = true;

                } else {
                    logger.log("IBKey Reporting", 2, "No debit cards reported by server");
                }

                // Merchant entries need NAME, TIMEOUT and TRANSLATE_NAME. The merchant list and
                // its update time, in epoch seconds, are written only when the list is non-empty,
                // and this method never removes them.
                if (debitCardObj.has("DC_MERCHANTS")) {
                    debitCardMerchantsArray = debitCardObj.optJSONArray("DC_MERCHANTS");
                    merchants = new ArrayList<DebitCardMerchant>();
                    if (debitCardMerchantsArray.length() > 0) {
                        for (int i = 0; i < debitCardMerchantsArray.length(); i++) {
                            JSONObject itemObj = debitCardMerchantsArray.getJSONObject(i);
                            String name = itemObj.getString("NAME");
                            int timeout = itemObj.getInt("TIMEOUT");
                            boolean translateName = itemObj.getBoolean("TRANSLATE_NAME");
                            DebitCardMerchant tmpMerchant = new DebitCardMerchant(name, timeout, translateName);
                            merchants.add(tmpMerchant);
                        }
                        preferences.put("DC_MERCHANTS", debitCardMerchantsArray.toString());
                        preferences.put("MERCHANT_LIST_UPDATED_AT", String.valueOf(System.currentTimeMillis() / 1000));
                    } else {
                        logger.log("IBKey Reporting", 2, "No debit card merchants reported by server.");
                    }
                }
            } else {
                logger.log("IBKey Reporting", 2, "No debit cards reported by server");
            }

            if (checkScanObj != null) {
                checkScanArray = checkScanObj.optJSONArray("ACCOUNT_LIST");
                // The disclaimer is read and stored even when no account list comes with it.
                checkScanDisclaimerHtml = checkScanObj.optString("disclaimer_html", null);
                if (checkScanArray != null) {
                    int accountCount = checkScanArray.length();
                    checkScanAccounts = new CheckScanAccount[accountCount];
                    for (int i = 0; i < accountCount; i++) {
                        JSONObject checkScanJson = checkScanArray.getJSONObject(i);
                        checkScanAccounts[i] = CheckScanAccount.fromJson(checkScanJson);
                    }
                    hasCheckScan = accountCount > 0;
                }
                if (checkScanDisclaimerHtml != null) {
                    preferences.put("CHECK_SCAN_DISCLAIMER_HTML", checkScanDisclaimerHtml);
                } else {
                    logger.log("IBKey Reporting", 4, "Disclaimer for Deposit Check didn't arrive from backend, but it should always arrive.");
                }
                // Stored even when empty or missing; the removal below keeps it only when at least
                // one account was read.
                preferences.put("CHECK_SCAN_ACCOUNTS", String.valueOf(checkScanArray));
            }
        }
        // The three flags are always written. Each list entry is removed when its flag is false,
        // so a stored list exists only alongside a "true" flag.
        preferences.put("DIRECT_DEBIT_AVAILABLE", Boolean.toString(hasDirectDebit));
        if (!hasDirectDebit) {
            preferences.remove("DIRECT_DEBIT_ACCOUNTS");
        }
        preferences.put("HAS_ASSOCIATED_DEBIT_CARD", String.valueOf(hasDebitCard));
        if (!hasDebitCard) {
            preferences.remove("DEBIT_CARDS");
        }
        preferences.put("CHECK_SCAN_AVAILABLE", Boolean.toString(hasCheckScan));
        if (!hasCheckScan) {
            preferences.remove("CHECK_SCAN_ACCOUNTS");
        }

        // Reached only when every step succeeded, so a failed report leaves the previous timestamp
        // for isReportNeeded to read.
        preferences.put("LAST_REPORTED_AT", String.valueOf(System.currentTimeMillis() / 1000));

        // Null values print as "null" in this summary line.
        logger.log("IBKey Reporting", 2, "Report to server successful: " + String.valueOf(hasBankingFeature) +
                " | " + String.valueOf(hasDebitCard) +
                " | " + (cards != null ? cards.size()+" debit card" : null) +
                " | " + (merchants != null ? merchants.toString() : null) +
                " | " + (directDebitAccounts != null ? directDebitAccounts.length+" account" : null));

        // cards is null when there is no DEBIT_CARD object, merchants is null without
        // DC_MERCHANTS, and each account array is null when its ACCOUNT_LIST is missing.
        callback.onSuccess(hasDebitCard, cards, merchants,
                hasBankingFeature, hasDirectDebit, directDebitAccounts,
                hasCheckScan, checkScanAccounts);
    }

    // Copy of the response with account ids and card numbers masked for logging
    private String encryptAccountIds(String checkBankingResponse, IbKeyAccessor logger) throws JSONException {
        // Parses the text again, so the caller's JSONObject is left unchanged by the edits below.
        JSONObject jsonCopy = new JSONObject(checkBankingResponse);
        JSONObject servicesObj = jsonCopy.optJSONObject("SERVICES");
        if (servicesObj != null) {
            JSONObject directDebitObj = servicesObj.optJSONObject("DIRECT_DEBIT");
            if (directDebitObj != null) {
                JSONArray directDebitArray = directDebitObj.optJSONArray("ACCOUNT_LIST");
                if (directDebitArray != null) {
                    for (int i = 0; i < directDebitArray.length(); i++) {
                        JSONObject directDebitJson = directDebitArray.getJSONObject(i);
                        String acctId = directDebitJson.optString("acct_id", "");
                        // Each id is replaced with whatever logger.getServerUrl returns for it; a
                        // missing id is passed in as "".
                        directDebitJson.put("acct_id", logger.getServerUrl(acctId));

                        String ibAcctId = directDebitJson.optString("ib_acct_id", "");
                        directDebitJson.put("ib_acct_id", logger.getServerUrl(ibAcctId));

                        directDebitArray.put(i, directDebitJson);
                    }

                    directDebitObj.put("ACCOUNT_LIST", directDebitArray);
                    servicesObj.put("DIRECT_DEBIT", directDebitObj);
                }
            }

            JSONObject debitCardObj = servicesObj.optJSONObject("DEBIT_CARD");
            if (debitCardObj != null) {
                JSONArray debitCardArray = debitCardObj.optJSONArray("DC_PRN");
                if (debitCardArray != null) {
                    for (int i = 0; i < debitCardArray.length(); i++) {
                        JSONArray debitCardJson = debitCardArray.getJSONArray(i);
                        // Only the card number at index 0 is replaced; the boolean at index 1 is
                        // kept.
                        String pan = debitCardJson.optString(0, "");
                        debitCardJson.put(0, logger.getServerUrl(pan));

                        debitCardArray.put(i, debitCardJson);
                    }

                    debitCardObj.put("DC_PRN", debitCardArray);
                    servicesObj.put("DEBIT_CARD", debitCardObj);
                }
            }

            jsonCopy.put("SERVICES", servicesObj);
        }

        return jsonCopy.toString();
    }

    /**
     * From checkScanPendingReviewed it gets the serial number as customerId, null as hashedUuid
     * and the hashed uuid as serialNo. The add branch runs when the serial number is non-null; a
     * null serial number leaves both branches false and ends in onError. Every path ends by
     * calling the listener.
     */
    private void savePushNotificationDetails(final boolean verbose, final String customerId, final String hashedUuid,
                                              final String serialNo, final IbKeyAccessor logger,
                                              final PreferenceStore preferences, final BooleanResultListener listener) {

        logger.log("IBKey Reporting", 2, "savePushNotificationDetails() called");

        try {
            String endpoint = logger.getServerUrl();
            int protocolIndex = endpoint == null ? -1 : endpoint.indexOf("://");

            String protocol = protocolIndex == -1 ? "gcm" : endpoint.substring(0, protocolIndex);
            String lastSentAt = String.valueOf(System.currentTimeMillis() / 1000);

            if (verbose) logger.log("IBKey Reporting", 2, "endpoint URL: " + endpoint + "; protocol=" + protocol);

            if (endpoint == null || endpoint.isEmpty()) {
                logger.log("IBKey Reporting", 2, "endpoint registration skipped because endpoint value is empty");
                listener.onResult(false);
                return;
            }

            String pushDetailsResponse;

            // Exactly one of customerId and hashedUuid must be non-null to choose add or update;
            // both set or both null reports ERROR.
            if (customerId != null && hashedUuid == null) {
                pushDetailsResponse = apiClient.addPushRegistration(verbose, SdkContext.debugLogging,
                        customerId, serialNo, protocol, endpoint, lastSentAt, context.requestUrl, logger);
            } else if (customerId == null && hashedUuid != null) {
                pushDetailsResponse = apiClient.updatePushRegistration(verbose, SdkContext.debugLogging,
                        hashedUuid, serialNo, protocol, endpoint, lastSentAt, context.requestUrl, logger);
            } else {
                logger.log("IBKey Reporting", 3, "Invalid parameters");
                listener.onError(ActivationError.ERROR);
                return;
            }

            if (verbose) logger.log("IBKey Reporting", 2, "(reporting) recordPushDetailsResponse: " + pushDetailsResponse);

            JSONObject jsonResponse = new JSONObject(pushDetailsResponse);

            // An ERROR key or a RESULT that is false or missing both count as a failed
            // registration.
            if (jsonResponse.has("ERROR")) {

                logger.log("IBKey Reporting", 2, "endpoint registration failed with " + pushDetailsResponse);
                listener.onError(ActivationError.ERROR);

            } else if (!jsonResponse.optBoolean("RESULT")) {

                logger.log("IBKey Reporting", 2, "endpoint registration failed with " + pushDetailsResponse);
                listener.onError(ActivationError.ERROR);

            } else {
                logger.log("IBKey Reporting", 2, "Push notification details saved: " + pushDetailsResponse);
                // The endpoint is stored only after the server confirms it.
                preferences.put("GcmRegistrationId", endpoint);
                listener.onResult(true);
            }

        } catch (Exception e) {
            logger.log("IBKey Reporting", 4, "savePushNotificationDetails() hit an exception in execution");
            logger.logException("IBKey Reporting", "Exception: ", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * Returns true when the app is activated and there is no last-report time, the clock reads
     * earlier than it, or more than 72000 seconds have passed.
     */
    boolean isReportNeeded(final boolean verbose, final IbKeyAccessor logger) {
        logger.log("IBKey Reporting", 1, "ReportNeeded start");

        // Loads a fresh PreferenceStore rather than using context.preferences.
        PreferenceStore preferences = new PreferenceStore();
        preferences.load(logger);

        // Activation is checked first, so an app that is not activated never reports, whatever the
        // timestamp.
        if (!context.isActivated()) {
            logger.log("IBKey Reporting", 3, "App is not activated, we should not report until app is activated.");
            return false;
        }

        String lastReportedAt = preferences.get("LAST_REPORTED_AT");
        if (lastReportedAt == null || lastReportedAt.isEmpty()) {
            logger.log("IBKey Reporting", 3, "No date for when we last reported to the server. Report needed.");
            return true;
        }

        // A stored value that is not a number throws NumberFormatException, which this method does
        // not catch.
        long lastTime = Long.parseLong(lastReportedAt);
        long nowTime = System.currentTimeMillis() / 1000;
        // A clock set back before the last report forces a new report rather than waiting.
        if (nowTime < lastTime) {
            logger.log("IBKey Reporting", 3, "Current date passed in to reportNeeded() is earlier than the recorded date of last report");
            return true;
        }

        // a new report is due 72000 seconds (20 hours) after the last one
        boolean reportNeeded = (lastTime + 72000) < nowTime;
        // With lastTime 1000, nowTime 73001 gives 73000 < 73001, so true; nowTime 73000 gives
        // false.
        logger.log("IBKey Reporting", 1, "ReportNeeded response: " + reportNeeded);

        return reportNeeded;
    }
}
