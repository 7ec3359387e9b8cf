/*
 * Pairs a success flag with an error description; until they are set, success is false and
 * errorDes is null. TaskResponse requires its response type to extend this class.
 */
package com.torrerio.icloud.commontypes;

public class CommonResponse {
    private boolean success;
    private String errorDes;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorDes() {
        return errorDes;
    }

    public void setErrorDes(String errorDes) {
        this.errorDes = errorDes;
    }
}
