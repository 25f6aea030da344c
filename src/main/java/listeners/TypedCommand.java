package listeners;

/**
 * A command on the message channel that names the kind of commands it belongs to.
 */
public interface TypedCommand {
    String getCommandType();
}
