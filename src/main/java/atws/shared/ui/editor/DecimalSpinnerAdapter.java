/*
 * Offers evenly spaced numbers, starting at a minimum and going up by a step, as spinner items,
 * each rounded half up to a fixed number of decimals. Each item's value is computed from its
 * position with BigDecimal. A typed text is mapped back to a position by arithmetic rather than by
 * scanning the items.
 */
package atws.shared.ui.editor;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The numbers from min to max in steps, written with a fixed number of decimals.
 */
public class DecimalSpinnerAdapter extends SpinnerEditorAdapter {
    private final double m_min;
    private final double m_step;
    private final int m_decimals;
    private final int m_count;

    public DecimalSpinnerAdapter(Context context, double min, double max, double step, int decimals) {
        super(context);
        m_min = min;
        m_step = step;
        m_decimals = decimals;
        // Number of items is the step count plus one, capped at Integer.MAX_VALUE. For example,
        // min 0, max 1 and step 0.25 give round(4) + 1 = 5 items: 0, 0.25, 0.5, 0.75 and 1.
        m_count = (int) Math.min(Integer.MAX_VALUE, Math.round((max - min) / step) + 1);
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public Object getValue(int position) {
        // BigDecimal.valueOf works from the shortest decimal text of each double, so min 0 with
        // step 0.1 at position 3 gives 0.3 and not 0.30000000000000004.
        return BigDecimal.valueOf(m_min).add(BigDecimal.valueOf(m_step).multiply(BigDecimal.valueOf(position)))
                .setScale(m_decimals, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public String getText(int position) {
        return BigDecimal.valueOf((Double) getValue(position)).setScale(m_decimals, RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public Object parse(String text) {
        try {
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int indexOf(String text) {
        Double v = (Double) parse(text);
        if (v == null) {
            return -1;
        }
        // Picks the nearest step and accepts it only if that item's value equals the parsed number
        // exactly. With min 0, step 0.25 and 2 decimals, "0.5" gives 2, but "0.3" rounds to
        // position 1, whose value 0.25 differs, so the result is -1.
        long pos = Math.round((v - m_min) / m_step);
        return pos >= 0 && pos < m_count && ((Double) getValue((int) pos)).doubleValue() == v.doubleValue() ? (int) pos : -1;
    }
}
