package listeners;

/**
 * A receiver of the replies to a command sent on the message channel.
 */
public interface CommandListener {
}
