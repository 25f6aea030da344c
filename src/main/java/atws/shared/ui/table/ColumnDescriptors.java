/*
 * Maps each table kind key to a factory that builds a new columns model for a given table name.
 * Four kinds are registered when the class loads. register can add a kind or replace one, since a
 * repeated key overwrites the earlier entry. Registering and looking up both synchronize on the
 * class.
 */
package atws.shared.ui.table;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import atws.shared.activity.watchlist.WatchlistRow;

/**
 * The columns that each kind of table offers, by key ("WATCHLIST", ...); createModel builds a new
 * columns model of that kind.
 */
public class ColumnDescriptors {
    private static final Map<String, ColumnDescriptors> s_descriptors = new HashMap<>();

    static {
        // Each factory receives the table name and returns a fresh model.
        register("WATCHLIST", WatchlistRow::createColumnsModel);
        register("PORTFOLIO", TableColumns::createPortfolioColumns);
        register("TRADES", ColumnsRegistry::createTradesColumns);
        register("OPTION_EXERCISE", ColumnsModelFactory::createOptionExerciseColumns);
    }

    private final String m_key;
    private final Function<String, ColumnsModel<?>> m_factory;

    private ColumnDescriptors(String key, Function<String, ColumnsModel<?>> factory) {
        m_key = key;
        m_factory = factory;
    }

    public static synchronized void register(String key, Function<String, ColumnsModel<?>> factory) {
        s_descriptors.put(key, new ColumnDescriptors(key, factory));
    }

    public static synchronized ColumnDescriptors forKey(String key) {
        ColumnDescriptors d = s_descriptors.get(key);
        if (d == null) {
            // An unknown key throws instead of returning null, so ColumnsModelRegistry.getModel
            // fails at once and caches nothing.
            throw new IllegalArgumentException("no columns for table kind " + key);
        }
        return d;
    }

    /** The columns of a table kind (a layout type). */
    public static ColumnDescriptors forLayoutType(String layoutType) {
        return forKey(layoutType);
    }

    public String getKey() {
        return m_key;
    }

    public ColumnsModel createModel(String name) {
        // Builds a new model on every call; models are shared only through ColumnsModelRegistry.
        return m_factory.apply(name);
    }
}
