/*
 * A ResultListener that also exposes its ColumnSpec request.
 */
package app.control;

import columns.ColumnSpec;

public interface ResultProvider extends ResultListener {
    ColumnSpec getRequest();
}
