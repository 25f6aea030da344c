package utils;

/**
 * An object a table shows as a row (an order, an alert).
 */
public interface Entity {
}
