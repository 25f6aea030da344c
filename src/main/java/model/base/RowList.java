package model.base;

import java.util.ArrayList;

/**
 * The rows of a table, in order.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class RowList extends ArrayList {
}
