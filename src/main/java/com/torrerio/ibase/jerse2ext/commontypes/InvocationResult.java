/*
 * Generic holder that exposes a single public result field of type T.
 */
package com.torrerio.ibase.jerse2ext.commontypes;

public class InvocationResult<T> {
    public T result;

    public InvocationResult() {
    }
}
