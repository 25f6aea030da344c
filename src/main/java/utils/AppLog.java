/*
 * Writes each message to android.util.Log under one tag and keeps a timestamped copy in a bounded
 * in-memory queue, which getLogText reads back as text. The many logging methods differ only in
 * level and in whether a stack trace goes with the message; the important flag some of them take
 * changes nothing. The class also keeps a locked set of dialog ids marked as shown. The rest are
 * static helpers for emptiness, MAX_VALUE "unset" markers, null-tolerant equality, conversions and
 * parsing, and these touch no shared state.
 */
package utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's log (android.util.Log plus the recent lines kept in memory for crash and log reports) and the
 * small string/object helpers that the code calls through it.
 */
public class AppLog {
    public static final String TAG = "aTws";
    private static final int MAX_LINES = 3000;
    /**
     * Holds the oldest line first. ArrayDeque is not thread-safe, so write and getLogText both
     * lock on this deque before using it.
     */
    private static final ArrayDeque<String> s_lines = new ArrayDeque<String>();
    /**
     * SimpleDateFormat is not thread-safe; it is only called inside the s_lines lock in write, so
     * two threads never use it at once.
     */
    private static final SimpleDateFormat s_time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Guarded by locking on the set itself in setDialogShown and isDialogShown.
     */
    private static final Set<Integer> s_shownDialogs = new HashSet<Integer>();
    /**
     * Volatile, so a value read on any thread is the latest one written; both flags start false
     * and are read through the aliases below.
     */
    private static volatile boolean s_debug;
    private static volatile boolean s_verbose;

    // ---------------------------------------------------------------- log lines

    private static void write(int level, String msg, Throwable t) {
        // A null message is logged as the text "null" instead of failing.
        String text = msg == null ? "null" : msg;
        if (t != null) {
            // The stack trace is joined to the message after a newline, so logcat and the kept
            // line both carry it as a single entry.
            text = text + "\n" + Log.getStackTraceString(t);
        }
        Log.println(level, TAG, text);
        // Android levels run from VERBOSE = 2 to ASSERT = 7, and index level - 1 picks a letter:
        // WARN = 5 gives index 4, 'W'; DEBUG = 3 gives 'D'. The clamp keeps any int in range: 0 or
        // 1 gives 'V', and anything above 7 gives 'A'.
        String prefix = "VVDIWEA".charAt(Math.max(0, Math.min(level, 7) - 1)) + " ";
        synchronized (s_lines) {
            // A kept line reads "MM-dd HH:mm:ss.SSS W thread: text"; a message with a stack trace
            // stays one entry even though it spans several lines.
            s_lines.addLast(s_time.format(new Date()) + " " + prefix + Thread.currentThread().getName() + ": " + text);
            // Trims from the front after every add, so only the newest MAX_LINES entries stay.
            while (s_lines.size() > MAX_LINES) {
                s_lines.removeFirst();
            }
        }
    }

    /** The recent log lines kept in memory, oldest first, one a line. */
    public static String getLogText() {
        // The copy is made under the lock so a concurrent write cannot change the deque
        // mid-iteration. Each line ends with '\n', and an empty log gives "".
        StringBuilder sb = new StringBuilder();
        synchronized (s_lines) {
            for (String line : s_lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }


    /**
     * The five debug aliases read the same flag; isInfoEnabled and isLogEnabled are always true.
     */
    public static boolean isDebug() { return s_debug; }
    public static boolean isDebugEnabled() { return s_debug; }
    public static boolean isDebugLogging() { return s_debug; }
    public static boolean debugEnabled() { return s_debug; }
    public static boolean isExtLogEnabled() { return s_debug; }
    public static boolean isVerbose() { return s_verbose; }
    public static boolean isInfoEnabled() { return true; }
    public static boolean isLogEnabled() { return true; }

    /** Messages with the flag set are the important ones; both kinds go to the log. */
    public static void log(String msg) { write(Log.INFO, msg, null); }
    /**
     * Every one of these INFO aliases ignores the flag; only the Throwable overload attaches a
     * stack trace.
     */
    public static void log(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void log(String msg, Throwable t) { write(Log.INFO, msg, t); }
    public static void print(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void report(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void logToFile(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void logMessage(String msg) { write(Log.INFO, msg, null); }
    public static void logMessage(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void info(String msg) { write(Log.INFO, msg, null); }
    public static void info(String msg, boolean important) { write(Log.INFO, msg, null); }
    public static void logInfo(String msg) { write(Log.INFO, msg, null); }

    /**
     * All write at DEBUG; trace and extLog are not gated by s_debug, so they always reach the log.
     */
    public static void debug(String msg) { write(Log.DEBUG, msg, null); }
    public static void debug(String msg, Throwable t) { write(Log.DEBUG, msg, t); }
    public static void d(String msg) { write(Log.DEBUG, msg, null); }
    public static void logDebug(String msg) { write(Log.DEBUG, msg, null); }
    public static void trace(String msg) { write(Log.DEBUG, msg, null); }
    public static void extLog(String msg) { write(Log.DEBUG, msg, null); }

    /**
     * Written at VERBOSE, whatever s_verbose holds.
     */
    public static void verbose(String msg) { write(Log.VERBOSE, msg, null); }
    public static void logVerbose(String msg) { write(Log.VERBOSE, msg, null); }

    /**
     * WARN aliases; the two-argument forms add the throwable's stack trace.
     */
    public static void warn(String msg) { write(Log.WARN, msg, null); }
    public static void warn(String msg, Throwable t) { write(Log.WARN, msg, t); }
    public static void warning(String msg) { write(Log.WARN, msg, null); }
    public static void warning(String msg, Throwable t) { write(Log.WARN, msg, t); }
    public static void logWarn(String msg) { write(Log.WARN, msg, null); }
    public static void logWarning(String msg) { write(Log.WARN, msg, null); }
    public static void logWarning(String msg, Throwable t) { write(Log.WARN, msg, t); }

    /**
     * ERROR aliases. The Throwable-only forms use the throwable's toString as the message, for
     * example "java.io.IOException: closed", and attach its trace.
     */
    public static void error(String msg) { write(Log.ERROR, msg, null); }
    public static void error(Throwable t) { write(Log.ERROR, String.valueOf(t), t); }
    public static void error(String msg, Throwable t) { write(Log.ERROR, msg, t); }
    public static void err(String msg) { write(Log.ERROR, msg, null); }
    public static void err(Throwable t) { write(Log.ERROR, String.valueOf(t), t); }
    public static void err(String msg, Throwable t) { write(Log.ERROR, msg, t); }
    public static void err(Object error) { write(Log.ERROR, String.valueOf(error), null); }
    /**
     * When the throwable has a cause, the cause's toString is added to the message, for example
     * "load failed cause: java.net.SocketException: reset". The full trace, which also lists the
     * cause, is attached as well.
     */
    public static void errWithCause(String msg, Throwable t) { write(Log.ERROR, msg + (t != null && t.getCause() != null ? " cause: " + t.getCause() : ""), t); }
    /**
     * The attached trace comes from a fresh Exception, so it shows the caller's path rather than a
     * failure; the important flag is ignored.
     */
    public static void errWithStack(String msg, boolean important) { write(Log.ERROR, msg, new Exception("stack")); }
    public static void e(String msg) { write(Log.ERROR, msg, null); }
    public static void severe(String msg) { write(Log.ERROR, msg, null); }
    public static void logError(String msg) { write(Log.ERROR, msg, null); }
    public static void logError(Throwable t) { write(Log.ERROR, String.valueOf(t), t); }
    public static void logError(String msg, Throwable t) { write(Log.ERROR, msg, t); }
    public static void logException(Throwable t) { write(Log.ERROR, String.valueOf(t), t); }
    public static void logException(String msg, Throwable t) { write(Log.ERROR, msg, t); }
    /**
     * Like errWithStack, this records where the call came from by way of a new Exception's trace.
     */
    public static void logUnexpected(String msg) { write(Log.ERROR, msg, new Exception("unexpected")); }
    public static void reportError(String msg) { write(Log.ERROR, msg, null); }

    // ---------------------------------------------------------------- dialogs shown (by id)

    public static void setDialogShown(int id, boolean shown) {
        // Marking an id shown twice is the same as once, and removing an id that is not there has
        // no effect.
        synchronized (s_shownDialogs) {
            if (shown) {
                s_shownDialogs.add(id);
            } else {
                s_shownDialogs.remove(id);
            }
        }
    }

    public static boolean isDialogShown(int id) {
        synchronized (s_shownDialogs) {
            return s_shownDialogs.contains(id);
        }
    }

    // ---------------------------------------------------------------- emptiness

    public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }
    /**
     * Every isEmpty overload counts null as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
    /** A number is empty when missing or unset (MAX_VALUE). */
    public static boolean isEmpty(Double d) { return d == null || d == Double.MAX_VALUE; }
    /**
     * The negated forms and their aliases all go through the isEmpty overloads above.
     */
    public static boolean isNotEmpty(CharSequence s) { return !isEmpty(s); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isNotEmpty(Map<?, ?> m) { return !isEmpty(m); }
    public static boolean notEmpty(CharSequence s) { return !isEmpty(s); }
    public static boolean isEmptyText(CharSequence s) { return isEmpty(s); }
    public static boolean isNotEmptyText(CharSequence s) { return !isEmpty(s); }
    public static boolean isEmptyArray(Object[] a) { return isEmpty(a); }
    public static boolean isEmptyList(Collection<?> c) { return isEmpty(c); }
    public static boolean isEmptyCollection(Collection<?> c) { return isEmpty(c); }
    public static boolean isNullOrEmpty(Collection<?> c) { return isEmpty(c); }

    /**
     * Trimming removes every character up to U+0020, so "  \t" counts as blank, while "" and null
     * are blank too.
     */
    public static boolean isBlank(CharSequence s) { return s == null || s.toString().trim().length() == 0; }
    public static boolean isNotBlank(CharSequence s) { return !isBlank(s); }
    public static boolean notBlank(CharSequence s) { return !isBlank(s); }
    public static boolean hasText(CharSequence s) { return !isBlank(s); }

    public static boolean isNull(Object o) { return o == null; }
    public static boolean isNotNull(Object o) { return o != null; }

    // ---------------------------------------------------------------- unset values (MAX_VALUE marks "none")

    public static boolean isUnset(long v) { return v == Long.MAX_VALUE; }
    /**
     * An exact comparison: NaN does not count as unset here, though isInvalid does count it.
     */
    public static boolean isUnset(double v) { return v == Double.MAX_VALUE; }
    public static boolean isUnsetLong(long v) { return v == Long.MAX_VALUE; }
    public static boolean isUnsetInt(int v) { return v == Integer.MAX_VALUE; }
    public static boolean isUnsetDouble(double v) { return v == Double.MAX_VALUE; }
    /** A long left unset: 0 (its default) or MAX_VALUE. */
    public static boolean isNullValue(long v) { return v == 0 || v == Long.MAX_VALUE; }
    /**
     * Like isUnset, MAX_VALUE alone marks it; 0 counts as a real value.
     */
    public static boolean isUnlimited(long v) { return v == Long.MAX_VALUE; }
    /**
     * Null, MAX_VALUE and NaN are all invalid; for example isInvalid(Double.NaN) is true.
     */
    public static boolean isInvalid(Double v) { return v == null || v == Double.MAX_VALUE || v.isNaN(); }
    public static boolean isInvalidColor(int color) { return color == Integer.MAX_VALUE; }
    public static boolean isValidId(long id) { return id != Long.MAX_VALUE; }
    /**
     * Zero and negative ids also count as none here, unlike isValidId on a long, which excludes
     * only MAX_VALUE: isNoId(0) is true while isValidId(0) is true as well.
     */
    public static boolean isNoId(int id) { return id == Integer.MAX_VALUE || id <= 0; }
    public static boolean isInvalidId(int id) { return isNoId(id); }

    // ---------------------------------------------------------------- equality

    public static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }
    /**
     * All of these call Objects.equals: two nulls are equal, and a null is never equal to a
     * non-null. isSameClass compares the Class objects themselves.
     */
    public static boolean equal(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean equals(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean isEqual(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean equalsSafe(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean equalsNullSafe(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean objectsEqual(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean isSame(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean isSameAccount(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean isSameClass(Class<?> a, Class<?> b) { return Objects.equals(a, b); }
    public static boolean tokensMatch(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean stringEquals(String a, String b) { return Objects.equals(a, b); }
    public static boolean stringsEqual(String a, String b) { return Objects.equals(a, b); }
    public static boolean isSameType(String a, String b) { return Objects.equals(a, b); }
    public static boolean isSameKey(String a, String b) { return Objects.equals(a, b); }
    public static boolean isSameName(String a, String b) { return Objects.equals(a, b); }
    public static boolean isStyle(String a, String b) { return Objects.equals(a, b); }
    public static boolean matches(Object a, Object b) { return Objects.equals(a, b); }
    /**
     * Compares the toString texts, so a StringBuilder holding "ab" equals the String "ab", and two
     * nulls are equal.
     */
    public static boolean textEquals(CharSequence a, CharSequence b) { return Objects.equals(asString(a), asString(b)); }
    public static boolean equalsText(CharSequence a, CharSequence b) { return textEquals(a, b); }
    public static boolean sameText(CharSequence a, CharSequence b) { return textEquals(a, b); }
    public static boolean matchesText(CharSequence a, CharSequence b) { return textEquals(a, b); }

    /**
     * A null equals only another null; otherwise case is ignored, so "usd" equals "USD".
     */
    public static boolean areEqualIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return areEqualIgnoreCase(a, b); }
    public static boolean isEqualIgnoreCase(String a, String b) { return areEqualIgnoreCase(a, b); }

    /** Whether text holds part. */
    public static boolean contains(String part, String text) { return text != null && part != null && text.contains(part); }

    // ---------------------------------------------------------------- conversions

    public static String asString(Object o) { return o == null ? null : o.toString(); }
    /**
     * Null stays null here; the helpers from asNonNullString on turn null into "".
     */
    public static String toText(Object o) { return asString(o); }
    public static String asNonNullString(Object o) { return o == null ? "" : o.toString(); }
    public static String toStringSafe(Object o) { return asNonNullString(o); }
    public static String displayValue(Object o) { return asNonNullString(o); }
    public static String displayText(Object o) { return asNonNullString(o); }
    public static String toDisplayText(Object o) { return asNonNullString(o); }
    public static String toDisplayString(Object o) { return asNonNullString(o); }
    public static String nullToEmpty(String s) { return s == null ? "" : s; }
    public static String orEmpty(String s) { return s == null ? "" : s; }
    public static String notNull(String s) { return s == null ? "" : s; }
    public static String safe(String s) { return s == null ? "" : s; }
    /**
     * Trims surrounding blanks; null gives "".
     */
    public static String normalize(String s) { return s == null ? "" : s.trim(); }

    /** Trimmed, without control characters; never null. */
    public static String sanitize(String s) { return s == null ? "" : s.replaceAll("\\p{Cntrl}", "").trim(); }

    /**
     * Null and "" are returned as given. Only the first character changes, so "bond" gives "Bond"
     * and "iBOND" gives "IBOND".
     */
    public static String capitalize(String s) {
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A title with its first letter upper case and surrounding blanks removed. */
    public static String formatTitle(String s) { return capitalize(s == null ? null : s.trim()); }

    public static String format(double v) {
        // NaN and MAX_VALUE give "". Otherwise the number is grouped with two to four decimals,
        // which gives 1234.5 → "1,234.50" and 0.123456 → "0.1235" in a locale that groups with
        // commas. A new DecimalFormat is made per call because the class is not thread-safe.
        return Double.isNaN(v) || v == Double.MAX_VALUE ? "" : new DecimalFormat("#,##0.00##").format(v);
    }

    /**
     * A Character is returned as is; anything else gives the first character of its toString, and
     * null or "" gives a space.
     */
    public static char toChar(Object o) {
        if (o instanceof Character) {
            return (Character) o;
        }
        String s = asString(o);
        return isEmpty(s) ? ' ' : s.charAt(0);
    }

    /**
     * A null AtomicBoolean reads as false.
     */
    public static boolean getValue(AtomicBoolean b) { return b != null && b.get(); }

    /**
     * def is returned only when value is null; a false or empty value is kept.
     */
    public static <T> T valueOrDefault(T value, T def) { return value != null ? value : def; }
    public static boolean orDefault(Boolean b, boolean def) { return b != null ? b : def; }
    public static boolean boolOr(Boolean b, boolean def) { return b != null ? b : def; }
    public static boolean booleanOrDefault(Boolean b, boolean def) { return b != null ? b : def; }
    public static boolean defaultIfNull(Boolean b, boolean def) { return b != null ? b : def; }

    /** A Boolean, or a text "true"/"1"/"Y"/"yes"; anything else gives def. */
    public static boolean toBoolean(Object o, boolean def) {
        // A Boolean is returned unchanged, and null or blank text gives def. Other text goes to
        // parseBoolean, where text it does not recognise gives false: toBoolean("maybe", true) is
        // false.
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = asString(o);
        return isBlank(s) ? def : parseBoolean(s, def);
    }

    public static boolean asBoolean(Object o, boolean def) { return toBoolean(o, def); }

    public static boolean parseBoolean(String s, boolean def) {
        // def covers only blank input; after trimming, "true", "Y" and "yes" match in any case and
        // "1" exactly, so " YES " is true and "0" is false.
        if (isBlank(s)) {
            return def;
        }
        s = s.trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "Y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /** The number in s, or null where s holds none. */
    public static Double parseDouble(String s) {
        if (isBlank(s)) {
            return null;
        }
        try {
            // Commas are removed before parsing, so "1,234.5" gives 1234.5, but "1,5" gives 15.0.
            // Text Double.valueOf rejects gives null, while "NaN" and "Infinity" are accepted.
            return Double.valueOf(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
