package AlvoVik;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The authenticator SDK's facade and the session context of its core: one instance per
 * authenticator (live or paper) on this device. It holds what the core's flows read (server
 * environment and addresses, device data, the activation keys and settings) and runs the flows:
 * ActivationFlow registers this device for a user, AddUserFlow adds another user to it, IBKeyCore
 * answers challenges and sends the test push, ServerReporter reports the device and learns its
 * banking services, DebitCardManager and CheckScanHandler run the card and check requests; the
 * direct debit requests are run here. Calls to the server block; the app runs them on worker
 * threads.
 */
public class SdkContext {
    private static final String ACTIVATED = "IBK_APP_ACTIVATED";
    /** Host setting: the server environment's name, for example LOCAL_DEV. */
    private static final String ENVIRONMENT = "IBKEY_SERVER_ENVIRONMENT";
    /** Host setting: the authenticator server's address, in place of the environment's. */
    private static final String SERVER_URL = "IBKEY_SERVER_URL";

    private static SdkContext s_live;
    private static SdkContext s_paper;
    private static SdkContext s_current;

    /** The flows also log key material. */
    static boolean debugLogging;
    /** Whether the help request may be logged in full. */
    static final boolean helpContext = false;
    /** Whether the COMPLETE_SETUP_ADD request may be logged in full. */
    static final boolean COMPLETE_SETUP_ADD = false;
    /** Whether the PIN_CHANGE request may be logged in full. */
    static final boolean pinChangeUrl = false;

    final boolean paper;
    final IbKeyAccessor accessor;
    final PreferenceStore preferences;
    final ActivationKeys keys;
    ServerEnvironment serverEnvironment;
    /** The authenticator manager's address; INIT's answer may move it. */
    String requestUrl;
    /** The address of the login (SRP) requests. */
    String authUrl;
    /** Sent as the device's OS. */
    final String platform;
    /** Sent as the device's country code. */
    final String language;
    /** Sent as the device's carrier name. */
    final String country;
    /** Sent as the app's version. */
    final String deviceSerial;
    /** Sent as the kind of storage the keys are kept in (1: the app's private settings). */
    final int deviceModel = 1;
    /** The device is rooted: recovery reports it first (RECORD_SF). */
    final boolean jailbroken = false;
    /** The address of the pushed (seamless) authentication in progress; empty for one from mobile TWS. */
    String seamlessUrl;
    boolean seamlessMode;

    private ActivationFlow activationFlow;
    private AddUserFlow addUserFlow;
    private RecoveryFlow recoveryFlow;
    private SeamlessAuthHandler seamless;
    private DataDeliveryReader dataReader;
    private String userName;

    SdkContext(boolean paper, IbKeyAccessor accessor) {
        this.paper = paper;
        this.accessor = accessor;
        this.preferences = PreferenceStore.forInstance(paper);
        this.keys = new ActivationKeys(preferences);
        platform = accessor.getPlatform() + " " + accessor.getPlatformVersion();
        language = accessor.getLanguage();
        country = accessor.getPlatformModel();
        deviceSerial = accessor.getAppVersion();
    }

    /**
     * The live or the paper instance; the accessor is the app side that hosts it.
     */
    public static synchronized SdkContext instance(boolean paper, IbKeyAccessor accessor) {
        SdkContext sdk = paper ? s_paper : s_live;
        if (sdk == null || !sdk.preferences.isCurrent()) {
            sdk = new SdkContext(paper, accessor);
            if (paper) {
                s_paper = sdk;
            } else {
                s_live = sdk;
            }
        }
        s_current = sdk;
        return sdk;
    }

    static synchronized SdkContext current() {
        return s_current;
    }

    /** True when the instance was activated on this device. */
    public static boolean instanceExists(boolean paper, IbKeyAccessor accessor) {
        return instance(paper, accessor).isActivated();
    }

    /**
     * True when the current instance holds activation keys; with the user key enabled they are
     * bound to the registered user.
     */
    public static boolean isKeyPresent(boolean userKeyEnabled, IbKeyAccessor accessor) {
        SdkContext sdk = current() != null ? current() : instance(false, accessor);
        return sdk.isActivated() && (!userKeyEnabled || sdk.getUserId() != null);
    }

    /**
     * True when this device is registered as the user's authenticator; biometrics, when supported,
     * only replace typing the PIN.
     */
    public static boolean isRegistered(boolean biometricSupported, IbKeyAccessor accessor) {
        return isKeyPresent(false, accessor);
    }

    /**
     * Another user may be added to an activated instance, but the registered user cannot be added
     * twice.
     */
    public static boolean isAddUserAllowed(String registeredUser, String userName) {
        return registeredUser != null && (userName == null || !registeredUser.equalsIgnoreCase(userName));
    }

    /** The address that a server address's pages are relative to: up to its last '/'. */
    public static String getUrl(String url) throws MalformedURLException {
        new URL(url);
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /** The error of a server error code, by name or number; unknown codes give SERVER_ERROR. */
    static ActivationError toActivationError(String code) {
        if ("APP_NOT_CURRENTLY_ACTIVE".equals(code)) {
            return ActivationError.APP_NOT_ACTIVE;
        }
        for (ActivationError error : ActivationError.values()) {
            if (error.name().equals(code) || Integer.toString(error.getCode()).equals(code)) {
                return error;
            }
        }
        return ActivationError.SERVER_ERROR;
    }

    // ---- what the core reads ----

    /** The server's address: the host's setting, else the environment's. */
    String getAuthenticatorUrl() {
        String url = accessor.getEnvValue(SERVER_URL);
        return url != null ? url : SessionHttpClient.getAuthenticatorUrl(serverEnvironment);
    }

    /** A reply that is no answer (empty, not JSON) or carries an ERROR. */
    boolean isErrorResponse(String response) {
        try {
            return response == null || new JSONObject(response).has("ERROR");
        } catch (JSONException e) {
            return true;
        }
    }

    /** The ERROR code of a reply, or null. */
    String extractErrorCode(String response) {
        try {
            return getErrorCode(new JSONObject(response));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    String getErrorCode(JSONObject response) {
        return response.optString("ERROR", null);
    }

    /** An INIT reply that says neither whether the version is valid nor what went wrong. */
    boolean isInvalidResponse(JSONObject response) {
        return !response.has("VALID_VERSION") && !response.has("ERROR");
    }

    /** INIT's reply names the manager's and the login's addresses of the session. */
    void applyInitResponse(JSONObject response) {
        requestUrl = response.optString("MGMT_URL", requestUrl);
        authUrl = response.optString("AUTH_URL", requestUrl);
    }

    void reset(boolean debug) {
        reset();
    }

    boolean isActivated(boolean debug, IbKeyAccessor config, ActivationKeys storage) {
        String file = preferences.get("IBK_HUUID");
        return "true".equals(preferences.get(ACTIVATED)) && file != null && storage.read(file) != null;
    }

    // ---- the instance's state ----

    public PreferenceStore getPreferences() {
        return preferences;
    }

    public boolean isActivated() {
        return isActivated(false, accessor, keys);
    }

    public boolean isActive() {
        return isActivated() && !"false".equals(preferences.get("IBK_ACTIVE"));
    }

    public void setActive(boolean active) {
        preferences.put("IBK_ACTIVE", Boolean.toString(active));
    }

    public boolean isUserKeyEnabled() {
        return "true".equals(preferences.get("IBK_USER_KEY"));
    }

    /** The user who registered this device first. */
    public String getUserId() {
        return isActivated() ? preferences.get("IBK_USER") : null;
    }

    public String getSerialNumber() {
        return isActivated() ? preferences.get("IBK_SERIAL") : null;
    }

    /** The device id the instance was activated with differs from the current one. */
    public boolean hasUuidChanged(boolean userKeyEnabled) {
        try {
            return KeySaver.hasUuidChanged(false, accessor.getDeviceId(), preferences, accessor);
        } catch (java.security.NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** Removes the authenticator's activation and settings from this device. */
    public void reset() {
        preferences.clear();
        activationFlow = null;
        addUserFlow = null;
    }

    private boolean log() {
        return accessor.isDebug();
    }

    /** A flow starts: the server's environment and address from the host's settings. */
    private void connectServer() {
        serverEnvironment = ServerEnvironment.fromName(accessor.getEnvValue(ENVIRONMENT));
        requestUrl = getAuthenticatorUrl();
        authUrl = requestUrl;
    }

    // ---- registering this device (ActivationFlow) or adding a user to it (AddUserFlow) ----

    /**
     * The user logs in to the authenticator server; the callback gets the second factor to answer
     * or, when none is needed, the user's phones. On an activated device the user is added to it.
     */
    public void startActivation(String user, String password, ActivationCallback callback) {
        connectServer();
        userName = user;
        activationFlow = null;
        addUserFlow = null;
        if (isActivated()) {
            addUserFlow = new AddUserFlow(this);
            addUserFlow.start(log(), false, user, password, serverEnvironment, accessor, callback);
        } else {
            activationFlow = new ActivationFlow(this);
            activationFlow.initialize(log(), false, user, password, serverEnvironment, accessor, callback);
        }
    }

    public void chooseSecondFactor(SecondFactorType type, ActivationCallback callback) {
        if (addUserFlow != null) {
            addUserFlow.chooseSecondFactor(log(), false, userName, type, accessor, callback);
        } else {
            activationFlow.secondFactorChosen(log(), false, userName, type, accessor, callback);
        }
    }

    /** The second factor's response; when it passes the listener gets the user's phones. */
    public void submitSecondFactor(SecondFactorType type, String response, final ResultListListener listener) {
        if (addUserFlow != null) {
            addUserFlow.verifySecondFactor(log(), false, userName, response, type, false, accessor, new CompletionListener() {
                @Override
                public void onComplete() {
                    listener.onResults(null);
                }

                @Override
                public void onError(ActivationError e) {
                    listener.onError(e);
                }
            });
        } else {
            activationFlow.secondFactorWithType(log(), false, userName, response, type, false, accessor, listener);
        }
    }

    /** The server sends the activation code to this phone. */
    public void sendActivationCode(String number, PhoneType type, String countryCode, CellPhoneCallback callback) {
        if (addUserFlow != null) {
            addUserFlow.sendCellPhoneNumber(log(), number, type, countryCode, accessor, callback);
        } else {
            activationFlow.sendCellPhoneData(log(), number, type, countryCode, accessor, callback);
        }
    }

    /**
     * Activates the authenticator for the logged in user: the first user with the activation code
     * and the PIN that will protect the keys, an added user with the device's PIN.
     */
    public void activate(String activationCode, final String pin, final CompletionListener listener) {
        CompletionListener done = new CompletionListener() {
            @Override
            public void onComplete() {
                keysStored(pin);
                listener.onComplete();
            }

            @Override
            public void onError(ActivationError e) {
                listener.onError(e);
            }
        };
        if (pin == null || pin.isEmpty()) {
            listener.onError(ActivationError.NO_INPUT_PIN);
        } else if (addUserFlow != null) {
            addUserFlow.checkDeviceUuid(log(), accessor.getDeviceId(), pin, accessor, done);
        } else if (activationFlow != null) {
            activationFlow.checkUUID(log(), pin, accessor.getDeviceId(), activationCode, accessor, done);
        } else {
            listener.onError(ActivationError.USER_NOT_ALLOWED);
        }
    }

    /** The keys the PIN protects were stored for the user: the instance is active. */
    private void keysStored(String pin) {
        JSONObject stored = KeySaver.readKeys(false, pin, accessor.getDeviceId(), keys, preferences, accessor);
        if (preferences.get("IBK_USER") == null) {
            preferences.put("IBK_USER", userName);
        }
        preferences.put("IBK_SERIAL", stored == null ? null : stored.optString("serialNo", null));
        preferences.put("IBK_ACTIVE", "true");
    }

    // ---- challenges and the test push (IBKeyCore) ----

    /** The verifier proves the challenge came from the server for this device. */
    public boolean verifyChallenge(String challenge, String verifier) {
        return new IBKeyCore(this).verifyChallenge(log(), challenge, verifier, accessor.getDeviceId(), accessor);
    }

    /** The OCRA response to the challenge, with the keys the PIN unlocks. */
    public void generateResponse(String pin, String challenge, ResultCallback callback) {
        new IBKeyCore(this).generate(log(), false, pin, challenge, null, accessor.getDeviceId(), accessor, preferences, keys, callback);
    }

    /** The server sends a test notification to this device; the PIN unlocks its serial number. */
    public void sendPushTest(String pin, BooleanResultListener listener) {
        new IBKeyCore(this).sendTestPush(log(), pin, accessor.getDeviceId(), accessor, preferences, keys, listener);
    }

    /** The server's help text, in the language; with the PIN it is the help for this device. */
    public void getHelp(String pin, String language, HelpCallback callback) {
        connectServer();
        new IBKeyCore(this).getContactInfo(log(), pin, serverEnvironment, accessor.getDeviceId(), language, accessor, preferences, keys, callback);
    }

    // ---- PIN change (PinChangeFlow) ----

    /** The user's credentials and the current PIN authorize the new PIN, which then protects the keys. */
    public void changePin(String user, String password, String currentPin, String newPin, final CompletionListener listener) {
        connectServer();
        new PinChangeFlow(this).checkUuid(log(), false, user, password, currentPin, accessor.getDeviceId(), newPin, accessor, keys,
                new BooleanResultListener() {
                    @Override
                    public void onResult(boolean changed) {
                        listener.onComplete();
                    }

                    @Override
                    public void onError(ActivationError e) {
                        listener.onError(e);
                    }
                });
    }

    // ---- recovery (RecoveryFlow) ----

    /** Whether the server can restore an authenticator of this device whose data was lost. */
    public void checkRecoveryEligibility(boolean userKeyEnabled, final ConnectionStateListener listener) {
        connectServer();
        new RecoveryFlow(this).checkRecoveryEligibility(log(), accessor.getDeviceId(), new RecoveryEligibilityListener() {
            @Override
            public void onResult(boolean eligible, boolean fromStandalone) {
                listener.onStateChanged(eligible, fromStandalone);
            }

            @Override
            public void onError(ActivationError e) {
                listener.onError(e);
            }
        });
    }

    /** The user logs in to restore the authenticator this device lost; the server sends a code to the user's phone. */
    public void startRecovery(boolean userKeyEnabled, String user, String password, BooleanResultListener listener) {
        connectServer();
        userName = user;
        recoveryFlow = new RecoveryFlow(this);
        recoveryFlow.startRecovery(log(), false, user, password, accessor.getDeviceId(), serverEnvironment, accessor, preferences, keys, listener);
    }

    /** As startRecovery, for an authenticator whose device id changed. */
    public void startRecoveryCheck(boolean userKeyEnabled, String user, String password, BooleanResultListener listener) {
        connectServer();
        userName = user;
        recoveryFlow = new RecoveryFlow(this);
        recoveryFlow.startUuidRecovery(log(), false, user, password, accessor.getDeviceId(), serverEnvironment, accessor, preferences, listener);
    }

    /** The code sent to the phone restores the authenticator, protected by the new PIN. */
    public void finishRecovery(boolean userKeyEnabled, String code, final String pin, final BooleanResultListener listener) {
        if (recoveryFlow == null) {
            listener.onError(ActivationError.USER_NOT_ALLOWED);
            return;
        }
        recoveryFlow.validateRecovery(log(), pin, accessor.getDeviceId(), code, accessor, preferences, keys, new BooleanResultListener() {
            @Override
            public void onResult(boolean recovered) {
                preferences.put(ACTIVATED, "true");
                KeySaver.savePhoneAuthHuuid(log(), accessor.getDeviceId(), preferences, accessor);
                keysStored(pin);
                listener.onResult(true);
            }

            @Override
            public void onError(ActivationError e) {
                listener.onError(e);
            }
        });
    }

    // ---- pushed (seamless) authentication (SeamlessAuthHandler) ----

    /** A pushed authentication arrived at arrivalTime (epoch ms): its challenge, checked against the server's verifier. */
    public void startSeamless(String url, long arrivalTime, final SeamlessListener listener) {
        seamless = new SeamlessAuthHandler(this);
        seamless.startSeamless(log(), url, new java.util.Date(arrivalTime), accessor.getDeviceId(), new SeamlessCallback() {
            @Override
            public void onChallenge(String challenge, String verifier) {
                if (verifyChallenge(challenge, verifier)) {
                    listener.onChallenge(challenge);
                } else {
                    listener.onError(ActivationError.COULD_NOT_VERIFY_CHALLENGE);
                }
            }

            @Override
            public void onTwsChallenge(String challenge, String callback, String verifier, boolean changeDeviceEnabled) {
                listener.onChallenge(challenge);
            }

            @Override
            public void onError(ActivationError e) {
                listener.onError(e);
            }
        });
    }

    /** The passcode for the pushed challenge approves it; the listener gets the server's answer. */
    public void finishSeamless(String passcode, BooleanResultListener listener) {
        if (seamless == null) {
            listener.onError(ActivationError.ERROR);
            return;
        }
        seamless.finishSeamless(log(), passcode, listener);
    }

    // ---- data delivered for another session (DataDeliveryReader) ----

    /** The challenge of the message the server keeps for the session; the key is the session's. */
    public void requestChallenge(Object clientContext, final String sessionId, final ChallengeCallback callback) {
        connectServer();
        dataReader = new DataDeliveryReader(this);
        dataReader.initDataRead(log(), sessionId, new AppContext() {
            @Override
            public void onParameters(String challenge, String msgType) {
                callback.onSuccess(sessionId, challenge);
            }

            @Override
            public void onError(ActivationError e) {
                callback.onError(e);
            }
        });
    }

    /** The response to the challenge reads the delivered password. */
    public void requestPassword(Object clientContext, String key, final PasswordCallback callback) {
        if (dataReader == null) {
            callback.onError(ActivationError.ERROR);
            return;
        }
        dataReader.completeDataRead(log(), key, new ChartPaintData() {
            @Override
            public void onData(PasswordData data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(ActivationError e) {
                callback.onError(e);
            }
        });
    }

    // ---- customer verification (CustomerVerifier) ----

    /** Proves to support, with the keys the PIN unlocks, that this is the customer: the code, nonce and id support gave. */
    public void verifyCustomer(String pin, String code, String nonce, String id, BooleanResultListener listener) {
        connectServer();
        new CustomerVerifier(this).custVerify(log(), false, pin, accessor.getDeviceId(), code, nonce, id, listener);
    }

    // ---- reporting to the server (ServerReporter) ----

    /**
     * Reports this device to the server when forced, or when the last report is 20 hours old: the
     * server answers the banking services it allows, kept in the settings. False when no report
     * was due (the callback is then not called).
     */
    public boolean report(boolean force, ReportCallback callback) {
        connectServer();
        ServerReporter reporter = new ServerReporter(this);
        if (!force && !reporter.isReportNeeded(log(), accessor)) {
            return false;
        }
        reporter.report(log(), getUserId(), accessor.getDeviceId(), callback);
        return true;
    }

    // ---- direct debit ----

    /**
     * The server session of the direct debit requests: a request with the PIN starts it for this
     * device, the requests without the PIN run in it.
     */
    private final ActionRequests directDebits = new ActionRequests();

    /**
     * With the PIN: checks the device, reads its keys and starts a session; returns the keys (null
     * after telling the listener what failed). Without the PIN: an empty object, the session kept.
     */
    private JSONObject startDirectDebitSession(String pin, ErrorCallback listener) throws JSONException {
        connectServer();
        if (pin == null) {
            return new JSONObject();
        }
        String uuid = accessor.getDeviceId();
        if (!IBKeyCore.checkUuidUnchangedWithCallback(log(), uuid, accessor, this, preferences, listener)
                || !IBKeyCore.checkAppActivated(log(), accessor, this, keys, listener)
                || !IBKeyCore.checkNetwork(accessor, listener)) {
            return null;
        }
        JSONObject stored = KeySaver.readKeys(log(), pin, uuid, keys, preferences, accessor);
        if (stored == null) {
            listener.onError(ActivationError.FAILED_TO_READ_DATA);
            return null;
        }
        return IBKeyCore.runInitRequest(log(), "DIRECT_DEBIT", accessor, directDebits, this, listener) ? stored : null;
    }

    /** The answer as JSON, or null after telling the listener the server's error. */
    private JSONObject directDebitAnswer(String response, ErrorCallback listener) throws JSONException {
        if (isErrorResponse(response)) {
            listener.onError(toActivationError(extractErrorCode(response)));
            return null;
        }
        return new JSONObject(response);
    }

    /** The hashed device id sent with a request that has the keys, else null. */
    private String hashedDeviceId(JSONObject stored) {
        return stored.has("serialNo") ? ActivationStorage.hashData("SHA-1", accessor.getDeviceId()) : null;
    }

    public void directDebitsGetTransactions(Object context, int types, int days, int count, DirectDebitAccountsListener listener) {
        directDebitsGetTransactions(context, null, types, days, count, listener);
    }

    /** The accounts with their requests (types 1), or also their checks (2, 3); days < 0 for all days. */
    public void directDebitsGetTransactions(Object context, String pin, int types, int days, int count, DirectDebitAccountsListener listener) {
        try {
            JSONObject stored = startDirectDebitSession(pin, listener);
            if (stored == null) {
                return;
            }
            JSONObject answer = directDebitAnswer(directDebits.getTransactions(log(), types, stored.optString("serialNo", null),
                    hashedDeviceId(stored), days < 0 ? null : Integer.toString(days), Integer.toString(count), requestUrl, accessor), listener);
            if (answer != null) {
                JSONArray list = answer.optJSONArray("ACCOUNT_LIST");
                DirectDebitAccount[] accounts = new DirectDebitAccount[list == null ? 0 : list.length()];
                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = DirectDebitAccount.fromJson(list.getJSONObject(i));
                }
                listener.onResult(accounts);
            }
        } catch (Exception e) {
            accessor.logException("IBKey Direct Debit", "transactions", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    public void directDebitsGetRequestById(Object context, long requestId, DirectDebitRequestListener listener) {
        directDebitsGetRequestById(context, null, requestId, listener);
    }

    public void directDebitsGetRequestById(Object context, String pin, long requestId, DirectDebitRequestListener listener) {
        try {
            JSONObject stored = startDirectDebitSession(pin, listener);
            if (stored == null) {
                return;
            }
            JSONObject answer = directDebitAnswer(directDebits.getDdTransaction(log(), stored.optString("serialNo", null),
                    hashedDeviceId(stored), Long.toString(requestId), requestUrl, accessor), listener);
            if (answer != null) {
                listener.onResult(TransactionInfo.fromJson(answer.getJSONObject("REQUEST")));
            }
        } catch (Exception e) {
            accessor.logException("IBKey Direct Debit", "request", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /** Approves the request (with the requests it groups), signed with the keys the PIN unlocks. */
    public void directDebitsAuthorize(Object context, String pin, long requestId, long[] requestIds, BooleanResultListener listener) {
        recordDecision(pin, requestId, requestIds, listener);
    }

    public void directDebitsDeny(Object context, String pin, long requestId, BooleanResultListener listener) {
        recordDecision(pin, requestId, null, listener);
    }

    /**
     * Sends the decision on the request, approval with the ids of the requests it groups: signed as
     * the banking requests are, over "id:APPROVE:counter" or "id:REJECT:counter".
     */
    private void recordDecision(String pin, long requestId, long[] requestIds, BooleanResultListener listener) {
        try {
            JSONObject stored = startDirectDebitSession(pin, listener);
            if (stored == null) {
                return;
            }
            String id = Long.toString(requestId);
            String hash = sign(pin, stored, id + (requestIds != null ? ":APPROVE" : ":REJECT"));
            if (hash == null) {
                listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
                return;
            }
            String serialNo = stored.getString("serialNo");
            String response;
            if (requestIds != null) {
                StringBuilder ids = new StringBuilder();
                for (long child : requestIds) {
                    ids.append(ids.length() > 0 ? "," : "").append(child);
                }
                response = directDebits.approveDecision(log(), serialNo, hashedDeviceId(stored), id, ids.toString(), hash, requestUrl, accessor);
            } else {
                response = directDebits.rejectDecision(log(), serialNo, hashedDeviceId(stored), id, hash, requestUrl, accessor);
            }
            JSONObject answer = directDebitAnswer(response, listener);
            if (answer != null) {
                listener.onResult(answer.optBoolean("RESULT"));
            }
        } catch (Exception e) {
            accessor.logException("IBKey Direct Debit", "decision", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    /**
     * The signature of the text with the keys' counter: HMAC-SHA256 keyed with the SHA-256 of the
     * OCRA key, as CustomerVerifier signs; the keys are saved with the counter moved on (null when
     * they could not be saved).
     */
    private String sign(String pin, JSONObject stored, String text) throws JSONException, java.security.InvalidKeyException {
        String message = SrpProtocolUtil.stripLeadingZeroChars(text + ":" + stored.getString("counter"));
        byte[] key = IbtkCalculator.deriveKey(IbtkCalculator.decodeKey(stored.getString("ocraKey")));
        String hash = IbtkCalculator.toHex(SrpProtocolUtil.hmacSha256(key, message.getBytes()));
        return KeySaver.saveKeys(log(), pin, accessor.getDeviceId(), stored, keys, preferences, accessor) ? hash : null;
    }

    public String getDirectDebitTitle(Object context) {
        return preferences.get("DIRECT_DEBIT_TITLE");
    }

    /** A deposited check with its image and thumbnail, in the direct debit session (or a new one with the PIN). */
    public void checkScanDetailsById(Object context, String pin, long checkId, CheckDetailsListener listener) {
        try {
            JSONObject stored = startDirectDebitSession(pin, listener);
            if (stored == null) {
                return;
            }
            JSONObject answer = directDebitAnswer(directDebits.getCheckImages(log(), checkId, stored.optString("serialNo", null),
                    hashedDeviceId(stored), requestUrl, accessor), listener);
            if (answer != null) {
                listener.onResult(CheckScanDetailsParser.parse(answer.getJSONObject("CHECK")), decodeImage(answer.optString("IMAGE", null)),
                        decodeImage(answer.optString("THUMBNAIL", null)));
            }
        } catch (Exception e) {
            accessor.logException("IBKey Check Scan", "check images", e);
            listener.onError(ActivationError.ERROR);
        }
    }

    private static byte[] decodeImage(String base64) {
        return base64 == null || base64.isEmpty() ? null : java.util.Base64.getDecoder().decode(base64);
    }

    // ---- debit cards (DebitCardManager) ----

    /** The currency of the card payments; the balance inquiry defaults to it too. */
    private static final String CARD_CURRENCY = "USD";

    /** The user's debit cards as the server reported them, each [card number, locked]. */
    public ArrayList<DebitCard> getDebitCards() {
        ArrayList<DebitCard> cards = new ArrayList<>();
        String stored = preferences.get("DEBIT_CARDS");
        if (stored == null || stored.isEmpty()) {
            return cards;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONArray card = array.getJSONArray(i);
                cards.add(new DebitCard(card.getString(0), card.getBoolean(1)));
            }
        } catch (JSONException e) {
            accessor.logException("IBKey Debit Card", "stored cards", e);
        }
        return cards;
    }

    /** The largest amount that may be pre-authorized, or null for no limit. */
    public Integer getPreAuthorizationLimit() {
        return preferences.getInteger("DC_PRE_AUTH_LIMIT");
    }

    public void lockDebitCard(String pin, String prn, boolean lock, BooleanResultListener listener) {
        connectServer();
        new DebitCardManager(this).lockOrUnlock(log(), pin, accessor.getDeviceId(), prn, lock, listener);
    }

    /** Asks the server to approve a payment of the amount with the card, at the merchant. */
    public void preAuthorizeDebitCard(String pin, String prn, String amount, String merchant, TransactionType type, AuthCallback callback) {
        connectServer();
        new DebitCardManager(this).preAuthorizeDebitCard(log(), debugLogging, amount, prn, CARD_CURRENCY, type, merchant, pin,
                accessor.getDeviceId(), callback);
    }

    public void getSpendableBalance(String pin, String prn, BalanceCallback callback) {
        connectServer();
        new DebitCardManager(this).checkBalance(log(), pin, prn, CARD_CURRENCY, accessor.getDeviceId(), accessor, preferences, keys, callback);
    }

    /** The merchants a payment can be pre-authorized for, updated from the server once they are 20 hours old. */
    public void getMerchants(final MerchantsListener listener) {
        connectServer();
        new DebitCardManager(this).updateMerchantList(log(), new BooleanResultListener() {
            @Override
            public void onResult(boolean updated) {
                ArrayList<DebitCardMerchant> merchants = new ArrayList<>();
                try {
                    JSONArray stored = new JSONArray(String.valueOf(preferences.get("DC_MERCHANTS")));
                    for (int i = 0; i < stored.length(); i++) {
                        JSONObject merchant = stored.getJSONObject(i);
                        merchants.add(new DebitCardMerchant(merchant.getString("NAME"), merchant.optInt("TIMEOUT"),
                                merchant.optBoolean("TRANSLATE_NAME")));
                    }
                } catch (JSONException e) {
                    accessor.logException("IBKey Debit Card", "stored merchants", e);
                }
                listener.onMerchants(merchants);
            }

            @Override
            public void onError(ActivationError e) {
                listener.onError(e);
            }
        });
    }

    // ---- check deposit (CheckScanHandler) ----

    /** The handler of the check last sent: it keeps the key its scan is asked for with. */
    private CheckScanHandler checkScan;

    private static SdkContext forUser(String userId) {
        SdkContext sdk = current();
        return sdk != null && sdk.isActivated() && (userId == null || userId.equals(sdk.getUserId())) ? sdk : null;
    }

    /**
     * The user reviewed the deposit disclaimer: it is recorded for every account checks can be
     * deposited to (and reported to the server with the next report). True when deposits are then
     * possible.
     */
    public static boolean isDepositCheckSupported(String userId) {
        SdkContext sdk = forUser(userId);
        return sdk != null && CheckScanHandler.disclaimerReviewed(sdk.accessor);
    }

    /** The accounts of the user that checks can be deposited to, or null when there are none. */
    public static CheckScanAccount[] getCheckScanAccounts(Object context, String userId) {
        SdkContext sdk = forUser(userId);
        String stored = sdk == null ? null : sdk.preferences.get("CHECK_SCAN_ACCOUNTS");
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            CheckScanAccount[] accounts = new CheckScanAccount[array.length()];
            for (int i = 0; i < accounts.length; i++) {
                accounts[i] = CheckScanAccount.fromJson(array.getJSONObject(i));
            }
            return accounts;
        } catch (JSONException e) {
            sdk.accessor.logException("IBKey Check Scan", "stored accounts", e);
            return null;
        }
    }

    /** The deposit disclaimer the server sent (HTML), or null. */
    public static String getDepositCheckDisclaimer(Object context, String userId) {
        SdkContext sdk = forUser(userId);
        return sdk == null ? null : sdk.preferences.get("CHECK_SCAN_DISCLAIMER_HTML");
    }

    /** Sends the check's pictures for deposit of the amount to the account, signed with the keys the PIN unlocks. */
    public void checkScanVerify(String pin, String accountId, double amount, byte[] imageFront, byte[] imageBack, CompletionListener listener) {
        connectServer();
        checkScan = new CheckScanHandler(this);
        checkScan.checkScanVerify(log(), pin, accountId, amount, imageFront, imageBack, listener);
    }

    /** The scan of the check last sent. */
    public void checkScanDetails(CheckScanDetailsCallback callback) {
        if (checkScan == null) {
            callback.onError(ActivationError.ERROR);
            return;
        }
        checkScan.checkScanDetails(log(), callback);
    }

    /**
     * Start of a seamless authentication.
     */
    public interface SeamlessListener extends ErrorCallback {
        void onChallenge(String challenge);

        void onIgnored();
    }

    public interface MerchantsListener extends ErrorCallback {
        void onMerchants(List<DebitCardMerchant> merchants);
    }

    /**
     * A deposited check's details and images.
     */
    public interface CheckDetailsListener extends ErrorCallback {
        void onResult(CheckScanDetails check, byte[] image, byte[] thumbnail);
    }
}
