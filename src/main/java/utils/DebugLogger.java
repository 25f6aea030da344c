/*
 * Prefixes each message with a fixed component name and hands it to the AppLog method of the same
 * name, so one component's lines can be picked out of the shared log; the prefix is the only state
 * it keeps.
 */
package utils;

/**
 * A logger whose lines start with a fixed prefix (the component's name); writes through AppLog.
 */
public class DebugLogger {
    private final String m_prefix;

    public DebugLogger(String prefix) {
        // A null prefix becomes empty so that the word "null" is never written in front of each
        // message.
        m_prefix = prefix == null ? "" : prefix;
    }

    public static boolean isEnabled() {
        return AppLog.isDebugEnabled();
    }

    public String prefix() {
        return m_prefix;
    }

    /**
     * The message follows the prefix directly with no separator, so with prefix "Net: " the
     * message "up" logs as "Net: up".
     */
    public void log(String msg) { AppLog.log(m_prefix + msg); }
    public void log(String msg, boolean important) { AppLog.log(m_prefix + msg, important); }
    public void log(String msg, Throwable t) { AppLog.log(m_prefix + msg, t); }
    public void info(String msg) { AppLog.info(m_prefix + msg); }
    public void info(String msg, boolean important) { AppLog.info(m_prefix + msg, important); }
    public void debug(String msg) { AppLog.debug(m_prefix + msg); }
    public void warn(String msg) { AppLog.warn(m_prefix + msg); }
    public void warning(String msg) { AppLog.warning(m_prefix + msg); }
    public void err(String msg) { AppLog.err(m_prefix + msg); }
    public void err(String msg, Throwable t) { AppLog.err(m_prefix + msg, t); }
    public void error(String msg) { AppLog.error(m_prefix + msg); }
    public void error(String msg, Throwable t) { AppLog.error(m_prefix + msg, t); }
}
