/*
 * Runs a device recovery against a server in two phases, with every result delivered through
 * listener callbacks. Phase one starts with startRecovery or startUuidRecovery. They run
 * precondition checks, optionally report the jailbreak state, and confirm the phone is enabled.
 * Then comes an SRP login (send A, receive B and salt, send M1, verify M2), and finally a request
 * that starts token delivery. Phase two, validateRecovery, validates the SMS code and fetches OCRA
 * and RSA parameters. It derives an OCRA response from the SRP session key K, sends RSA-encrypted
 * values and saves the resulting keys. Phase two reads K from srpSession, so phase one must have
 * completed an SRP login on the same instance first.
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

final class RecoveryFlow {

  /**
   * Holds SRP parameters and everything derived from them (secret, A, B, salt, K, M1, M2);
   * srpInitRecovery fills it and constructChallengeResponseRecovery later reads its K, so it
   * carries state from phase one into phase two.
   */
  private SrpSession srpSession;
  /**
   * Accumulates server values across phase two: startOcraInitializationRecovery stores algo, RSA
   * key and challenge, constructChallengeResponseRecovery adds ocraKey and counter,
   * completeRecovery adds the results, and the whole object is then handed to KeySaver.saveKeys;
   * each put overwrites the previous run's value.
   */
  private JSONObject recoveryParams = new JSONObject();
  /**
   * Counts SRP init attempts after a parameter mismatch; both start methods reset it to 0 and
   * srpInitRecovery stops at 5.
   */
  private int retryCount = 0;
  private SdkContext client;
  private ActionRequests responseParser;

  RecoveryFlow(SdkContext client) {
    this.client = client;
    responseParser = new ActionRequests();
  }

  /**
   * Reports through listener.onResult(hasDynamicAuthenticator, fromStandalone) after the UUID
   * check, the network check and a CHECK_REGISTERED init request; when a check returns false this
   * method returns without calling the listener itself.
   */
  void checkRecoveryEligibility(
      boolean debugEnabled,
      String serialNumber,
      RecoveryEligibilityListener listener) {
    IbKeyAccessor logger = client.accessor;
    PreferenceStore prefStore = client.preferences;
    try {
      if (debugEnabled) {
        logger.log("IBKey Recovery", 1, "checkRecoveryEligibility () called");
      }
      if (!IBKeyCore.checkUuidUnchangedWithCallback(debugEnabled, serialNumber, logger, client, prefStore, listener)) {
        return;
      }
      if (!IBKeyCore.checkNetwork(logger, listener)) {
        return;
      }
      String eligibilityResponse;
      if (!IBKeyCore.runInitRequest(debugEnabled, "CHECK_REGISTERED", logger, responseParser, client, listener)) {
        return;
      }
      // Perform http request to perform eligibility check
      String hashedSerialNumber = ActivationStorage.hashData("SHA-1", serialNumber);
      eligibilityResponse = responseParser.isPhoneCurrentlyEnabled(
          debugEnabled, hashedSerialNumber, client.requestUrl, logger);
      if (debugEnabled) {
        logger.log("IBKey Recovery", 2, "phoneEnabledResponse: " + eligibilityResponse);
      }
      // Error responses are mapped to an ActivationError through the server's error code and end
      // the flow; the same pattern recurs after every request below.
      if (client.isErrorResponse(eligibilityResponse)) {
        ActivationError error = SdkContext.toActivationError(client.extractErrorCode(eligibilityResponse));
        if (debugEnabled) {
          logger.log("IBKey Recovery", 4, "(recovery) phoneEnabledResponse: "
              + eligibilityResponse);
        }
        listener.onError(error);
        return;
      }
      // A missing key counts as false, e.g. a response of only {"HAS_DYNAMIC_AUTHENTICATOR":true}
      // yields onResult(true, false); a value that is not a boolean makes getBoolean throw and
      // ends in the catch below.
      JSONObject jsonResult = new JSONObject(eligibilityResponse);
      listener.onResult(jsonResult.has("HAS_DYNAMIC_AUTHENTICATOR")
          && jsonResult.getBoolean("HAS_DYNAMIC_AUTHENTICATOR"),
          jsonResult.has("FROM_STANDALONE") && jsonResult.getBoolean("FROM_STANDALONE")
      );
    } catch (Exception e) {
      logger.log("IBKey Recovery", 4, "checkRecoveryEligibility() hit an exception in execution");
      logger.logException("IBKey Recovery", "Exception: ", e);
      listener.onError(ActivationError.ERROR);
    }


  }

  /**
   * Starts recovery flow.
   */
  void startRecovery(
      boolean debugEnabled,
      boolean verboseEnabled,
      String serialNumber,
      String uuid,
      String password,
      ServerEnvironment server,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      ActivationKeys activationKeys,
      BooleanResultListener listener) {
    // Steps run in a fixed order: UUID check, network check, server check, session setup, retry
    // reset, RECOVERY init request, then the jailbreak branch; each failing step reports and stops
    // before the next.
    try {
      if (debugEnabled) {
        logger.log("IBKey Recovery", 1, "recoveryInitialize() called");
      }

      if (!IBKeyCore.checkUuidUnchangedWithCallback(debugEnabled, password, logger, client, prefStore, listener)) {
        return;
      }
      if (!IBKeyCore.checkNetwork(logger, listener)) {
        return;
      }

      if (server == null) {
        logger.log("IBKey Recovery", 4, "initialize(): No Server Environment.");
        listener.onError(ActivationError.NO_SERVER_ENVIRONMENT);
        return;
      } else {
        // An existing session is kept only when it already has a non-empty hash, so parameters
        // adopted from the server in an earlier mismatch retry survive; otherwise a session with
        // default parameters is created.
        if (srpSession == null || !IBKeyCore.isNotEmpty(srpSession.getHash())) {
          srpSession = new SrpSession(logger);
        }
      }
      // Gives each recovery attempt a fresh budget of SRP init retries.
      retryCount = 0;
      if (!IBKeyCore.runInitRequest(debugEnabled, "RECOVERY",
          logger, responseParser, client, listener)) {
        return;
      }
      // Jailbroken devices first report that state through sendSecurityFeature (with an empty
      // security key); other devices go straight to the phone-enabled check.
      if (client.jailbroken) {
        sendSecurityFeature(
            debugEnabled,
            verboseEnabled,
            serialNumber,
            uuid,
            "",
            password,
            false,
            logger,
            prefStore,
            listener
        );
      } else {
        // Only this branch hashes here because sendSecurityFeature computes the same SHA-1 hash
        // itself.
        final String passwordHash = ActivationStorage.hashData("SHA-1", password);
        checkPhoneEnabled(
            debugEnabled,
            verboseEnabled,
            serialNumber,
            uuid,
            passwordHash,
            password,
            false,
            logger,
            prefStore,
            listener
        );
      }
    } catch (Exception e) {
      logger.log("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
      logger.logException("IBKey Recovery", "Exception: ", e);
      listener.onError(ActivationError.ERROR);
    }
  }


  /**
   * Starts UUID Recovery flow.
   */
  void startUuidRecovery(
      boolean debugEnabled,
      boolean verboseEnabled,
      String serialNumber,
      String uuid,
      String password,
      ServerEnvironment server,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      BooleanResultListener listener) {
    // Same chain as startRecovery except that the server check comes before the network check and
    // there is no UUID-unchanged check. The init action is UUID_CHANGED, and uuidChanged is true,
    // so after SRP the flow continues in askSmsTokenUuidChanged instead of askSmsToken.
    try {
      if (debugEnabled) {
        logger.log("IBKey Recovery", 1, "startUUIDRecovery() called");
      }
      if (server == null) {
        logger.log("IBKey Recovery", 4, "initialize(): No Server Environment.");
        listener.onError(ActivationError.NO_SERVER_ENVIRONMENT);
        return;
      }
      if (!IBKeyCore.checkNetwork(logger, listener)) {
        return;
      }
      if (srpSession == null || !IBKeyCore.isNotEmpty(srpSession.getHash())) {
        srpSession = new SrpSession(logger);
      }
      // Resets the retry budget that srpInitRecovery consumes.
      retryCount = 0;
      if (!IBKeyCore.runInitRequest(debugEnabled, "UUID_CHANGED", logger,
          responseParser, client, listener)) {
        return;
      }
      if (client.jailbroken) {
        sendSecurityFeature(debugEnabled, verboseEnabled, serialNumber,
            uuid, "", password, true, logger, prefStore, listener);
      } else {
        final String passwordHash = ActivationStorage.hashData("SHA-1", password);
        checkPhoneEnabled(debugEnabled, verboseEnabled, serialNumber,
            uuid, passwordHash, password, true, logger, prefStore, listener);
      }
    } catch (Exception e) {
      logger.log("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
      logger.logException("IBKey Recovery", "Exception: ", e);
      listener.onError(ActivationError.ERROR);
    }
  }

  /**
   * Send security feature during recovery flow.
   */
  private void sendSecurityFeature(
      boolean debugEnabled,
      boolean verboseEnabled,
      String serialNumber,
      String uuid,
      String securityKey,
      String password,
      boolean uuidChanged,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      BooleanResultListener listener)
      throws InterruptedException, JSONException {
    // Repeats the UUID-unchanged check before sending anything, since both start methods reach
    // this point after other requests have run.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "sendSecurityFeature() called");
    }
    if (!IBKeyCore.checkUuidUnchangedWithCallback(debugEnabled, password, logger, client, prefStore, listener)) {
      return;
    }
    String recoverResponse;
    final String passwordHash = ActivationStorage.hashData("SHA-1", password);
    // The jailbreak flag is checked again here; when it is not set the report is skipped and the
    // flow continues exactly as the non-jailbroken path would.
    if (!client.jailbroken) {
      logger.log("IBKey Recovery", 2,
          "Phone not jailbroken, skipping sendSecurityFeature and calling checkPhoneEnabled()");
      checkPhoneEnabled(debugEnabled, verboseEnabled, serialNumber, uuid,
          passwordHash, password, uuidChanged, logger, prefStore, listener);
      return;
    }
    // Records the second factor with the hashed password and the given security key; both callers
    // pass an empty key.
    recoverResponse = responseParser.recordSecondFactor(
        debugEnabled,
        SdkContext.debugLogging,
        passwordHash,
        securityKey,
        "T",
        client.requestUrl,
        logger
    );

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "recordSecurityFeatureResponse: " + recoverResponse);
    }
    if (client.isErrorResponse(recoverResponse)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(recoverResponse));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) recordSecurityFeatureResponse: "
            + recoverResponse);
      }
      listener.onError(error);
      return;
    }
    // A true RESULT is only logged; whatever the server reports, the flow continues to
    // checkPhoneEnabled.
    JSONObject json = new JSONObject(recoverResponse);
    if (json.has("RESULT") && Boolean.parseBoolean(json.getString("RESULT"))) {
      logger.log(
          "IBKey Recovery",
          4,
          "sendSecurityFeature(): Server reported that the app is jailbroken."
              + " This is not a breaking error"
      );
    }
    checkPhoneEnabled(debugEnabled, verboseEnabled, serialNumber, uuid,
        passwordHash, password, uuidChanged, logger, prefStore, listener);
  }

  /**
   * Checks with the server that the phone is enabled, then runs the SRP login.
   */
  private void checkPhoneEnabled(
      final boolean debugEnabled,
      boolean verboseEnabled,
      String serialNumber,
      final String uuid,
      String passwordHash,
      final String password,
      final boolean uuidChanged,
      final IbKeyAccessor logger,
      final PreferenceStore prefStore,
      final BooleanResultListener listener) throws InterruptedException {
    // Confirms the phone is enabled using the password hash, then hands off to the SRP login whose
    // outcome decides the next step.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "checkPhoneEnabled() called");
    }
    // The server only ever sees the hashed password in this request.
    String phoneEnabledResponse = responseParser.checkPhoneEnabled(
        debugEnabled, passwordHash, client.requestUrl, logger);

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "checkPhoneEnabledResponse: " + phoneEnabledResponse);
    }
    if (client.isErrorResponse(phoneEnabledResponse)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(phoneEnabledResponse));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) checkPhoneEnabledResponse: "
            + phoneEnabledResponse);
      }
      listener.onError(error);
      return;
    }
    // SRP runs with the serial number as username and the uuid argument in the password position;
    // the anonymous listener below turns a successful login into the token request.
    srpInitRecovery(debugEnabled, verboseEnabled, serialNumber, uuid, logger,
        new BooleanResultListener() {
          @Override
          public void onResult(boolean result) {
            // The boolean from SRP is ignored because srpCompleteRecovery reports success only as
            // true; the uuidChanged flag alone picks the next request.
            try {
              if (uuidChanged) {
                askSmsTokenUuidChanged(debugEnabled, password, logger, prefStore, listener);
              } else {
                askSmsToken(debugEnabled, logger, listener);
              }
            } catch (Exception e) {
              // Exceptions thrown inside the callback cannot reach the caller's catch block, so
              // they are caught and reported here.
              logger.log("IBKey Recovery", 4, "checkPhoneEnabled()'s inner function " +
                  " hit an exception in execution");
              logger.logException("IBKey Recovery", "Exception: ", e);
              listener.onError(ActivationError.ERROR);
            }
          }

          @Override
          public void onError(ActivationError error) {
            // Any specific SRP error, such as M1_REJECTED or MAX_LOGINS_REACHED, reaches the outer
            // listener only as the generic ERROR.
            logger.log("IBKey Recovery", 4, "checkPhoneEnabled(): " +
                "inner function, fail: " + error);
            listener.onError(ActivationError.ERROR);
          }
        }
    );
  }

  /**
   * Special branch of the recovery flow after a UUID change: asks the server
   * to recover and saves the new state locally.
   */
  private void askSmsTokenUuidChanged(
      boolean debugEnabled,
      String uuid,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      BooleanResultListener listener) {

    // Requests recovery authorisation and, on success, replaces the locally stored UUID value with
    // the one passed in as uuid before reporting true.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "askSMSTokenUUIDChanged() called");
    }
    // Send request to server for token
    String response = responseParser.initRecoverAuth(debugEnabled, client.requestUrl, logger);

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "initRecoverUUIDResponse: "
          + response);
    }
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) initRecoverUUIDResponse: "
            + response);
      }
      listener.onError(error);
      return;
    }
    // The old HASHED_1_UUID entry is removed before KeySaver stores the new value, and both happen
    // only after the server accepted the request.
    prefStore.remove("HASHED_1_UUID");
    KeySaver.savePhoneAuthHuuid(debugEnabled, uuid, prefStore, logger);
    listener.onResult(true);
  }

  /**
   * Asks the server to start the data loss recovery, which sends the token via sms.
   */
  private void askSmsToken(
      boolean debugEnabled,
      IbKeyAccessor logger,
      BooleanResultListener listener) throws JSONException {
    // Asks the server to start data-loss recovery; success here means the server has begun sending
    // the SMS token that validateRecovery later checks.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "askSMSToken() called");
    }
    // Send request to server for token
    String response = responseParser.initRecoverAuthDataLoss(
        debugEnabled, client.requestUrl, logger);

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "initRecoverDataLossResponse: "
          + response);
    }
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) initRecoverDataLossResponse: "
            + response);
      }
      listener.onError(error);
      return;
    }
    // Check for boolean result
    JSONObject json = new JSONObject(response);
    // Only an explicit false fails: {"RESULT":"false"} yields INIT_RECOVER_DATA_AUTH_LOSS_FALSE,
    // while a response without RESULT, or with "true" in any letter case, falls through to
    // success.
    if (json.has("RESULT") && !Boolean.parseBoolean(json.getString("RESULT"))) {
      logger.log("IBKey Recovery", 4, "askSMSToken(): Server reported"
          + " INIT_RECOVER_AUTH_DATA_LOSS is false.");
      listener.onError(ActivationError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
      return;
    }
    listener.onResult(true);
  }

  /**
   * Finally sends rsa encrypted values to the server to activate the phone
   * for two-factor authentication.
   */
  private void completeRecovery(
      boolean debugEnabled,
      String ocraResponse,
      String password,
      String serialNumber,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      ActivationKeys activationKeys,
      BooleanResultListener listener)
      throws InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException,
      JSONException {
    // Encrypts the serial number and the password with the RSA modulus and exponent stored by
    // startOcraInitializationRecovery. It sends them with the OCRA response and device details,
    // then decides from RESULT and ACTIVATION_RESULT whether to save keys.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "sendRecoveryChallengeResponse() called");
    }
    // Modulus and exponent arrive as hex strings and are parsed with radix 16, e.g. "10001"
    // becomes 65537; both values are encrypted with the same key.
    final String encSerialNo = SrpProtocolUtil.rsaEncryptHex(
        serialNumber,
        new BigInteger(recoveryParams.getString("modulus"), 16),
        new BigInteger(recoveryParams.getString("exponent"), 16)
    );
    final String encKey = SrpProtocolUtil.rsaEncryptHex(
        password,
        new BigInteger(recoveryParams.getString("modulus"), 16),
        new BigInteger(recoveryParams.getString("exponent"), 16)
    );
    String response = responseParser.completeRecoverAuth(
        debugEnabled,
        ocraResponse,
        encKey,
        encSerialNo,
        client.platform,
        client.language,
        client.country,
        client.deviceSerial,
        client.deviceModel,
        client.requestUrl,
        logger
    );

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "completeRecovery: " + response);
    }
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) completeRecoveryResponse: "
            + response);
      }
      listener.onError(error);
      return;
    }
    // The response fields are copied into recoveryParams under the names KeySaver.saveKeys reads
    // from that object.
    recoveryParams.put("activation_result", ActionRequests.getJsonValue(response, "ACTIVATION_RESULT", logger));
    recoveryParams.put("RESULT", ActionRequests.getJsonValue(response, "RESULT", logger));
    recoveryParams.put("serialNo", ActionRequests.getJsonValue(response, "SERIAL_NO", logger));

    // Server reported activation failure.
    if (Boolean.parseBoolean(recoveryParams.getString("RESULT"))
        && !Boolean.parseBoolean(recoveryParams.getString("activation_result"))) {
      logger.log("IBKey Recovery", 3, "sendChallengeResponse() could not activate, try again later");
      listener.onError(ActivationError.ACTIVATION_FAILED);
      return;
    }
    if (!Boolean.parseBoolean(recoveryParams.getString("RESULT"))) {
      logger.log("IBKey Recovery", 3, "sendChallengeResponse() calculation failed");
      listener.onError(ActivationError.ACTIVATION_FAILED_OCRA);
      return;
    }
    // The listener hears success only once the keys are stored; a failed save is reported as
    // FAILED_TO_SAVE_DATA.
    if (KeySaver.saveKeys(debugEnabled, password, serialNumber, recoveryParams, activationKeys, prefStore, logger)) {
      logger.log("IBKey Recovery", 2, "keys saved.");
      listener.onResult(true);
    } else {
      listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
    }
  }

  /**
   * First step of the srp protocol. We send A to the server and receive
   * B and the salt, retrying with the server's parameters if they differ from ours.
   */
  private void srpInitRecovery(
      boolean debugEnabled,
      boolean verboseEnabled,
      String serialNumber,
      String password,
      IbKeyAccessor logger,
      BooleanResultListener listener)
      throws InterruptedException {
    // Generates a new client secret and public value A and sends A with the username. When the
    // server answers with different hash, N, g or proto, it adopts those values and calls itself
    // again. Otherwise it stores B and the salt and continues to srpCompleteRecovery.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "srpInitRecovery() called");
    }
    srpSession.setUsername(serialNumber);
    srpSession.setPassword(password);
    // A fresh 256-bit secret is drawn on every call, retries included, so A is always recomputed
    // under the current g and N.
    srpSession.setClientSecret(new BigInteger(256, new SecureRandom()));
    // A is computed by modular exponentiation from the secret, g and N, and is sent as hex.
    srpSession.setClientPublic(
        SrpProtocolUtil.modPowHex(srpSession.getClientSecret(), srpSession.getG(),
            srpSession.getN())
    );
    String response = responseParser.requestInitJsonp(
        debugEnabled,
        verboseEnabled,
        serialNumber,
        srpSession.getClientPublicHex(),
        client.authUrl,
        logger
    );

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "(recovery) httpAuthResponse: " + response);
    }
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) httpAuthResponse: " + response);
      }
      listener.onError(error);
      return;
    }
    // Exact string comparison of all four parameters; a single differing field, such as N,
    // triggers the adopt-and-retry path.
    if (!srpSession.getHash().equals(
        ActionRequests.getJsonValue(response, "hash", logger))
        || !srpSession.getN().equals(
        ActionRequests.getJsonValue(response, "N", logger))
        || !srpSession.getG().equals(
        ActionRequests.getJsonValue(response, "g", logger))
        || !srpSession.getProto().equals(
        ActionRequests.getJsonValue(response, "proto", logger))) {
      logger.log("IBKey Recovery", 2,
          "server values did not match with defaults, calling srpInit()"
              + " again for try: " + retryCount);

      // Server tells us the correct values for hash, N, g and proto, so
      // we update the values we pass to the library and try again.
      String serverHash = ActionRequests.getJsonValue(response, "hash", logger);
      // An empty hash from the server cannot be adopted, so the flow fails instead of retrying
      // with it.
      if (!IBKeyCore.isNotEmpty(serverHash)) {
        logger.log("IBKey Recovery", 4, "srpInit(): server requested unsupported hash: "
            + serverHash);
        listener.onError(ActivationError.ERROR);
        return;
      }
      srpSession.setHash(serverHash);
      srpSession.setN(ActionRequests.getJsonValue(response, "N", logger));
      srpSession.setG(ActionRequests.getJsonValue(response, "g", logger));
      srpSession.setProto(ActionRequests.getJsonValue(response, "proto", logger));
      // Trace: each mismatch increments the count and sleeps one second before the limit check.
      // With the count reset to 0 by the start methods, the fifth mismatch reaches 5 and fails, so
      // at most five init requests are sent. The sleep blocks the calling thread, and an
      // interruption propagates as InterruptedException.
      retryCount++;
      TimeUnit.SECONDS.sleep(1);
      if (retryCount >= 5) {
        logger.log("IBKey Recovery", 4, "srpInit() was called too many times."
            + " Executing callback.fail()");
        listener.onError(ActivationError.SRPINIT_LOOP_SAFEGUARD);
        return;
      }
      // The return after the recursive call keeps this frame from continuing with the mismatched
      // response.
      srpInitRecovery(debugEnabled, verboseEnabled, serialNumber, password, logger, listener);
      return;
    }

    // Cut the password down if long passwords are not enabled
    logger.log("IBKey Recovery", 2,
        "long passwords enabled: " + Boolean.parseBoolean(
            ActionRequests.getJsonValue(response, "lp", logger))
    );
    // Unless the server sets lp to true, the password is cut to its first 8 characters, e.g.
    // "abcdefghijkl" becomes "abcdefgh"; a missing lp counts as false.
    if (!Boolean.parseBoolean(ActionRequests.getJsonValue(response, "lp", logger))
        && srpSession.getPassword().length() > 8) {
      srpSession.setPassword(srpSession.getPassword().substring(
          0, 8));
    }
    // B arrives as hex and is stored as a BigInteger, while the salt stays a string.
    srpSession.setServerPublic(new BigInteger(
        ActionRequests.getJsonValue(response, "B", logger), 16));
    srpSession.setSalt(ActionRequests.getJsonValue(response, "s", logger));
    srpCompleteRecovery(debugEnabled, verboseEnabled, logger, listener);
  }

  /**
   * Second part of SRP protocol where we send M1 to server and it responds with M2
   * so we can verify it matches up with what we calculated.
   */
  private void srpCompleteRecovery(
      boolean debugEnabled, boolean verboseEnabled,
      IbKeyAccessor logger, BooleanResultListener listener) {
    // Derives K, M1 and the expected M2 from the session, sends M1 and checks the server's answer.
    // The checks run in order: max logins, then rejected M1, then proof verification.
    // onResult(true) is reached only when all of them pass.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "srpCompleteRecovery started");
    }
    // The secret and B are passed as hex strings, matching the hex form used for A.
    srpSession.setK(SrpProtocolUtil.computeK(
        srpSession.getUsername(),
        srpSession.getPassword(),
        srpSession.getClientSecret().toString(16),
        srpSession.getClientPublicHex(),
        srpSession.getSalt(),
        srpSession.getN(),
        srpSession.getG(),
        srpSession.getServerPublic().toString(16),
        srpSession.getHash()
    ));
    srpSession.setM1(SrpProtocolUtil.generateM1(
        srpSession.getUsername(),
        srpSession.getPassword(),
        srpSession.getClientSecret().toString(16),
        srpSession.getClientPublicHex(),
        srpSession.getSalt(),
        srpSession.getN(),
        srpSession.getG(),
        srpSession.getServerPublic().toString(16),
        srpSession.getHash(), logger));
    srpSession.setClientM2(SrpProtocolUtil.generateM2(
        srpSession.getClientPublicHex(),
        srpSession.getK(),
        srpSession.getM1(),
        srpSession.getHash(), logger));
    // These values are logged only when both debug and verbose logging are on.
    if (debugEnabled && verboseEnabled) {
      logger.log("IBKey Recovery", 2, "SRP username " + logger.getServerUrl(srpSession.getUsername()));
      logger.log("IBKey Recovery", 2, "SRP salt " + srpSession.getSalt());
      logger.log("IBKey Recovery", 2, "SRP a " + logger.getServerUrl(srpSession.getClientSecret().toString(16)));
      logger.log("IBKey Recovery", 2, "SRP A " + srpSession.getClientPublicHex());
      logger.log("IBKey Recovery", 2, "SRP B " + srpSession.getServerPublic().toString(16));
      logger.log("IBKey Recovery", 2, "SRP K " + logger.getServerUrl(srpSession.getK().toString()));
      logger.log("IBKey Recovery", 2, "SRP M1 " + srpSession.getM1().toString(16));
      logger.log("IBKey Recovery", 2, "SRP M2 Client " + srpSession.getClientM2().toString(16));
    }
    String response = responseParser.completeAuth(
        debugEnabled, verboseEnabled, srpSession.getM1().toString(16), client.authUrl, logger);
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) httpCompleteAuthResponse: "
            + response);
      }
      listener.onError(error);
      return;
    }

    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "(recovery) httpCompleteAuthResponse: "
          + response);
    }
    // Max logins reached
    if (ActionRequests.jsonPropExists(response, "reached_max_login", logger)
        && Boolean.parseBoolean(ActionRequests.getJsonValue(response, "reached_max_login", logger))) {
      logger.log("IBKey Recovery", 4, "Reached max login for user "
          + logger.getServerUrl(srpSession.getUsername()) + " when attempting to COMPLETEAUTH");
      listener.onError(ActivationError.MAX_LOGINS_REACHED);
      return;
    }
    // Returns "null" upon error, meaning server rejected our M1
    if (ActionRequests.jsonPropExists(response, "M2", logger)
        && ActionRequests.getJsonValue(response, "M2", logger).equalsIgnoreCase("null")) {
      logger.log("IBKey Recovery", 4, "Server rejected our M1");
      listener.onError(ActivationError.M1_REJECTED);
      return;
    }

    // Verify proof matches that of server
    String verifyProofParam = ActionRequests.getJsonValue(response, "M2", logger);
    // verifyProof recomputes the expected value from A, K and M1 instead of comparing against the
    // stored client M2, which is used here only for logging.
    if (!SrpProtocolUtil.verifyProof(
        verifyProofParam,
        srpSession.getClientPublicHex(),
        srpSession.getK(),
        srpSession.getM1(),
        srpSession.getHash(), logger)) {
      logger.log("IBKey Recovery", 4,
          "verifyM2 failed, server and client M2 do not match.");
      logger.log("IBKey Recovery", 4, "Server M2: " + verifyProofParam);

      if (debugEnabled && verboseEnabled) {
        logger.log("IBKey Recovery", 4, "Client M2: " + srpSession.getClientM2());
      }
      listener.onError(ActivationError.CLIENT_SERVER_M2_MISMATCH);
      return;
    } else {
      logger.log("IBKey Recovery", 2, "Server M2 verified successfully.");
    }
    listener.onResult(true);
  }

  /**
   * Recovery challenge response construction.
   */

  private void constructChallengeResponseRecovery(
      boolean debugEnabled,
      String password,
      String serialNumber,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      ActivationKeys activationKeys,
      BooleanResultListener listener)
      throws InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException,
      JSONException {
    // Builds the OCRA inputs from the server challenge, a digest of the password and a key derived
    // from the SRP session key K. It resets the counter, computes the response and hands it to
    // completeRecovery. K must come from an SRP login completed earlier on this instance.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "constructChallengeResponseRecovery() called");
    }
    String challenge = recoveryParams.getString("challenge");
    // The challenge arrives as a decimal string and is converted to hex, e.g. "255" becomes the
    // hex form of 255.
    String baseConverted = SrpProtocolUtil.decimalToHex(challenge);
    String pp = SrpProtocolUtil.digestStrings(recoveryParams.getString("hashAlgo"),
        new String[]{password}).toUpperCase();
    // This string form of K's bytes feeds only the debug log below.
    String challengeByte = new String(srpSession.getK().toByteArray());
    String[] kkArr = new String[]{challengeByte};
    // The challenge variable is reused to hold the hex digest of K's bytes. BigInteger.toByteArray
    // is two's-complement, so a K with its top bit set gains a leading zero byte.
    challenge = SrpProtocolUtil.digestBytesHex(recoveryParams.getString("hashAlgo"),
        new byte[][]{srpSession.getK().toByteArray()});
    // The OCRA key is the digest of the hashed-K hex string's bytes followed by the serial
    // number's bytes, both in the platform default charset.
    recoveryParams.put("ocraKey", SrpProtocolUtil.digestBytesHex(recoveryParams.getString("hashAlgo"),
        new byte[][]{challenge.getBytes(), serialNumber.getBytes()}));
    // Start counter over for this OCRA activation
    recoveryParams.put("counter", 1);
    if (SdkContext.debugLogging) {
      logger.log("IBKey Recovery", 2, "hexToBytesK: " + logger.getServerUrl(kkArr[0]));
      logger.log("IBKey Recovery", 2, "hashedSK: " + logger.getServerUrl(challenge));
      logger.log("IBKey Recovery", 2, "ocraKey: " + logger.getServerUrl(recoveryParams.getString("ocraKey")));
    }
    // The algorithm, key, hex counter, hex challenge and password digest are passed in; the last
    // two arguments are null.
    String ocraResponse = OcraCalculator.calculate(
        recoveryParams.getString("algo"),
        recoveryParams.getString("ocraKey"),
        Integer.toHexString(recoveryParams.getInt("counter")),
        baseConverted, pp, null, null
    );

    if (SdkContext.debugLogging) {
      logger.log("IBKey Recovery", 2, "Generated OCRA response: "
          + ocraResponse);
    }
    completeRecovery(debugEnabled, ocraResponse, password, serialNumber, logger, prefStore, activationKeys, listener);
  }

  /**
   * Requests the OCRA parameters from the server and continues with
   * the challenge response.
   */
  private void startOcraInitializationRecovery(
      boolean debugEnabled,
      String password,
      String serialNumber,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      ActivationKeys activationKeys,
      BooleanResultListener listener)
      throws InvalidKeyException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException,
      JSONException {
    // Fetches the parameters that the OCRA and RSA steps read from recoveryParams; it must run
    // before constructChallengeResponseRecovery and completeRecovery.
    if (debugEnabled) {
      logger.log("IBKey Recovery", 1, "startOcraInitializationRecovery() called");
    }
    String response = responseParser.getParams(debugEnabled, client.requestUrl, logger);
    if (debugEnabled) {
      logger.log("IBKey Recovery", 2, "startOcraInitializationRecovery Response: "
          + response);
    }
    if (client.isErrorResponse(response)) {
      ActivationError error = SdkContext.toActivationError(client.extractErrorCode(response));
      if (debugEnabled) {
        logger.log("IBKey Recovery", 4, "(recovery) ocraInitializationResponse: "
            + response);
      }
      listener.onError(error);
      return;
    }
    recoveryParams.put("algo", ActionRequests.getJsonValue(response, "ALGO", logger));
    recoveryParams.put("exponent", ActionRequests.getJsonValue(response, "EXPONENT", logger));
    recoveryParams.put("modulus", ActionRequests.getJsonValue(response, "MODULUS", logger));
    recoveryParams.put("hashAlgo", ActionRequests.getJsonValue(response, "HASH_ALGO", logger));
    // Spaces are stripped from the challenge, e.g. "123 456" becomes "123456", before its
    // decimal-to-hex conversion.
    recoveryParams.put("challenge", ActionRequests.getJsonValue(response, "CHALLENGE", logger).replace(" ", ""));
    if (debugEnabled && SdkContext.debugLogging) {
      logger.log("IBKey Recovery", 2, "ocra.exponent: "
          + recoveryParams.getString("exponent"));
      logger.log("IBKey Recovery", 2, "ocra.modulus: "
          + recoveryParams.getString("modulus"));
    }
    // Verify that a value was actually given for exponent and modulus
    if (recoveryParams.getString("modulus") == null
        || recoveryParams.getString("modulus").isEmpty()
        || recoveryParams.getString("exponent") == null
        || recoveryParams.getString("exponent").isEmpty()) {
      logger.log("IBKey Recovery", 4,
          "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
      listener.onError(ActivationError.MISSING_MODULUS_OR_EXPONENT);
      return;
    }
    constructChallengeResponseRecovery(debugEnabled, password, serialNumber, logger,
        prefStore, activationKeys, listener);
  }

  /**
   * First activation message is sent to server and then if the sms was
   * validated we can continue with the activation flow for two-factor authentication.
   *
   * @see RecoveryFlow#startOcraInitializationRecovery(boolean, String, String, IbKeyAccessor, PreferenceStore, ActivationKeys, BooleanResultListener)
   */
  void validateRecovery(
      boolean debugEnabled,
      String password,
      String serialNumber,
      String smsCode,
      IbKeyAccessor logger,
      PreferenceStore prefStore,
      ActivationKeys activationKeys,
      BooleanResultListener listener) {
    // Entry point of phase two. It validates the SMS code, then runs OCRA initialisation,
    // challenge response and completion in sequence. An exception in any of those steps, for
    // instance from JSON access or the crypto calls, ends in the catch below as ERROR.
    try {
      if (debugEnabled) {
        logger.log("IBKey Recovery", 1, "validateRecovery() called");
      }
      String validationResponse = responseParser.validateAccessCode(
          debugEnabled, smsCode, client.requestUrl, logger);
      if (debugEnabled) {
        logger.log("IBKey Recovery", 2,
            "activation code validation response: " + validationResponse);
      }
      if (client.isErrorResponse(validationResponse)) {
        ActivationError error = SdkContext.toActivationError(client.extractErrorCode(validationResponse));
        if (debugEnabled) {
          logger.log("IBKey Recovery", 4, "(recovery) acValidationResponse: "
              + validationResponse);
        }
        listener.onError(error);
        return;
      }
      String validated = ActionRequests.getJsonValue(validationResponse, "RESULT", logger);
      // Unlike the Boolean.parseBoolean checks elsewhere, only the exact lowercase string "true"
      // passes, so "TRUE" or a missing RESULT yields SE_SMS_NOT_VALIDATED.
      if (!"true".equals(validated)) {
        logger.log("IBKey Recovery", 3, "Activation Code is invalid");
        listener.onError(ActivationError.SE_SMS_NOT_VALIDATED);
        return;
      } else {
        logger.log("IBKey Recovery", 2, "Activation Code is valid");
      }
      startOcraInitializationRecovery(debugEnabled, password, serialNumber,
          logger, prefStore, activationKeys, listener);
    } catch (Exception e) {
      logger.log("IBKey Recovery", 4, "validateRecovery() hit an exception in execution");
      logger.logException("IBKey Recovery", "Exception: ", e);
      listener.onError(ActivationError.ERROR);
    }
  }

  /**
   * Always throws, so an instance cannot be cloned this way and its srpSession and recoveryParams
   * are never duplicated.
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
}
