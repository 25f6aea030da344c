package session;

/**
 * The session that a result belongs to.
 */
public interface Session {
}
