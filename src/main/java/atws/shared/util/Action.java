/*
 * Defines a single no-argument callback whose execute method runs deferred work.
 */
package atws.shared.util;

public interface Action {
    void execute();
}
