package validation;

/**
 * The warnings that come with an order about to be placed.
 */
public class OrderWarnings {
}
