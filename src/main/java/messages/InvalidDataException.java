package messages;

/**
 * Thrown when data for a message (e.g. an order being built) is missing or wrong.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
