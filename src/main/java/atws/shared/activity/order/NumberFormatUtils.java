package atws.shared.activity.order;

import utils.LocaleConfig;

/**
 * How order screens write numbers.
 */
public final class NumberFormatUtils {
    private NumberFormatUtils() {
    }

    /** An order's display size as a whole number; null without one. */
    public static String formatDisplaySize(Double size) {
        return size == null ? null : LocaleConfig.format((double) Math.round(size));
    }
}
