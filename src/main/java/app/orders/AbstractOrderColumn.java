package app.orders;

import messages.fields.FieldKeys;
import messages.Field;

/**
 * Base for columns whose value is parsed from an OrderRequest (via parseValue).
 * Instances register themselves with ActivityProvider on construction.
 */
public abstract class AbstractOrderColumn {
    private final String name;
    private final FieldKeys.Key column;

    public AbstractOrderColumn(String name, FieldKeys.Key column) {
        this.name = name;
        this.column = column;
        // Registers before any subclass constructor body runs, so the provider receives an
        // instance whose subclass fields are not yet set.
        ActivityProvider.register(this);
    }

    public FieldKeys.Key getColumn() {
        return column;
    }

    protected abstract Field parseValue(OrderRequest request);
}
