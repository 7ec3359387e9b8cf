/*
 * Task and result ids wrapped together with a response whose type must extend CommonResponse.
 */
package com.torrerio.icloud.commontypes;

public class TaskResponse<T extends CommonResponse> {
    public String taskId;
    public String resultId;
    private T response;

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }
}
