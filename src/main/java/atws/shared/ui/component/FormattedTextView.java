package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A value whose text follows the privacy mode of its screen.
 */
public class FormattedTextView extends PrivacyModeTextView {

    public FormattedTextView(Context context) {
        super(context);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String value) {
        setText(getPrivacyModeFormattedText(value));
    }
}
