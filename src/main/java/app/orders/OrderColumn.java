/*
 * Holds one order status column, made of a display name and the field key whose tag locates its
 * value and which wraps raw text as a field; each instance registers itself in OrderColumns.
 */
package app.orders;

import messages.fields.FieldKeys;
import messages.Field;

public class OrderColumn {
    private final FieldKeys.Key definition;
    private final String name;

    public OrderColumn(String name, FieldKeys.Key definition) {
        this.name = name;
        this.definition = definition;
        OrderColumns.register(this);
    }

    public int getTag() {
        return definition.getKey();
    }

    protected Field createValue(String value) {
        return definition.createText(value);
    }
}
