package data;

import java.util.LinkedHashMap;

/**
 * A text of "key=value" entries read into a map. The entry separator (";" by default) and the key/value
 * separator (the format) can be changed by subclasses.
 */
public class TextMap extends LinkedHashMap<String, String> {

    /** How a key and its value are written in an entry. */
    public static class Format {
        private final String m_keyValueSeparator;

        public Format(String keyValueSeparator) {
            m_keyValueSeparator = keyValueSeparator;
        }

        public String keyValueSeparator() {
            return m_keyValueSeparator;
        }
    }

    public static final Format DEFAULT_FORMAT = new Format("=");

    protected String separator() {
        return ";";
    }

    protected Format format() {
        return DEFAULT_FORMAT;
    }

    /** Adds the entries of the text; an entry without the key/value separator is a key with an empty value. */
    public TextMap parse(String text) {
        if (text == null) {
            return this;
        }
        String kv = format().keyValueSeparator();
        for (String entry : text.split(java.util.regex.Pattern.quote(separator()))) {
            String e = entry.trim();
            if (e.isEmpty()) {
                continue;
            }
            int idx = e.indexOf(kv);
            if (idx < 0) {
                put(e, "");
            } else {
                put(e.substring(0, idx).trim(), e.substring(idx + kv.length()).trim());
            }
        }
        return this;
    }
}
