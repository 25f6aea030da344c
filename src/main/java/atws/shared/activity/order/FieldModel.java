package atws.shared.activity.order;

/**
 * A field of an order form that holds a value (e.g. a drop-down field), with the sizes its
 * drop-down list keeps.
 */
public interface FieldModel<T> {
    int MIN_DROP_DOWN_WIDTH = 200;
    int DROP_DOWN_MARGIN = 8;

    T getValue();
}
