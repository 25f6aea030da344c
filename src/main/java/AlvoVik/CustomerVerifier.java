/*
 * Verifies a customer against the server using a signature computed from the device's stored keys.
 * custVerify first checks that the UUID is unchanged and that the app is activated. It then reads
 * the stored key record, signs the three input parts plus the stored counter, and writes the key
 * fields back. After that it checks the network and runs the init request, and sendVerification
 * posts the result. Each outcome reaches the listener once, as onResult or as an onError code, and
 * toVerifyError maps server codes to errors.
 */
package AlvoVik;

import org.json.JSONObject;

class CustomerVerifier {
	/**
	 * Reused across calls on the same instance; each verification overwrites its ocraKey, serialNo
	 * and counter entries before they are read back and saved.
	 */
	private JSONObject verifyData = new JSONObject();
	private SdkContext client;
	private ActionRequests responseParser;

	CustomerVerifier(SdkContext client) {
		this.client = client;
		this.responseParser = new ActionRequests();
	}

	void custVerify(boolean logEnabled, boolean verifyOption, String userName, String uuid, String part1, String part2, String part3, BooleanResultListener listener) {
		IbKeyAccessor logger = this.client.accessor;
		ActivationKeys keys = this.client.keys;
		PreferenceStore predicate = this.client.preferences;

		try {
			if (logEnabled) {
				logger.log("IBKey Customer Verify", 1, "custVerify() called");
			}

			// On a false result from either check this method returns without reporting anything
			// itself.
			if (!IBKeyCore.checkUuidUnchangedWithCallback(logEnabled, uuid, logger, this.client, predicate, listener) || !IBKeyCore.checkAppActivated(logEnabled, logger, this.client, keys, listener)) {
				return;
			}

			// Only the hashed UUID is sent to the server; the raw uuid is still used to read and
			// save the local keys.
			String hashedUuid = ActivationStorage.hashData("SHA-1", uuid);
			JSONObject keyData = KeySaver.readKeys(logEnabled, userName, uuid, keys, predicate, logger);
			// A null key record falls through to FAILED_TO_READ_DATA below.
			if (keyData != null) {
				this.verifyData.put("ocraKey", keyData.get("ocraKey"));
				this.verifyData.put("serialNo", keyData.get("serialNo"));
				String serialNo = this.verifyData.getString("serialNo");
				this.verifyData.put("counter", keyData.get("counter"));
				String ocraKey = this.verifyData.getString("ocraKey");
				// The signed text is the three parts and the stored counter joined by colons, e.g.
				// parts "12", "34", "56" with counter "7" give "12:34:56:7" before
				// stripLeadingZeroChars runs.
				String message = part1 + ":" + part2 + ":" + part3 + ":" + this.verifyData.getString("counter");
				message = SrpProtocolUtil.stripLeadingZeroChars(message);
				// The ocraKey is decoded and passed through deriveKey, and that result keys the
				// HMAC-SHA256 whose hex form becomes the signature.
				byte[] decodedKey = IbtkCalculator.decodeKey(ocraKey);
				byte[] derivedKey = IbtkCalculator.deriveKey(decodedKey);
				String signature = IbtkCalculator.toHex(SrpProtocolUtil.hmacSha256(derivedKey, message.getBytes()));
				// Keys are saved before any network step, so a failed save ends the call with
				// FAILED_TO_SAVE_DATA and nothing is sent.
				if (KeySaver.saveKeys(logEnabled, userName, uuid, this.verifyData, keys, predicate, logger)) {
					if (logEnabled) {
						logger.log("IBKey Customer Verify", 1, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");
					}

					// Failures from here on, including those inside sendVerification, are caught
					// here and reported as ERROR.
					try {
						if (!IBKeyCore.checkNetwork(logger, listener)) {
							return;
						}

						if (!IBKeyCore.runInitRequest(logEnabled, "CUST_VERIFY", logger, this.responseParser, this.client, listener)) {
							return;
						}

						this.sendVerification(logEnabled, verifyOption, hashedUuid, serialNo, part1, part2, part3, signature, logger, listener);
					} catch (Exception e) {
						logger.log("IBKey Customer Verify", 4, "custVerify()'s inner method hit an exception in execution");
						logger.logException("IBKey Customer Verify", "Exception: ", e);
						listener.onError(ActivationError.ERROR);
					}
				} else {
					listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
				}

				// Return so that a record that was read never also reports FAILED_TO_READ_DATA.
				return;
			}

			listener.onError(ActivationError.FAILED_TO_READ_DATA);
		} catch (Exception e) {
			logger.log("IBKey Customer Verify", 4, "custVerify() hit an exception in execution");
			logger.logException("IBKey Customer Verify", "Exception: ", e);
			listener.onError(ActivationError.ERROR);
		}

	}

	private void sendVerification(boolean logEnabled, boolean verifyOption, String hashedUuid, String serialNo, String part1, String part2, String part3, String signature, IbKeyAccessor logger, BooleanResultListener listener) {
		if (logEnabled) {
			logger.log("IBKey Customer Verify", 1, "verifyCustomerIdentity() called");
		}

		// The response body comes back synchronously, and its error check picks between the two
		// listener paths.
		String response = this.responseParser.validateCustomer(logEnabled, verifyOption, hashedUuid, serialNo, part1, part2, part3, signature, this.client.requestUrl, logger);
		if (logEnabled) {
			logger.log("IBKey Customer Verify", 2, "httpVerifyCustomerResponse: " + response);
		}

		if (this.client.isErrorResponse(response)) {
			ActivationError error = toVerifyError(this.client.extractErrorCode(response));
			logger.log("IBKey Customer Verify", 4, "httpVerifyCustomerResponse: " + response);
			listener.onError(error);
		} else {
			logger.log("IBKey Customer Verify", 2, "Customer Verification Succeeded: " + response);
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a null or
			// any other RESULT value reports false rather than an error.
			String result = ActionRequests.getJsonValue(response, "RESULT", logger);
			listener.onResult(Boolean.parseBoolean(result));
		}
	}

	/**
	 * Maps the server's error code to a verification error, e.g. "103" gives CV_103_HMAC_FAILED
	 * while "102" or any unlisted code gives SERVER_ERROR; a null code would make the string
	 * switch throw.
	 */
	private static ActivationError toVerifyError(String errorCode) {
		ActivationError error;
		switch (errorCode) {
			case "100":
				error = ActivationError.CV_100_SERVER_EXCEPTION;
				break;
			case "101":
				error = ActivationError.CV_101_INVALID_IB_KEY;
				break;
			case "103":
				error = ActivationError.CV_103_HMAC_FAILED;
				break;
			case "WEB_SERVER_ERROR":
				error = ActivationError.SE_WEB_SERVER_ERROR;
				break;
			default:
				error = ActivationError.SERVER_ERROR;
		}

		return error;
	}
}
