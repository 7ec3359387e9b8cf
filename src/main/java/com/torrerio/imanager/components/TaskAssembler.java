/*
 * Turns a TaskInfo into node or cluster creation responses that wrap a CommonResponse; only node
 * creation takes a ticket id.
 */
package com.torrerio.imanager.components;

import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskResponse;

public interface TaskAssembler {
    // 创建node
    TaskResponse<CommonResponse> createNode(TaskInfo task, String ticketId);

    // 创建cluster
    TaskResponse<CommonResponse> createCluster(TaskInfo task);
}
