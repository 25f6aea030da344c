/*
 * Caches one columns model per table kind and name, building each once through ColumnDescriptors
 * and tagging it with its kind.
 */
package atws.shared.ui.table;

import java.util.HashMap;
import java.util.Map;

/**
 * One columns model per table kind and table name, made on first use and shared afterwards.
 */
public class ColumnsModelRegistry {
    private static final ColumnsModelRegistry s_instance = new ColumnsModelRegistry();
    private final Map<String, ColumnsModel> m_models = new HashMap<>();

    public static ColumnsModelRegistry instance() {
        return s_instance;
    }

    public synchronized ColumnsModel getModel(String kind, String name) {
        // The cache key joins kind and name, for example "TRADES/TRADES".
        String key = kind + "/" + name;
        ColumnsModel model = m_models.get(key);
        if (model == null) {
            model = ColumnDescriptors.forKey(kind).createModel(name);
            model.setLayoutType(kind);
            m_models.put(key, model);
        }
        return model;
    }

    public synchronized void clear() {
        // After clearing, the next getModel builds new models; callers holding old ones keep them.
        m_models.clear();
    }
}
