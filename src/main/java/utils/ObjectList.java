package utils;

import java.util.ArrayList;

/**
 * A list of untyped items, in the order they were added.
 */
public class ObjectList extends ArrayList<Object> {
}
