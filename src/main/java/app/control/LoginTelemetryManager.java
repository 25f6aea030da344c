/*
 * Records login progress as timestamped check points and uploads them as a report when a final
 * check point arrives. It also sends separate one-off reports for the screen response and for SSO
 * logins. Most public event methods hand the actual field updates and uploads to submitTask from
 * TelemetryScheduler. startSocketInternal or socketStart clears the list and sets the end point,
 * time stamp and session fields; check points join the shared list only while the end point is
 * non-empty. A final check point (finish, fail, cancel, redirect) uploads the list and clears it.
 * When telemetry is enabled, the upload is enqueued on the connection status if the
 * LOGIN_TELEMETRY feature is on; otherwise it is an HTTP POST to the REST end point.
 */
package app.control;

import app.analytics.TimestampedMessage;
import utils.AppLog;
import core.ClientSession;
import utils.CryptoUtils;
import utils.DebugLogger;
import utils.FeatureFlags;
import atws.shared.app.AppSettings;
import atws.shared.persistent.PersistentSettings;
import com.connection.auth2.AuthSettings;
import com.connection.common.ErrorInfo;
import com.ib.net.HttpRequest;
import com.ib.net.NetworkUtils;
import login.params.LoginParameters;
import credentials.LoginCredentials;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTelemetryManager extends TelemetryScheduler {

    private static final DebugLogger LOG = new DebugLogger("LoginTelemetryManager.");

    private static final SimpleDateFormat DATE_FORMAT = createDateFormat();

    /**
     * Eager singleton, created when the class loads.
     */
    public static final LoginTelemetryManager INSTANCE = new LoginTelemetryManager();

    /**
     * endPoint doubles as the recording switch: while it is null or empty, addCheckPointInternal
     * records nothing and addFinalCheckPointAndUpload uploads nothing.
     */
    private String endPoint;
    private int port;
    private int attempt;
    /**
     * Start time in seconds from TelemetryManager.toSeconds; buildTelemetryJson reports it
     * relative to the start of day.
     */
    private long elapsed;
    private long timeStamp;
    /**
     * Kept in LoginCredentials' encoded form and decoded only when building the REST upload body.
     */
    private String encodedUser;
    private String serverName;
    private boolean powerSave;
    private String userSession;
    private String restEndPoint;

    /**
     * CopyOnWriteArrayList lets the list be iterated while building JSON without a
     * ConcurrentModificationException, even if a check point is added meanwhile.
     */
    private final List<CheckPoint> checkPoints = new CopyOnWriteArrayList<>();
    /**
     * Once set, further response calls are ignored until reset or setResponseSent(false) clears
     * it.
     */
    private AtomicBoolean responseSent = new AtomicBoolean(false);

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setResponseSent(boolean value) {
        this.responseSent.set(value);
    }

    private static SimpleDateFormat createDateFormat() {
        String pattern = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone(""));
        return dateFormat;
    }


    public void startSocket(String endPoint, int port, int attempt, LoginParameters loginParameters, String restEndPoint, boolean powerSaveMode) {
        // The arguments are captured by the task; the fields change only when it runs.
        submitTask(() -> this.startSocketInternal(loginParameters, restEndPoint, powerSaveMode, endPoint, port, attempt));
    }

    private void startSocketInternal(LoginParameters loginParameters, String restEndPoint, boolean powerSaveMode, String endPoint, int port, int attempt) {
        // Clearing first drops check points left from an earlier attempt, so the report covers
        // this socket only.
        clearCheckPoints();
        LoginCredentials credentials = loginParameters != null ? loginParameters.getCredentials() : null;
        encodedUser = credentials != null ? LoginCredentials.encodeUser(credentials.getUsername()) : null;
        serverName = loginParameters != null ? loginParameters.getServerName() : null;
        // A null or empty argument falls back to a built-in telemetry address.
        this.restEndPoint = !AppLog.isNotEmpty(restEndPoint) ? "https://telemetry.example/portal.proxy/alpha/portal/telemetry/noAuthAdd" : restEndPoint;
        this.powerSave = powerSaveMode;
        // Long.MAX_VALUE stands in when there are no login parameters. For a timeout that
        // AppLog.isUnlimited accepts, userSession stays null and is left out of the report.
        long timeout = loginParameters != null ? loginParameters.getTimeout() : Long.MAX_VALUE;
        this.userSession = !AppLog.isUnlimited(timeout) ? NetworkUtils.formatDuration(timeout) : null;
        this.endPoint = endPoint;
        this.port = port;
        this.attempt = attempt;
        setServerName(loginParameters != null ? loginParameters.getServerName() : null);
        // The start of day is refreshed before the time stamp is taken. buildTelemetryJson
        // subtracts getStartOfDaySeconds from elapsed, so a start of day at 1000 s and an elapsed
        // value of 4600 s report 3600 s.
        updateStartOfDay();
        timeStamp = System.currentTimeMillis();
        elapsed = TelemetryManager.toSeconds(timeStamp);
        // endPoint is already assigned above, so this first point is recorded whenever the end
        // point is non-empty.
        addCheckPoint("socket_start");

    }

    /**
     * A login socket is being opened (ConnectionWrapper): the "socket_start" check point, with the
     * socket type, the login type and the login tag.
     */
    public void socketStart(String host, String serverId, String socketType, String loginType, String loginTag, boolean powerSaveMode) {
        // Same reset as startSocketInternal, but the host and server id come straight from the
        // arguments. Port, attempt, user, session and REST end point keep their earlier values.
        submitTask(() -> {
            clearCheckPoints();
            this.endPoint = host;
            this.serverName = serverId;
            this.powerSave = powerSaveMode;
            updateStartOfDay();
            timeStamp = System.currentTimeMillis();
            elapsed = TelemetryManager.toSeconds(timeStamp);
            CheckPoint checkPoint = addCheckPointInternal("socket_start");
            // Null when endPoint is empty or CheckPoint construction failed; the extra fields go
            // only onto a recorded point.
            if (checkPoint != null) {
                try {
                    checkPoint.getJson().put("socket", socketType).put("login_type", loginType).put("tag", loginTag);
                } catch (Exception e) {
                    LOG.log("Failed", e);
                }
            }
        });
    }

    /**
     * The login is over; when the first screen does not report its own response (as the main
     * screens do with response(screen)), the login telemetry is sent now.
     */
    public void loginFinished(boolean sendNow) {
        if (sendNow) {
            response("login");
        }
    }

    public void socketEnd() {
        addCheckPoint("socket_end");
    }

    void loginStart(boolean isSecondConnection, long tokens) {
        // A second connection is labelled login_start_concurrent; in both cases the token count is
        // attached to the point as tokens.
        String checkPoint = isSecondConnection ? "login_start_concurrent" : "login_start";
        submitTask(() -> this.addTokens(checkPoint, tokens));
    }

    private void addTokens(String checkPoint, long tokens) {
        CheckPoint addedCheckPoint = addCheckPointInternal(checkPoint);
        if (addedCheckPoint != null) {
            try {
                addedCheckPoint.getJson().put("tokens", tokens);
            } catch (Exception e) {
                LOG.log("Failed", e);
            }
        }
    }

    void loginMessageResponse() {
        addCheckPoint("login_message_resp");
    }


    public void authConfig(String config) {
        submitTask(() -> this.addAuthConfig(config));
    }

    private void addAuthConfig(String config) {
        CheckPoint addedCheckPoint = addCheckPointInternal("auth_config");
        if (addedCheckPoint != null) {
            // Part 4 of the split config is parsed as the token count, defaulting to 0 and logged
            // when parsing fails. Part 3 is added as the second factor list only when non-empty.
            List<String> list = CryptoUtils.split(config, "");
            long lToken = 0;
            try {
                lToken = Long.parseLong(list.get(4));
            } catch (Exception e) {
                LOG.log("Failed to parse:" + config, e);
            }
            String secondFactorList = list.get(3);

            try {
                addedCheckPoint.getJson().put("token", lToken);
                if (AppLog.isNotEmpty(secondFactorList)) {
                    addedCheckPoint.getJson().put("second_factor_list", secondFactorList);
                }
            } catch (Exception e) {
            }
        }
    }


    public void xyzStart() {
        addCheckPoint("xyz_start");
    }

    public void addBlankCheckPoint() {
        addCheckPoint("");
    }

    public void userCancel() {
        // A final check point: uploads the list as unsuccessful with the reason "interrupted by
        // user", then clears it.
        addFinalCheckPoint("user_cancel", false, "interrupted by user");
    }

    public void secondFactorStart(String secondFactorName) {
        submitTask(() -> this.addSecondFactorType(secondFactorName));
    }

    private void addSecondFactorType(String secondFactorName) {
        // The second factor name is attached to the point as type.
        CheckPoint checkPoint = addCheckPointInternal("second_factor_start");
        if (checkPoint != null) {
            try {
                checkPoint.getJson().put("type", secondFactorName);
            } catch (Exception e) {
            }
        }
    }

    public void secondFactorEnd() {
        addCheckPoint("second_factor_end");
    }

    public void secondFactorCancel() {
        addFinalCheckPoint("second_factor_cancel", false, "interrupted by user");
    }

    public void xstStart() {
        addCheckPoint("xst_start");
    }

    public void addBlankXstCheckPoint() {
        addCheckPoint("");
    }

    void nsFixStart() {
        addCheckPoint("ns_fix_start");
    }

    public void columnsDescriptorStart() {
        addCheckPoint("columns_descriptor_start");
    }

    public void columnsDescriptorEnd() {
        addCheckPoint("columns_descriptor_end");
    }

    public void getLinksStart() {
        addCheckPoint("get_links_start");
    }

    public void getLinksEnd() {
        addCheckPoint("get_links_end");
    }

    public void downloadWlbIconStart() {
        addCheckPoint("download_wlb_icon_start");
    }

    public void downloadWlbIconEnd() {
        addCheckPoint("download_wlb_icon_end");
    }


    public void homePagePreloadStart() {
        addCheckPoint("home_page_preload_start");
    }

    public void homePagePreloadEnd() {
        addCheckPoint("home_page_preload_end");
    }


    public void conmanRedirect() {
        addFinalCheckPoint("conman_redirect", false, "redirect");
    }


    /**
     * finish is the only final check point reported as a success, and it carries no reason.
     */
    public void finish() {
        addFinalCheckPoint("finish", true, null);
    }


    public void response(String screen) {
        // The check and the flag update run on the caller's thread before the queued upload, so a
        // second call straight after is already ignored.
        if (!responseSent.get()) {
            addCheckPointAndUpload("response", screen);
            responseSent.set(true);
        }
    }


    private void addCheckPoint(String checkPoint) {
        // Only the request is queued; the point's own time stamp is taken inside CheckPoint when
        // the task runs, not at this call.
        submitTask(() -> this.addCheckPointOnly(checkPoint));
    }


    private void addCheckPointOnly(String checkPoint) {
        addCheckPointInternal(checkPoint);
    }

    private CheckPoint addCheckPointInternal(String checkPoint) {
        CheckPoint newCheckPoint = null;
        // Points arriving before startSocket or socketStart, or after reset, are dropped, and null
        // is returned.
        if (!AppLog.isEmpty(endPoint)) {
            try {
                newCheckPoint = new CheckPoint((checkPoint));
                checkPoints.add(newCheckPoint);
            } catch (Exception e) {
                LOG.log("Failed", e);
            }
            LOG.log("addCheckPoint:" + checkPoint);
        }
        return newCheckPoint;
    }

    private void addCheckPointAndUpload(String checkPoint, String screen) {
        submitTask(() -> this.addCheckPointAndUploadSingle(checkPoint, screen));
    }

    /**
     * A private one-item list is used instead of the shared one, so this report holds only the
     * response point, tagged SCREEN with the screen name and always marked successful.
     * uploadTelemetry still clears the shared list afterwards.
     */
    private void addCheckPointAndUploadSingle(String checkPoint, String screen) {
        try {
            List<CheckPoint> list = new CopyOnWriteArrayList<>();
            CheckPoint chp = new CheckPoint(checkPoint);
            list.add(chp);
            boolean success = true;
            uploadTelemetry(new TelemetryRequest()
                    .setType(TelemetryRequest.LoginType.SCREEN)
                    .setSuccess(success)
                    .setScreen(screen)
                    .setCheckPoints(list));
        } catch (Exception e) {
            LOG.log("Failed addCheckPointAndUploadSingle", e);
        }
        LOG.log("addCheckPointAndUploadSingle:" + checkPoint);
    }

    public TelemetryRequest createSsoTelemetry() {
        // The request owns its own list, starting with auth_start; the caller keeps the request
        // and later passes it to reportSsoTelemetry.
        TelemetryRequest request = new TelemetryRequest().setType(TelemetryRequest.LoginType.SSO);
        try {
            ArrayList<CheckPoint> list = new ArrayList<>(2);
            request.setCheckPoints(list);
            List<CheckPoint> checkPoints = request.getCheckPoints();
            if (checkPoints != null) {
                CheckPoint chp = new CheckPoint("auth_start");
                checkPoints.add(chp);
            }

        } catch (Exception e) {
            LOG.log("Failed to add AUTH_START checkpoint to SSO telemetry", e);
        }
        return request;
    }

    public void reportSsoTelemetry(TelemetryRequest request, boolean success, boolean singleStep, String endPoint) {
        submitTask(() -> this.reportSsoTelemetryAndUpload(endPoint, request, success, singleStep));
    }

    private void reportSsoTelemetryAndUpload(String endPoint, TelemetryRequest request, boolean success, boolean singleStep) {
        try {
            // endPoint is set only so buildTelemetryJson writes it, then set back to null.
            // Clearing it also stops login check points from being recorded until the next socket
            // start.
            this.endPoint = endPoint;
            request
                    .setSuccess(success)
                    .setEndPoint(singleStep ? "single_step" : "two_step_fallback");
            List<CheckPoint> checkPoints = request.getCheckPoints();
            if (checkPoints != null) {
                // On success, auth_end joins auth_start; on failure the list is dropped, so the
                // report carries no list entry.
                if (success) {
                    CheckPoint chp = new CheckPoint("auth_end");
                    checkPoints.add(chp);
                } else {
                    checkPoints.clear();
                    request.setCheckPoints(null);
                }
            }
            uploadTelemetry(request);
            this.endPoint = null;
        } catch (Exception e) {
            LOG.log("Failed reportSsoTelemetryAndUpload", e);
        }
        LOG.log("reportSsoTelemetryAndUpload: success=" + success + "; singleStep=" + singleStep);
    }

    private void addFinalCheckPoint(String checkPoint, boolean success, String reason) {
        submitTask(() -> this.addFinalCheckPointAndUpload(checkPoint, success, reason));
    }

    private void addFinalCheckPointAndUpload(String checkPoint, boolean success, String reason) {
        // A final point needs at least one recorded point and an end point; otherwise nothing is
        // recorded or uploaded. For example, fail after reset sends nothing.
        if (!checkPoints.isEmpty() && AppLog.isNotEmpty(endPoint)) {
            addCheckPointInternal(checkPoint);
            LOG.log("addCheckPoint:" + checkPoint);
            // The shared list itself goes into the request, not a copy.
            uploadTelemetry(new TelemetryRequest().setSuccess(success).setReason(reason).setCheckPoints(checkPoints));
        }
    }

    /**
     * Build failures of any Throwable are logged and skip the upload, and the list is cleared in
     * every case.
     */
    private void uploadTelemetry(TelemetryRequest request) {
        JSONObject json = null;
        try {
            json = buildTelemetryJson(request);
        } catch (Throwable t) {
            LOG.log("Failed", t);
        }
        if (json != null) {
            // In the queue branch the JSON is built before the async task starts, so the later
            // clear does not change what is sent. In the REST branch, uploadToRest rebuilds the
            // JSON synchronously before the clear.
            if (isTelemetryEnabled()) {
                final FeatureFlags features = FeatureFlags.getInstance();
                JSONObject jsonFinal = json;
                features.runAsync(() -> this.uploadTelemetryFeature(features, request, jsonFinal));
            } else {
                try {
                    uploadToRest(request);
                } catch (Exception e) {
                    LOG.log("Failed to upload telemetry", e);
                }
            }
        }
        clearCheckPoints();
    }


    private void uploadTelemetryFeature(FeatureFlags features, TelemetryRequest request, JSONObject jsonFinal) {
        if (features.isEnabled("LOGIN_TELEMETRY")) {
            // The object name comes from the request type: sso_login for SSO and login_rest
            // otherwise.
            String objName = request.getType().getRestPath();
            getContext().getConnectionStatus().enqueue(objName, null, getStartOfDaySeconds(), jsonFinal);
        } else {
            AppLog.warn("uploadTelemetry ignored. no LOGIN_TELEMETRY feature");
        }
    }


    private void clearCheckPoints() {
        checkPoints.clear();
    }


    /**
     * Check points, server name and session fields are left as they are; clearing endPoint is what
     * stops further recording, and attempt becomes -1.
     */
    public void reset() {
        endPoint = null;
        attempt = -1;
        elapsed = 0;
        responseSent.set(false);
    }

    private JSONObject buildUploadJson(TelemetryRequest request, String sUser) throws JSONException {
        JSONObject rootJson = new JSONObject();
        // A missing user is sent as noname.
        String user = AppLog.isEmpty(sUser) ? "noname" : sUser;
        rootJson.put("user", user);
        JSONObject infoJson = new JSONObject();
        AppSettings current = AppSettings.instance();
        LoginParameters loginParameters = current.getLoginParameters();
        LoginCredentials credentials = loginParameters != null ? loginParameters.getCredentials() : null;
        String userCurrent = credentials != null ? credentials.getUsername() : null;
        boolean prod = true;
        // prod is 1 unless the credentials are paper trading; without credentials the flag comes
        // from PersistentSettings.
        if (credentials != null) {
            prod = !credentials.isPaperTrading();
        } else {
            prod = !PersistentSettings.instance.isProdAllowed();
        }
        int nProd = prod ? 1 : 0;
        infoJson.put("prod", nProd);
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        infoJson.put("lang", lang);
        ClientSession session = ClientSession.getInstance();
        infoJson.put("version", session.getBuildVersion());
        StringBuilder sb = new StringBuilder();
        sb.append(AppLog.nullToEmpty(""));
        // Model and OS version are concatenated directly into one device string.
        sb.append(AppLog.nullToEmpty(session.getDeviceModel()));
        sb.append(AppLog.nullToEmpty(session.getOsVersion()));
        infoJson.put("device", sb.toString());
        rootJson.put("info", infoJson);
        // The data part is the same JSON that the queue path sends.
        JSONObject dataJson = buildTelemetryJson(request);
        rootJson.put("data", dataJson);
        return rootJson;
    }

    private JSONObject buildTelemetryJson(TelemetryRequest request) throws JSONException {
        JSONObject dataJson = new JSONObject();
        // Nested under check_point go the end point and success, the latter written as the string
        // "true" or "false". Port and attempt are included only for non-SSO requests; reason,
        // screen, end point label and list are included only when non-empty.
        dataJson.put("", request.getType().getRestPath());
        String time = TimestampedMessage.timeFormat.format(elapsed - getStartOfDaySeconds());
        dataJson.put("", time);
        ClientSession session = ClientSession.getInstance();
        int signalStrength = session.getSignalStrength();
        dataJson.put("signal", signalStrength);
        if (AppLog.isNotEmpty(serverName)) {
            dataJson.put("server_name", serverName);
        }
        if (!AppLog.isEmpty(userSession)) {
            dataJson.put("user_session", userSession);
        }
        dataJson.put("power_save", String.valueOf(powerSave));

        // time_stamp is the socket start time, not the upload time; each check point in the list
        // carries its own time.
        String sTimestamp = DATE_FORMAT.format(timeStamp);
        dataJson.put("time_stamp", sTimestamp);
        JSONObject report = new JSONObject();
        dataJson.put("check_point", report);
        report.put("end_point", endPoint);
        if (request.getType() != TelemetryRequest.LoginType.SSO) {
            report.put("port", port);
            report.put("attempt", attempt);
        }
        boolean success = request.isSuccess();
        report.put("success", Boolean.toString(success));
        if (AppLog.isNotEmpty(request.getReason())) {
            report.put("reason", request.getReason());
        }
        if (AppLog.isNotEmpty(request.getScreen())) {
            report.put("screen", request.getScreen());
        }
        if (AppLog.isNotEmpty(request.getEndPoint())) {
            report.put("", request.getEndPoint());
        }

        if (!AppLog.isEmpty(request.getCheckPoints())) {
            JSONArray checkPoints = new JSONArray();
            report.put("list", checkPoints);
            for (CheckPoint chp : request.getCheckPoints()) {
                checkPoints.put(chp.getJson());
            }
        }
        return dataJson;
    }


    public void fail(String reason) {
        // A null or empty reason becomes "internal error"; failWithError passes the error's
        // description, or the same default for a null error.
        String sReason = AppLog.isNotEmpty(reason) ? reason : "internal error";
        addFinalCheckPoint("fail", false, sReason);
    }

    public void failWithError(ErrorInfo error) {
        String sReason = error != null ? error.getDescription() : "internal error";
        fail(sReason);
    }


    private void uploadToRest(TelemetryRequest request) throws JSONException {
        String user = LoginCredentials.decodeUser(this.encodedUser);
        JSONObject rootJson = buildUploadJson(request, user);
        // The body is the UTF-8 bytes of the JSON, and Content-Length counts those bytes rather
        // than characters, so "é" counts as 2.
        byte[] gzip = rootJson.toString().getBytes(StandardCharsets.UTF_8);
        Hashtable<String, String> headers = new Hashtable();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "Mozilla/5.0");
        headers.put("Content-Length", Integer.toString(gzip.length));
        String endPoint = this.restEndPoint;
        if (ClientSession.getInstance().isDebugMode()) {
            LOG.log("uploadToRestImpl:API restEndPoint =" + endPoint);
            // the user name is masked in the logged payload unless allowed
            LOG.log("uploadToRestImpl: data=" + (AuthSettings.allowUserInLogs() || !AppLog.isNotEmpty(user) ? rootJson.toString() : rootJson.toString().replace(user, LoginCredentials.encodeUser(user))));
        }
        // try-with-resources closes the stream, then the request. Any failure, errors included, is
        // logged and not passed to the caller; the response code is read only in debug mode.
        try (HttpRequest httpRequest = HttpRequest.openForOutput(endPoint, "POST", headers);) {
            try (OutputStream outputStream = httpRequest.getOutputStream();) {
                outputStream.write(gzip);
                outputStream.flush();
                if (ClientSession.getInstance().isDebugMode()) {
                    int code = httpRequest.getResponseCode();
                    String message = httpRequest.getResponseMessage();
                    LOG.log(String.format("uploadToRestImpl: code=%s, message=%s", code, message), true);
                }
            }
        } catch (Throwable t) {
            LOG.log("uploadToRestImpl failed:" + t.getMessage(), t);
        }
    }

    /**
     * One check point as a JSON object holding its name and its creation time, formatted with
     * DATE_FORMAT. Callers add extra fields through getJson.
     */
    static class CheckPoint {
        private final JSONObject data;

        JSONObject getJson() {
            return data;
        }

        CheckPoint(String checkPoint) throws JSONException {
            data = new JSONObject();
            data.put("", checkPoint);
            data.put("", LoginTelemetryManager.DATE_FORMAT.format(System.currentTimeMillis()));
        }
    }

}
