/*
 * Plain record of a user's numeric id and name, returned in the member and manager pages of the
 * department interfaces.
 */
package com.torrerio.icloud.commontypes;

public class UserInfo {
    public int id;
    public String name;
}
