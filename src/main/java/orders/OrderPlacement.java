package orders;

/**
 * An order about to be placed, as the screen asks to confirm it.
 */
public class OrderPlacement {
}
