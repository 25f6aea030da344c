/*
 * Wraps a fix date string together with its parsed Date. Equality and hash use only the string, so
 * two holders with the same text are equal whatever parsing produced.
 */
package app.chart;

import utils.AppLog;

import java.util.Date;

public class FixDateHolder {
    private final Date m_date;

    public Date getDate() {
        return this.m_date;
    }

    public long getTimeMillis() {
        // Long.MAX_VALUE stands for no date; it is the same value that Scaler.toPixel maps to
        // Integer.MAX_VALUE.
        return this.m_date == null ? Long.MAX_VALUE : getDate().getTime();
    }

    private final String m_fixDateStr;

    public String getFixDateStr() {
        return this.m_fixDateStr;
    }

    public FixDateHolder(String fixDateStr) {
        // Null or empty text skips parsing and leaves the date null.
        this.m_date = AppLog.isNotEmpty(fixDateStr) ? DateFormats.parseDate(fixDateStr) : null;
        this.m_fixDateStr = fixDateStr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FixDateHolder that = (FixDateHolder) o;
        return AppLog.areEqual(m_fixDateStr, that.m_fixDateStr);
    }

    @Override
    public int hashCode() {
        return (m_fixDateStr != null ? m_fixDateStr.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FixDateHolder{" +
                "m_date=" + m_date +
                ", m_fixDateStr='" + m_fixDateStr + '\'' +
                '}';
    }
}
