/*
 * Ids to reject, together with the reason text kept in resaon.
 */
package com.torrerio.icloud.commontypes;

public class RejectSetting {
    public String[] ids;
    public String resaon;
}
