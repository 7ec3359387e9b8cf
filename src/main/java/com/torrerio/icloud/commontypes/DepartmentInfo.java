/*
 * Holds a department id and its parent department's id, forming a hierarchy.
 */
package com.torrerio.icloud.commontypes;

public class DepartmentInfo {
    public int id;
    public int parentId;
}
