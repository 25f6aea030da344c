package com.ib.net;

/**
 * Simple processor transforming instance of one type passed as argument into instance of another type.
 *
 * @param <V> argument type
 * @param <R> result type
 */
public interface Processor<V, R> {
    /**
     * Call this method to process the given object and produce a result.
     *
     * @param object object to process
     * @return result
     */
    R process(V object);
}
