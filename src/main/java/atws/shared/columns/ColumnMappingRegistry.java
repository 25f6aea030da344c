package atws.shared.columns;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The web apps' names of the app's table kinds (the column chooser tells the page which table it edits).
 */
public final class ColumnMappingRegistry {
    private static final Map<String, String> TABLE_TYPES;

    static {
        Map<String, String> m = new HashMap<>();
        m.put("WATCHLIST", "watchlist");
        m.put("PORTFOLIO", "portfolio");
        m.put("TRADES", "trades");
        m.put("OPTION_EXERCISE", "option_exercise");
        TABLE_TYPES = Collections.unmodifiableMap(m);
    }

    private ColumnMappingRegistry() {
    }

    /** Layout type (a ColumnDescriptors key) to the web apps' table type. */
    public static Map<String, String> tableTypes() {
        return TABLE_TYPES;
    }
}
