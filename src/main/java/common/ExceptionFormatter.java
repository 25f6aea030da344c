package common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats exceptions for the log and remembers the last one formatted (the pending exception that the
 * crash handling reports) until reset.
 */
public class ExceptionFormatter {
    private static final ExceptionFormatter s_instance = new ExceptionFormatter();
    private volatile Throwable m_current;

    public static ExceptionFormatter getInstance() {
        return s_instance;
    }

    /** The exception with its stack trace and causes; it becomes the current exception. */
    public static String format(Throwable t) {
        if (t == null) {
            return "null";
        }
        s_instance.m_current = t;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static Throwable getCurrentException() {
        return s_instance.m_current;
    }

    public void reset() {
        m_current = null;
    }
}
