/*
 * Describes login failures as ErrorInfo values with a code, a user message, an internal
 * description, a retryable flag and an optional detail. Shared constants cover the common codes,
 * with user messages formatted from TemplateFormatter templates. The public constructors build ad
 * hoc errors, and most of them default to code 100 and retryable. fromAuthReason maps an
 * authentication error reason to one of these errors. isDisplayable decides whether the user
 * message is shown.
 */
package app.control;

import com.connection.auth2.AuthResponse;
import com.connection.common.ErrorInfo;
import com.connection.errors.ConnectionError;
import text.TemplateFormatter;
import utils.AppLog;

public class LoginError extends ErrorInfo {
    /**
     * Built with retryable false and code 90, so isDisplayable rejects it on both counts.
     */
    public static final LoginError SILENT = new LoginError(90, "", "silent", false);
    /**
     * Each template message is formatted once, when the class loads.
     */
    public static final LoginError UNKNOWN = new LoginError(100, TemplateFormatter.format(TemplateFormatter.UNKNOWN), "unknown");
    public static final LoginError READ_ONLY_FAILED = new LoginError(200, TemplateFormatter.format(TemplateFormatter.READ_ONLY_FAILED), "read-only failed");
    public static final LoginError TST_FAILED = new LoginError(201, TemplateFormatter.format(TemplateFormatter.TST_FAILED), "TST failed");
    public static final LoginError INVALID_CREDENTIALS = new LoginError(300, TemplateFormatter.format(TemplateFormatter.INVALID_CREDENTIALS), "invalid username or pwd");
    public static final LoginError DISCONNECTED_CONCURRENT = new LoginError(400, TemplateFormatter.format(TemplateFormatter.DISCONNECTED_CONCURRENT), "disconnected by concurrent session");
    public static final LoginError CONNECTION_LOST = new LoginError(500, TemplateFormatter.format(TemplateFormatter.CONNECTION_LOST), "connection lost");
    public static final LoginError SECURE_CONNECT_FAILED = new LoginError(510, TemplateFormatter.format(TemplateFormatter.SECURE_CONNECT_FAILED), "secure connect failed");
    public static final LoginError INVALID_CERTIFICATE = new LoginError(520, TemplateFormatter.format(TemplateFormatter.INVALID_CERTIFICATE), "certificate is not valid");
    public static final LoginError CERTIFICATE_EXPIRED = new LoginError(530, TemplateFormatter.format(TemplateFormatter.CERTIFICATE_EXPIRED), "certificate expired");
    private final boolean retryable;
    private final String detail;

    @Override public String getDetail() {
        return detail;
    }

    /**
     * A null connection error falls back to UNKNOWN's code and description, and the description
     * argument alone becomes the user message. Otherwise the error's user message is appended
     * directly, with no separator: "Login failed: " plus "timeout" gives "Login failed: timeout".
     */
    public LoginError(ConnectionError e, String description) {
        this(e == null ? UNKNOWN.getCode() : e.getCode(), description + (e == null ? "" : e.getUserMessage()), e == null ? UNKNOWN.getDescription() : e.getDescription(), true);
    }

    /**
     * Code 100 matches UNKNOWN; the same text serves as both user message and internal
     * description.
     */
    public LoginError(String errorMsg) {
        this(100, errorMsg, errorMsg, true);
    }

    public LoginError(String userMsg, String internalMsg) {
        this(100, userMsg, internalMsg, true);
    }

    public LoginError(int errorCode, String userMsg, String internalMsg) {
        this(errorCode, userMsg, internalMsg, true);
    }


    protected LoginError(int errorCode, String userMsg, String internalMsg, boolean retryable) {
        this(errorCode, userMsg, internalMsg, retryable, null);
    }

    /**
     * detail is what getDetail returns; every other constructor passes null for it.
     */
    public LoginError(int errorCode, String userMsg, String internalMsg, boolean retryable, String detail) {
        super(errorCode, userMsg, internalMsg);
        this.retryable = retryable;
        this.detail = detail;
    }

    @Override
    public boolean isDisplayable() {
        // Shown only when retryable, when the code differs from SILENT's 90, and when the user
        // message is non-empty. For example, new LoginError(90, "x", "y") is retryable but still
        // hidden by its code.
        return retryable && getCode() != SILENT.getCode() && !AppLog.isEmpty(getUserMessage());
    }

    public static LoginError fromAuthReason(AuthResponse.ErrorReason reason) {
        // Reasons mapped to shared constants return the same instance on every call. The
        // security-code and internal-error cases build a new code-100 retryable error each time.
        // Any unlisted reason is logged and becomes UNKNOWN.
        switch (reason) {
            case DISCONNECTED_BY_CONCURRENT:
                return DISCONNECTED_CONCURRENT;
            case READ_ONLY_LOGIN_FAILED:
                return READ_ONLY_FAILED;
            case TST_LOGIN_FAILED:
                return TST_FAILED;
            case SILENT:
                return SILENT;
            case INCORRECT_SECURITY_CODE:
                return new LoginError(TemplateFormatter.format(TemplateFormatter.INCORRECT_SECURITY_CODE), "auth:incorrect security code");
            case SECURE_CODE_CARD_HAS_EXPIRED:
                return new LoginError(TemplateFormatter.format(TemplateFormatter.SECURITY_CODE_CARD_EXPIRED), "auth:security code card hs expired");
            case INTERNAL_ERROR:
                return new LoginError(TemplateFormatter.format(TemplateFormatter.INTERNAL_ERROR), "auth:internal error");
            default:
                AppLog.error("ErrorReason: unknown error code=" + reason);
                return UNKNOWN;
        }
    }
}
