package common;

/**
 * Given to a list adapter to mark its list as deliberately empty: it then shows the empty text, not rows.
 */
public class EmptyMarker {
}
