package com.ib.auth;

import java.io.Serializable;

/**
 * A kind of second factor the user can choose, shown by its display name.
 */
public class SecondFactorType implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The choice to go on with read-only access instead of a second factor. */
    public static final SecondFactorType READ_ONLY = new SecondFactorType("ro", "Read only");

    private final String id;
    private final String displayName;

    public SecondFactorType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecondFactorType && id.equals(((SecondFactorType) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + ":" + displayName;
    }
}
