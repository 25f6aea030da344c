package atws.shared.ui.table;

import android.widget.TextView;

/**
 * A cell that knows the width of its text and the view whose background marks it.
 */
public interface TextMeasurable {
    float textWidth();

    TextView getTextViewForBg();
}
