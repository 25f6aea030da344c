/*
 * An edit text that, through an input filter, drops each typed or pasted character outside the
 * code range 0x1f to 0x80. All three constructors install the filter.
 */
package atws.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AsciiEditText extends AppCompatEditText {
     public AsciiEditText(Context context) {
        super(context);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsciiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This replaces any filters set before, including those from XML attributes.
        setFilters(new InputFilter[]{new AsciiUsernameFilter()});
    }

    private static class AsciiUsernameFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            // Both ends are inclusive. For example, 'A' (0x41) is kept and 'é' (0xE9) is removed.
            return c >= 0x1f && c <= 0x80;
        }
    }
}
