package app.orders;

import messages.fields.FieldKeys;
import messages.fields.FieldValue;

public class OrderColumn {
    private final FieldKeys.FieldDefinition definition;
    private final String name;

    public OrderColumn(String name, FieldKeys.FieldDefinition definition) {
        this.name = name;
        this.definition = definition;
        // Every instance adds itself to OrderColumns, so the list follows creation order.
        OrderColumns.register(this);
    }

    public int getTag() {
        return definition.getTagId();
    }

    protected FieldValue createValue(String value) {
        return definition.parse(value);
    }
}
