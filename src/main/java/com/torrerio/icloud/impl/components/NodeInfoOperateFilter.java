/*
 * Judges one node of a batch operation, given the user, the operation, the batch result and the
 * nodes already passed, and answers accept, denied or NA.
 */
package com.torrerio.icloud.impl.components;

import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.util.Set;

public interface NodeInfoOperateFilter {

    enum FilterResult {
        ACCEPT, DENIED, NA
    }

    FilterResult visit(BatchOperationResult result, NodeInfo node, String userName, Set<NodeInfo> passed,
            ComponentsImplResource operation);
}
