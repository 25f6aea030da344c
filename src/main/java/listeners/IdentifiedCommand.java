package listeners;

/**
 * A command on the message channel whose replies carry its request id.
 */
public interface IdentifiedCommand {
    String getRequestId();
}
