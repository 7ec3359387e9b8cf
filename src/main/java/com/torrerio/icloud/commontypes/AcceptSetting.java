/*
 * Carries an array of ids together with one physical machine name.
 */
package com.torrerio.icloud.commontypes;

public class AcceptSetting {
    public String[] ids;
    public String physicalMachineName;
}
