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
 * answers challenges and sends the test push. Calls to the server block; the app runs them on
 * worker threads.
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
            addUserFlow.start2(log(), false, user, password, serverEnvironment, accessor, callback);
        } else {
            activationFlow = new ActivationFlow(this);
            activationFlow.initialize2(log(), false, user, password, serverEnvironment, accessor, callback);
        }
    }

    public void chooseSecondFactor(SecondFactorType type, ActivationCallback callback) {
        if (addUserFlow != null) {
            addUserFlow.chooseSecondFactor(log(), false, userName, type, accessor, callback);
        } else {
            activationFlow.secondFactorChosen2(log(), false, userName, type, accessor, callback);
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
            activationFlow.sendCellPhoneData2(log(), number, type, countryCode, accessor, callback);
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
            activationFlow.checkUUID2(log(), pin, accessor.getDeviceId(), activationCode, accessor, done);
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
        return new IBKeyCore(this).verifyChallenge2(log(), challenge, verifier, accessor.getDeviceId(), accessor);
    }

    /** The OCRA response to the challenge, with the keys the PIN unlocks. */
    public void generateResponse(String pin, String challenge, ResultCallback callback) {
        new IBKeyCore(this).generate2(log(), false, pin, challenge, null, accessor.getDeviceId(), accessor, preferences, keys, callback);
    }

    /** The server sends a test notification to this device; the PIN unlocks its serial number. */
    public void sendPushTest(String pin, BooleanResultListener listener) {
        new IBKeyCore(this).sendTestPush(log(), pin, accessor.getDeviceId(), accessor, preferences, keys, listener);
    }

    /** The server's help text, in the language; with the PIN it is the help for this device. */
    public void getHelp(String pin, String language, HelpCallback callback) {
        connectServer();
        new IBKeyCore(this).getContactInfo2(log(), pin, serverEnvironment, accessor.getDeviceId(), language, accessor, preferences, keys, callback);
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
        new RecoveryFlow(this).checkRecoveryEligibility2(log(), accessor.getDeviceId(), new RecoveryEligibilityListener() {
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
        recoveryFlow.startRecovery2(log(), false, user, password, accessor.getDeviceId(), serverEnvironment, accessor, preferences, keys, listener);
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
        recoveryFlow.validateRecovery2(log(), pin, accessor.getDeviceId(), code, accessor, preferences, keys, new BooleanResultListener() {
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
        seamless.startSeamless2(log(), url, new java.util.Date(arrivalTime), accessor.getDeviceId(), new SeamlessCallback() {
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
        seamless.finishSeamless2(log(), passcode, listener);
    }

    // ---- data delivered for another session (DataDeliveryReader) ----

    /** The challenge of the message the server keeps for the session; the key is the session's. */
    public void requestChallenge(Object clientContext, final String sessionId, final ChallengeCallback callback) {
        connectServer();
        dataReader = new DataDeliveryReader(this);
        dataReader.initDataRead2(log(), sessionId, new AppContext() {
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
        dataReader.completeDataRead2(log(), key, new ChartPaintData() {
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
        new CustomerVerifier(this).custVerify2(log(), false, pin, accessor.getDeviceId(), code, nonce, id, listener);
    }

    // ---- banking ----
    // Their flows (DebitCardManager, CheckScanHandler) are not in the build yet: until they are,
    // these calls answer with an error.

    private static void notYetInBuild(ErrorCallback listener) {
        listener.onError(ActivationError.ERROR);
    }

    public void directDebitsGetTransactions(Object context, int startIndex, int endIndex, int count, DirectDebitAccountsListener listener) {
        notYetInBuild(listener);
    }

    public void directDebitsGetTransactions(Object context, String pin, int startIndex, int endIndex, int count, DirectDebitAccountsListener listener) {
        notYetInBuild(listener);
    }

    public void directDebitsGetRequestById(Object context, long requestId, DirectDebitRequestListener listener) {
        notYetInBuild(listener);
    }

    public void directDebitsGetRequestById(Object context, String pin, long requestId, DirectDebitRequestListener listener) {
        notYetInBuild(listener);
    }

    public void directDebitsAuthorize(Object context, String pin, long requestId, long[] requestIds, BooleanResultListener listener) {
        notYetInBuild(listener);
    }

    public void directDebitsDeny(Object context, String pin, long requestId, BooleanResultListener listener) {
        notYetInBuild(listener);
    }

    public String getDirectDebitTitle(Object context) {
        return preferences.get("DIRECT_DEBIT_TITLE");
    }

    public void checkScanDetailsById(Object context, String pin, long checkId, CheckDetailsListener listener) {
        notYetInBuild(listener);
    }

    // ---- debit cards ----

    /** The user's debit cards as the server reported them at activation, with their lock state. */
    public List<DebitCard> getDebitCards() {
        List<DebitCard> cards = new ArrayList<>();
        String stored = preferences.get("DEBIT_CARDS");
        if (stored == null || stored.isEmpty()) {
            return cards;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject card = array.getJSONObject(i);
                cards.add(new DebitCard(card.getString("prn"), card.optBoolean("locked"), card.optString("account", null),
                        card.optString("state", "ACTIVE")));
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
        notYetInBuild(listener);
    }

    public void preAuthorizeDebitCard(String pin, String prn, String amount, String merchantId, String merchant, TransactionType type,
                                      AuthorizationListener listener) {
        notYetInBuild(listener);
    }

    public void getSpendableBalance(String pin, String prn, BalanceListener listener) {
        notYetInBuild(listener);
    }

    public void getMerchants(MerchantsListener listener) {
        notYetInBuild(listener);
    }

    // ---- check deposit ----

    private static SdkContext forUser(String userId) {
        SdkContext sdk = current();
        return sdk != null && sdk.isActivated() && (userId == null || userId.equals(sdk.getUserId())) ? sdk : null;
    }

    /**
     * The user reviewed the deposit disclaimer: it is recorded for every account checks can be
     * deposited to. True when deposits are then possible.
     */
    public static boolean isDepositCheckSupported(String userId) {
        SdkContext sdk = forUser(userId);
        String stored = sdk == null ? null : sdk.preferences.get("CHECK_SCAN_ACCOUNTS");
        if (stored == null || stored.isEmpty()) {
            return false;
        }
        try {
            JSONArray accounts = new JSONArray(stored);
            for (int i = 0; i < accounts.length(); i++) {
                accounts.getJSONObject(i).put("is_disclaimer_signed", true);
            }
            sdk.preferences.put("CHECK_SCAN_ACCOUNTS", accounts.toString());
            sdk.preferences.put("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED", "true");
            return accounts.length() > 0;
        } catch (JSONException e) {
            sdk.accessor.logException("IBKey Check Scan", "disclaimer reviewed", e);
            return false;
        }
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
                JSONObject account = array.getJSONObject(i);
                accounts[i] = new CheckScanAccount(account.getString("account_id"), account.optBoolean("is_disclaimer_signed"),
                        account.optString("alias", null));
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
        return sdk == null ? null : sdk.preferences.get("CHECK_SCAN_DISCLAIMER");
    }

    public void checkScanVerify(String pin, String accountId, double amount, byte[] imageFront, byte[] imageBack, CompletionListener listener) {
        notYetInBuild(listener);
    }

    public void checkScanDetails(CheckScanListener listener) {
        notYetInBuild(listener);
    }

    /**
     * Start of a seamless authentication.
     */
    public interface SeamlessListener extends ErrorCallback {
        void onChallenge(String challenge);

        void onIgnored();
    }

    /** Answer to a debit card payment authorization; expires is the approval's end (epoch ms). */
    public interface AuthorizationListener extends ErrorCallback {
        void onAuthResult(boolean approved, long expires);
    }

    public interface BalanceListener extends ErrorCallback {
        void onBalance(String amount, String currency);

        /** The server wants an authentication of this challenge first. */
        void onChallenge(String challenge);
    }

    public interface MerchantsListener extends ErrorCallback {
        void onMerchants(List<String[]> merchants);
    }

    /** The scan of a sent check. */
    public interface CheckScanListener extends ErrorCallback {
        void onPending();

        void onDetails(CheckScanDetails check);

        /** The check was not accepted, for these reasons. */
        void onIssues(String[] issues);
    }

    /**
     * A deposited check's details and images.
     */
    public interface CheckDetailsListener extends ErrorCallback {
        void onResult(CheckScanDetails check, byte[] image, byte[] thumbnail);
    }
}
