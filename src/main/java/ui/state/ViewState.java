package ui.state;

/**
 * The state a screen keeps across its recreation.
 */
public class ViewState {
}
