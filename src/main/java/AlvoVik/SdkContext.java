package AlvoVik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticator SDK's facade: one instance per authenticator (live or paper) on this device.
 * It keeps the instance's settings and keys, and talks to the authenticator server: the user logs
 * in with SRP, passes the second factor and activates the authenticator, which then answers
 * challenges with OCRA responses computed from its PIN-protected key. Calls to the server block;
 * the app runs them on worker threads.
 */
public class SdkContext {
    private static final String ACTIVATED = "IBK_APP_ACTIVATED";
    private static final long SEAMLESS_VALIDITY_MS = 3 * 60 * 1000L;

    private static SdkContext s_live;
    private static SdkContext s_paper;
    private static SdkContext s_current;

    final boolean paper;
    final IbKeyAccessor accessor;
    final PreferenceStore preferences;
    private final ActivationKeys keys;
    private UrlFactory server;
    private String serverUrl;
    private SrpSession srpSession;
    private String seamlessId;
    private String checkScanKey;

    SdkContext(boolean paper, IbKeyAccessor accessor) {
        this.paper = paper;
        this.accessor = accessor;
        this.preferences = PreferenceStore.forInstance(paper);
        this.keys = new ActivationKeys(preferences);
    }

    /**
     * The live or the paper instance; the accessor is the app side that hosts it.
     */
    public static synchronized SdkContext instance(boolean paper, IbKeyAccessor accessor) {
        SdkContext sdk = paper ? s_paper : s_live;
        if (sdk == null) {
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

    /** The authenticator server's address for a server environment name. */
    public static String getUrl(String environment) {
        return ServerEnvironment.fromName(environment).getUrl();
    }

    static String sha256(String data) {
        return SrpSession.hex(SrpSession.hash(data.getBytes(StandardCharsets.UTF_8)));
    }

    public PreferenceStore getPreferences() {
        return preferences;
    }

    public boolean isActivated() {
        return "true".equals(preferences.get(ACTIVATED)) && keys.isPresent();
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

    public String getUserId() {
        return isActivated() ? preferences.get("IBK_USER") : null;
    }

    public String getSerialNumber() {
        return isActivated() ? preferences.get("IBK_SERIAL") : null;
    }

    private String hashedDeviceId() {
        return sha256(accessor.getDeviceId());
    }

    /** The device id the instance was activated with differs from the current one. */
    public boolean hasUuidChanged(boolean userKeyEnabled) {
        String stored = preferences.get("IBK_HUUID");
        return stored != null && !stored.equals(hashedDeviceId());
    }

    /** Removes the authenticator's activation and settings from this device. */
    public void reset() {
        keys.clear();
        preferences.clear();
        srpSession = null;
    }

    private synchronized UrlFactory server() {
        String url = accessor.getServerUrl(accessor.getEnvValue("IBKEY_SERVER_ENVIRONMENT"));
        if (server == null || !url.equals(serverUrl)) {
            server = new UrlFactory(url, accessor);
            serverUrl = url;
        }
        return server;
    }

    private String readKey(String pin) throws UrlFactory.RequestException {
        if (pin == null || pin.isEmpty()) {
            throw new UrlFactory.RequestException(ActivationError.NO_INPUT_PIN);
        }
        if (!isActivated()) {
            throw new UrlFactory.RequestException(ActivationError.APP_NOT_ACTIVATED);
        }
        if (hasUuidChanged(false)) {
            throw new UrlFactory.RequestException(ActivationError.UUID_CHANGED);
        }
        try {
            return keys.read(pin);
        } catch (GeneralSecurityException e) {
            throw new UrlFactory.RequestException(ActivationError.FAILED_TO_READ_DATA);
        }
    }

    /**
     * Proves the PIN to the server: the key it unlocks answers a fresh server challenge.
     */
    private void authenticate(String pin) throws UrlFactory.RequestException {
        String key = readKey(pin);
        Map<String, String> challenge = server().request("GET_CHALLENGE", "SERIAL", getSerialNumber());
        server().request("CHECK_RESPONSE", "SERIAL", getSerialNumber(), "CHALLENGE", challenge.get("CHALLENGE"),
                "RESPONSE", OcraCalculator.generate(key, challenge.get("CHALLENGE")));
    }

    /** SRP login of the user; the server's proof is checked. */
    private Map<String, String> login(String user, String password) throws UrlFactory.RequestException {
        SrpSession session = new SrpSession(user);
        Map<String, String> init = server().request("SRP_INIT", "USER", user, "A", session.getPublicValue());
        String m1;
        try {
            m1 = session.computeProof(init.get("SALT"), init.get("B"), password);
        } catch (RuntimeException e) {
            throw new UrlFactory.RequestException(ActivationError.INCOMPLETE_SERVER_RESPONSE);
        }
        Map<String, String> complete = server().request("SRP_COMPLETE", "M1", m1);
        if (!session.verifyServerProof(complete.get("M2"))) {
            throw new UrlFactory.RequestException(ActivationError.CLIENT_SERVER_M2_MISMATCH);
        }
        srpSession = session;
        return complete;
    }

    /** Decrypts what the server sealed with the SRP session key. */
    private String openSealed(String sealed) throws UrlFactory.RequestException {
        try {
            String[] parts = sealed.split(":");
            byte[] key = MessageDigest.getInstance("SHA-256").digest(srpSession.getK());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, SrpSession.unhex(parts[0])));
            return new String(cipher.doFinal(SrpSession.unhex(parts[1])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new UrlFactory.RequestException(ActivationError.ACTIVATION_FAILED);
        }
    }

    /** Stores the keys the server issued (sealed with the session key), protected by the PIN. */
    private void storeKeys(String user, Map<String, String> response, String pin) throws UrlFactory.RequestException {
        String[] issued = openSealed(response.get("KEYS")).split("\\|");
        try {
            keys.save(issued[1], pin);
        } catch (GeneralSecurityException e) {
            throw new UrlFactory.RequestException(ActivationError.FAILED_TO_SAVE_DATA);
        }
        preferences.put("IBK_USER", user);
        preferences.put("IBK_SERIAL", issued[0]);
        preferences.put("IBK_VERIFIER_KEY", issued[2]);
        preferences.put("IBK_HUUID", hashedDeviceId());
        String features = response.get("FEATURES");
        preferences.put(IbKeyFeatureSupport.DEBIT_CARD, Boolean.toString(features != null && features.contains("DEBIT_CARD")));
        preferences.put(IbKeyFeatureSupport.DIRECT_DEBIT, Boolean.toString(features != null && features.contains("DIRECT_DEBIT")));
        preferences.put(IbKeyFeatureSupport.DEPOSIT_CHECK, Boolean.toString(features != null && features.contains("DEPOSIT_CHECK")));
        preferences.put("DEBIT_CARDS", response.get("DEBIT_CARDS"));
        preferences.put("CHECK_SCAN_ACCOUNTS", response.get("CHECK_SCAN_ACCOUNTS"));
        preferences.put("CHECK_SCAN_DISCLAIMER", response.get("CHECK_SCAN_DISCLAIMER"));
        preferences.put("DC_PRE_AUTH_LIMIT", response.get("DC_PRE_AUTH_LIMIT"));
        preferences.put("IBK_ACTIVE", "true");
        preferences.put(ACTIVATED, "true");
    }

    // ---- enabling a user ----

    public void startActivation(String user, String password, ActivationStepListener listener) {
        try {
            reportStep(login(user, password), listener);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    public void chooseSecondFactor(SecondFactorType type, ActivationStepListener listener) {
        try {
            if (type == null) {
                throw new UrlFactory.RequestException(ActivationError.UNKNOWN_SECOND_FACTOR_TYPE);
            }
            reportStep(server().request("CHOOSE_SF", "SF_TYPE", type.getCode()), listener);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    public void submitSecondFactor(SecondFactorType type, String response, ActivationStepListener listener) {
        try {
            reportStep(server().request("SUBMIT_SF", "SF_TYPE", type == null ? null : type.getCode(), "RESPONSE", response), listener);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** Tells the listener what the server asks next: a choice, a second factor, or the phones. */
    private void reportStep(Map<String, String> response, ActivationStepListener listener) {
        if (response.containsKey("SF_TYPES")) {
            List<String[]> tokens = new ArrayList<>();
            for (String entry : response.get("SF_TYPES").split("\\|")) {
                tokens.add(entry.split(":", 2));
            }
            listener.onSecondFactorList(tokens);
        } else if (response.containsKey("SF_TYPE")) {
            Bitmap image = null;
            String imageUrl = response.get("SF_IMAGE");
            if (imageUrl != null) {
                try (InputStream in = new URL(imageUrl).openStream()) {
                    image = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    accessor.logException("IBKey Activate", "second factor image", e);
                }
            }
            listener.onSecondFactor(SecondFactorType.fromCode(response.get("SF_TYPE")), response.get("SF_CHALLENGE"), image);
        } else {
            List<PhoneNumber> phones = new ArrayList<>();
            String list = response.get("PHONES");
            if (list != null && !list.isEmpty()) {
                for (String entry : list.split("\\|")) {
                    String[] parts = entry.split(",", -1);
                    phones.add(new PhoneNumber(parts[0], PhoneType.fromCode(parts.length > 1 ? parts[1] : null), parts.length > 2 ? parts[2] : ""));
                }
            }
            listener.onPassed(phones);
        }
    }

    public void sendActivationCode(String number, String type, String countryCode, CompletionListener listener) {
        try {
            server().request("SEND_CODE", "PHONE", number, "PHONE_TYPE", PhoneType.fromCode(type).getCode(), "COUNTRY", countryCode);
            listener.onComplete();
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /**
     * Activates the authenticator for the logged in user: the server checks the activation code
     * and issues the keys, which are stored under the PIN.
     */
    public void activate(String user, String activationCode, String pin, CompletionListener listener) {
        try {
            if (srpSession == null) {
                throw new UrlFactory.RequestException(ActivationError.USER_NOT_ALLOWED);
            }
            if (pin == null || pin.isEmpty()) {
                throw new UrlFactory.RequestException(ActivationError.NO_INPUT_PIN);
            }
            Map<String, String> response = server().request("ACTIVATE", "CODE", activationCode, "DEVICE", hashedDeviceId(),
                    "PLATFORM", accessor.getPlatform());
            storeKeys(srpSession.getUsername(), response, pin);
            listener.onComplete();
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    public void changePin(String user, String password, String currentPin, String newPin, CompletionListener listener) {
        try {
            String key = readKey(currentPin);
            login(user, password);
            keys.save(key, newPin);
            listener.onComplete();
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error == ActivationError.FAILED_TO_READ_DATA ? ActivationError.PIN_CHANGE_FAILED : e.error);
        } catch (GeneralSecurityException e) {
            listener.onError(ActivationError.FAILED_TO_SAVE_DATA);
        }
    }

    // ---- recovery ----

    public void checkRecoveryEligibility(boolean userKeyEnabled, ConnectionStateListener listener) {
        try {
            Map<String, String> response = server().request("RECOVERY_ELIGIBLE", "DEVICE", hashedDeviceId());
            listener.onStateChanged(Boolean.parseBoolean(response.get("ELIGIBLE")), false);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** The user logs in; the server sends the recovery code. */
    public void startRecovery(boolean userKeyEnabled, String user, String password, BooleanResultListener listener) {
        try {
            login(user, password);
            Map<String, String> response = server().request("RECOVERY_START", "DEVICE", hashedDeviceId());
            listener.onResult(Boolean.parseBoolean(response.get("SENT")));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** The same, after this device's id changed: the recovery is of the device's old activation. */
    public void startRecoveryCheck(boolean userKeyEnabled, String user, String password, BooleanResultListener listener) {
        startRecovery(userKeyEnabled, user, password, listener);
    }

    /** With the recovery code, the server issues new keys, stored under the new PIN. */
    public void finishRecovery(boolean userKeyEnabled, String code, String pin, BooleanResultListener listener) {
        try {
            if (srpSession == null) {
                throw new UrlFactory.RequestException(ActivationError.USER_NOT_ALLOWED);
            }
            Map<String, String> response = server().request("RECOVERY_FINISH", "CODE", code, "DEVICE", hashedDeviceId());
            storeKeys(srpSession.getUsername(), response, pin);
            listener.onResult(true);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    // ---- challenges ----

    /** The verifier proves the challenge came from the server: an HMAC of it with the verifier key. */
    public boolean verifyChallenge(String challenge, String verifier) {
        String verifierKey = preferences.get("IBK_VERIFIER_KEY");
        if (challenge == null || verifier == null || verifierKey == null) {
            return false;
        }
        return verifier.equalsIgnoreCase(challengeVerifier(verifierKey, challenge));
    }

    public static String challengeVerifier(String verifierKeyHex, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SrpSession.unhex(verifierKeyHex), "HmacSHA256"));
            return SrpSession.hex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The OCRA response to the challenge, with the key the PIN unlocks. */
    public void generateResponse(String pin, String challenge, ResultCallback callback) {
        try {
            if (challenge == null || challenge.trim().isEmpty()) {
                throw new UrlFactory.RequestException(ActivationError.COULD_NOT_VERIFY_CHALLENGE);
            }
            callback.onResult(OcraCalculator.generate(readKey(pin), challenge.replace(" ", "")), false);
        } catch (UrlFactory.RequestException e) {
            callback.onError(e.error);
        }
    }

    /**
     * A pushed authentication: its URL names the request; an old one is ignored.
     */
    public void startSeamless(String url, long arrivalTime, SeamlessListener listener) {
        if (System.currentTimeMillis() - arrivalTime > SEAMLESS_VALIDITY_MS) {
            listener.onIgnored();
            return;
        }
        int at = url == null ? -1 : url.indexOf("id=");
        if (at < 0) {
            listener.onError(ActivationError.INVALID_SEAMLESS_AUTH_URL);
            return;
        }
        try {
            String id = url.substring(at + 3).split("&")[0];
            Map<String, String> response = server().request("SEAMLESS_START", "ID", id, "SERIAL", getSerialNumber());
            seamlessId = id;
            listener.onChallenge(response.get("CHALLENGE"));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    public void finishSeamless(String passcode, BooleanResultListener listener) {
        try {
            Map<String, String> response = server().request("SEAMLESS_FINISH", "ID", seamlessId, "RESPONSE", passcode);
            listener.onResult(Boolean.parseBoolean(response.get("ACCEPTED")));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** A one-time password for another session: first its challenge and key. */
    public void requestChallenge(Object clientContext, String sessionId, ChallengeCallback callback) {
        try {
            Map<String, String> response = server().request("PW_CHALLENGE", "SESSION", sessionId, "SERIAL", getSerialNumber());
            callback.onSuccess(response.get("SC_KEY"), response.get("CHALLENGE"));
        } catch (UrlFactory.RequestException e) {
            callback.onError(e.error);
        }
    }

    public void requestPassword(Object clientContext, String key, PasswordCallback callback) {
        try {
            Map<String, String> response = server().request("PW_PASSWORD", "SC_KEY", key);
            callback.onSuccess(new PasswordData(response.get("PASSWORD")));
        } catch (UrlFactory.RequestException e) {
            callback.onError(e.error);
        }
    }

    public void sendPushTest(String pin, BooleanResultListener listener) {
        try {
            authenticate(pin);
            Map<String, String> response = server().request("PUSH_TEST", "SERIAL", getSerialNumber());
            listener.onResult(Boolean.parseBoolean(response.get("SENT")));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    // ---- direct debit and checks ----

    public void directDebitsGetTransactions(Object context, int startIndex, int endIndex, int count, DirectDebitAccountsListener listener) {
        directDebitsGetTransactions(context, null, startIndex, endIndex, count, listener);
    }

    /** The accounts with their requests and checks; without a PIN the last PIN's session is used. */
    public void directDebitsGetTransactions(Object context, String pin, int startIndex, int endIndex, int count, DirectDebitAccountsListener listener) {
        try {
            if (pin != null) {
                authenticate(pin);
            }
            Map<String, String> response = server().request("DD_LIST", "SERIAL", getSerialNumber(), "START", Integer.toString(startIndex),
                    "COUNT", Integer.toString(count));
            JSONArray array = new JSONArray(response.get("ACCOUNTS"));
            DirectDebitAccount[] accounts = new DirectDebitAccount[array.length()];
            for (int i = 0; i < accounts.length; i++) {
                accounts[i] = parseAccount(array.getJSONObject(i));
            }
            listener.onResult(accounts);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            listener.onError(ActivationError.INVALID_JSON_RESPONSE);
        }
    }

    public void directDebitsGetRequestById(Object context, long requestId, DirectDebitRequestListener listener) {
        directDebitsGetRequestById(context, null, requestId, listener);
    }

    public void directDebitsGetRequestById(Object context, String pin, long requestId, DirectDebitRequestListener listener) {
        try {
            if (pin != null) {
                authenticate(pin);
            }
            Map<String, String> response = server().request("DD_REQUEST", "SERIAL", getSerialNumber(), "ID", Long.toString(requestId));
            listener.onResult(parseRequest(new JSONObject(response.get("REQUEST"))));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            listener.onError(ActivationError.INVALID_JSON_RESPONSE);
        }
    }

    public void directDebitsAuthorize(Object context, String pin, long requestId, long[] requestIds, BooleanResultListener listener) {
        StringBuilder ids = new StringBuilder();
        for (long id : requestIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        answerRequest("DD_AUTHORIZE", pin, requestId, ids.toString(), listener);
    }

    public void directDebitsDeny(Object context, String pin, long requestId, BooleanResultListener listener) {
        answerRequest("DD_DENY", pin, requestId, null, listener);
    }

    private void answerRequest(String action, String pin, long requestId, String ids, BooleanResultListener listener) {
        try {
            authenticate(pin);
            Map<String, String> response = server().request(action, "SERIAL", getSerialNumber(), "ID", Long.toString(requestId), "IDS", ids);
            listener.onResult(Boolean.parseBoolean(response.get("AUTHORIZED")));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    public String getDirectDebitTitle(Object context) {
        return preferences.get("DIRECT_DEBIT_TITLE");
    }

    public void checkScanDetailsById(Object context, String pin, long checkId, CheckDetailsListener listener) {
        try {
            if (pin != null) {
                authenticate(pin);
            }
            Map<String, String> response = server().request("CHECK_DETAILS", "SERIAL", getSerialNumber(), "ID", Long.toString(checkId));
            String image = response.get("IMAGE");
            listener.onResult(parseCheck(new JSONObject(response.get("CHECK"))), image == null ? null : SrpSession.unhex(image), null);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            listener.onError(ActivationError.INVALID_JSON_RESPONSE);
        }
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

    private void saveDebitCards(List<DebitCard> cards) {
        JSONArray array = new JSONArray();
        try {
            for (DebitCard card : cards) {
                array.put(new JSONObject().put("prn", card.prn).put("locked", card.locked).put("account", card.accountId)
                        .put("state", card.accountState));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.put("DEBIT_CARDS", array.toString());
    }

    /** The largest amount that may be pre-authorized, or null for no limit. */
    public Integer getPreAuthorizationLimit() {
        return preferences.getInteger("DC_PRE_AUTH_LIMIT");
    }

    /** Disables (lock) or enables the card; the PIN confirms the change to the server. */
    public void lockDebitCard(String pin, String prn, boolean lock, BooleanResultListener listener) {
        try {
            authenticate(pin);
            Map<String, String> response = server().request("DC_LOCK", "SERIAL", getSerialNumber(), "PRN", prn, "LOCK", Boolean.toString(lock));
            boolean result = Boolean.parseBoolean(response.get("RESULT"));
            if (result) {
                List<DebitCard> cards = getDebitCards();
                for (DebitCard card : cards) {
                    if (card.prn.equals(prn)) {
                        card.locked = lock;
                    }
                }
                saveDebitCards(cards);
            }
            listener.onResult(result);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /**
     * Asks the server to approve a payment with the card; an approval holds until the returned
     * expiry time.
     */
    public void preAuthorizeDebitCard(String pin, String prn, String amount, String merchantId, String merchant, TransactionType type,
                                      AuthorizationListener listener) {
        try {
            authenticate(pin);
            Map<String, String> response = server().request("DC_PRE_AUTH", "SERIAL", getSerialNumber(), "PRN", prn, "AMOUNT", amount,
                    "MERCHANT_ID", merchantId, "MERCHANT", merchant, "TYPE", type.name());
            String expires = response.get("EXPIRATION");
            listener.onAuthResult(Boolean.parseBoolean(response.get("RESULT")), expires == null ? 0 : Long.parseLong(expires));
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        } catch (NumberFormatException e) {
            listener.onError(ActivationError.INCOMPLETE_SERVER_RESPONSE);
        }
    }

    /**
     * How much the card can spend now. The server may instead ask for an authentication of its
     * challenge.
     */
    public void getSpendableBalance(String pin, String prn, BalanceListener listener) {
        try {
            authenticate(pin);
            Map<String, String> response = server().request("DC_BALANCE", "SERIAL", getSerialNumber(), "PRN", prn);
            if (response.containsKey("CHALLENGE")) {
                listener.onChallenge(response.get("CHALLENGE"));
            } else {
                listener.onBalance(response.get("BALANCE"), response.get("CURRENCY"));
            }
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** The merchants a pre-authorization can be made for: each entry is {id, name}. */
    public void getMerchants(MerchantsListener listener) {
        try {
            Map<String, String> response = server().request("DC_MERCHANTS", "SERIAL", getSerialNumber());
            List<String[]> merchants = new ArrayList<>();
            String list = response.get("MERCHANTS");
            if (list != null && !list.isEmpty()) {
                for (String entry : list.split("\\|")) {
                    merchants.add(entry.split(":", 2));
                }
            }
            listener.onMerchants(merchants);
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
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

    /**
     * Sends a check (pictures of both sides) for deposit; the server answers with the key of the
     * scan, whose result checkScanDetails asks for.
     */
    public void checkScanVerify(String pin, String accountId, double amount, byte[] imageFront, byte[] imageBack, CompletionListener listener) {
        try {
            authenticate(pin);
            checkScanKey = null;
            Map<String, String> response = server().request("CHECK_VERIFY", "SERIAL", getSerialNumber(), "ACCOUNT", accountId,
                    "AMOUNT", Double.toString(amount), "FRONT", SrpSession.hex(imageFront), "BACK", SrpSession.hex(imageBack));
            checkScanKey = response.get("KEY");
            if (checkScanKey == null) {
                throw new UrlFactory.RequestException(ActivationError.INCOMPLETE_SERVER_RESPONSE);
            }
            listener.onComplete();
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        }
    }

    /** The result of the last check sent: still pending, the deposited check, or the issues found. */
    public void checkScanDetails(CheckScanListener listener) {
        try {
            Map<String, String> response = server().request("CHECK_SCAN_DETAILS", "SERIAL", getSerialNumber(), "KEY", checkScanKey);
            String issues = response.get("ISSUES");
            if ("PENDING".equals(response.get("STATE"))) {
                listener.onPending();
            } else if (issues != null) {
                listener.onIssues(issues.split("\\|"));
            } else {
                listener.onDetails(parseCheck(new JSONObject(String.valueOf(response.get("CHECK")))));
            }
        } catch (UrlFactory.RequestException e) {
            listener.onError(e.error);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            listener.onError(ActivationError.INVALID_JSON_RESPONSE);
        }
    }

    private static DirectDebitAccount parseAccount(JSONObject json) throws JSONException,
            TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        JSONArray requests = json.optJSONArray("requests");
        TransactionInfo[] requestArray = null;
        if (requests != null) {
            requestArray = new TransactionInfo[requests.length()];
            for (int i = 0; i < requestArray.length; i++) {
                requestArray[i] = parseRequest(requests.getJSONObject(i));
            }
        }
        JSONArray checks = json.optJSONArray("checks");
        CheckScanDetails[] checkArray = null;
        if (checks != null) {
            checkArray = new CheckScanDetails[checks.length()];
            for (int i = 0; i < checkArray.length; i++) {
                checkArray[i] = parseCheck(checks.getJSONObject(i));
            }
        }
        return new DirectDebitAccount(json.optString("systemAccountId", null), json.getString("accountId"), json.optString("client", null),
                json.optBoolean("directDebitAllowed"), json.optBoolean("depositCheckEligible"), json.optBoolean("checksAllowed"),
                json.optString("alias", null), json.optInt("ordinal"), requestArray, checkArray);
    }

    private static TransactionData.TransactionState state(JSONObject json) throws
            TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        return new TransactionData.TransactionState(json.optString("state"), json.optString("message", null)) {
        };
    }

    private static TransactionInfo parseRequest(JSONObject json) throws JSONException,
            TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        JSONArray children = json.optJSONArray("children");
        List<TransactionInfo> childList = null;
        if (children != null) {
            childList = new ArrayList<>();
            for (int i = 0; i < children.length(); i++) {
                childList.add(parseRequest(children.getJSONObject(i)));
            }
        }
        return new TransactionInfo(json.getLong("id"), state(json), (float) json.optDouble("amount"), json.optString("reference", null),
                json.optString("transactionId", null), json.optLong("sequenceNumber", -1), json.optLong("updateDate"),
                json.has("nested") ? json.getBoolean("nested") : null, null,
                json.has("expanded") ? json.getBoolean("expanded") : null, json.has("selected") ? json.getBoolean("selected") : null,
                childList);
    }

    private static CheckScanDetails parseCheck(JSONObject json) throws JSONException,
            TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException {
        return new CheckScanDetails(json.getLong("id"), state(json), (float) json.optDouble("amount"), json.optString("reference", null),
                json.optLong("sequenceNumber", -1), json.optString("checkNumber", null), json.optString("accountNumber", null),
                json.optString("routingNumber", null), json.optString("message", null));
    }

    /**
     * Steps of the login that precedes activation.
     */
    public interface ActivationStepListener extends ErrorCallback {
        /** Second factors to choose from: each entry is {code, display name}. */
        void onSecondFactorList(List<String[]> tokens);

        /** The response of this second factor is needed; image is set for picture challenges. */
        void onSecondFactor(SecondFactorType type, String challenge, Bitmap image);

        /** Login done; the phones on file that the activation code can go to. */
        void onPassed(List<PhoneNumber> phones);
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
