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

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(getPrivacyModeFormattedText(text), type);
    }
}
