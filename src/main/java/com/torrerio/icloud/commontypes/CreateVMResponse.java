/*
 * Adds an updatePassword flag to the VirtualTaskInfo-typed response that VmCreator.createVM
 * returns; the flag defaults to false.
 */
package com.torrerio.icloud.commontypes;

public class CreateVMResponse extends VirtualizationResponse<VirtualTaskInfo> {
    private boolean updatePassword;

    public boolean getUpdatePassword() {
        return updatePassword;
    }

    public void setUpdatePassword(boolean updatePassword) {
        this.updatePassword = updatePassword;
    }
}
