package utils;

import java.util.ArrayList;

/**
 * The conditions of an alert (alert.AlertSpec.AlertSpecBuilder), in order.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class ConditionList extends ArrayList {
}
