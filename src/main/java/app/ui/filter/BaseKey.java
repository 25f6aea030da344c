package app.ui.filter;

import data.filters.base.SearchFilter;

/**
 * Base of the filter keys of the order and trade tables: the name the filter matches.
 */
public class BaseKey implements SearchFilter {
    protected final String name;

    protected BaseKey(String name) {
        this.name = name;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
