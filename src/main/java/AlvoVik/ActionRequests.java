/*
 * Builds URL-encoded form strings for the server's ACTION requests and sends each one through a
 * single SessionHttpClient held by the instance. That client also holds the session id, which
 * getSessionId and setSessionId read and write. Most methods pass an upgrade flag, a target URL
 * and the IbKeyAccessor straight to exchangeData. Many methods also take a second flag, which is
 * ANDed with the upgrade flag and logged when it is missing. The INIT, COMPLETEAUTH,
 * COMPLETEAUTH_1, IS_USER_ENABLED and COMPLETETWOFACT replies pass through unwrapResponse, and
 * every other reply is returned as the client delivers it. Static helpers check that a URL is
 * reachable and read values out of JSON reply strings.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import utils.LocaleConfig;

/**
 * The class is final and clone always throws, so an instance, and the client and session it holds,
 * can't be copied by subclassing or by Object.clone.
 */
final public class ActionRequests {

    /**
     * One client is created per instance, and every request method below sends through it, so they
     * all work against the session id that this client stores.
     */
    private SessionHttpClient client = new SessionHttpClient();

    /**
     * The constructor is package-private, so only code in package AlvoVik can create instances.
     */
    ActionRequests() {
    }

    String getSessionId() {
        // Returns whatever session id the client currently holds; this class keeps no copy of it.
        return client.getSessionId();
    }

    void setSessionId(String sessionId) {
        client.setSessionId(sessionId);
    }

    //
    // INIT
    //
    String requestInit(boolean AS_UPGRADE, String appName, String defAuthUrl, IbKeyAccessor ctx) {
        // INIT sends VERSION=3 with the encoded app name as MODE, while the JSONP variant below
        // sends VERSION=1 with USER and A.
        String data = "ACTION=INIT&VERSION=3&MODE=" + urlEncode(appName);
        // TEST_REDIRECT is added only when ctx reports being online; the offline request carries
        // no such parameter at all.
        if (ctx.isOnline())
            data += "&TEST_REDIRECT=1";
        String resp = client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
        // If the reply starts with 'n', its five leading and two trailing characters are dropped;
        // any other reply is returned unchanged, and a null or empty one becomes null.
        return unwrapResponse(resp);
    }

    //
    // INIT via JSONP
    //
    String requestInitJsonp(boolean AS_UPGRADE, boolean isLoltecq, String username, String appName, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isLoltecq) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=INIT...");
        }
        String data = "ACTION=INIT&RESP_TYPE=JSONP&USER=" + urlEncode(username) + "&A=" + urlEncode(appName) + "&VERSION=1";
        // The first argument to exchangeData is true only when AS_UPGRADE and isLoltecq both
        // hold. When AS_UPGRADE is set but isLoltecq is not, the call is logged at level 2 and
        // then sent with false. The same pattern recurs in the methods below with their own flags.
        String resp = client.exchangeData(AS_UPGRADE && isLoltecq, authSubUrl, data, ctx);
        return unwrapResponse(resp);
    }

    //
    // COMPLETEAUTH
    //
    String completeAuth(boolean AS_UPGRADE, boolean isLoltecq, String mobile, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isLoltecq) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=COMPLETEAUTH...");
        }
        // The mobile value travels as M1, and the reply goes through the same unwrapping as INIT.
        String data = "ACTION=COMPLETEAUTH&M1=" + urlEncode(mobile) + "&RESP_TYPE=JSONP&VERSION=1";
        String resp = client.exchangeData(AS_UPGRADE && isLoltecq, authSubUrl, data, ctx);
        return unwrapResponse(resp);
    }

    //
    // COMPLETEAUTH_1
    //
    String completeAuthJson(boolean AS_UPGRADE, String recoveryId, String authSubUrl, IbKeyAccessor ctx) {
        // APP_NAME is always sent with an empty value. The reply is unwrapped even though
        // RESP_TYPE is JSON, which leaves any reply not starting with 'n' untouched.
        String data = "ACTION=COMPLETEAUTH_1&RESP_TYPE=JSON&APP_NAME=&SF=" + urlEncode(recoveryId) + "&VERSION=1";
        String resp = client.exchangeData(AS_UPGRADE, authSubUrl, data, ctx);
        return unwrapResponse(resp);
    }

    //
    // IS_USER_ENABLED
    //
    String isUserEnabled(boolean AS_UPGRADE, String appName, String authSubUrl, IbKeyAccessor ctx) {
        // The app name is sent under the OS key here, whereas requestInit sends it as MODE.
        String data = "ACTION=IS_USER_ENABLED&OS=" + urlEncode(appName);
        String resp = client.exchangeData(AS_UPGRADE, authSubUrl, data, ctx);
        return unwrapResponse(resp);
    }

    //
    // GET_PHONE_DATA
    //
    String getPhoneData(boolean AS_UPGRADE, String authSubUrl, IbKeyAccessor ctx) {
        // The body is fixed, and the reply comes back raw, with no unwrapResponse step, so callers
        // get exactly what exchangeData returned.
        return client.exchangeData(AS_UPGRADE, authSubUrl, "ACTION=GET_PHONE_DATA", ctx);
    }

    //
    // VALIDATE_AC
    //
    String validateAccessCode(boolean AS_UPGRADE, String accessCode, String defAuthUrl, IbKeyAccessor ctx) {
        // The access code is the only parameter. The raw reply is returned, so any unwrapping is
        // up to the caller.
        String data = "ACTION=VALIDATE_AC&AC=" + urlEncode(accessCode);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // GET_PARAMS
    //
    String getParams(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "ACTION=GET_PARAMS", ctx);
    }

    //
    // COMPLETE_SETUP
    //
    String completeSetup(boolean AS_UPGRADE, String challengeResponse, String encryptedPin, String encryptedId,
                         String name, String countryCode, String model, String version, int storage, String oldIbKeyId,
                         String defAuthUrl, IbKeyAccessor ctx) {
        // Every text field is URL-encoded. STORAGE is an int, so its decimal form needs no
        // escaping: for example, 64 becomes STORAGE=64 and -1 becomes STORAGE=-1.
        String data = "ACTION=COMPLETE_SETUP&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&E_PIN="
                + urlEncode(encryptedPin) + "&E_DEVICE_ID=" + urlEncode(encryptedId) + "&OS=" + urlEncode(name)
                + "&COUNTRY_CODE=" + urlEncode(countryCode) + "&CARRIER_NAME=" + urlEncode(model) + "&APP_VERSION="
                + urlEncode(version) + "&STORAGE=" + String.valueOf(storage);
        // KEY_TYPE is appended only for a non-null value. An empty string still adds "KEY_TYPE="
        // with no value, because urlEncode maps it to "".
        if (oldIbKeyId != null)
            data += "&KEY_TYPE=" + urlEncode(oldIbKeyId);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // COMPLETE_SETUP_ADD
    //
    String completeSetupAdd(boolean AS_UPGRADE, boolean toChallenge, String encData, String recoveryId,
                            String defAuthUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !toChallenge) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAuthUrl + "?ACTION=COMPLETE_SETUP_ADD...");
        }
        String data = "ACTION=COMPLETE_SETUP_ADD&CHALLENGE_RESPONSE=" + urlEncode(encData) + "&SERIAL_NO="
                + urlEncode(recoveryId);
        return client.exchangeData(AS_UPGRADE && toChallenge, defAuthUrl, data, ctx);
    }

    //
    // SECOND_FACTOR_CONFIG
    //
    String getSecondFactorConfig(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "ACTION=SECOND_FACTOR_CONFIG", ctx);
    }

    //
    // COMPLETETWOFACT
    //
    String completeTwoFactor(boolean AS_UPGRADE, boolean isLoltecq, String username, String smsCode, String twoFactorCode,
                             String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isLoltecq) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=COMPLETETWOFACT...");
        }
        // The SMS code is sent as RESPONSE and the second-factor code as SF. As with INIT, the
        // reply is unwrapped before it is returned.
        String data = "ACTION=COMPLETETWOFACT&USER=" + urlEncode(username) + "&RESPONSE=" + urlEncode(smsCode)
                + "&RESP_TYPE=JSONP&SF=" + urlEncode(twoFactorCode) + "&VERSION=1";
        String resp = client.exchangeData(AS_UPGRADE && isLoltecq, authSubUrl, data, ctx);
        return unwrapResponse(resp);
    }

    //
    // SET_PHONE_DATA
    //
    String setPhoneData(boolean AS_UPGRADE, String msisdn, String modelName, String osName,
                        String authSubUrl, IbKeyAccessor ctx) {
        // The three phone fields are encoded one by one, and the reply is returned raw.
        String data = "ACTION=SET_PHONE_DATA&PHONE_NUM=" + urlEncode(msisdn) + "&PHONE_TYPE=" + urlEncode(modelName)
                + "&COUNTRY_CODE=" + urlEncode(osName);
        return client.exchangeData(AS_UPGRADE, authSubUrl, data, ctx);
    }

    //
    // PIN_CHANGE
    //
    String changePin(boolean AS_UPGRADE, boolean isPinChange, String encData, String encPin, String recoveryId,
                     String defAuthUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isPinChange) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAuthUrl + "?ACTION=PIN_CHANGE...");
        }
        String data = "ACTION=PIN_CHANGE&CHALLENGE_RESPONSE=" + urlEncode(encData) + "&E_PIN=" + urlEncode(encPin)
                + "&SERIAL_NO=" + urlEncode(recoveryId);
        return client.exchangeData(AS_UPGRADE && isPinChange, defAuthUrl, data, ctx);
    }

    //
    // VALIDATE_CUST
    //
    String validateCustomer(boolean AS_UPGRADE, boolean isIbKeyId, String recoveryId, String uname, String pwd,
                            String verCode, String sessionId, String hash, String defAurhUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAurhUrl + "?ACTION=VALIDATE_CUST...");
        }
        String data = "ACTION=VALIDATE_CUST&H_UUID=" + urlEncode(recoveryId) + "&SERIAL_NO=" + urlEncode(uname)
                + "&CODE=" + urlEncode(pwd) + "&NONCE=" + urlEncode(verCode) + "&ID=" + urlEncode(sessionId)
                + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, defAurhUrl, data, ctx);
    }

    //
    // AUTHORIZE_DC2
    //
    String authorizeDc2(boolean AS_UPGRADE, boolean isIbKeyId, String recoveryId, String amount, String token,
                        String txnCode, String txnId, String participant, String merchant, String hash,
                        String defAuthUrl, IbKeyAccessor ctx) {
        // merchant can be null
        if (merchant == null) {
            // urlEncode would map null to "" anyway, so either way a null merchant goes out as
            // "MERCHANT=" with an empty value.
            merchant = "";
        }
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAuthUrl + "?ACTION=AUTHORIZE_DC2...");
        }
        String data = "ACTION=AUTHORIZE_DC2&H_UUID=" + urlEncode(recoveryId) + "&SERIAL_NO=" + urlEncode(amount)
                + "&AMOUNT=" + urlEncode(token) + "&CURRENCY=" + urlEncode(txnCode) + "&PRN=" + urlEncode(txnId)
                + "&PAYMENT_TYPE=" + urlEncode(participant) + "&MERCHANT=" + urlEncode(merchant) + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, defAuthUrl, data, ctx);
    }

    //
    // q (query)
    //
    String sendQuery(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        // This body is the bare token "q", with no ACTION= key, unlike the other requests in this
        // class.
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "q", ctx);
    }

    //
    // r (challenge response)
    //
    String sendCrRequest(boolean AS_UPGRADE, String challengeResponse, String defAuthUrl, IbKeyAccessor ctx) {
        // Only the cr value is encoded; the leading "r&" is sent literally, so the body looks like
        // r&cr=<encoded>.
        String data = "r&cr=" + urlEncode(challengeResponse);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // DEBIT_CARD_LOCK_STATUS
    //
    String setDebitCardLock(boolean AS_UPGRADE, boolean isPinChange, String recoveryId, String key, String prn,
                            boolean lockCard, String hash, String defAuthUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isPinChange) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAuthUrl + "?ACTION=DEBIT_CARD_LOCK_STATUS...");
        }
        // String.valueOf on the boolean writes LOCK_CARD=true or LOCK_CARD=false.
        String data = "ACTION=DEBIT_CARD_LOCK_STATUS&H_UUID=" + urlEncode(recoveryId) + "&SERIAL_NO=" + urlEncode(key)
                + "&PRN=" + urlEncode(prn) + "&LOCK_CARD=" + String.valueOf(lockCard) + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE && isPinChange, defAuthUrl, data, ctx);
    }

    //
    // DC_BALANCE_INQ
    //
    String getDcBalance(boolean AS_UPGRADE, boolean isIbKeyId, String recoveryId, String key, String prn,
                        String code, String hash, String defAurhUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAurhUrl + "?ACTION=DC_BALANCE_INQ...");
        }
        String data = "ACTION=DC_BALANCE_INQ&H_UUID=" + urlEncode(recoveryId) + "&SERIAL_NO=" + urlEncode(key)
                + "&PRN=" + urlEncode(prn) + "&CURRENCY=" + urlEncode(code) + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, defAurhUrl, data, ctx);
    }

    //
    // MERCHANTS_DC3
    //
    String getMerchantsDc3(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "ACTION=MERCHANTS_DC3", ctx);
    }

    //
    // PHONE_CURRENTLY_ENABLED
    //
    String isPhoneCurrentlyEnabled(boolean AS_UPGRADE, String hUuid, String defAuthUrl, IbKeyAccessor ctx) {
        // This builds the same request as checkPhoneEnabled: for the same string, both send
        // ACTION=PHONE_CURRENTLY_ENABLED with one H_UUID value.
        String data = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + urlEncode(hUuid);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // RECORD_SF
    //
    String recordSecondFactor(boolean AS_UPGRADE, boolean reset, String recoveryId, String sfCode, String jb,
                              String defAuthUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !reset) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + defAuthUrl + "?ACTION=RECORD_SF...");
        }
        String data = "ACTION=RECORD_SF&H_UUID=" + urlEncode(recoveryId) + "&SERIAL_NO=" + urlEncode(sfCode)
                + "&JB=" + urlEncode(jb);
        return client.exchangeData(AS_UPGRADE && reset, defAuthUrl, data, ctx);
    }

    //
    // PHONE_CURRENTLY_ENABLED
    //
    String checkPhoneEnabled(boolean AS_UPGRADE, String recoveryId, String defAuthUrl, IbKeyAccessor ctx) {
        String data = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + urlEncode(recoveryId);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // INIT_RECOVER_AUTH_DATA_LOSS
    //
    String initRecoverAuthDataLoss(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        // The body is fixed, with no parameters; the server gets only the action name.
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "ACTION=INIT_RECOVER_AUTH_DATA_LOSS", ctx);
    }

    //
    // INIT_RECOVER_AUTH
    //
    String initRecoverAuth(boolean AS_UPGRADE, String defAuthUrl, IbKeyAccessor ctx) {
        return client.exchangeData(AS_UPGRADE, defAuthUrl, "ACTION=INIT_RECOVER_AUTH", ctx);
    }

    //
    // COMPLETE_RECOVER_AUTH
    //
    String completeRecoverAuth(boolean AS_UPGRADE, String challengeResponse, String encryptedPin, String appName,
                               String name, String countryCode, String model, String version, int storage,
                               String defAuthUrl, IbKeyAccessor ctx) {
        // This is built the same way as completeSetup, but it has no optional KEY_TYPE, so the
        // parameter list is always the same length.
        String data = "ACTION=COMPLETE_RECOVER_AUTH&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse) + "&E_PIN="
                + urlEncode(encryptedPin) + "&E_DEVICE_ID=" + urlEncode(appName) + "&OS=" + urlEncode(name)
                + "&COUNTRY_CODE=" + urlEncode(countryCode) + "&CARRIER_NAME=" + urlEncode(model) + "&APP_VERSION="
                + urlEncode(version) + "&STORAGE=" + String.valueOf(storage);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // RECORD_PHONE_INFO_2
    //
    String recordPhoneInfo(boolean AS_UPGRADE, boolean isIbKeyId, String recoveryId, String deviceModel, String carrier,
                           String region, String version, String hUuid, int storage, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=RECORD_PHONE_INFO_2...");
        }
        String data = "ACTION=RECORD_PHONE_INFO_2&SERIAL_NO=" + urlEncode(recoveryId) + "&OS=" + urlEncode(deviceModel)
                + "&CARRIER_NAME=" + urlEncode(carrier) + "&COUNTRY_CODE=" + urlEncode(region) + "&APP_VERSION="
                + urlEncode(version) + "&H_UUID=" + urlEncode(hUuid) + "&STORAGE=" + String.valueOf(storage);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, authSubUrl, data, ctx);
    }

    //
    // PUSH_MGMT (ADD)
    //
    String addPushRegistration(boolean AS_UPGRADE, boolean isIbKeyId, String recoveryId, String hUuid, String token,
                               String username, String regTime, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=PUSH_MGMT&INSTR=ADD...");
        }
        // INSTR=ADD is a fixed literal inside the string, and each value around it is encoded
        // separately.
        String data = "ACTION=PUSH_MGMT&H_UUID=" + urlEncode(hUuid) + "&SERIAL_NO=" + urlEncode(recoveryId)
                + "&INSTR=ADD&PROTOCOL=" + urlEncode(token) + "&ENDPOINT=" + urlEncode(username)
                + "&REGTIME=" + urlEncode(regTime);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, authSubUrl, data, ctx);
    }

    //
    // PUSH_MGMT (UPDATE)
    //
    String updatePushRegistration(boolean AS_UPGRADE, boolean isIbKeyId, String prevEndpoint, String hUuid, String token,
                                  String username, String regTime, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=PUSH_MGMT&INSTR=UPDATE...");
        }
        // The UPDATE form sends PREV_ENDPOINT where the ADD form sends SERIAL_NO; the other fields
        // match addPushRegistration.
        String data = "ACTION=PUSH_MGMT&H_UUID=" + urlEncode(hUuid) + "&PREV_ENDPOINT=" + urlEncode(prevEndpoint)
                + "&INSTR=UPDATE&PROTOCOL=" + urlEncode(token) + "&ENDPOINT=" + urlEncode(username)
                + "&REGTIME=" + urlEncode(regTime);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, authSubUrl, data, ctx);
    }

    //
    // PUSH_TEST
    //
    String sendPushTest(boolean AS_UPGRADE, String recoveryId, String hUuid, String defAuthUrl, IbKeyAccessor ctx) {
        // There is no second flag here, so the upgrade flag reaches exchangeData unchanged and
        // nothing is logged.
        String data = "ACTION=PUSH_TEST&H_UUID=" + urlEncode(hUuid) + "&SERIAL_NO=" + urlEncode(recoveryId);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // INIT_DATA_READ
    //
    String initDataRead(boolean AS_UPGRADE, String username, String authSubUrl, IbKeyAccessor ctx) {
        // The username is sent as SID, and the reply is returned raw.
        String data = "ACTION=INIT_DATA_READ&SID=" + urlEncode(username);
        return client.exchangeData(AS_UPGRADE, authSubUrl, data, ctx);
    }

    //
    // COMPLETE_DATA_READ
    //
    String completeDataRead(boolean AS_UPGRADE, String challengeResponse, String defAuthUrl, IbKeyAccessor ctx) {
        String data = "ACTION=COMPLETE_DATA_READ&CHALLENGE_RESPONSE=" + urlEncode(challengeResponse);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // CUSTOM_HELP
    //
    String getCustomHelp(boolean AS_UPGRADE, boolean isIbKeyId, String hUuid, String recoveryId,
                         String username, String lang, String authSubUrl, IbKeyAccessor ctx) {
        if (AS_UPGRADE && !isIbKeyId) {
            ctx.log("IBKey HttpClient", 2, "sensitive exchangeData " + authSubUrl + "?ACTION=CUSTOM_HELP...");
        }
        String data = "ACTION=CUSTOM_HELP";
        // Each optional field is appended only when it is non-null, so a call with all four null
        // sends just ACTION=CUSTOM_HELP. An empty string still adds its key with an empty value.
        if (username != null) data += "&USERNAME=" + urlEncode(username);
        if (hUuid != null) data += "&H_UUID=" + urlEncode(hUuid);
        if (recoveryId != null) data += "&SERIAL_NO=" + urlEncode(recoveryId);
        if (lang != null) data += "&LANGUAGE=" + urlEncode(lang);
        return client.exchangeData(AS_UPGRADE && isIbKeyId, authSubUrl, data, ctx);
    }

    //
    // GET_TRANSACTIONS
    //
    String getTransactions(boolean AS_UPGRADE, int types, String recoveryId, String hUuid,
                           String key, String ac, String defAuthUrl, IbKeyAccessor ctx) {
        String action;
        // Type 1 selects DD_GET_TRANSACTIONS, and types 2 and 3 both select DDCS_GET_TRANSACTIONS.
        if (types == 1) {
            action = "DD_GET_TRANSACTIONS";
        } else if (types == 3) {
            action = "DDCS_GET_TRANSACTIONS";
        } else if (types == 2) {
            action = "DDCS_GET_TRANSACTIONS";
        } else {
            // Any other value, such as 0 or 4, throws before a request is built, so nothing is
            // sent to the server.
            throw new IllegalArgumentException("Unexpected 'types' parameter");
        }
        String data = "ACTION=" + action;
        // The two ids go in as a pair: if either one is null or empty, neither SERIAL_NO nor
        // H_UUID is sent.
        if (recoveryId != null && !recoveryId.isEmpty() && hUuid != null && !hUuid.isEmpty()) {
            data += "&SERIAL_NO=" + urlEncode(recoveryId) + "&H_UUID=" + urlEncode(hUuid);
        }
        // DAYS and COUNT are independent: each is added only when its own value is non-null and
        // non-empty.
        if (key != null && !key.isEmpty()) {
            data += "&DAYS=" + urlEncode(key);
        }
        if (ac != null && !ac.isEmpty()) {
            data += "&COUNT=" + urlEncode(ac);
        }
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // DD_GET_TRANSACTION
    //
    String getDdTransaction(boolean AS_UPGRADE, String recoveryId, String hUuid, String ac, String defAuthUrl, IbKeyAccessor ctx) {
        // REQUEST_ID is always present. A null or empty ac still sends "REQUEST_ID=" with no
        // value, while the id pair below is optional.
        String data = "ACTION=DD_GET_TRANSACTION&REQUEST_ID=" + urlEncode(ac);
        if (recoveryId != null && !recoveryId.isEmpty() && hUuid != null && !hUuid.isEmpty()) {
            data += "&SERIAL_NO=" + urlEncode(recoveryId) + "&H_UUID=" + urlEncode(hUuid);
        }
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // DD_RECORD_DECISION (APPROVE)
    //
    String approveDecision(boolean AS_UPGRADE, String recoveryId, String hUuid, String txnId, String accountId,
                           String hash, String defAuthUrl, IbKeyAccessor ctx) {
        // The approve form carries AGGR_IDS from accountId, and the reject form below has no such
        // field.
        String data = "ACTION=DD_RECORD_DECISION&METHOD=APPROVE&SERIAL_NO=" + urlEncode(recoveryId)
                + "&H_UUID=" + urlEncode(hUuid) + "&REQUEST_ID=" + urlEncode(txnId) + "&AGGR_IDS="
                + urlEncode(accountId) + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // DD_RECORD_DECISION (REJECT)
    //
    String rejectDecision(boolean AS_UPGRADE, String recoveryId, String hUuid, String txnId,
                          String hash, String defAuthUrl, IbKeyAccessor ctx) {
        String data = "ACTION=DD_RECORD_DECISION&METHOD=REJECT&SERIAL_NO=" + urlEncode(recoveryId)
                + "&H_UUID=" + urlEncode(hUuid) + "&REQUEST_ID=" + urlEncode(txnId) + "&H=" + urlEncode(hash);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // CHECK_BANKING
    //
    String checkBanking(boolean AS_UPGRADE, String recoveryId, String hUuid, String defAuthUrl, IbKeyAccessor ctx) {
        String data = "ACTION=CHECK_BANKING&SERIAL_NO=" + urlEncode(hUuid) + "&H_UUID=" + urlEncode(recoveryId);
        return client.exchangeData(AS_UPGRADE, defAuthUrl, data, ctx);
    }

    //
    // CS_DISCLAIMER_REVIEWED
    //
    String recordDisclaimerReviewed(boolean online, String recoveryId, String hUuid, String accountId,
                          String baseUrl, IbKeyAccessor ctx) {
        // accountId is appended only when it is non-null. This method takes the online flag
        // directly, with no second flag to AND it with.
        String data = "ACTION=CS_DISCLAIMER_REVIEWED&SERIAL_NO=" + urlEncode(recoveryId) + "&H_UUID=" + urlEncode(hUuid);
        if (accountId != null) {
            data += "&ACCOUNT_ID=" + urlEncode(accountId);
        }
        return client.exchangeData(online, baseUrl, data, ctx);
    }

    //
    // SEND_IMAGE_VERIFY
    //
    String sendImageVerify(boolean onLine, String recoveryId, String hUuid, String accountId, double amount,
                                byte[] frontCheck, byte[] backCheck, String hash, String baseUrl, IbKeyAccessor ctx) throws JSONException {
        // The number format follows LocaleConfig.locale, so the decimal separator in AMOUNT
        // depends on that locale.
        DecimalFormat amountFormat = (DecimalFormat) DecimalFormat.getInstance(LocaleConfig.locale);
        // At most two fraction digits with no grouping: 1234.567 becomes "1234.57" in a locale
        // using '.' and "1234,57" in one using ','. Rounding follows DecimalFormat's default
        // HALF_EVEN mode, so 0.125 becomes "0.12".
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setGroupingUsed(false);

        // The formatted amount is placed into the string without passing through urlEncode, unlike
        // the other values.
        String data = "ACTION=SEND_IMAGE_VERIFY&SERIAL_NO=" + urlEncode(hUuid) + "&H_UUID=" + urlEncode(recoveryId)
                + "&ACCOUNT_ID=" + urlEncode(accountId) + "&AMOUNT=" + amountFormat.format(amount) + "&H=" + urlEncode(hash);
        // The check images travel base64-encoded in a JSON object sent through exchangeDataWithBody, not
        // inside the form string.
        String frontCheckBase64 = ctx.encodeBase64(frontCheck);
        // The base64 conversion is done by ctx, and the results are stored under the keys FRONT
        // and BACK.
        String backCheckBase64 = ctx.encodeBase64(backCheck);
        JSONObject multipart = new JSONObject();
        multipart.put("FRONT", frontCheckBase64);
        multipart.put("BACK", backCheckBase64);
        return client.exchangeDataWithBody(onLine, baseUrl, data, multipart, ctx);
    }

    //
    // GET_CHECK_DETAILS
    //
    String getCheckDetails(boolean onLine, String url, String baseUrl, IbKeyAccessor ctx) {
        // The url argument is sent under the KEY parameter.
        String data = "ACTION=GET_CHECK_DETAILS&KEY=" + urlEncode(url);
        return client.exchangeData(onLine, baseUrl, data, ctx);
    }

    //
    // GET_CHECK_IMAGES
    //
    String getCheckImages(boolean onLine, long requestId, String recoveryId, String hUuid,
                          String baseUrl, IbKeyAccessor ctx) {
        // requestId is a long, so its decimal form goes in unencoded, and the id pair below is
        // optional as in getTransactions.
        String data = "ACTION=GET_CHECK_IMAGES&REQUEST_ID=" + String.valueOf(requestId);
        if (recoveryId != null && !recoveryId.isEmpty() && hUuid != null && !hUuid.isEmpty()) {
            data += "&SERIAL_NO=" + urlEncode(recoveryId) + "&H_UUID=" + urlEncode(hUuid);
        }
        return client.exchangeData(onLine, baseUrl, data, ctx);
    }

    //
    // Utility: construct Direct Debit Login URL
    //
    String getDirectDebitUrl(ServerEnvironment environ) {
        // The base authenticator URL for the given environment comes from the client.
        String defAuthUrl = client.getDefaultAuthenticatorUrl(environ);
        String url = "";
        // If getUrl throws MalformedURLException, url stays "" and the method returns the relative
        // string "Login?action=DIRECT_DEBIT".
        try {
            url = SdkContext.getUrl(defAuthUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // This is a plain string join: "Login" and the query are appended right after whatever
        // getUrl returned, and the query key is lowercase "action", unlike the form bodies.
        return url + "Login" + "?action=DIRECT_DEBIT";
    }

    //
    // Strip the five leading and two trailing characters of a response that starts with 'n'
    //
    private static String unwrapResponse(String response) {
        // A null or empty reply becomes null, so callers of the unwrapping methods never see "".
        if (response == null || response.isEmpty()) return null;
        char c = response.charAt(0);
        // A reply starting with 'n' must be at least seven characters long, or substring throws.
        // For example, a 12-character reply yields substring(5, 10), which is five characters.
        if (c == 'n') return response.substring(5, response.length() - 2);
        else return response;
    }

    private static String urlEncode(String s) {
        // Null and empty both map to "", so a missing value still emits its key, as in "KEY=".
        if (s == null || s.isEmpty()) {
            return "";
        }
        try {
            // URLEncoder produces form encoding: a space becomes '+', '&' becomes %26 and '='
            // becomes %3D, so a value can't split the form string into extra parameters. Java
            // platforms are required to support UTF-8, so the catch does not run in practice; if
            // it did, s would be returned unencoded.
            s = URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // This always throws, whatever the state of the instance.
        throw new CloneNotSupportedException();
    }

    static boolean checkResponse(String defAuthUrl, IbKeyAccessor ctx) {
        // This is static and needs no session; it hands the URL and ctx to the client's
        // reachability check.
        return SessionHttpClient.isUrlReachable(defAuthUrl, ctx);
    }

    @Deprecated
    static String getJsonValue(String msg, String key, IbKeyAccessor ctx) {
        try {
            // optString with a null default returns null when the key is missing, instead of an
            // empty string.
            JSONObject jsonObject = new JSONObject(msg);
            return jsonObject.optString(key, null);
        } catch (JSONException e) {
            // Bad JSON is logged through ctx and also yields null, so a null result can't tell a
            // missing key from input that failed to parse.
            ctx.logException("IBKey HttpClient", "exception at getJSONValue", e);
            return null;
        }
    }

    @Deprecated
    static boolean jsonPropExists(String msg, String prop, IbKeyAccessor ctx) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // In org.json, has returns true for a key that is present even when its value is JSON
            // null.
            return jsonObject.has(prop);
        } catch (JSONException e) {
            ctx.logException("IBKey HttpClient", "exception at jsonPropExists", e);
            // The result is false both when the property is absent and when msg is not valid JSON;
            // only the parse failure is logged.
            return false;
        }
    }
}
