/*
 * Extends CommonResponse with one result of type T, read and set through plain accessors.
 */
package com.torrerio.icloud.commontypes;

public class VirtualizationResponse<T> extends CommonResponse {
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
