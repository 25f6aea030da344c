/*
 * Runs the device side of three debit card operations (pre-authorizing a payment, locking or
 * unlocking a card, reading its spending balance) plus a throttled refresh of the merchant list.
 * The three card operations share one sequence: check the uuid and activation through IBKeyCore,
 * read stored keys with KeySaver, build a colon-joined challenge and sign it with HMAC-SHA256
 * under a key derived from the stored ocraKey, write the keys back, run an init request, then send
 * the signed request through ActionRequests. Server error codes become ActivationError values via
 * toResultCode, and every outcome goes back through the caller's callback. The keyData field is
 * shared by these calls and overwritten on each one.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final; one instance holds one SdkContext and one ActionRequests client, and
 * every operation below works through those two.
 */
final class DebitCardManager {
    private static final String TAG = "IBKey Debit Card";

    /**
     * Key information loaded from storage and saved back after use
     */
    private JSONObject keyData = new JSONObject();
    /**
     * Supplies the logger (accessor), activation keys, preference store, request URL and
     * error-response parsing; the public methods read these fields at the start of each call.
     */
    private SdkContext context;
    /**
     * Created once in the constructor and used for the init requests and every card request; it is
     * not replaced later.
     */
    private ActionRequests apiClient;

    DebitCardManager(SdkContext context) {
        this.context = context;
        this.apiClient = new ActionRequests();
    }

    /**
     * Signs prn, amount, currency and the stored counter and asks the server to pre-authorize the
     * payment. The result reaches authCallback either as onAuthResult from sendAuthorization or as
     * onError with a specific ActivationError. Logger, keys and store are taken from context, not
     * from parameters. Any exception thrown before the inner try reaches the outer catch and is
     * reported as ERROR.
     */
    void preAuthorizeDebitCard(
            final boolean upload_log,
            final boolean updateMerchantList,
            final String amount,
            final String prn,
            final String currency,
            final TransactionType transactionType,
            final String receiver,
            final String masterPassword,
            final String uuid,
            final AuthCallback authCallback
    ) {
        final IbKeyAccessor logger = context.accessor;
        final ActivationKeys keys = context.keys;
        final PreferenceStore s = context.preferences;
        try {
            if (upload_log) logger.log(TAG, 1, "preAuthorizeDebitCardTransaction() called");
            // Both guards receive authCallback; on a false result this method just returns without
            // reporting anything itself.
            if (!IBKeyCore.checkUuidUnchangedWithCallback(upload_log, uuid, logger, context, s, authCallback)) {
                return;
            }
            if (!IBKeyCore.checkAppActivated(upload_log, logger, context, keys, authCallback)) {
                return;
            }

            // The hash later sent as hashedMasterPassword is SHA-1 of uuid; masterPassword is used
            // only in the readKeys and saveKeys calls.
            String hashedMasterPassword = ActivationStorage.hashData("SHA-1", uuid);

            // 2.1. load keys
            final JSONObject keys_obj = KeySaver.readKeys(upload_log, masterPassword, uuid, keys, s, logger);
            // A null result from readKeys counts as a read failure and ends the call with
            // FAILED_TO_READ_DATA.
            if (keys_obj != null) {
                // ocraKey, serialNo and counter are copied as read, so the saveKeys call below
                // writes back the same three values this method loaded; nothing here changes the
                // counter.
                keyData.put("ocraKey", keys_obj.get("ocraKey"));
                keyData.put("serialNo", keys_obj.get("serialNo"));

                // 2) generate HMAC over the challenge
                String serialNo = keyData.getString("serialNo");

                keyData.put("counter", keys_obj.get("counter"));

                final String encodedKey = keyData.getString("ocraKey");
                final String counter = keyData.getString("counter");
                // Example: prn "P1", amount "10.00", currency "USD" and counter "7" give
                // "P1:10.00:USD:7", which is passed through stripLeadingZeroChars before signing.
                final String challenge = prn + ":" + amount + ":" + currency + ":" + counter;
                final String counterStripped = SrpProtocolUtil.stripLeadingZeroChars(challenge);
                // The stored ocraKey string is decoded, then deriveKey turns it into the HMAC key;
                // the challenge bytes come from getBytes() with the platform default charset.
                final byte[] generatedHMac = IbtkCalculator.deriveKey(IbtkCalculator.decodeKey(encodedKey));
                final byte[] hmacSha256 = SrpProtocolUtil.hmacSha256(generatedHMac, counterStripped.getBytes());
                // This hex string is what sendAuthorization passes to the server as hmac.
                final String hexHmacSha256 = IbtkCalculator.toHex(hmacSha256);

                // 2.2. save keys
                boolean saved = KeySaver.saveKeys(upload_log, masterPassword, uuid, keyData, keys, s, logger);
                // Keys are written back before any network call, so a failed save stops the flow
                // with FAILED_TO_SAVE_DATA and nothing is sent.
                if (saved) {
                    try {
                        if (upload_log)
                            logger.log(TAG, 2,
                                    "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server."
                            );

                        // Only this operation checks the network here; lockOrUnlock and
                        // checkBalance go straight to the init request.
                        if (!IBKeyCore.checkNetwork(logger, authCallback)) {
                            return;
                        }

                        // "DC_PRE_AUTH" names the init request; the authorization itself is sent
                        // only after init returns true.
                        if (!IBKeyCore.runInitRequest(upload_log, "DC_PRE_AUTH", logger, apiClient, context, authCallback)) {
                            return;
                        }

                        // serialNo is passed in the slodId position.
                        sendAuthorization(
                                upload_log,
                                updateMerchantList,
                                hashedMasterPassword,
                                serialNo,
                                prn,
                                amount,
                                currency,
                                transactionType,
                                receiver,
                                hexHmacSha256,
                                logger,
                                authCallback
                        );
                        return;
                    } catch (final Exception e) {
                        // The inner catch covers the network and authorization steps and reports
                        // ERROR just as the outer catch does, differing only in the log message.
                        logger.log(TAG, 4, "preAuthorizeDebitCardTransaction()'s inner function hit an exception in execution");
                        logger.logException(TAG, "Exception: ", e);
                        authCallback.onError(ActivationError.ERROR);
                        return;
                    }
                } else {
                    // failed to save data
                    authCallback.onError(ActivationError.FAILED_TO_SAVE_DATA);
                    return;
                }
            } else {
                // failed to read data
                authCallback.onError(ActivationError.FAILED_TO_READ_DATA);
                return;
            }
        } catch (final Exception e) {
            logger.log(TAG, 4, "preAuthorizeDebitCardTransaction() hit an exception in execution");
            logger.logException(TAG, "Exception: ", e);
            authCallback.onError(ActivationError.ERROR);
            return;
        }
    }

    /**
     * Sends the signed pre-authorization through authorizeDc2 and turns the raw response string
     * into exactly one callback. An error response is mapped with toResultCode and goes to
     * onError; otherwise RESULT and EXPIRATION are read as strings and passed to onAuthResult.
     */
    private void sendAuthorization(
            final boolean upload_log,
            final boolean updateMerchantList,
            final String hashedMasterPassword,
            final String slodId,
            final String prn,
            final String amount,
            final String currency,
            final TransactionType transactionType,
            final String receiver,
            final String hmac,
            final IbKeyAccessor logger,
            final AuthCallback authCallback
    ) {
        if (upload_log) logger.log(TAG, 1, "sendDebitCardAuthorization() called");
        // 3) let the server know about the data
        String httpAuthorizeDCResponse = apiClient.authorizeDc2(
                upload_log,
                updateMerchantList,
                hashedMasterPassword,
                slodId,
                amount,
                currency,
                prn,
                transactionType.name(),
                receiver,
                hmac,
                context.requestUrl,
                logger
        );
        if (upload_log)
            logger.log(TAG, 2, "httpAuthorizeDCResponse: " + httpAuthorizeDCResponse);
        // isErrorResponse and extractErrorCode belong to the context; an extracted code that
        // toResultCode does not list becomes SERVER_ERROR.
        if (context.isErrorResponse(httpAuthorizeDCResponse)) {
            final String errorCode = context.extractErrorCode(httpAuthorizeDCResponse);
            final ActivationError resultCode = toResultCode(errorCode);
            logger.log(TAG, 4,
                    "sendDebitCardAuthorization() error: " + context.extractErrorCode(httpAuthorizeDCResponse));
            authCallback.onError(resultCode);
            return;
        } else {
            final String isValid = ActionRequests.getJsonValue(httpAuthorizeDCResponse, "RESULT", logger);
            final String expires = ActionRequests.getJsonValue(httpAuthorizeDCResponse, "EXPIRATION", logger);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a null RESULT
            // or any other text reports false; expires is forwarded as a string without parsing.
            authCallback.onAuthResult(Boolean.parseBoolean(isValid), expires);
        }
    }

    /**
     * Runs the same load, sign and save steps as pre-authorization with the shorter challenge
     * prn:counter, then sends the lock flag through setDebitCardLock. When the server answers
     * RESULT true, the matching card in the local list takes the new flag and the whole list is
     * rewritten to the DEBIT_CARDS preference. resultListener gets onResult(true) on success,
     * onResult(false) when the server refuses, and onError for every failure.
     */
    void lockOrUnlock(
            final boolean upload_log,
            final String masterPassword,
            final String uuid,
            final String prn,
            final boolean lock,
            final BooleanResultListener resultListener
    ) {
        final IbKeyAccessor logger = context.accessor;
        final ActivationKeys keys = context.keys;
        final PreferenceStore s = context.preferences;

        try {
            if (upload_log)
                logger.log(TAG, 1, "debitCardLockOrUnlock() called with lock = " + lock);
            if (!IBKeyCore.checkUuidUnchangedWithCallback(upload_log, uuid, logger, context, s, resultListener)) {
                return;
            }
            if (!IBKeyCore.checkAppActivated(upload_log, logger, context, keys, resultListener)) {
                return;
            }

            String hashedMasterPassword = ActivationStorage.hashData("SHA-1", uuid);

            // serialNo and hexHmacSha256 are declared outside the key block so the second try can
            // use them; every path that reaches that try has assigned both.
            final String serialNo;
            final String hexHmacSha256;

            // 2.1. load keys
            final JSONObject keys_obj = KeySaver.readKeys(upload_log, masterPassword, uuid, keys, s, logger);
            if (keys_obj != null) {
                keyData.put("ocraKey", keys_obj.get("ocraKey"));
                keyData.put("serialNo", keys_obj.get("serialNo"));

                // 2) generate HMAC over the challenge
                serialNo = keyData.getString("serialNo");

                keyData.put("counter", keys_obj.get("counter"));

                final String encodedKey = keyData.getString("ocraKey");
                final String counter = keyData.getString("counter");
                // Example: prn "P1" and counter "7" give "P1:7"; amount and currency play no part
                // in this challenge.
                final String challenge = prn + ":" + counter;
                final String counterStripped = SrpProtocolUtil.stripLeadingZeroChars(challenge);
                final byte[] generatedHMac = IbtkCalculator.deriveKey(IbtkCalculator.decodeKey(encodedKey));
                final byte[] hmacSha256 = SrpProtocolUtil.hmacSha256(generatedHMac, counterStripped.getBytes());
                hexHmacSha256 = IbtkCalculator.toHex(hmacSha256);

                // 2.2. save keys
                boolean saved = KeySaver.saveKeys(upload_log, masterPassword, uuid, keyData, keys, s, logger);
                // A failed save returns here, and the network work sits in a separate try that
                // starts only after the keys were saved.
                if (!saved) {
                    resultListener.onError(ActivationError.FAILED_TO_SAVE_DATA);
                    return;
                }
            } else {
                resultListener.onError(ActivationError.FAILED_TO_READ_DATA);
                return;
            }
            try {

                // "DC_LOCK" names the init request for this operation.
                if (!IBKeyCore.runInitRequest(upload_log, "DC_LOCK", logger, apiClient, context, resultListener)) {
                    return;
                }
                // Now we can actually perform the lock/unlock
                if (upload_log)
                    logger.log(TAG, 2,
                            "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to lockOrUnlock debit card with lock: " + lock
                    );

                // SdkContext.debugLogging is a static flag passed along with upload_log.
                String debitCardLockResponse = apiClient.setDebitCardLock(
                        upload_log,
                        SdkContext.debugLogging,
                        hashedMasterPassword,
                        serialNo,
                        prn,
                        lock,
                        hexHmacSha256,
                        context.requestUrl,
                        logger);
                if (upload_log)
                    logger.log(TAG, 2, "debitCardLockResponse: " + debitCardLockResponse);
                if (context.isErrorResponse(debitCardLockResponse)) {
                    final String errorCode = context.extractErrorCode(debitCardLockResponse);
                    final ActivationError resultCode = toResultCode(errorCode);
                    logger.log(TAG, 4,
                            "checkDebitCardResponse() error: " + context.extractErrorCode(debitCardLockResponse));
                    resultListener.onError(resultCode);
                    return;
                } else {
                    // Only a RESULT of "true" in any case counts as success and triggers the local
                    // update; any other value logs a warning and reports onResult(false).
                    final String resultText = ActionRequests.getJsonValue(debitCardLockResponse, "RESULT", logger);
                    final boolean result = Boolean.parseBoolean(resultText);
                    if (result) {
                        // Load the debit cards array
                        final ArrayList<DebitCard> cards = context.getDebitCards();
                        // The preference string is logged only when upload_log and
                        // SdkContext.debugLogging are both set, here and again after the write.
                        if (upload_log && SdkContext.debugLogging)
                            logger.log(TAG, 2, "pre, debit card pref string: " + s.get("DEBIT_CARDS"));

                        // Update the in-memory cards
                        if (cards != null) {
                            // Every card is visited; the one whose prn equals the argument takes
                            // the new lock value, and each other card is left unchanged and logs a
                            // level-3 message.
                            for (int i = 0; i < cards.size(); i++) {
                                final DebitCard card = cards.get(i);
                                if (card.prn.equals(prn)) {
                                    logger.log(TAG, 4, (lock ? "locking" : "unlocking") + " for PRN: " + logger.getServerUrl(prn));
                                    // If the card already has the requested state nothing changes
                                    // and only a warning is logged; the method still goes on to
                                    // store the list and report success.
                                    if (card.locked != lock) {
                                        card.locked = lock;
                                    } else {
                                        final String msg = "Debit card " + prn + " lock status is already " + (lock ? "locked" : "unlocked") + ". Failing now.";
                                        logger.log(TAG, 3, msg);
                                    }
                                } else {
                                    final String msg = "Could not find the specified debit card " + logger.getServerUrl(prn) + "in local storage";
                                    logger.log(TAG, 3, msg);
                                }
                            }
                        }

                        // Put the debit cards (now modified) array into the array to store
                        final JSONArray jsonCardArray = new JSONArray();
                        // Stored format is one two-element array per card, [prn, locked], in list
                        // order, e.g. [["P1",true],["P2",false]]; if getDebitCards returned null,
                        // "[]" is written.
                        if (cards != null)
                            for (int i = 0; i < cards.size(); i++) {
                                final JSONArray cardInfo = new JSONArray();
                                cardInfo.put(0, cards.get(i).prn);
                                cardInfo.put(1, cards.get(i).locked);
                                jsonCardArray.put(cardInfo);
                            }

                        // Actually store the array of cards and their locked status
                        s.put("DEBIT_CARDS", jsonCardArray.toString());
                        if (upload_log && SdkContext.debugLogging)
                            logger.log(TAG, 2, "post, debit card pref string: " + s.get("DEBIT_CARDS"));

                        // Report success
                        resultListener.onResult(true);
                    } else {
                        final String msg = "Server reported that the " + (lock ? "lock" : "unlock") + " attempt for card " + logger.getServerUrl(prn) + " failed.";
                        logger.log(TAG, 3, msg);
                        resultListener.onResult(false);
                    }
                    // Both success and server refusal return here; only error responses and
                    // exceptions go to onError.
                    return;
                }

            } catch (final Exception e) {
                // Covers the init request, the lock request and the local list update, reporting
                // ERROR on any exception.
                logger.log(TAG, 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
                logger.logException(TAG, "Exception: ", e);
                resultListener.onError(ActivationError.ERROR);
                return;
            }
        } catch (final Exception e) {
            logger.log(TAG, 4, "debitCardLockOrUnlock() hit an exception in execution");
            logger.logException(TAG, "Exception: ", e);
            resultListener.onError(ActivationError.ERROR);
            return;
        }
    }

    /**
     * Decides whether the merchant list is due for a refresh from MERCHANT_LIST_UPDATED_AT, which
     * updateMerchantList stores as epoch seconds. The value is read from a new PreferenceStore
     * loaded here, not from context.preferences. Returns true when no value is stored, when the
     * stored time lies in the future, or when more than 72000 seconds (20 hours) have passed.
     */
    private boolean isMerchantUpdateNeeded(final IbKeyAccessor logger) {
        logger.log(TAG, 1, "updateMerchantListNeeded start");
        final PreferenceStore preferenceStore = new PreferenceStore();
        preferenceStore.load(logger);
        final String dateStr = preferenceStore.get("MERCHANT_LIST_UPDATED_AT");
        boolean result = true;
        if (dateStr != null && !dateStr.isEmpty()) {
            // Long.parseLong throws NumberFormatException on a non-numeric value; nothing here
            // catches it, and updateMerchantList catches only JSONException, so it reaches that
            // method's caller.
            final long dateLong = Long.parseLong(dateStr);
            final long currentDateLong = System.currentTimeMillis() / 1000;
            if (currentDateLong < dateLong) {
                logger.log(TAG, 3, "Current date passed in to updateNeeded() is earlier than the recorded date of last update");
                return true;
            }
            // date diff should be more than 20 hours
            final long oneDay = 20 * 60 * 60;
            // Example: stored 1000000 and now 1050000 gives 1072000 < 1050000, false, so no
            // update; at now 1080000 it is true. At exactly 72000 seconds the values are equal and
            // the result is still false.
            if ((dateLong + oneDay) < currentDateLong) {
                result = true;
            } else {
                result = false;
            }
            logger.log(TAG, 1, "updateMerchantListNeeded response: " + result);
        } else {
            logger.log(TAG, 2, "No date for when we last reported to the server. Update needed.");
        }
        return result;
    }

    /**
     * Reports onResult(false) without contacting the server when the last refresh is recent;
     * otherwise runs a "DC_MERCHANTS" init request, fetches the list with getMerchantsDc3 and
     * stores it under DC_MERCHANTS with a new timestamp. onResult(true) means the stored list
     * changed; false covers an unchanged, empty or absent list.
     */
    void updateMerchantList(final boolean upload_log, final BooleanResultListener resultListener) {
        final IbKeyAccessor logger = context.accessor;
        if (!isMerchantUpdateNeeded(logger)) {
            logger.log(TAG, 1, "updateMerchantList will not start");
            resultListener.onResult(false);
            return;
        } else {
            logger.log(TAG, 2, "updateMerchantList start");
        }
        try {
            if (!IBKeyCore.runInitRequest(upload_log, "DC_MERCHANTS", logger, apiClient, context, resultListener)) {
                return;
            }

            // 3) let the server know about the data
            String merchantListResponse = apiClient.getMerchantsDc3(
                    upload_log,
                    context.requestUrl,
                    logger
            );
            logger.log(TAG, 1, "merchantListResponse: " + merchantListResponse);
            // The whole body is parsed as JSON; a non-JSON body throws JSONException, which the
            // catch below reports as ERROR.
            final JSONObject responseJson = new JSONObject(merchantListResponse);
            // Errors here are found with getErrorCode on the parsed object and mapped by
            // SdkContext.toActivationError, not by toResultCode as in the card operations.
            String errorCode = context.getErrorCode(responseJson);
            if (errorCode != null) {
                final ActivationError resultCode = SdkContext.toActivationError(errorCode);
                logger.log(TAG, 4, "merchantListResponse() error: " + errorCode);
                resultListener.onError(resultCode);
            } else {
                if (responseJson.has("DC_MERCHANTS")) {
                    final String dcMerchants = responseJson.getString("DC_MERCHANTS");
                    final String oldList = context.preferences.get("DC_MERCHANTS");

                    // if we have the same merchants list, just update "lastUpdatedAt" pref
                    if (oldList != null && oldList.equalsIgnoreCase(dcMerchants)) {
                        logger.log(TAG, 2, "No change in the merchant list");
                        // Only the timestamp is refreshed, so the next check is postponed by 20
                        // hours; the comparison above ignores letter case.
                        context.preferences.put("MERCHANT_LIST_UPDATED_AT", "" + (System.currentTimeMillis() / 1000));
                        resultListener.onResult(false);
                    } else {
                        final JSONArray jsonArray = new JSONArray(dcMerchants);
                        // An empty array neither replaces the stored list nor refreshes the
                        // timestamp, so the next call asks the server again.
                        if (jsonArray.length() == 0) {
                            logger.log(TAG, 2, "Empty merchant list reported by server.");
                            resultListener.onResult(false);
                            return;
                        }
                        // The list is stored as the raw string received, the same form the next
                        // call compares against.
                        context.preferences.put("DC_MERCHANTS", dcMerchants);
                        context.preferences.put("MERCHANT_LIST_UPDATED_AT", "" + (System.currentTimeMillis() / 1000));
                        logger.log(TAG, 2, "Merchant list updated");
                        resultListener.onResult(true);
                    }
                } else {
                    logger.log(TAG, 2, "No merchants reported by server.");
                    resultListener.onResult(false);
                }
                return;
            }

        } catch (final JSONException e) {
            logger.logException(TAG, "Exception: ", e);
            resultListener.onError(ActivationError.ERROR);
            return;
        }
    }

    /**
     * Reads the spending balance for one card. Unlike the other card operations, the logger, store
     * and keys arrive as parameters instead of coming from context. It uses the same load, sign
     * and save sequence with challenge prn:counter, then getDcBalance; a good response must hold a
     * DEBIT_CARD object with the three SPENDING fields, which go to onBalance.
     */
    void checkBalance(
            final boolean upload_log,
            final String serialNumberOrUuid,
            final String prn,
            final String currency,
            final String masterPassword,
            final IbKeyAccessor logger,
            final PreferenceStore s,
            final ActivationKeys keys,
            final BalanceCallback balanceCallback
    ) {
        try {
            if (upload_log)
                logger.log(TAG, 1, "checkDCBalance() called for PRN: " + prn);
            if (!IBKeyCore.checkUuidUnchangedWithCallback(upload_log, masterPassword, logger, context, s, balanceCallback)) {
                return;
            }
            if (!IBKeyCore.checkAppActivated(upload_log, logger, context, keys, balanceCallback)) {
                return;
            }

            // If the currency code is null, use USD
            final String actualCurrency;
            // A null currency becomes "USD"; an empty string is passed on unchanged.
            if (currency == null) {
                actualCurrency = "USD";
                logger.log(TAG, 3, "input currency is null, setting to USD");
            } else {
                actualCurrency = currency;
            }

            // The hash sent to the server here is SHA-1 of masterPassword.
            String hashedMasterPassword = ActivationStorage.hashData("SHA-1", masterPassword);

            // 2.1. load keys
            final JSONObject keysObj = KeySaver.readKeys(upload_log, serialNumberOrUuid, masterPassword, keys, s, logger);
            // readKeys and saveKeys here receive serialNumberOrUuid and masterPassword in their
            // first two string slots.
            if (keysObj != null) {
                keyData.put("ocraKey", keysObj.get("ocraKey"));
                keyData.put("serialNo", keysObj.get("serialNo"));

                // 2) generate HMAC over the challenge
                String serialNo = keyData.getString("serialNo");

                keyData.put("counter", keysObj.get("counter"));

                final String encodedKey = keyData.getString("ocraKey");
                final String counter = keyData.getString("counter");
                // Example: prn "P1" and counter "7" give "P1:7".
                final String challenge = prn + ":" + counter;
                final String counterStripped = SrpProtocolUtil.stripLeadingZeroChars(challenge);
                final byte[] generatedHMac = IbtkCalculator.deriveKey(IbtkCalculator.decodeKey(encodedKey));
                final byte[] hmacSha256 = SrpProtocolUtil.hmacSha256(generatedHMac, counterStripped.getBytes());
                final String hexHmacSha256 = IbtkCalculator.toHex(hmacSha256);

                // 2.2. save keys
                final boolean saved = KeySaver.saveKeys(upload_log, serialNumberOrUuid, masterPassword, keyData, keys, s, logger);
                if (saved) {
                    try {
                        // INIT
                        if (!IBKeyCore.runInitRequest(upload_log, "DC_BALANCE", logger, apiClient, context, balanceCallback)) {
                            // "DC_BALANCE" names the init request; the balance request follows
                            // only after it returns true.
                            return;
                        }

                        if (upload_log)
                            logger.log(TAG, 2,
                                    "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to obtain balance for PRN: " + prn
                            );

                        String debitCardBalanceResponse = apiClient.getDcBalance(
                                upload_log,
                                SdkContext.debugLogging,
                                hashedMasterPassword,
                                serialNo,
                                prn,
                                actualCurrency,
                                hexHmacSha256,
                                context.requestUrl,
                                logger);
                        if (upload_log)
                            logger.log(TAG, 2, "debitCardBalanceResponse: " + debitCardBalanceResponse);

                        if (context.isErrorResponse(debitCardBalanceResponse)) {
                            final String errorCode = context.extractErrorCode(debitCardBalanceResponse);
                            final ActivationError resultCode = toResultCode(errorCode);
                            logger.log(TAG, 4, "checkDebitCardResponse() error: " + context.extractErrorCode(debitCardBalanceResponse));
                            balanceCallback.onError(resultCode);
                            return;
                        } else {
                            final JSONObject response = new JSONObject(debitCardBalanceResponse);
                            // getJSONObject throws JSONException when DEBIT_CARD is absent, which
                            // the inner catch reports as ERROR; only a DEBIT_CARD lacking one of
                            // the three fields yields SERVER_ERROR.
                            final JSONObject jsonObject = response.getJSONObject("DEBIT_CARD");

                            if (
                                    jsonObject.has("SPENDING_INFO_TIMESTAMP") &&
                                            jsonObject.has("SPENDING_CURRENCY") &&
                                            jsonObject.has("SPENDING_AMOUNT")
                            ) {
                                final int spendingAmount = jsonObject.getInt("SPENDING_AMOUNT");
                                // The currency passed to onBalance is the one the server returns,
                                // not actualCurrency.
                                final String actualCurrency1 = jsonObject.getString("SPENDING_CURRENCY");
                                final long spendingInfoTimestampUtc = jsonObject.getLong("SPENDING_INFO_TIMESTAMP");
                                balanceCallback.onBalance(spendingAmount, actualCurrency1, spendingInfoTimestampUtc);
                            } else {
                                logger.log(TAG, 4, "missing response param in: " + response);
                                balanceCallback.onError(ActivationError.SERVER_ERROR);
                            }
                        }
                    } catch (final Exception e) {
                        logger.log(TAG, 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
                        logger.logException(TAG, "Exception: ", e);
                        balanceCallback.onError(ActivationError.ERROR);
                        return;
                    }
                } else {
                    // failed to save data
                    balanceCallback.onError(ActivationError.FAILED_TO_SAVE_DATA);
                }
            } else {
                // failed to read data
                balanceCallback.onError(ActivationError.FAILED_TO_READ_DATA);
            }
        } catch (final Exception e) {
            logger.log(TAG, 4, "checkDCBalance() hit an exception in execution");
            logger.logException(TAG, "Exception: ", e);
            balanceCallback.onError(ActivationError.ERROR);
        }
    }

    /**
     * Maps debit card server codes to ActivationError by exact string match, so "01" and "1"
     * differ; any unlisted code, e.g. "7", becomes SERVER_ERROR. Switching on a null string throws
     * NullPointerException.
     */
    private static ActivationError toResultCode(String errorCode) {
        switch(errorCode) {
            case "100":
                return ActivationError.DC_100_SYSTEM_ERROR;
            case "101":
                return ActivationError.DC_101_INVALID_IB_KEY;
            case "102":
                return ActivationError.DC_102_INVALID_PRN;
            case "103":
                return ActivationError.DC_103_INVALID_HMAC;
            case "01":
                return ActivationError.DC_01_INSUFFCIENT_FUNDS;
            case "99":
                return ActivationError.DC_99_UNABLE_TO_CREDIT_CHECK;
            case "WEB_SERVER_ERROR":
                return ActivationError.SE_WEB_SERVER_ERROR;

            default:
                return ActivationError.SERVER_ERROR;
        }
    }
}
