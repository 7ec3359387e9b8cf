/*
 * Serializable holder for the id of a node that was created.
 */
package com.torrerio.icloud.commontypes;

import java.io.Serializable;

public class CreatedNodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String nodeId;
}
