/*
 * Offers a fixed, ascending ladder of order quantities as spinner items, trimmed to a maximum
 * quantity when one is given. Values come back as Integers or Doubles depending on wholeNumbers. A
 * typed text is parsed and matched against the ladder by numeric value.
 */
package atws.shared.ui.editor;

import android.content.Context;

/**
 * Order quantities: 1, 5, 10, 25, 50, 100, 200, 500, 1000 and so on (whole numbers only), up to the
 * largest quantity the available investment allows when one is given.
 */
public class QuantityEditorAdapter extends SpinnerEditorAdapter {
    private static final int[] STEPS = {1, 5, 10, 25, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    private final int m_count;
    private final boolean m_wholeNumbers;

    /** With wholeNumbers the values are Integers, else Doubles. */
    public QuantityEditorAdapter(Context context, boolean wholeNumbers, Integer maxQuantity) {
        super(context);
        m_wholeNumbers = wholeNumbers;
        int n = STEPS.length;
        // Counts the leading steps not above the maximum; because STEPS ascends, the loop stops at
        // the first larger one. A maximum of 300 keeps 1 to 200 (7 items), and a maximum below 1
        // leaves the list empty.
        if (maxQuantity != null) {
            n = 0;
            while (n < STEPS.length && STEPS[n] <= maxQuantity) {
                n++;
            }
        }
        m_count = n;
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public Object getValue(int position) {
        return m_wholeNumbers ? (Object) STEPS[position] : (Object) (double) STEPS[position];
    }

    @Override
    public String getText(int position) {
        return Integer.toString(STEPS[position]);
    }

    @Override
    public Object parse(String text) {
        try {
            Double v = text == null ? null : Double.valueOf(text.trim());
            // With whole numbers the text is rounded to the nearest int, so "2.6" becomes 3;
            // otherwise the Double is returned as typed.
            return v == null || !m_wholeNumbers ? v : (Object) (int) Math.round(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int indexOf(String text) {
        Number v = (Number) parse(text);
        for (int i = 0; v != null && i < m_count; i++) {
            // Compares as double, so both Integer 5 and Double 5.0 match position 1.
            if (STEPS[i] == v.doubleValue()) {
                return i;
            }
        }
        return -1;
    }
}
