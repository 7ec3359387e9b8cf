/*
 * Manages user-defined groups whose members are either monitored applications or nodes, stored as
 * typed ids through GroupDao. Reads resolve each stored id into display info through
 * ApplicationDao or the node component reached through ServiceComponent, and drop ids that do not
 * resolve. Creating or deleting groups also notifies OperationControlMisComponent. The start, stop
 * and restart actions first check that every requested member belongs to the group, then map
 * applications to their hosting nodes and issue a single batch node operation. Candidate members
 * exclude anything already in some group and any node that hosts a listed application.
 */
package com.torrerio.imanager.components.impl;

import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.ProductInfo;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.commontypes.AppMonitoringInfo;
import com.torrerio.imanager.commontypes.ApplicationInfo;
import com.torrerio.imanager.commontypes.GroupInfo;
import com.torrerio.imanager.commontypes.GroupMemberEntity;
import com.torrerio.imanager.commontypes.GroupMemberInfo;
import com.torrerio.imanager.commontypes.GroupMemberType;
import com.torrerio.imanager.commontypes.QueryApplicationRequest;
import com.torrerio.imanager.commontypes.QueryRequestByUser;
import com.torrerio.imanager.components.GroupComponent;
import com.torrerio.imanager.components.NodeComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.GroupDao;
import com.torrerio.imanager.impl.resource.MonitorMisi18nResource;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分组控制器实现
 */
public class GroupComponentImpl implements GroupComponent {
    /**
     * Collaborators are injected by setters and must all be set before use; the methods
     * dereference them directly.
     */
    private ApplicationDao applicationDao;
    private AppNodeDao appNodeDao;
    private GroupDao groupDao;
    private ServiceComponent serviceComponent;
    private OperationControlMisComponent operationControlMisComponent;
    /**
     * Shared static formatter for the localized messages placed in exceptions and in per-member
     * failure results.
     */
    private static MessageConveyor<MonitorMisi18nResource> messageConveyor = new MessageConveyor<>(MonitorMisi18nResource.class);

    public void setOperationControlMisComponent(OperationControlMisComponent operationControlMisComponent) {
        this.operationControlMisComponent = operationControlMisComponent;
    }

    public void setServiceComponent(ServiceComponent serviceComponent) {
        this.serviceComponent = serviceComponent;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void setAppNodeDao(AppNodeDao appNodeDao) {
        this.appNodeDao = appNodeDao;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    /**
     * Fetched from ServiceComponent on each call rather than held in a field.
     */
    private NodeComponent getNodeComponent() {
        return this.serviceComponent.getNodeComponent();
    }

    /**
     * 查询所有分组信息
     *
     * @return 所有分组信息
     */
    @Override
    public Page<GroupInfo> queryAllGroups(QueryRequestByUser queryRequestByUser) {
        // Same DAO call as queryGroups; any filtering by user depends on the fields of the
        // request.
        return groupDao.getGroups(queryRequestByUser);
    }

    /**
     * 查询用户所有分组信息
     *
     * @param queryRequestByUser 查询条件
     * @return 所有分组信息
     */
    @Override
    public Page<GroupInfo> queryGroups(QueryRequestByUser queryRequestByUser) {
        return groupDao.getGroups(queryRequestByUser);
    }

    /**
     * 根据id查询分组信息
     *
     * @param id 分组id
     * @return 指定分组信息
     */
    @Override
    public GroupInfo getGroupById(long id) {
        return groupDao.getGroupById(id);
    }

    /**
     * 根据id查询分组信息
     *
     * @param ids 分组id
     * @return 指定分组信息
     */
    @Override
    public List<GroupInfo> getGroupByIds(long[] ids) {
        return groupDao.getGroupByIds(ids);
    }

    /**
     * 获取指定分组下的成员
     *
     * @param groupId 分组id
     * @return 指定分组下的成员
     */
    @Override
    public List<GroupMemberInfo> getGroupMembers(long groupId) {
        List<GroupMemberInfo> groupMemberInfos = Lists.newArrayList();
        // Members are resolved in stored order; an app id with no matching app, or a node that is
        // missing or has no product infos, is left out, so the list can be shorter than the stored
        // membership.
        List<GroupMemberEntity> groupMemberEntities = groupDao.getGroupMembers(groupId);
        if (CollectionUtils.isNotEmpty(groupMemberEntities)) {
            for (GroupMemberEntity groupMemberEntity : groupMemberEntities) {
                if (GroupMemberType.App.equals(groupMemberEntity.type)) {
                    // Application members carry a single product info built only from the app's
                    // address.
                    AppMonitoringInfo appMonitoringInfo = applicationDao.selectAppById(String.valueOf(groupMemberEntity.id));
                    if (appMonitoringInfo != null) {
                        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                        groupMemberInfo.id = appMonitoringInfo.id;
                        ProductInfo productInfo = new ProductInfo();
                        productInfo.address = appMonitoringInfo.address;
                        groupMemberInfo.productInfos = Lists.newArrayList(productInfo);
                        groupMemberInfo.isMonitored = appMonitoringInfo.isMonitored;
                        groupMemberInfo.name = appMonitoringInfo.name;
                        groupMemberInfo.appType = appMonitoringInfo.type;
                        groupMemberInfo.type = groupMemberEntity.type;
                        groupMemberInfos.add(groupMemberInfo);
                    }
                } else if (GroupMemberType.Node.equals(groupMemberEntity.type)) {
                    NodeInfo nodeInfo = getNodeComponent().getNodeById(null, String.valueOf(groupMemberEntity.id));
                    // A node without product infos is not shown as a member, the same rule the
                    // candidate list uses.
                    if (nodeInfo != null && CollectionUtils.isNotEmpty(nodeInfo.productInfos)) {
                        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                        groupMemberInfo.id = nodeInfo.id;
                        groupMemberInfo.productInfos = nodeInfo.productInfos;
                        groupMemberInfo.name = nodeInfo.nodeName;
                        groupMemberInfo.appType = nodeInfo.resourceType;
                        groupMemberInfo.type = groupMemberEntity.type;

                        groupMemberInfos.add(groupMemberInfo);
                    }
                }
            }
        }

        return groupMemberInfos;
    }

    /**
     * 添加分组
     *
     * @param groupInfo 分组信息
     */
    @Override
    public long addGroupInfo(GroupInfo groupInfo) {
        long id = groupDao.addGroupInfo(groupInfo);
        long userId = groupInfo.userId;
        // Right after the insert, the new group id is registered with the operation-control
        // component for the owning user.
        operationControlMisComponent.insert(userId,id, 1L);
        return id;
    }

    /**
     * 删除分组
     *
     * @param ids 分组id列表
     */
    @Override
    public void deleteGroups(List<Long> ids) {
        groupDao.deleteGroups(ids);
        // Boxed ids are copied in the same order into a primitive long array for targetRemoved,
        // which runs after the DAO delete.
        long[] ints=new long[ids.size()];
        for (int i=0;i<ids.size();i++){
            ints[i]=ids.get(i);
        }
        operationControlMisComponent.targetRemoved(ints);
    }

    /**
     * 更新分组信息
     *
     * @param groupInfo 分组信息
     */
    @Override
    public void updateGroupInfo(GroupInfo groupInfo) {
        groupDao.updateGroupInfo(groupInfo);
    }

    /**
     * 更新分组成员配置
     *
     * @param groupId          分组id
     * @param groupMemberInfos 分组成员信息
     */
    @Override
    public void updateGroupMembers(long groupId, GroupMemberEntity[] groupMemberInfos) {
        // Membership is replaced wholesale: all existing rows are deleted, then each given member
        // is inserted with its type stored by enum name, so a null or empty array leaves the group
        // with no members.
        groupDao.deleteGroupMembers(groupId);
        if (ArrayUtils.isNotEmpty(groupMemberInfos)) {
            for (GroupMemberEntity groupMemberInfo : groupMemberInfos) {
                groupDao.insertGroupMembers(groupId, groupMemberInfo.id, groupMemberInfo.type.name());
            }
        }
    }

    /**
     * 获取可用作分组成员的资源
     *
     * @param isAdministrator 是否为管理员
     * @param userId          用户id
     * @return 可用作分组成员的资源
     */
    @Override
    public List<GroupMemberInfo> getAvailableMembers(boolean isAdministrator, int userId) {
        List<GroupMemberInfo> result = Lists.newArrayList();
        // Members of every group are loaded, so anything already placed in any group is excluded,
        // not just members of one group.
        List<GroupMemberEntity> groupMemberEntities = groupDao.getAllGroupMembers();
        List<String> addedNodeIds = Lists.newArrayList();

        QueryApplicationRequest queryApplicationRequest = new QueryApplicationRequest();
        queryApplicationRequest.pageSize = -1;

        Page<ApplicationInfo> applicationInfoPage;
        // Administrators get every application; other users get only applications queried under
        // their user id.
        if (isAdministrator) {
            applicationInfoPage = serviceComponent.queryAllApps(queryApplicationRequest);
        } else {
            queryApplicationRequest.userId = userId;
            applicationInfoPage = serviceComponent.queryApp(queryApplicationRequest);
        }
        if (applicationInfoPage != null && CollectionUtils.isNotEmpty(applicationInfoPage.getList())) {
            for (ApplicationInfo applicationInfo : applicationInfoPage.getList()) {
                boolean isAddedApp = false;
                if (CollectionUtils.isNotEmpty(groupMemberEntities)) {
                    // An app already in a group is skipped, but its node id is still recorded so
                    // its hosting node is not offered separately.
                    for (GroupMemberEntity groupMemberEntity : groupMemberEntities) {
                        if (GroupMemberType.App.equals(groupMemberEntity.type) && groupMemberEntity.id == applicationInfo.id) {
                            isAddedApp = true;
                            String nodeId = appNodeDao.getNodeId(String.valueOf(applicationInfo.id));
                            if (StringUtils.isNotBlank(nodeId)) {
                                addedNodeIds.add(nodeId);
                            }
                            break;
                        }
                    }
                }
                // An ungrouped app is offered and its hosting node id recorded; for example,
                // ungrouped app 3 on node 12 appears as an App candidate while node 12 is left out
                // of the node candidates.
                if (!isAddedApp) {
                    result.add(toGroupMemberInfo(applicationInfo));
                    String nodeId = appNodeDao.getNodeId(String.valueOf(applicationInfo.id));
                    if (StringUtils.isNotBlank(nodeId)) {
                        addedNodeIds.add(nodeId);
                    }
                }
            }
        }

        // Node candidates come after all app candidates in the returned list.
        result.addAll(getAvailableNodeMembers(isAdministrator, userId, groupMemberEntities, addedNodeIds));

        return result;
    }

    /**
     * Returns the nodes visible to the caller that are not of an excluded resource type, do not
     * host a listed app, are not already a Node member of any group, and have at least one product
     * info.
     */
    private List<GroupMemberInfo> getAvailableNodeMembers(boolean isAdministrator, int userId, List<GroupMemberEntity> groupMemberEntities, List<String> addedNodeIds) {
        List<GroupMemberInfo> result = Lists.newArrayList();
        Page<NodeInfo> nodeInfoPage = serviceComponent.queryNode(isAdministrator, userId);
        if (nodeInfoPage != null && CollectionUtils.isNotEmpty(nodeInfoPage.getList())) {
            for (NodeInfo nodeInfo : nodeInfoPage.getList()) {
                //门户、server、nginx和desktop节点不作为分组成员
                if (StringUtils.equalsIgnoreCase("SERVER", nodeInfo.resourceType)
                        || StringUtils.equalsIgnoreCase("PORTAL", nodeInfo.resourceType)
                        || StringUtils.equalsIgnoreCase("NGINX", nodeInfo.resourceType)
                        || StringUtils.equalsIgnoreCase("DESKTOP", nodeInfo.resourceType)) {
                    continue;
                }
                // Node ids are compared as strings because addedNodeIds holds the string ids
                // returned by appNodeDao.
                boolean isAddedNode = addedNodeIds.contains(String.valueOf(nodeInfo.id));
                if (!isAddedNode && CollectionUtils.isNotEmpty(groupMemberEntities)) {
                    for (GroupMemberEntity groupMemberEntity : groupMemberEntities) {
                        if (GroupMemberType.Node.equals(groupMemberEntity.type) && groupMemberEntity.id == nodeInfo.id) {
                            isAddedNode = true;
                            break;
                        }
                    }
                }
                if (!isAddedNode && CollectionUtils.isNotEmpty(nodeInfo.productInfos)) {
                    result.add(toGroupMemberInfo(nodeInfo));
                }
            }
        }

        return result;
    }

    /**
     * Builds a candidate from either an app or a node; any other object yields a GroupMemberInfo
     * with no fields set.
     */
    private GroupMemberInfo toGroupMemberInfo(Object object) {
        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
        if (object instanceof NodeInfo) {
            groupMemberInfo.id = ((NodeInfo) object).id;
            // The node's product infos are copied into a new list, so later changes to this list
            // do not touch the node's own list.
            groupMemberInfo.productInfos = Lists.newArrayList(((NodeInfo) object).productInfos);
            groupMemberInfo.name = ((NodeInfo) object).nodeName;
            groupMemberInfo.appType = ((NodeInfo) object).resourceType;
            groupMemberInfo.type = GroupMemberType.Node;
        } else if (object instanceof ApplicationInfo) {
            groupMemberInfo.id = ((ApplicationInfo) object).id;
            ProductInfo productInfo = new ProductInfo();
            productInfo.address = ((ApplicationInfo) object).address;
            groupMemberInfo.productInfos = Lists.newArrayList(productInfo);
            groupMemberInfo.isMonitored = ((ApplicationInfo) object).isMonitored;
            groupMemberInfo.name = ((ApplicationInfo) object).name;
            groupMemberInfo.appType = ((ApplicationInfo) object).type;
            groupMemberInfo.type = GroupMemberType.App;
            // Only app candidates carry a status; node candidates leave it unset.
            groupMemberInfo.status = ((ApplicationInfo) object).status;
        }
        return groupMemberInfo;
    }

    /**
     * 停止群组下应用
     *
     * @param groupId     群组id
     * @param appIdsInfos 应用id列表
     * @return 批量操作结果
     */
    @Override
    public BatchOperationResult stopApp(long groupId, GroupMemberEntity[] appIdsInfos) {
        // Membership is checked before anything is operated on; a mismatch throws
        // IllegalArgumentException and no member is touched.
        checkGroupMembers(groupId, appIdsInfos);

        return operateMembers(appIdsInfos, ComponentsImplResource.OPERATE_STOP);
    }

    /**
     * 启动群组下应用
     *
     * @param groupId     群组id
     * @param appIdsInfos 应用id列表
     * @return 批量操作结果
     */
    @Override
    public BatchOperationResult startApp(long groupId, GroupMemberEntity[] appIdsInfos) {
        checkGroupMembers(groupId, appIdsInfos);
        return operateMembers(appIdsInfos, ComponentsImplResource.OPERATE_START);
    }

    /**
     * 重新启动群组下应用
     *
     * @param groupId     群组id
     * @param appIdsInfos 应用id列表
     * @return 批量操作结果
     */
    @Override
    public BatchOperationResult restartApp(long groupId, GroupMemberEntity[] appIdsInfos) {
        checkGroupMembers(groupId, appIdsInfos);
        return operateMembers(appIdsInfos, ComponentsImplResource.OPERATE_RESTART);
    }

    /**
     * Counts how many requested entries occur in the stored membership, matched by
     * GroupMemberEntity equality, and rejects the call unless all of them do. For example, three
     * requested entries of which two are stored give count 2 against length 3, so the call throws.
     * An empty array passes.
     */
    private void checkGroupMembers(long groupId, GroupMemberEntity[] appIdsInfos) {
        List<GroupMemberEntity> members = groupDao.getGroupMembers(groupId);

        int count = 0;
        for (GroupMemberEntity param : appIdsInfos) {
            if (members.contains(param)) {
                count++;
            }
        }
        if (count != appIdsInfos.length) {
            throw new IllegalArgumentException(messageConveyor.format(MonitorMisi18nResource.ILLEGAL_ARGUMENT));
        }
    }


    /**
     * Members are first sorted into node ids to operate on and immediate failures; then all node
     * ids go through one batch call for the requested operation, and that call's successes and
     * failures are appended.
     */
    private BatchOperationResult operateMembers(GroupMemberEntity[] groupMembers, ComponentsImplResource operation) {
        BatchOperationResult result = new BatchOperationResult();
        // With no members the result is returned as constructed, with success and failures never
        // initialised here.
        if (ArrayUtils.isEmpty(groupMembers)) {
            return result;
        }

        // isSucceed is set to true here; per-member outcomes are reported only through the success
        // and failures lists.
        result.isSucceed = true;
        result.success = Lists.newArrayList();
        result.failures = Lists.newArrayList();
        List<String> nodeIds = Lists.newArrayList();
        NodeComponent nodeComponent = getNodeComponent();
        for (GroupMemberEntity groupMember : groupMembers) {
            String id = String.valueOf(groupMember.id);
            if (GroupMemberType.App.equals(groupMember.type)) {
                // An app is operated on through the node it is mapped to; an app with no mapped
                // node is reported as a failure, and an id matching no app at all is dropped with
                // no entry.
                String nodeId = appNodeDao.getNodeId(id);
                if (StringUtils.isNotBlank(nodeId)) {
                    nodeIds.add(nodeId);
                } else {
                    ApplicationInfo applicationInfo = applicationDao.justGetAppInfoByAppId(id);
                    if (applicationInfo != null) {
                        OperationResult operationResult = new OperationResult();
                        operationResult.id = id;
                        operationResult.name = applicationInfo.name;
                        operationResult.msg = messageConveyor.format(MonitorMisi18nResource.ADDED_NODE_NOT_SUPPORT_OPERATION);
                        result.failures.add(operationResult);
                    }
                }
            } else {
                NodeInfo nodeInfo = nodeComponent.getNodeById(null, id);
                if (nodeInfo != null) {
                    // Cluster nodes are reported as failures instead of being operated on; unknown
                    // node ids are dropped with no entry.
                    if (StringUtils.equalsIgnoreCase("CLUSTER", nodeInfo.resourceType)) {
                        OperationResult operationResult = new OperationResult();
                        operationResult.id = id;
                        operationResult.name = nodeInfo.nodeName;
                        operationResult.msg = messageConveyor.format(MonitorMisi18nResource.CLUSTER_NODE_NOT_SUPPORT_OPERATION);
                        result.failures.add(operationResult);
                    } else {
                        nodeIds.add(id);
                    }
                }
            }
        }

        // For example, App 5 mapped to node n9, cluster Node 7 and Node 8 give one failure for 7
        // and a single call with n9 and 8, passing null as the second argument.
        if (nodeIds.size() > 0) {
            BatchOperationResult resultCommon = new BatchOperationResult();
            if (operation.equals(ComponentsImplResource.OPERATE_START)) {
                resultCommon = nodeComponent.start(nodeIds.toArray(new String[nodeIds.size()]), null);
            } else if (operation.equals(ComponentsImplResource.OPERATE_STOP)) {
                resultCommon = nodeComponent.stop(nodeIds.toArray(new String[nodeIds.size()]), null);
            } else if (operation.equals(ComponentsImplResource.OPERATE_RESTART)) {
                resultCommon = nodeComponent.restart(nodeIds.toArray(new String[nodeIds.size()]), null);
            }

            result.success.addAll(resultCommon.success);
            result.failures.addAll(resultCommon.failures);
        }

        return result;
    }
}
