package data.query.base;

/**
 * A query criterion for the rows of a table (orders, trades): the text it matches.
 */
public interface Criteria {
    String getText();
}
