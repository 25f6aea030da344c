package ui.types;

/**
 * The kinds of list screens.
 */
public class ViewTypes {
    public static final int NEWS_LIST = 1;
}
