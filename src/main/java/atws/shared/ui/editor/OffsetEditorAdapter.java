package atws.shared.ui.editor;

import android.content.Context;

import app.control.OffsetValue;
import app.control.PriceFormatter;

/**
 * Price offsets: the multiples of a step (the given offset, or one increment of the price rule
 * when it is none) from -100 to +100 steps, written by the price rule.
 */
public class OffsetEditorAdapter extends SpinnerEditorAdapter {
    private static final int STEPS = 100;
    private final PriceFormatter m_priceFormatter;
    private final double m_step;

    public OffsetEditorAdapter(Context context, PriceFormatter priceFormatter, double step) {
        super(context);
        m_priceFormatter = priceFormatter;
        m_step = step > 0 ? step : priceFormatter.isIntegerFormat() ? 1 : 0.01;
    }

    @Override
    public int getCount() {
        return 2 * STEPS + 1;
    }

    @Override
    public Object getValue(int position) {
        return (position - STEPS) * m_step;
    }

    @Override
    public String getText(int position) {
        return m_priceFormatter.format((Double) getValue(position)).toString();
    }

    @Override
    public Object parse(String text) {
        try {
            OffsetValue v = m_priceFormatter.parse(text);
            return v != null ? v.getValue() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
