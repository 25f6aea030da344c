/*
 * Gets single-sign-on parameters for an account-management action from an SSO server and hands
 * them to a callback, which usually opens the returned URL or shows an error dialog. Requests come
 * in through startAction or handleSsoLink, pass a read-only check, and are queued on one reused
 * SsoTask whose worker thread calls performSso; createSsoTask instead returns a Runnable that runs
 * performSso on whichever thread calls it. performSso checks coverage, login and session state. It
 * then either answers from a per-action cache in PersistentSettings tied to the current session
 * token, or POSTs form parameters to the SSO URL in a single-step or challenge-response exchange
 * and parses the XML reply into Properties. Failures come back as an "ERROR" property rather than
 * as exceptions.
 */
package atws.shared.sso;

import account.Account;

import callback.ActivityCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;
import android.widget.Toast;

import atws.shared.AppResources;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.ActivityBase.ActionBase;
import atws.shared.activity.base.ActivityBase.PendingAction;
import atws.app.AppInstance;
import atws.shared.app.AccountInfo;
import atws.shared.app.AppSettings;
import atws.shared.app.AppHolder;
import atws.shared.dialog.ErrorMessageDialog;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import com.connection.auth2.AppFormats;
import com.connection.auth2.AuthSession;
import com.connection.auth2.AuthTokens;
import com.connection.auth2.KeyUtils;
import com.connection.auth2.SessionToken;
import com.connection.auth2.TokenStore;
import com.connection.auth2.TokenType;
import com.connection.util.HexParser;

import app.control.Control;
import app.control.LoginTelemetryManager;
import app.control.TelemetryRequest;

import data.user.UserName;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import login.UserCredentials;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import utils.AppLog;
import core.ClientSession;
import utils.DebugLogger;
import utils.ErrorMessage;

/**
 * Performs authentication to Single Sign On server using given action
 */
public class SsoAuthenticator {

    /**
     * Controls cache persistence timeout
     */
    public static long cacheTimeoutMillis = TimeUnit.MINUTES.toMillis(170);

    /**
     * Change this variable to simulate auth key invalidation test case
     */
    public static AtomicBoolean simulateInvalidate = new AtomicBoolean(false);

    /**
     * Using for simulating Single Step SSO authentication FAIL
     * by sending the challenge as "Challenge" instead of "challenge" in the {@link SsoAuthenticator#requestSsoResult} request
     */
    public static final AtomicBoolean simulateSingleStepFail = new AtomicBoolean(false);

    /**
     * Shared by every static method and by the worker thread; token values are only passed to it
     * when AuthSession token logging is enabled.
     */
    private static final DebugLogger log = new DebugLogger("AssoAuthenticator:");

    /**
     * Stateless callback used by startAction and handleSsoLink: it delivers results only to the
     * task that is still active, then opens a URL or shows dialog 48.
     */
    private static final SsoCallback defaultCallback = new DefaultCallback();

    /**
     * Set by DefaultCallback just before it shows dialog 48, and read later by
     * createProgressDialog when that dialog is built, so it must be assigned first.
     */
    private static ErrorMessage accountManagementError;

    /**
     * The last launch toast shown, kept so DefaultCallback can cancel it once the SSO result
     * arrives; it stays null until a single-step launching action runs.
     */
    private static Toast launchToast;

    /**
     * Starts SSO Action
     *
     * @param action the SSO action to run
     * @param isRetryAllowed passed to the created {@link SsoRequest}
     * @return true if action was processed, false in read-only mode
     */
    public static boolean startAction(ActivityCallback action, boolean isRetryAllowed) {
        // The builder's setRetryAllowed call replaces the retry flag given to the constructor, so
        // the effective flag comes from Control.isMobileBrand. The request is marked single-step
        // with source "WEB".
        return runSsoRequest(new SsoRequest(action, isRetryAllowed, defaultCallback)
                .withSource("WEB").setSingleStep(true)
                .setRetryAllowed(Control.getInstance().isMobileBrand()));
    }

    /**
     * Starts SSO Action
     *
     * @param request - the request to start
     * @return true if action was processed, false in read-only mode
     */
    private static boolean runSsoRequest(SsoRequest request) {
        // Read-only sessions are rejected before any task, thread or network work: the callback's
        // onCancel runs and the method returns false.
        ActivityCallback action = request.getAction();
        if (AppHolder.instance().isReadOnly(action)) {
            request.getCallback().onCancel();
            log.info("SSO action omitted due to read-only login! " + action, true);
            return false;
        }

        // obtain reuses one shared SsoTask, so starting a new request replaces whatever request
        // the task held before.
        SsoTask.obtain(request).start();
        return true;
    }

    /**
     * Creates SSO Runnable
     *
     * @param request the SSO request
     * @return the SSO runnable, or null in read-only mode
     */
    public static Runnable createSsoTask(SsoRequest request) {
        // Same read-only guard as runSsoRequest, but here a null return tells the caller there is
        // nothing to run.
        ActivityCallback action = request.getAction();
        if (AppHolder.instance().isReadOnly(action)) {
            request.getCallback().onCancel();
            log.info("SSO action omitted due to read-only login! " + action, true);
            return null;
        }
        // The Runnable calls performSso synchronously on the thread that runs it, so the caller
        // picks the thread; network I/O must not happen on the UI thread.
        return () -> runSsoTask(request);
    }

    private static void runSsoTask(SsoRequest request) {
        performSso(request);
    }

    /**
     * Returns true if there could be SSO request made
     *
     * @return true if SSO is available
     */
    public static boolean isSsoAvailable() {
        // All three conditions must hold: network coverage, a logged-in control and a non-null
        // secondary account, which performSso later uses as the acct_id parameter.
        Control control = Control.getInstance();
        final boolean haveCoverage = ClientSession.current().hasCoverage();
        final boolean isLoggedIn = control.isLoggedIn();
        Account baseAccount = control.getSecondaryAccount();
        return haveCoverage && isLoggedIn && baseAccount != null;
    }

    private static void performSso(SsoRequest request) {
        // Every path through this method ends by calling the callback exactly once, with either an
        // "ERROR" property or the SSO parameters.
        final SsoCallback callback = request.getCallback();
        Control control = Control.getInstance();
        Account baseAccount = control.getSecondaryAccount();
        if (isSsoAvailable()) {
            String ssoUrl = request.getSsoUrl();
            if (AppLog.isNotEmpty(ssoUrl)) {
                final ActivityCallback action = request.getAction();
                // Only single-step requests whose action needs a launch show the toast; it must be
                // created on the UI thread, hence runOnUiThread.
                if (request.isSingleStep() && ActivityCallback.requiresLaunch(action)) {
                    AccountInfo.runOnUiThread(() -> showLaunchToast());
                }

                String accountId = ClientSession.current().getAccountId();
                UserCredentials credentials = null;
                // Credentials are only available while login parameters exist; without them
                // userName stays null and the request fails below with "UserCredentials is
                // undefined".
                UserName userName = AppHolder.instance().loginParameters() == null ? null : new UserName(Control.getInstance().getUserName(), AppHolder.instance().loginParameters().credentials());
                if (userName != null) {
                    credentials = userName.getCredentials();
                }

                SessionToken token = AuthSession.getSessionToken();
                // Both the credentials and the session token are needed, the first for user_name
                // and the second for the challenge or cache key; credentials are checked first, so
                // the reason names only one missing piece.
                if (credentials == null || token == null) {
                    String reason = credentials == null ? "UserCredentials is undefined" : "Session-token is undefined";
                    log.info("error: " + reason, true);
                    Properties ret = new Properties();
                    ret.put("ERROR", reason);
                    callback.onSsoResult(request, ret);
                    return;
                }

                // Non-null only for cacheable actions whose stored entry is unexpired, complete
                // and bound to this same session token; an empty result is treated like none.
                Properties cashed = findCachedSsoParameters(request, token);
                if (cashed != null && cashed.size() > 0) {
                    if (AuthSession.isTokenLoggingEnabled()) {
                        log.info(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", action.getName(), cashed));
                    } else {
                        log.info(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", action.getName()), true);
                    }
                    callback.onSsoResultWithToken(request, cashed, token);
                    return;
                } else {
                    String challengeUserName = credentials.getLoginName();
                    TelemetryRequest telemetryRequest = LoginTelemetryManager.INSTANCE.createSsoTelemetry();
                    // The login name is lower-cased (null becomes "") before sending. The
                    // request's retry flag is passed as requestSsoResult's isSingleStep argument,
                    // so a retryable request first tries the single-step exchange.
                    Properties ret = requestSsoResult(ssoUrl, AppLog.orEmpty(challengeUserName).toLowerCase(), token,
                            baseAccount.getId(), action, request.getHardwareInfo(), request.getSource(), request.isRetryAllowed());
                    boolean isSuccess = isSuccess(ret);
                    LoginTelemetryManager.INSTANCE.reportSsoTelemetry(telemetryRequest, isSuccess, request.isRetryAllowed(), ssoUrl);
                    // After a failed first attempt the retry passes false, so the request is
                    // repeated with the two-step challenge exchange. Both attempts are reported
                    // under the same telemetry request.
                    if (request.isRetryAllowed() && !isSuccess) {
                        // try again in noLogin mode
                        ret = requestSsoResult(ssoUrl, AppLog.orEmpty(challengeUserName).toLowerCase(), token,
                                baseAccount.getId(), action, request.getHardwareInfo(), request.getSource(), false);
                        isSuccess = isSuccess(ret);
                        LoginTelemetryManager.INSTANCE.reportSsoTelemetry(telemetryRequest, isSuccess, false, ssoUrl);
                    }


                    // Test switch: reversing the value, for example "abc" to "cba", makes the
                    // stored and delivered action value unusable so later code meets an invalid
                    // key; it only applies once accounts are loaded.
                    if (ActivityCallback.isSsoFlow(request.getAction()) &&
                            simulateInvalidate.get() && ret != null && ret.containsKey("XYZAB_WEB_APP_ACTION") && ClientSession.current().isAccountsLoaded()) {
                        ret.put("XYZAB_WEB_APP_ACTION", new StringBuffer(ret.getProperty("XYZAB_WEB_APP_ACTION")).reverse().toString());
                        log.debug("simulated to invalidateXYZAB");
                    }

                    // The callback sees the result before it is cached, and the cache is written
                    // even though the callback already ran, so a slow cache write never delays the
                    // UI.
                    callback.onSsoResultWithToken(request, ret, token);
                    saveSsoParametersIfNeeded(request, ret, token);
                }
            } else {
                // Reached when the request has no SSO URL; the user sees the localized "not
                // available" text instead of a technical reason.
                log.info("error: ssoBaseUrl is null", true);
                Properties ret = new Properties();
                ret.put("ERROR", ResourceStrings.getString(AppResources.Strings.ACCOUNT_MANAGEMENT_NOT_AVAILABLE));
                callback.onSsoResult(request, ret);
            }
        } else {
            // Re-reads the availability conditions only to log which one failed; the state may
            // have changed since isSsoAvailable ran.
            boolean haveCoverage = ClientSession.current().hasCoverage();
            boolean isLoggedIn = control.isLoggedIn();
            log.info("error: haveCoverage=" + haveCoverage + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + baseAccount, true);
            Properties ret = new Properties();
            ret.put("ERROR", ResourceStrings.getString(AppResources.Strings.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
            callback.onSsoResult(request, ret);
        }
    }

    private static void showLaunchToast() {
        // Must run on the UI thread; the reference is kept in the static field so DefaultCallback
        // can cancel the toast when the result arrives.
        launchToast = Toast.makeText(AppHolder.instance().getContext(), AppResources.Strings.LAUNCHING_ACCOUNT_MANAGEMENT, Toast.LENGTH_LONG);
        launchToast.show();
    }

    private static boolean isSuccess(Properties ret) {
        // An empty result counts as failure even without an "ERROR" key, for example when a reply
        // parses to no properties.
        return !ret.isEmpty() && !ret.containsKey("ERROR");
    }

    private static Properties findCachedSsoParameters(SsoRequest request, SessionToken token) {
        // Only SSO-flow actions are cached, and a missing token leaves nothing to compare the
        // cache against.
        if (!ActivityCallback.isSsoFlow(request.getAction()) || token == null) {
            // action does not support caching
            // OR
            // no token - nothing to cache
            return null;
        }
        // A renew request also deletes this action's stored entry, so the next result starts
        // fresh.
        if (request.isRenewRequested()) {
            log.info("findCashedSsoParameters: requested to renew SSO parameters:" + request.getAction().getName(), true);
            removeCachedSsoParameters(request);
            return null;
        }
        // The cache is a JSON object keyed by action name; each entry holds token_type, a Base64
        // token_value, token_flags, the saving time in milliseconds and the sso_response object.
        String value = PersistentSettings.instance.getSsoCache();
        int tokenType = -1;
        String xyzabValue = null;
        long flags = 0;
        long savedAt = 0;
        JSONObject xyzabParams = null;
        if (AuthSession.isTokenLoggingEnabled()) {
            log.info("findCashedSsoParameters:" + value);
        }
        if (AppLog.isEmpty(value)) {
            return null;
        }
        // Any parse failure, including a missing entry for this action, is only logged; the
        // defaults then stay, savedAt stays 0 and the entry counts as expired below.
        try {
            JSONObject obj = new JSONObject(value);
            obj = obj.getJSONObject(request.getAction().getName());
            tokenType = obj.optInt("token_type");
            xyzabValue = obj.optString("token_value");
            flags = obj.optLong("token_flags");
            savedAt = obj.optLong("token_saving_tme");
            xyzabParams = obj.optJSONObject("sso_response");
        } catch (Exception e) {
            log.error("Failed", e);
        }
        if (AuthSession.isTokenLoggingEnabled()) {
            log.info("findCashedSsoParameters:" + tokenType + "/" + xyzabValue + "/" + xyzabParams);
        }
        // no data saved
        final boolean isCacheExpired = isCacheExpired(savedAt, "AssoAuthenticator.findCashedSsoParameters");
        // An expired entry was already logged by isCacheExpired, so the incomplete-data warning is
        // only written for fresh but partial entries.
        if (isCacheExpired || AppLog.isEmpty(xyzabValue) || xyzabParams == null) {
            if (!isCacheExpired) {
                log.warn("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + value);
            }
            return null;
        }
        // A cached entry made with a different token type, for example a permanent versus a
        // temporary token, is never reused.
        TokenType cashedType = TokenType.fromId(tokenType);
        if (cashedType != token.getType()) {
            log.info(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s", token.getType(), cashedType));
            return null;
        }
        HexParser cashedToken = null;
        try {
            // Reverses the save path: Base64 decode, unwrap the fallback-encrypted format when the
            // flags say so, then resolve through TokenStore. Any failure leaves cashedToken null,
            // which cannot match below.
            byte[] bytes = Base64.decode(xyzabValue, Base64.DEFAULT);
            AppFormats appFormats = SessionToken.isFallbackEncrypted(flags) ? AppFormats.fromFallbackEncrypted(bytes) : AppFormats.fromBytes(bytes);
            appFormats = TokenStore.getInstance().resolve(appFormats, TokenType.NONE);
            cashedToken = new HexParser(1, appFormats.getBytes());
        } catch (Throwable e) {
            AppLog.logError("AssoAuthenticator.findCashedSsoParameters", e);
        }
        // The cache belongs to one session: a token that changed since saving makes the stored
        // parameters invalid.
        if (!AppLog.tokensMatch(cashedToken, token.toMessage())) {
            log.info(String.format("findCashedSsoParameters: current token=\"%s\" doesn't match with cached with cached=\"%s\"", token.toMessage(), cashedToken));
            return null;
        }
        //noinspection ConstantConditions
        Properties ret = new Properties();
        // Each value is copied as a string with optString; a name that fails is skipped and the
        // rest are still returned.
        JSONArray names = xyzabParams.names();
        for (int i = 0; i < names.length(); i++) {
            try {
                String name = names.getString(i);
                String fieldValue = xyzabParams.optString(name);
                ret.put(name, fieldValue);
            } catch (Exception e) {
                log.error("Fail", e);
            }
        }
        return ret;
    }

    private static void saveSsoParametersIfNeeded(SsoRequest request, Properties ret,
            SessionToken token) {
        // Only SSO-flow actions are cached, matching the check in findCachedSsoParameters.
        if (!ActivityCallback.isSsoFlow(request.getAction())) {
            return;
        }
        String userName = ret.getProperty("USERID");
        String value = getXyzabValue(ret);
        // A result without USERID or an XYZAB-prefixed value is not worth caching, and any older
        // entry for this action is removed so it cannot be reused.
        if (AppLog.isEmpty(userName) || AppLog.isEmpty(value)) {
            log.warn(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", ret, "USERID", "XYZAB"));
            removeCachedSsoParameters(request);
            return;
        }
        try {
            JSONObject xyzabJson = new JSONObject();
            // The token is stored through TokenStore and Base64 encoded; flag 4 marks the
            // fallback-encrypted form that findCachedSsoParameters checks with
            // SessionToken.isFallbackEncrypted.
            xyzabJson.put("token_type", token.getType().getTypeId());
            AppFormats appFormats = TokenStore.getInstance().store(token.toMessage().getBytes(), TokenType.NONE);
            xyzabJson.put("token_value", Base64.encodeToString(appFormats.getBytes(), Base64.DEFAULT));
            xyzabJson.put("token_flags", appFormats.isFallbackEncrypted() ? 4L : 0L);
            // This time in milliseconds is what isCacheExpired later compares against
            // cacheTimeoutMillis.
            xyzabJson.put("token_saving_tme", System.currentTimeMillis());
            JSONObject params = new JSONObject();
            for (String key : ret.stringPropertyNames()) {
                params.put(key, ret.get(key));
            }
            xyzabJson.put("sso_response", params);

            JSONObject extra = new JSONObject();
            // The stored cache becomes an object holding only this action's entry and replaces the
            // previous stored string as a whole.
            extra.put(request.getAction().getName(), xyzabJson);

            if (AuthSession.isTokenLoggingEnabled()) {
                log.info("saveSsoParametersIfNeeded: saving" + extra);
            }

            PersistentSettings.instance.setSsoCache(extra.toString());
        } catch (Throwable e) {
            // On any failure the old entry is removed, so a half-written or stale entry for this
            // action is not left behind.
            removeCachedSsoParameters(request);
            log.error("saveSsoParametersIfNeeded failed", e);
        }
    }

    private static void removeCachedSsoParameters(SsoRequest request) {
        // Only this action's key is removed; entries for other actions in the same JSON object are
        // written back unchanged.
        String value = PersistentSettings.instance.getSsoCache();
        if (AppLog.isEmpty(value)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(value);
            obj.remove(request.getAction().getName());
            PersistentSettings.instance.setSsoCache(obj.toString());
        } catch (Exception e) {
            log.error("Fail", e);
        }
    }

    /**
     * @param timestamp of cache
     * @param cacheConsumer is description of cache consumer
     * @return true if cache is too old
     */
    public static boolean isCacheExpired(long timestamp, String cacheConsumer) {
        // Example: the default timeout of 170 minutes gives toHours 2, so the log says "2 hours".
        // A timestamp of 0, for a missing entry, is always expired.
        boolean isCacheExpired = false;
        if ((System.currentTimeMillis() - timestamp) >= cacheTimeoutMillis) {
            isCacheExpired = true;
            String timeout;
            // Whole hours are shown when the timeout is at least an hour; shorter timeouts, such
            // as 45 minutes, are shown in minutes.
            long hours = TimeUnit.MILLISECONDS.toHours(cacheTimeoutMillis);
            if (hours == 0) {
                timeout = TimeUnit.MILLISECONDS.toMinutes(cacheTimeoutMillis) + " minutes";
            } else {
                timeout = hours + " hours";
            }
            log.info(String.format("%s:timestamp is older that %s, re-request", cacheConsumer, timeout));
        }
        return isCacheExpired;
    }

    private static Properties requestSsoResult(String ssoServerUrl, String userName, SessionToken token,
                                            String accountId, ActivityCallback action, String
                                                    hardwareInfo, String accessType, boolean isSingleStep) {
        // ret is assigned on every path, including both catch blocks, so callers never get null.
        Properties ret;
        String xmlResponse = null;
        try {
            final URL url = new URL(ssoServerUrl);
            HexParser hexToken = token.toMessage();

            String singleStepAuth = String.format("SSO%s at ", isSingleStep ? "(SingleStepAuth)" : "");
            String formattedHwInfo = AppLog.isNotEmpty(hardwareInfo) ? (" hardware_info=" + hardwareInfo) : "";

            log.info(singleStepAuth + url.toString() + formattedHwInfo, true);

            // Parameters are gathered in a map first because the two-step path adds "response" and
            // encodes the map again.
            Map<String, String> ssoParams = buildSsoParams(userName, accountId, action, hardwareInfo, accessType);
            // add token to parameters
            if (token.getType().isPerm()) {
                // A permanent token may only be used by actions that allow writing; otherwise the
                // exception becomes an "ERROR" result in the catch below.
                if (!action.allowsWrite()) {
                    throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + token.getType() + " Action:" + action);
                }
                ssoParams.put("stoken_type", "PST");
            }

            // In single-step mode addChallengeParams overwrites stoken_type with the token type
            // label, replacing the "PST" set above.
            if (isSingleStep) {
                // Single step Authentication
                addChallengeParams(ssoParams, token);
            }

            String requestParams = encodeParams(ssoParams);

            String debugParamsLog = String.format("SSO Params%s: ", isSingleStep ? "(SingleStepAuth)" : "");
            // Sensitive values are masked with ViewUtils before logging.
            log.info(debugParamsLog + ViewUtils.maskSensitiveParams(requestParams), Control.isDemoMode());

            HttpURLConnection connection = openSsoConnection(url);
            xmlResponse = sendAndReadResponse(connection, requestParams);
            // Any status other than 200 becomes an ERROR made of the response message and code,
            // for example "Not Found 404".
            if (connection.getResponseCode() == 200) {
                // Single step: the first reply already holds the final parameters, so no second
                // request is made.
                if (isSingleStep) {
                    // this is now the result
                    ret = parseSsoResponse(xmlResponse);
                    logChallengeError(action, ret, hexToken, ssoParams.get("challenge"), xmlResponse);
                } else {
                    // parse result from server and calculate response
                    ret = parseSsoResponse(xmlResponse);
                    // Two-step: the first reply carries a hex "Challenge". Its answer is the SHA-1
                    // of the challenge bytes followed by the session token bytes, and it is sent
                    // on a new connection because each exchange disconnects.
                    String chellengeValue = ret.getProperty("Challenge");
                    // Without a Challenge property, the parsed first reply is returned as the
                    // result.
                    if (chellengeValue != null) {
                        final String responseValue = hashTokens(new HexParser(chellengeValue, 16), hexToken);
                        ssoParams.put("response", responseValue);
                        requestParams = encodeParams(ssoParams);
                        connection = openSsoConnection(url);
                        xmlResponse = sendAndReadResponse(connection, requestParams);

                        if (connection.getResponseCode() == 200) {
                            ret = parseSsoResponse(xmlResponse);

                            logChallengeError(action, ret, hexToken, chellengeValue, xmlResponse);
                        } else { // something went wrong
                            ret = new Properties();
                            ret.setProperty("ERROR", connection.getResponseMessage() + " " + connection.getResponseCode());
                        }
                    }
                }
            } else { // something went wrong
                ret = new Properties();
                ret.setProperty("ERROR", connection.getResponseMessage() + " " + connection.getResponseCode());
            }
        } catch (SAXParseException e) {
            // Malformed XML is reported with the parser message, and the raw reply is logged for
            // diagnosis.
            ret = new Properties();
            ret.put("ERROR", "invalid SSO response: " + e.getMessage());
            log.error("SSO response:" + AppLog.orEmpty(xmlResponse), e);
        } catch (Exception e) {
            log.error("getSsoResult error: " + e, e);
            ret = new Properties();
            ret.put("ERROR", e.toString());
        }
        if (ret.containsKey("ERROR")) {
            log.warn("URL connection Error: " + ret.getProperty("ERROR"));
        }
        return ret;
    }

    private static void logChallengeError(ActivityCallback action, Properties ret, HexParser ssoToken, String chellengeValue, String xmlResponse) {
        // Only loggable actions are logged, and only when no URL came back, meaning the exchange
        // did not produce a usable result.
        if (ActivityCallback.isChallengeLoggable(action) && ret.getProperty("URL") == null) {
            log.warn(String.format("Auth Error! ST=%s,Ch=%s,Resp=%s: ", ssoToken.format(16), chellengeValue, xmlResponse));
        }
    }

    private static void addChallengeParams(Map<String, String> ssoParams, SessionToken token) {
        // The challenge JSON and the encoded response are built from the same nonce pair, so the
        // server can check the response against it.
        Pair<Long, Long> nonce = AuthTokens.newTimestampedNonce();
        String challenge = AuthTokens.toJsonParams(nonce.first, nonce.second);

        HexParser encoded = null;
        try {
            encoded = AuthTokens.encodeTokens(token.toMessage(), nonce.first, nonce.second);
        } catch (Exception e) {
            log.error("Fail", e);
        }
        // If encoding fails, no challenge, response or stoken_type parameters are added and the
        // request goes out without single-step proof.
        if (encoded != null) {
            // Test switch: the wrong key case "Challenge" makes the server miss the challenge, so
            // the single-step failure and retry path can be exercised.
            if (simulateSingleStepFail.get()) {
                log.debug("getSsoResult: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
                ssoParams.put("Challenge", challenge);
            } else {
                ssoParams.put("challenge", challenge);
            }
            // The encoded tokens are sent as hex (radix 16), the same form used for the two-step
            // response.
            ssoParams.put("response", encoded.format(16));
            ssoParams.put("stoken_type", String.valueOf(token.getType().getLabel()));
        }
    }

    private static HttpURLConnection openSsoConnection(URL url) throws IOException {
        // setDoOutput makes the request a POST carrying the form body written by
        // sendAndReadResponse.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // A fixed desktop-browser User-Agent and an Accept header that prefers HTML and XML are
        // sent with every request.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; " +
                "Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
        connection.setRequestProperty("Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        return connection;
    }

    private static String sendAndReadResponse(HttpURLConnection connection, String requestParams) throws IOException {
        BufferedWriter out = null;
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();
        try {
            // The body is written and flushed before reading, because getInputStream sends the
            // request and waits for the reply.
            out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
                    "UTF-8"));
            out.write(requestParams);
            out.flush();
            in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String inputLine = null;
            // Lines are joined without separators, so line breaks in the XML reply are dropped
            // before parsing.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            return sb.toString();
        } finally {
            // Both streams are closed and the connection is disconnected even on failure, so a
            // connection is never reused; the two-step path opens a new one.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    private static Map<String, String> buildSsoParams(String userName, String accountId, ActivityCallback action, String hardwareInfo, String
            accessType) {
        // HashMap gives no fixed parameter order; encodeParams emits entries in whatever order the
        // map iterates.
        Map<String, String> ssoParams = new HashMap<>();

        ssoParams.put("user_name", userName);
        if (AppLog.isNotEmpty(hardwareInfo)) {
            ssoParams.put("hardware_info", hardwareInfo);
        }

        // Some customers have multiple logins
        String prodUser = Control.getInstance().getProdUserName();
        // prod_user is only sent when a production user name exists and differs from the login
        // name.
        if (AppLog.isNotEmpty(prodUser) && !AppLog.isEqual(userName, prodUser)) {
            ssoParams.put("prod_user", Control.getInstance().getProdUserName());
        }
        ssoParams.put("ACCESS_TYPE", accessType);
        ssoParams.put("acct_id", accountId);
        if (AppLog.isNotEmpty(action.getService())) {
            ssoParams.put("service", action.getService());
        }
        ssoParams.put("action", action.getName());
        ssoParams.put("client_app", "EXAMPLEMOBILE_840.a-251");
        ssoParams.put("IB_LANG", Locale.getDefault().toString());
        // Extra parameters from the action are added last, so one with the same key replaces a
        // built-in value such as "action".
        Map<String, String> extra = action.getExtraParams();
        if (extra != null && !extra.isEmpty()) {
            for (String extraKey : extra.keySet()) {
                ssoParams.put(extraKey, extra.get(extraKey));
            }
        }

        return ssoParams;
    }

    /**
     * Builds an application/x-www-form-urlencoded body; for example {"a": "x y", "b": "1"} encodes
     * to "a=x+y&b=1" in map order. A null value makes URLEncoder throw, which requestSsoResult
     * turns into an ERROR.
     */
    private static String encodeParams(Map<String, String> ssoParams) throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();
        boolean firstParam = true;
        for (String key : ssoParams.keySet()) {
            if (firstParam) {
                firstParam = false;
            } else {
                params.append("&");
            }
            params.append(URLEncoder.encode(key, "UTF-8"));
            params.append("=");
            params.append(URLEncoder.encode(ssoParams.get(key), "UTF-8"));
        }
        return params.toString();
    }

    public static String getXyzabValue(Properties params) {
        // Returns the value of the first key whose upper-cased name starts with "XYZAB"; with
        // several such keys, Properties hash order decides which one is returned. Returns null
        // when there is none.
        for (Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            String keyStr = key != null ? key.toString() : "";
            if (keyStr.toUpperCase().startsWith("XYZAB")) {
                Object value = params.get(key);
                return value != null ? value.toString() : null;
            }
        }
        return null;
    }

    private static Properties parseSsoResponse(String response) throws IOException, ParserConfigurationException, SAXException {
        // A new parser is created per call, so concurrent calls share no parser state.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser parser = factory.newSAXParser();
        final XMLReader xmlreader = parser.getXMLReader();
        try {
            // External entities are turned off where the parser supports it; a parser that rejects
            // the feature still parses.
            xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        UiSsoCallback uiHandler = new UiSsoCallback();
        xmlreader.setContentHandler(uiHandler);
        StringReader reader = null;
        try {
            reader = new StringReader(response);
            xmlreader.parse(new InputSource(reader));
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // The handler collects the parsed elements into the Properties returned here, which
        // callers read as URL, ERROR, Challenge and so on.
        return uiHandler.getProperties();
    }

    private static String hashTokens(HexParser sitekey, HexParser sessionkey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Leading zero bytes are stripped from both inputs before hashing, so the digest
            // depends only on each number's significant bytes, challenge first and then session
            // key.
            byte[] withoutZero = KeyUtils.stripLeadingZero(sitekey.getBytes());
            digest.update(withoutZero);

            withoutZero = KeyUtils.stripLeadingZero(sessionkey.getBytes());
            digest.update(withoutZero);

            // Returns the 20-byte SHA-1 as a hex string, or null if SHA-1 is unavailable.
            HexParser hash = new HexParser(1, digest.digest());
            return hash.format(16);
        } catch (NoSuchAlgorithmException e) {
            log.error("Fail", e);
        }
        return null;
    }

    /**
     * @return true if there where matching action
     */
    private static boolean cancelMatchingTask(ActivityCallback action) {
        // The login subscription is assumed to be an ActivityBase; its current pending action
        // shows which SsoTask, if any, is waiting.
        final ActivityBase activityBase = (ActivityBase) AppInstance.instance().getLoginSubscription();
        PendingAction core = activityBase.getCurrentAction();
        if (core instanceof SsoTask) {
            SsoTask currentTask = (SsoTask) core;
            // Actions are compared by identity. On a match the started task has its answer and
            // waits no more.
            if (currentTask.isActive() && currentTask.request.getAction() == action) {
                // Clearing active means a second result for the same task, such as a late retry,
                // is dropped by DefaultCallback.
                currentTask.active = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Creates error dialog with {@link SsoAuthenticator#accountManagementError} message
     *
     * @param activity for which dialog should be created
     * @return new instance of {@link ErrorMessageDialog}
     */
    public static ErrorMessageDialog createProgressDialog(Activity activity) {
        // 48 is the account management error dialog id
        return ViewUtils.createErrorDialog(activity, 48, accountManagementError);
    }

    /**
     * Handles SsoLink <code>link</code>
     */
    public static void handleSsoLink(Context context, String link) {
        // A link that maps to an SSO action runs through startAction; any other link is opened
        // directly as a URL.
        ActivityCallback action = ActivityCallback.fromLink(link);
        if (action != null) {
            log.info("handled SSO Link '" + link + "'");
            startAction(action, true);
        } else {
            // direct link
            try {
                AppHolder.instance().openUrl(link, true);
            } catch (Exception e) {
                // Opening failures are only shown as a short toast and logged; they are not
                // rethrown.
                Toast.makeText(context, AppResources.Strings.LOADING_FAILED, Toast.LENGTH_SHORT).show();
                log.warn("Bulletins: failed to open Link'" + link + "'");
            }
        }
    }

    /**
     * Completes the mobile application.
     * <p/>
     * 1. {@link ActivityCallback#CURRENT} is available and has a return link -> open the link
     * 2. {@link ActivityCallback#CURRENT} is available without a return link -> start {@link ActivityCallback#CURRENT}
     * 3. otherwise -> start {@link ActivityCallback#FALLBACK}
     */
    public static void completeApplication() {
        // The available CURRENT action is preferred; FALLBACK is used only when CURRENT is
        // unavailable.
        ActivityCallback current = ActivityCallback.CURRENT;
        if (current.isAvailable()) {
            if (AppLog.isDebugLogging()) {
                log.info(String.format(": using %s to 'Complete Application'", current));
            }
            // A return link wins over running CURRENT, so no SSO request is made in that case.
            if (AppLog.isNotEmpty(current.getReturnLink())) {
                AppHolder.instance().openUrl(current.getReturnLink(), false);
            } else {
                startAction(current, true);
            }
        } else {
            if (DebugLogger.isEnabled()) {
                log.info(String.format(": using %s to 'Complete Application'", ActivityCallback.FALLBACK));
            }
            startAction(ActivityCallback.FALLBACK, true);
        }
    }

    private static class DefaultCallback implements SsoCallback {

        @Override
        public void onSsoResult(SsoRequest request, Properties ret) {
            // The action is compared by identity against the active SsoTask's request.
            ActivityCallback action = request.getAction();
            // Results are dropped unless the current pending action is this same started SsoTask
            // for the identical action object, so a superseded request never opens a URL or an
            // error dialog.
            if (!cancelMatchingTask(action)) return;
            // Without a foreground activity neither a URL nor a dialog can be shown, so the result
            // is dropped.
            final Activity activity = AppHolder.instance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            final String error = ret.getProperty("ERROR");
            final String url = ret.getProperty("URL");
            // When neither ERROR nor URL is present, the localized missing-URL text is logged as
            // the reason.
            final String errorText = AppLog.isNotEmpty(error) ? error : ResourceStrings.getString(AppResources.Strings.MISSING_URL);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (launchToast != null) {
                        launchToast.cancel();
                    }
                    // Success needs a URL and no ERROR; the action's command arguments, when
                    // present, are appended with "&", for example url "…?a=1" plus "b=2" gives
                    // "…?a=1&b=2".
                    if (error == null && url != null) {
                        String cmdArg = action != null ? action.getCommandArgs() : "";
                        String fullUrl = url;
                        if (AppLog.isNotEmpty(cmdArg)) {
                            fullUrl += ("&" + cmdArg);
                        }
                        log.info("Account management auth done. openUrl: " + fullUrl, true);
                        Control.getInstance().openUrl(fullUrl, request.getAccountId(), action);
                    } else {
                        log.warn("Failed to access to account management:" + errorText);
                        // The dialog always shows the generic access-failed text; the specific
                        // errorText only goes to the log.
                        accountManagementError = new ErrorMessage(ResourceStrings.getString(AppResources.Strings.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
                        // For the HOME action the failure navigates back instead of showing dialog
                        // 48.
                        if (ActivityCallback.HOME == action) {
                            ((ActivityBase) AppInstance.instance().getLoginSubscription()).goBack();
                        } else {
                            activity.showDialog(48);
                        }
                    }
                }
            });
        }

        @Override
        public void onCancel() {
            // do nothing
        }
    }

    /**
     * Runs SSO requests as an action task on a worker thread:
     * <p/>
     * <li> Creates a task using SSO request
     * <li> Performs the SSO request when the task executes
     */
    public static class SsoTask extends ActionBase {
        /**
         * One task is shared by all requests; obtain creates it once and later resets it with each
         * new request.
         */
        private static SsoTask instance;
        /**
         * Read by the worker thread when its message is handled, so the latest request set by
         * reset is the one performed.
         */
        private SsoRequest request;
        private Handler handler;
        /**
         * True only after the start action runs, and cleared when a reset happens or when
         * cancelMatchingTask takes a result; it decides both whether onExecute sends work and
         * whether DefaultCallback shows a result.
         */
        private boolean active;

        boolean isActive() {
            return active;
        }

        public SsoTask(final ActivityBase activity, SsoRequest request) {
            // The start action marks the task active and pushes it onto the activity's action
            // queue, so onExecute runs it later.
            activity.super(true);
            setStartAction(new Runnable() {
                public void run() {
                    active = true;
                    activity.pushAction(SsoTask.this);
                }
            });
            this.request = request;
        }

        private void reset(final ActivityBase activity, SsoRequest request) {
            // The task is pushed while inactive, so onExecute does nothing until the task is
            // started again.
            this.request = request;
            active = false;
            activity.pushAction(this);
        }

        @Override
        protected void onExecute() {
            // Only a started task asks: reset() pushes the new request before its start.
            if (!active) {
                return;
            }
            // The worker thread is created lazily on the first execution and kept for every later
            // request.
            if (handler == null) {
                startWorkerThread();
            }
            // Only one request is possible, so we discard all the other and running later request first
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(Message.obtain());
        }

        static SsoTask obtain(SsoRequest request) {
            final ActivityBase activityBase = (ActivityBase) AppInstance.instance().getLoginSubscription();
            // The first call builds the task; later calls reuse it, replacing its request and
            // making it inactive until started.
            if (instance == null) {
                instance = new SsoTask(activityBase, request);
            } else {
                instance.reset(activityBase, request);
            }
            return instance;
        }

        /**
         * Starts the worker thread
         */
        private void startWorkerThread() {
            // A dedicated looper thread keeps network I/O off the UI thread; it is started once
            // and never quit here.
            final HandlerThread ht = new HandlerThread("AssoAuthenticatorWorker");
            ht.start();
            handler = new Handler(ht.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Uses the task's current request field, not the one present when the message
                    // was sent.
                    performSso(request);
                }
            };
        }
    }
}
