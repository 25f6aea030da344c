package atws.shared.ui.component;

/**
 * How a value is shown in privacy mode. The order is the one of the privacyMode attribute.
 */
public enum PrivacyMode {
    /** Shown as it is. */
    NORMAL {
        @Override
        public CharSequence format(CharSequence text) {
            return text;
        }
    },
    /** Hidden completely. */
    HIDE {
        @Override
        public CharSequence format(CharSequence text) {
            return text == null || text.length() == 0 ? text : "****";
        }
    },
    /** Only the first and the last two characters are shown (e.g. an account id). */
    MASK {
        @Override
        public CharSequence format(CharSequence text) {
            if (text == null || text.length() <= 3) {
                return text == null || text.length() == 0 ? text : "***";
            }
            final StringBuilder sb = new StringBuilder(text.length());
            sb.append(text.charAt(0));
            for (int i = 1; i < text.length() - 2; i++) {
                sb.append('*');
            }
            sb.append(text, text.length() - 2, text.length());
            return sb.toString();
        }
    };

    public abstract CharSequence format(CharSequence text);
}
