/*
 * A ResultProvider that also exposes its Session.
 */
package app.control;

import session.Session;

public interface SessionResultProvider extends ResultProvider {
    Session getSession();
}
