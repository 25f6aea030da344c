/*
 * Static helpers that turn an execution's fields into display strings: money amounts go through
 * LocaleConfig with two decimals and the trade time through DateFormats with the given calendar.
 * Each returns null when its field is null or, for the date, empty.
 */
package app.ui.trades;

import app.executions.Execution;

import utils.AppLog;
import utils.LocaleConfig;
import app.chart.DateFormats;

import java.util.Calendar;

public class ValueFormatter {
    public static String formatNetAmount(Execution trade) {
        final Double netAmount = trade.getNetAmount();
        return netAmount != null ? LocaleConfig.format( netAmount, 2 ) : null;
    }

    public static String formatCommission(Execution trade) {
        final Double commission = trade.getCommission();
        return commission != null ? LocaleConfig.format( commission, 2 ) : null;
    }

    /**
     * Returned string format depends on calendar settings
     */
    public static String formatDate(Execution trade, Calendar cal) {
        final String date = trade.getTradeTime();
        return AppLog.isNotEmpty( date ) ? DateFormats.formatTime( date, cal ) : null;
    }

    public static String formatRealPnl(Execution trade) {
        final Double realPnl = trade.getRealPnl();
        return realPnl != null ? LocaleConfig.format( realPnl, 2 ) : null;
    }

}
