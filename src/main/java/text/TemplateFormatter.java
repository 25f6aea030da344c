package text;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the app's text templates: "${name}" patterns (${mobileTws}, ${companyName}, ${companyNameLong},
 * ${companyEmail}, ${keyApp}) get the app's neutral names, and positional placeholders (%s, %1$s, {0})
 * get the values given. The constants below are the app's fixed message templates.
 */
public class TemplateFormatter {
    public static final String UNKNOWN = "Unknown error. Please try again.";
    public static final String READ_ONLY_FAILED = "Read-only login failed.";
    public static final String TST_FAILED = "Login with the security device failed.";
    public static final String INVALID_CREDENTIALS = "Invalid username or password.";
    public static final String DISCONNECTED_CONCURRENT = "You were disconnected because you logged in to ${mobileTws} from another device.";
    public static final String CONNECTION_LOST = "Connection to the server was lost.";
    public static final String SECURE_CONNECT_FAILED = "A secure connection to the server could not be made.";
    public static final String INVALID_CERTIFICATE = "The server's certificate is not valid.";
    public static final String CERTIFICATE_EXPIRED = "The server's certificate has expired.";
    public static final String INCORRECT_SECURITY_CODE = "The security code is incorrect.";
    public static final String SECURITY_CODE_CARD_EXPIRED = "Your security code card has expired.";
    public static final String INTERNAL_ERROR = "An internal error occurred. Please try again later.";
    public static final String SESSION_EXPIRED = "Your session has expired. Please log in again.";
    public static final String SESSION_EXPIRED_READ_ONLY = "Your read-only session has expired. Please log in again.";
    public static final String SESSION_EXPIRED_MESSAGE = "Your ${mobileTws} trading session has expired.";
    public static final String SESSION_ERROR_TITLE = "Session error";
    public static final String SESSION_ERROR_MESSAGE = "${mobileTws} lost its trading session.";
    public static final String LOGOUT_BUTTON = "Log out";
    public static final String RETRY_TITLE = "Connection problem";
    public static final String RETRY_MESSAGE = "${mobileTws} could not reach the server. Try again?";
    public static final String RETRY_BUTTON = "Retry";
    public static final String RETRY_CANCEL_BUTTON = "Cancel";
    public static final String PROGRESS_MESSAGE = "Please wait...";
    public static final String PREVIEW_STATUS = "Preparing the order preview...";
    public static final String MOBILE_TWS_KEY = "This feature is not available in this version of ${mobileTws}.";
    public static final String LINE_LABEL = "Line";
    public static final String BAR_LABEL = "Bar";
    public static final String CANDLE_LABEL = "Candle";

    private static final Pattern PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)\\$s|%s|\\{(\\d+)\\}");
    private static final Map<String, String> s_values = new HashMap<String, String>();

    static {
        s_values.put("mobileTws", "Trader");
        s_values.put("companyName", "Broker");
        s_values.put("companyNameLong", "Broker Services");
        s_values.put("companyEmail", "support@example.com");
        s_values.put("keyApp", "Authenticator");
    }

    /** The value of one pattern, "${name}" or "name"; an unknown one stays as given. */
    public static String resolvePattern(String pattern) {
        if (pattern == null) {
            return null;
        }
        Matcher m = PATTERN.matcher(pattern);
        String value = s_values.get(m.matches() ? m.group(1) : pattern);
        return value != null ? value : pattern;
    }

    public static String resolve(String pattern) {
        return resolvePattern(pattern);
    }

    /** The text with every known "${name}" pattern replaced by its value. */
    public static String format(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = s_values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The text with its patterns resolved and the args put in its placeholders, in order (%s, {0}) or by
     * number (%1$s). An arg that is itself a pattern ("${keyApp}") only names a pattern to resolve.
     */
    public static String format(String text, String... args) {
        String result = format(text);
        if (result == null || args == null) {
            return result;
        }
        java.util.List<String> values = new java.util.ArrayList<String>();
        for (String arg : args) {
            if (arg == null || !PATTERN.matcher(arg).matches()) {
                values.add(arg);
            }
        }
        if (values.isEmpty()) {
            return result;
        }
        Matcher m = PLACEHOLDER.matcher(result);
        StringBuffer sb = new StringBuffer();
        int next = 0;
        while (m.find()) {
            int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1
                    : m.group(2) != null ? Integer.parseInt(m.group(2)) : next++;
            String value = idx >= 0 && idx < values.size() ? String.valueOf(values.get(idx)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The text with the given patterns (e.g. "${mobileTws}") replaced by their values. */
    public static String replacePatterns(String text, String[] patterns) {
        if (text == null || patterns == null) {
            return text;
        }
        for (String p : patterns) {
            if (p != null) {
                text = text.replace(p, resolvePattern(p));
            }
        }
        return text;
    }

    public static String replaceTokens(String text, String[] patterns) {
        return replacePatterns(text, patterns);
    }

    /** A message template as it is, patterns unresolved. */
    public static String lookup(String template) {
        return template;
    }

    /** A message template with its patterns resolved. */
    public static String getText(String template) {
        return format(template);
    }

    public static String get(String template) {
        return format(template);
    }
}
