/*
 * The outcome for one item: its id, name and a message.
 */
package com.torrerio.icloud.commontypes;

public class OperationResult {
    public String id;
    public String name;
    public String msg;
}
