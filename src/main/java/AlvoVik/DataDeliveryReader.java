/*
 * Runs a two-step data delivery exchange with the server for an activated app. initDataRead checks
 * activation and connectivity, runs the DATA_DELIVERY init request, then fetches a challenge and
 * message type and hands them to the listener's onParameters. The caller then passes its challenge
 * answer to completeDataRead. That method checks the server's auth_res flag and delivers the five
 * returned fields as PasswordData through onData. Both steps share the SdkContext's request URL
 * and logger, and report failures through onError.
 */
package AlvoVik;

import org.json.JSONException;
import org.json.JSONObject;

final class DataDeliveryReader {
	/**
	 * Cleared at the start of each initDataRead and set by processParameters once it passes its
	 * guard; it is not cleared again on error or success.
	 */
	private boolean inProgress = false;
	private SdkContext client;
	private ActionRequests responseParser;

	DataDeliveryReader(SdkContext client) {
		this.client = client;
		this.responseParser = new ActionRequests();
	}

	void initDataRead(boolean logEnabled, String request, AppContext listener) {
		IbKeyAccessor logger = this.client.accessor;
		this.inProgress = false;
		if (logEnabled) {
			logger.log("IBKey Data Delivery", 1, "initDataRead() called");
		}

		// Activation is checked before connectivity, so an unactivated offline app reports
		// APP_NOT_ACTIVATED.
		if (!this.client.isActivated(logEnabled, logger, this.client.keys)) {
			logger.log("IBKey Data Delivery", 4, "Error: an activated app is required.");
			listener.onError(ActivationError.APP_NOT_ACTIVATED);
		} else {
			try {
				if (logger.isOnline()) {
					this.processParameters(logEnabled, request, logger, listener);
				} else {
					logger.log("IBKey Data Delivery", 4, "No network connectivity.");
					listener.onError(ActivationError.NO_NETWORK_CONNECTIVITY);
				}
			} catch (Exception e) {
				logger.log("IBKey Data Delivery", 4, "initDataRead() hit an exception in execution");
				logger.logException("IBKey Data Delivery", "Exception: ", e);
				listener.onError(ActivationError.ERROR);
			}

		}
	}

	private void processParameters(boolean logEnabled, String request, IbKeyAccessor logger, AppContext listener) throws JSONException {
		if (logEnabled) {
			logger.log("IBKey Data Delivery", 1, "processDDParameters() called");
		}

		// A set flag makes this call return without notifying the listener.
		if (this.inProgress) {
			return;
		}

		this.inProgress = true;
		// A missing server environment stops the flow before any request, and the flag stays set.
		if (this.client.serverEnvironment == null) {
			logger.log("IBKey Data Delivery", 4, "(dataDeliver) initialize(): No Server Environment.");
			listener.onError(ActivationError.NO_SERVER_ENVIRONMENT);
		} else if (IBKeyCore.runInitRequest(logEnabled, "DATA_DELIVERY", logger, this.responseParser, this.client, listener)) {
			this.fetchSessionData(logEnabled, request, logger, listener);
		}
	}

	private void fetchSessionData(boolean logEnabled, String request, IbKeyAccessor logger, AppContext listener) throws JSONException {
		if (logEnabled) {
			logger.log("IBKey Data Delivery", 1, "getSessionData() called");
		}

		String response = this.responseParser.initDataRead(logEnabled, request, this.client.requestUrl, logger);
		if (logEnabled) {
			logger.log("IBKey Data Delivery", 2, "(dataDelivery) initDataReadResponse: " + response);
		}

		if (this.client.isErrorResponse(response)) {
			// NO_MSG_FOUND gets its own error and is not logged as a failure; every other code
			// goes through SdkContext.toActivationError.
			if (this.client.extractErrorCode(response).equals("NO_MSG_FOUND")) {
				listener.onError(ActivationError.NO_DATA_DELIVERY_MSG_FOUND);
				return;
			}

			ActivationError error = SdkContext.toActivationError(this.client.extractErrorCode(response));
			logger.log("IBKey Data Delivery", 4, "(data delivery) initDataReadResponse: " + response);
			listener.onError(error);
		} else {
			JSONObject responseJson = new JSONObject(response);
			// All spaces are removed from the challenge, so "12 34 56" reaches the listener as
			// "123456".
			String challenge = responseJson.getString("challenge").replaceAll(" ", "");
			logger.log("IBKey Data Delivery", 2, "Data Delivery parameter fetch succeeded: " + responseJson);
			listener.onParameters(challenge, responseJson.getString("msg_type"));
		}
	}

	/**
	 * Second step: sends the caller's challenge answer and turns the reply into PasswordData or an
	 * error.
	 */
	void completeDataRead(boolean logEnabled, String challengeResponse, ChartPaintData listener) {
		IbKeyAccessor logger = this.client.accessor;

		try {
			if (logEnabled) {
				logger.log("IBKey Data Delivery", 1, "completeDataRead() called");
			}

			String response = this.responseParser.completeDataRead(logEnabled, challengeResponse, this.client.requestUrl, logger);
			// Parsed before the error check, so a reply that is not a JSON object throws and is
			// reported as ERROR.
			JSONObject responseJson = new JSONObject(response);
			if (logEnabled) {
				// Copy so that value_2 can be masked in the log only
				JSONObject loggedJson = new JSONObject(responseJson.toString());
				if (loggedJson.has("value_2")) {
					loggedJson.put("value_2", logger.getServerUrl(loggedJson.getString("value_2")));
				}

				logger.log("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + loggedJson);
			}

			if (this.client.isErrorResponse(response)) {
				if (this.client.extractErrorCode(response).equals("NO_MSG_FOUND")) {
					listener.onError(ActivationError.NO_DATA_DELIVERY_MSG_FOUND);
					return;
				}

				ActivationError error = SdkContext.toActivationError(this.client.extractErrorCode(response));
				// On the error path the masked reply is logged even when logEnabled is false.
				JSONObject loggedJson = new JSONObject(responseJson.toString());
				if (loggedJson.has("value_2")) {
					loggedJson.put("value_2", logger.getServerUrl(loggedJson.getString("value_2")));
				}

				logger.log("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + loggedJson);
				listener.onError(error);
				return;
			}

			// A non-error reply with auth_res false means the answer was rejected; a missing
			// auth_res throws and becomes ERROR.
			if (!responseJson.getBoolean("auth_res")) {
				listener.onError(ActivationError.INVALID_CHALLENGE_RESPONSE);
				return;
			}

			// Each of the five fields is required; getString throws on a missing key, which the
			// catch reports as ERROR.
			String msgType = responseJson.getString("msg_type");
			String nameCode1 = responseJson.getString("name_cd_1");
			String value1 = responseJson.getString("value_1");
			String nameCode2 = responseJson.getString("name_cd_2");
			String value2 = responseJson.getString("value_2");
			// PasswordData takes both name codes before both values, unlike the order in which the
			// fields are read.
			PasswordData data = new PasswordData(msgType, nameCode1, nameCode2, value1, value2);
			logger.log("IBKey Data Delivery", 2, "Data delivery succeeded for msg_type: " + msgType);
			listener.onData(data);
		} catch (Exception e) {
			logger.log("IBKey Data Delivery", 4, "completeDataRead() hit an exception in execution");
			logger.logException("IBKey Data Delivery", "Exception: ", e);
			listener.onError(ActivationError.ERROR);
		}

	}

	/**
	 * Always throws, so instances cannot be cloned.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
