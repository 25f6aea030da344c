/*
 * A ResultProvider that can also be disposed.
 */
package app.control;

public interface LoginStep extends ResultProvider {
    void dispose();
}
