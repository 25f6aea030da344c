package com.ib.session;

/**
 * A Logger of a transaction (its tag names the caller).
 */
public class TaggedLogger extends Logger {

    public TaggedLogger(String tag) {
        super(tag);
    }
}
