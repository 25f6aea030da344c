package atws.activity.ibkey;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a phone number be typed: digits, spaces, dashes, brackets and a
 * leading plus.
 */
public class PhoneNumberFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || c == ' ' || c == '-' || c == '(' || c == ')' || (c == '+' && dstart == 0 && i == start)) {
                out.append(c);
            }
        }
        return out.length() == end - start ? null : out;
    }
}
