/*
 * Exposes node management as JAX-RS endpoints: listing nodes by type, creating nodes and clusters,
 * changing cluster membership, batch lifecycle operations, thresholds, GPU, floating IP and
 * authorization. Each handler builds the caller's identity from the ADMIN role flag and the user
 * name, and most of them pass null instead of the name when the caller is an admin. It logs the
 * operation through the inherited logger and messageConveyor, then delegates to NodeComponent.
 * Only the nginx import goes to NginxAgentComponent. Node creation runs through createNodeWithUrl,
 * which turns a TaskResponse or an IllegalArgumentException into a CreateAppResult.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.impl.resource.ComponentsImplResource.*;

import com.google.common.collect.Lists;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.AddClusterMemberEntity;
import com.torrerio.icloud.commontypes.AddNodeInfoEntity;
import com.torrerio.icloud.commontypes.ApplySetting;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.ClusterTopology;
import com.torrerio.icloud.commontypes.CommonResponse;
import com.torrerio.icloud.commontypes.CreateAppResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.icloud.commontypes.NginxNodeInfo;
import com.torrerio.icloud.commontypes.NodeAuthorizationInfo;
import com.torrerio.icloud.commontypes.NodeInfo;
import com.torrerio.icloud.commontypes.NodePerformanceInfo;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.StatisticsInfo;
import com.torrerio.icloud.commontypes.TaskResponse;
import com.torrerio.icloud.commontypes.ThresholdEntity;
import com.torrerio.icloud.commontypes.VMInfo;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.icloud.impl.utils.RequestUtil;
import com.torrerio.icloud.impl.web.JaxrsResourceBase;
import com.torrerio.icloud.impl.web.UserInfo;
import com.torrerio.icloud.security.annotations.Role;
import com.torrerio.icloud.security.annotations.User;
import com.torrerio.imanager.commontypes.ApplySettingForiMgr;
import com.torrerio.imanager.components.NginxAgentComponent;
import com.torrerio.imanager.components.NodeComponent;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no per-request state: the two component references are the only fields, and each handler
 * works only on its own arguments.
 */
public class NodeResource extends JaxrsResourceBase
{
    /**
     * Backend for every handler except the nginx import; it is read only through getComponent(),
     * so a handler called before setComponent runs hits a null reference.
     */
    private NodeComponent component;
    /**
     * Used only by createNodeByNginx, through getNginxComponent().
     */
    private NginxAgentComponent nginxComponent;

    public void setNginxComponent(NginxAgentComponent nginxComponent)
    {
        this.nginxComponent = nginxComponent;
    }

    public void setComponent(NodeComponent component)
    {
        this.component = component;
    }

    /**
     * Shared by every typed GET listing (SERVER, PORTAL, DESKTOP, CLUSTER, DATASERVICE, GENERAL,
     * NGINX). The type string and the parsed paging request go to getNodeByType unchanged; only
     * the user argument varies.
     */
    private Page<NodeInfo> queryNodesByType(String type, QueryRequest request, UserInfo userInfo)
    {
        String userName = userInfo.name;
        // Admins are passed as null rather than by name; non-admins are passed by their own name.
        if (userInfo.isAdmin())
        {
            userName = null;
        }
        return getComponent().getNodeByType(type, userName, request);
    }

    /**
     * Takes node ids as one comma-separated query value and returns the addresses the component
     * resolves for them.
     */
    @GET
    @Path("getAddress")
    public List<String> getNodeAddress(@QueryParam("nodeIds") String nodeIds)
    {
        // An absent, empty or whitespace-only parameter returns an empty list without calling the
        // component.
        if (StringUtils.isBlank(nodeIds))
        {
            return new ArrayList<String>();
        }
        // StringUtils.split treats adjacent separators as one, so "4,,7," yields ["4","7"] and no
        // empty ids reach the component.
        String[] strings = StringUtils.split(nodeIds, ",");
        return getComponent().getNodeAddress(strings);
    }
    /**
     * Ignores any query parameters the client sends: it builds its own QueryRequest with pageSize
     * -1 and scopes by user the same way queryNodesByType does.
     */
    @GET
    public Page<NodeInfo> getAllNodes(@Role("ADMIN") boolean isAdmin, @User String user)
    {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.pageSize = -1;
        String userName = userInfo.name;
        if (userInfo.isAdmin())
        {
            userName = null;
        }
        return getComponent().getAllNodes(userName, queryRequest);
    }

    /**
     * Paging and filter values come from the raw servlet request, which RequestUtil maps onto a
     * QueryRequest.
     */
    @GET
    @Path("server")
    public Page<NodeInfo> getNodesByServer(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        // The cast is needed because simpleParseRequestParameter is called with the target class,
        // but its result is cast here before use.
        return queryNodesByType("SERVER", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), new UserInfo(user, isAdmin));
    }

    /**
     * Creates SERVER nodes. It differs from the desktop and general paths in two ways: it rejects
     * loopback Host headers, and it hands the component a base URL rebuilt from the incoming
     * request.
     */
    @POST
    @Path("server")
    public CreateAppResult createNodeByServer(@Context HttpServletRequest request,
            @HeaderParam("Host") String host, @User String user, ApplySettingForiMgr setting)
    {
        // The host check runs before the setting is touched or anything is logged, so a rejected
        // request leaves no operation log entry.
        CreateAppResult result = checkHostAllowed(host);
        if (!result.isSucceed)
        {
            return result;
        }
        // The type is forced from the path, so any resourceType in the request body is
        // overwritten.
        setting.resourceType = "SERVER";
        // A body userName that is blank is replaced by the calling user; a non-blank one is kept,
        // even if it names someone else.
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        // The message is prefixed with ":" so that it reads as a suffix when the USER_OPERATE_INFO
        // pattern fills it in as the last argument.
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_SEVER_WITH_NUMBER,
                                setting.nodeCount, setting.nodeName);
        logger.info(USER_OPERATE_INFO, user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);
        String serverName = request.getScheme() + "://" + host + request.getContextPath();
        result = createNodeWithUrl(setting, serverName);
        return result;
    }

    private CreateAppResult checkHostAllowed(String host)
    {
        CreateAppResult result = new CreateAppResult();
        result.isSucceed = true;
        if (StringUtils.startsWith(host, "127.0.0.1") || StringUtils.startsWith(host, "localhost"))
        {
            result.isSucceed = false;
            result.msg = "127.0.0.1/localhost is not supported.";
        }
        return result;
    }

    @GET
    @Path("portal")
    public Page<NodeInfo> getNodesByPortal(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        return queryNodesByType("PORTAL", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), new UserInfo(user, isAdmin));
    }

    /**
     * Same flow as server creation, with type PORTAL and a plain ApplySetting body.
     */
    @POST
    @Path("portal")
    public CreateAppResult createNodeByPortal(@Context HttpServletRequest request,
            @HeaderParam("Host") String host, @User String user, ApplySetting setting)
    {
        CreateAppResult result = checkHostAllowed(host);
        if (!result.isSucceed)
        {
            return result;
        }
        setting.resourceType = "PORTAL";
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_PORTAL_WITH_NUMBER,
                                setting.nodeCount, setting.nodeName);
        logger.info(USER_OPERATE_INFO, user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);
        String serverName = request.getScheme() + "://" + host + request.getContextPath();
        result = createNodeWithUrl(setting, serverName);
        return result;
    }
    /**
     * Lists DESKTOP nodes for the caller.
     */
    @GET
    @Path("desktop")
    public Page<NodeInfo> getNodesByDesktop(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        return queryNodesByType("DESKTOP", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class),new UserInfo(user, isAdmin));
    }

    /**
     * Creates DESKTOP nodes with no Host check. createNodeDefault gives the component a null task
     * host instead of a request-derived URL.
     */
    @POST
    @Path("desktop")
    public CreateAppResult createNodeByDesktop(@User String user, ApplySetting setting)
    {
        setting.resourceType = "DESKTOP";
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_DESKTOP_WITH_NUMBER,
                                setting.nodeCount, setting.nodeName);
        logger.info(USER_OPERATE_INFO,  user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);
        return createNodeDefault(setting);
    }

    @GET
    @Path("cluster")
    public Page<NodeInfo> getNodesByCluster(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        return queryNodesByType("CLUSTER", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), new UserInfo(user, isAdmin));
    }

    /**
     * Creates a cluster through createCluster instead of createNode. The task id is returned in
     * resultId, unlike the node paths, which fill taskId.
     */
    @POST
    @Path("cluster")
    public MethodResult createNodeByCluster(@User String user, ApplySetting setting)
    {
        MethodResult result = new MethodResult();
        // Only IllegalArgumentException is turned into a failed result; any other exception from
        // the component propagates out of the handler.
        try
        {
        setting.resourceType = "CLUSTER";
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        String details =
                ":"
                        + messageConveyor.getMessage(CREATE_CLUSTER_WITH_NUMBER,
                                setting.nodeCount, setting.nodeName);
        logger.info(USER_OPERATE_INFO,  user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                details);
        TaskResponse taskResponse = getComponent().createCluster(setting);
        // The task's response object is cast to CommonResponse, and its success flag becomes the
        // result; a different response type would throw ClassCastException here.
        result.isSucceed = ((CommonResponse)taskResponse.getResponse()).getSuccess();
        result.resultId = taskResponse.taskId;
        }
        catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(),e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * Passes the path id straight to the component, with no user scoping.
     */
    @GET
    @Path("cluster/{id}/topology")
    public ClusterTopology getClusterTopology(@PathParam("id")String id)
    {
        return getComponent().getClusterTopology(id);
    }

    /**
     * Adds the node named by childNodeId to cluster id. The removeFloatIP flag from the body is
     * passed through to addChildNode.
     */
    @POST
    @Path("cluster/{id}/members")
    public MethodResult addClusterMember(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id")String id,
            AddClusterMemberEntity clusterMemberEntity)
    {
        MethodResult result = new MethodResult();
        try
        {
            String details =
                    ":"
                            + messageConveyor.getMessage(ADD_CLUSTER_MEMBER);
            UserInfo userInfo = new UserInfo(user, isAdmin);
            // user is replaced by the name UserInfo reports, so the log line records that name
            // rather than the raw header value.
            user = userInfo.name;
            logger.info(USER_OPERATE_INFO, user,
                    messageConveyor.getMessage(OPERATE_ADD),
                    messageConveyor.getMessage(TASK), details);
            result.isSucceed  = getComponent().addChildNode(id, clusterMemberEntity.childNodeId, clusterMemberEntity.removeFloatIP);
        }catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(),e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * The request body is read as a plain string holding one node id, not as JSON.
     */
    @POST
    @Path("cluster/{id}/members/removed")
    public MethodResult removeClusterMember(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id")String id,
            String nodeId)
    {
        MethodResult result = new MethodResult();
        try
        {
            String param =
                    ":" + messageConveyor.getMessage(REMOVE_CLUSTER_CHILD);
            UserInfo userInfo = new UserInfo(user, isAdmin);
            user = userInfo.name;
            logger.info(USER_OPERATE_INFO, user,
                    messageConveyor.getMessage(OPERATE_ADD),
                    messageConveyor.getMessage(TASK), param);
            result.isSucceed  = getComponent().removeClusterChildNode(id, nodeId);
        }
        catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(),e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * Builds cluster id from the node ids in the body. The component's boolean becomes isSucceed,
     * and an IllegalArgumentException becomes a failed result carrying its message.
     */
    @POST
    @Path("cluster/{id}/build")
    public MethodResult buildCluster(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id")String id, String[] nodeIds)
    {
        MethodResult result = new MethodResult();
        try
        {
            String param =
                    ": build cluster.";
            UserInfo userInfo = new UserInfo(user, isAdmin);
            user = userInfo.name;
            logger.info(USER_OPERATE_INFO, user,
                    messageConveyor.getMessage(OPERATE_ADD),
                    messageConveyor.getMessage(TASK), param);
            result.isSucceed  = getComponent().buildCluster(id, nodeIds);
        }
        catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(),e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * Dissolves a cluster. Non-admins may only dissolve a cluster the component finds under their
     * own name.
     */
    @POST
    @Path("cluster/{id}/dissolve")
    public MethodResult dissolveCluster(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id")String id)
    {
        MethodResult result = new MethodResult();
        try
        {
            String param =
                    ": dissolve cluster.";
            UserInfo userInfo = new UserInfo(user, isAdmin);
            user = userInfo.name;
            logger.info(USER_OPERATE_INFO, user,
                    messageConveyor.getMessage(OPERATE_ADD),
                    messageConveyor.getMessage(TASK), param);
            // The ownership check runs after the log line is written. A non-admin whose lookup
            // returns null gets NO_AUTHORITY, and dissolveCluster is never called.
            if (!userInfo.isAdmin() && getComponent().getNodeById(userInfo.name, id) == null)
            {
                result.isSucceed = false;
                result.msg = messageConveyor.format(ComponentsImplResource.NO_AUTHORITY);
                return result;
            }
            result.isSucceed  = getComponent().dissolveCluster(id);
        }
        catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(),e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * Lists DATASERVICE nodes for the caller.
     */
    @GET
    @Path("dataservice")
    public Page<NodeInfo> getNodesByDataService(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        return queryNodesByType("DATASERVICE", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), new UserInfo(user, isAdmin));
    }

    /**
     * Unlike the other creation handlers, this writes no operation log entry before delegating.
     */
    @POST
    @Path("dataservice")
    public CreateAppResult createNodeByDataService(@User String user, ApplySetting setting)
    {
        setting.resourceType = "DATASERVICE";
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        return createNodeDefault(setting);
    }

    @GET
    @Path("general")
    public Page<NodeInfo> getNodesByGeneral(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {

        return queryNodesByType("GENERAL", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), new UserInfo(user, isAdmin));
    }

    /**
     * Creates nodes of whatever resourceType the body carries; this handler does not set it.
     */
    @POST
    @Path("general")
    public CreateAppResult createNodeByGeneral(@User String user, ApplySetting setting)
    {
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        // The log message combines type and name, so resourceType "X" with nodeName "n" logs
        // "X:n".
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_VM_WITH_NUMBER,
                                setting.nodeCount, setting.resourceType
                                        + ":" + setting.nodeName);
        logger.info(USER_OPERATE_INFO, user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);
        return createNodeDefault(setting);
    }

    /**
     * When type is absent it falls back to CPU. An absent count arrives as 0, because JAX-RS gives
     * a missing primitive query parameter its default value.
     */
    @GET
    @Path("{id}/performance")
    public NodePerformanceInfo getRealTimePerformance(@QueryParam("type")MetricType type, @QueryParam("count") int count,
            @PathParam("id")String value)
    {
        if (type == null)
        {
            type = MetricType.CPU;
        }
        return getComponent().getRealTimePerformance(value, type, count);
    }

    /**
     * Lists resources still available to the caller.
     */
    @GET
    @Path("availableresource")
    public Page<NodeInfo> getAvailableResource(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        QueryRequest queryRequest = (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class);
        // Unlike the typed listings, this passes the user name even for admins.
        return getComponent().getAvailableResource(userInfo.name,queryRequest);
    }

    /**
     * Lists the caller's resources that expire within a number of days.
     */
    @GET
    @Path("expireresource")
    public List<NodeInfo> getExpireResource(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request){
        UserInfo info = new UserInfo(user, isAdmin);
        String daysString = RequestUtil.getParameter(request,"days");
        // The window defaults to 60 days when "days" is missing or blank.
        int days = 60;
        if (!StringUtils.isBlank(daysString)){
            // A non-numeric value such as "abc" throws NumberFormatException from parseInt, and
            // this handler does not catch it.
            days = Integer.parseInt(daysString);
        }
        return getComponent().getExpireResource(info.name,days);
    }

    /**
     * Decides scoping from isAdmin directly instead of through UserInfo: admins pass null, and
     * others pass their own user name.
     */
    @GET
    @Path("statistics")
    public List<StatisticsInfo> statistics(@Role("ADMIN") boolean isAdmin, @User String user)
    {
        String userName = null;
        if (!isAdmin)
        {
            userName = user;
        }
        return getComponent().statistics(userName);
    }

    /**
     * The id template uses a negative lookahead, so it does not match values that start with
     * "statistics" or "availableresourc".
     */
    @GET
    @Path("{id:(?!statistics|availableresourc).*}")
    public NodeInfo getNode(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id") String value)
    {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        String userName = null;
        if (!userInfo.isAdmin())
        {
            userName = userInfo.name;
        }
        // The path id is run through getStringWithouSuffix before lookup; for non-admins, the
        // lookup is also narrowed to their own name.
        return getComponent().getNodeById(userName, getStringWithouSuffix(value));
    }
    /**
     * Returns the console URL for one node; non-admin callers are scoped to their own name.
     */
    @GET
    @Path("{id}/vncUrl")
    public String getVNCUrl(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id") String id)
    {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        String userName = null;
        if (!userInfo.isAdmin())
        {
            userName = userInfo.name;
        }
        return getComponent().getVNCUrl(userName, id);
    }
    @POST
    @Path("deleted")
    @PermissionExpression(value = "nodes:delete:${#join(#ids)}")
    public BatchOperationResult delete(@User String user, @Alias(value = "ids") String[] ids)
    {
        // Ids are joined with commas for the log, so ["3","5"] logs "(ids:3,5)".
        String param =
                ":"
                        + messageConveyor.getMessage(DELETE_NODE, "(ids:"
                                + StringUtils.join(ids, ",") + ")");
        logger.info(USER_OPERATE_INFO, user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);

        return getComponent().delete(ids);
    }

    /**
     * Admins get the component's VM list; everyone else gets an empty list, and the component is
     * never called.
     */
    @GET
    @Path("virtualPlatformVMs")
    public List<VMInfo> getVirtualPlatformVMInfos(@Role("ADMIN") boolean isAdmin, @User String user) {
        // 管理员才可以操作
        if (new UserInfo(user, isAdmin).isAdmin()){
            return getComponent().getVirtualPlatformVMInfos();
        }else {
            return Lists.newArrayList();
        }
    }
    
    /**
     * Registers an existing environment from the body. It is admin-only, and the log names it by
     * the body's ip.
     */
    @POST
    @Path("addNodeInfo")
    public MethodResult addNodeInfo(@Role("ADMIN") boolean isAdmin, @User String user, AddNodeInfoEntity nodeInfo) {
        UserInfo info = new UserInfo(user, isAdmin);
        if (info.isAdmin()){
            String param = "GIS environment (ip: " + nodeInfo.ip +')';
            logger.info(USER_OPERATE_INFO, info.name, messageConveyor.getMessage(OPERATE_ADD), "", param);
            // A blank userName in the body is filled with the admin's own name before the
            // component sees it.
            if (StringUtils.isBlank(nodeInfo.userName)){
                nodeInfo.userName = info.name;
            }
            return getComponent().addNodeInfo(nodeInfo);
        }else{
            // Non-admins receive a MethodResult that carries only the NO_AUTHORITY message; this
            // branch does not set isSucceed.
            MethodResult result = new MethodResult();
            result.msg = messageConveyor.format(ComponentsImplResource.NO_AUTHORITY);
            return result;
        }
    }

    /**
     * Guarded by a "nodes:remove:..." permission expression built from the aliased ids, like
     * delete, and delegated to the component's remove.
     */
    @POST
    @Path("remove")
    @PermissionExpression(value = "nodes:remove:${#join(#ids)}")
    public BatchOperationResult remove(@User String user, @Alias(value = "ids") String[] ids)
    {

        logger.info(user + " remove GIS environment (ids:"
                + StringUtils.join(ids, ","));
        return getComponent().remove(ids);
    }

    /**
     * Pause, resume, stop, start and restart share one shape: log the ids, then pass null for
     * admins or the caller's name otherwise, so the component can limit the batch to that user's
     * nodes.
     */
    @POST
    @Path("paused")
    public BatchOperationResult pause(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        logger.info("user (" + info.name + ") paused vms for id :" + StringUtils.join(ids, ","));
        String userName = info.name;
        if (info.isAdmin())
        {
            userName = null;
        }
        return getComponent().pause(ids, userName);
    }

    /**
     * Resumes the listed nodes, scoped the same way as pause.
     */
    @POST
    @Path("resumed")
    public BatchOperationResult resume(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        logger.info("user (" + info.name + ") resumed vms for id :" + StringUtils.join(ids, ","));
        String userName = info.name;
        if (info.isAdmin())
        {
            userName = null;
        }
        return getComponent().resume(ids, userName);
    }

    /**
     * Stops the listed nodes and logs the action with the OPERATE_STOP and GIS_NODE messages.
     */
    @POST
    @Path("stopped")
    public BatchOperationResult stop(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(ids:" + StringUtils.join(ids, ",")
                        + ")";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_STOP),
                messageConveyor.getMessage(GIS_NODE), param);
        String userName = info.name;
        if (info.isAdmin())
        {
            userName = null;
        }
        return getComponent().stop(ids, userName);
    }

    /**
     * Starts the listed nodes, using the same log format and scoping as stop.
     */
    @POST
    @Path("started")
    public BatchOperationResult start(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(ids:" + StringUtils.join(ids, ",")
                        + ")";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_START),
                messageConveyor.getMessage(GIS_NODE), param);
        String userName = info.name;
        if (info.isAdmin())
        {
            userName = null;
        }
        return getComponent().start(ids, userName);
    }

    /**
     * Restarts the listed nodes, using the same log format and scoping as stop.
     */
    @POST
    @Path("restart")
    public BatchOperationResult restart(@Role("ADMIN") boolean isAdmin, @User String user, String[] ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(ids:" + StringUtils.join(ids, ",")
                        + ")";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_RESTART),
                messageConveyor.getMessage(GIS_NODE), param);
        String userName = info.name;
        if (info.isAdmin())
        {
            userName = null;
        }
        return getComponent().restart(ids, userName);
    }

    /**
     * Despite the name ids, the path holds a single cluster id. The body's minUsage and maxUsage
     * are read for the log first, so a missing body fails with NullPointerException before the
     * component is called.
     */
    @PUT
    @Path("{id}/threshold")
    public MethodResult updateThreshold(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String ids, ThresholdEntity thresholdEntity)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(cluster id:" + ids + ", threshold:(" + thresholdEntity.minUsage + "," + thresholdEntity.maxUsage + "))";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_UPDATE),
                messageConveyor.getMessage(CLUSTER_THRESHOLD), param);

        // No user scoping is applied here; the component's return value is wrapped directly into a
        // MethodResult.
        return new MethodResult(getComponent().updateThreshold(ids, thresholdEntity));
    }

    /**
     * Turns on threshold-driven scaling for the cluster; apart from logging, the caller's role
     * does not change the call.
     */
    @PUT
    @Path("{id}/threshold/enable")
    public MethodResult enableThreshold(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(cluster id:" + ids + ")";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_ENABLE),
                messageConveyor.getMessage(CLUSTER_DYNAMIC_STRETCHING), param);

        return new MethodResult(getComponent().enableThreshold(ids));
    }

    /**
     * Turns off threshold-driven scaling for the cluster, mirroring enableThreshold.
     */
    @PUT
    @Path("{id}/threshold/disable")
    public MethodResult disableThreshold(@Role("ADMIN") boolean isAdmin, @User String user,
            @PathParam("id") String ids)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param =
                "(cluster id:" + ids + ")";
        logger.info(USER_OPERATE_INFO, info.name,
                messageConveyor.getMessage(OPERATE_DISABLE),
                messageConveyor.getMessage(CLUSTER_DYNAMIC_STRETCHING), param);

        return new MethodResult(getComponent().disableThreshold(ids));
    }

    /**
     * Attaches a GPU to the node. A failed CommonResponse copies its error description into msg,
     * while a success leaves msg unset.
     */
    @PUT
    @Path("{id}/attachgpu")
    public MethodResult attachGPU(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id")String id)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param = "(cluster id:" + id + ")";

        logger.info(USER_OPERATE_INFO, info.name, "attach GPU", "", param);
        String userName = info.name;
        if (info.isAdmin()){
            userName = null;
        }
        CommonResponse response = getComponent().attachGPU(id, userName);
        MethodResult result = new MethodResult(response.getSuccess());
        if (!response.getSuccess())
        {
            result.msg = response.getErrorDes();
        }
        return result;
    }

    /**
     * Mirror of attachGPU for detaching, with the same scoping and the same error mapping.
     */
    @PUT
    @Path("{id}/detachgpu")
    public MethodResult detachGPU(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id")String id)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String param = "(cluster id:" + id + ")";
        logger.info(USER_OPERATE_INFO, info.name, "detach GPU", "", param);
        String userName = info.name;
        if (info.isAdmin()){
            userName = null;
        }

        CommonResponse response = getComponent().detachGPU(id, userName);
        MethodResult result = new MethodResult(response.getSuccess());
        if (!response.getSuccess())
        {
            result.msg = response.getErrorDes();
        }
        return result;
    }

    /**
     * Updates a node's authorization information for the caller.
     */
    @PUT
    @Path("{id}/authorization")
    public MethodResult updateNodeAuthorizationInfo(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id")String nodeId,
            NodeAuthorizationInfo info)
    {
        UserInfo userInfo = new UserInfo(user, isAdmin);
        MethodResult result = new MethodResult();
        // The node id from the path is written into the body, so it overrides any id the client
        // put there.
        info.setNodeId(nodeId);
        String userName = userInfo.name;
        if (userInfo.isAdmin()){
            userName = null;
        }
        result.isSucceed = getComponent().updateNodeAuthorizationInfo(userName, info);
        return result;
    }

    /**
     * Verifies the stored authorization for one node, with the usual scoping; the component's
     * MethodResult is returned as is.
     */
    @PUT
    @Path("{id}/authorization/verify")
    public MethodResult verifyNodeAuthorizationInfo(@Role("ADMIN") boolean isAdmin, @User String user, @PathParam("id")String nodeId
            )
    {
        UserInfo info = new UserInfo(user, isAdmin);
        String userName = info.name;
        if (info.isAdmin()){
            userName = null;
        }
        return getComponent().verifyNodeAuthorizationInfo(userName, nodeId);

    }

    /**
     * Every handler reads the component through this getter instead of using the field directly.
     */
    private NodeComponent getComponent()
    {
        return component;
    }

    private NginxAgentComponent getNginxComponent()
    {
        return nginxComponent;
    }

    /**
     * Used by creation paths that have no request-derived URL; it passes null as the task host.
     */
    private CreateAppResult createNodeDefault(ApplySetting setting)
    {
        return createNodeWithUrl(setting, null);
    }

    /**
     * Common tail for every node creation. It copies the task's success flag, taskId and resultId
     * into a CreateAppResult. If createNode throws IllegalArgumentException("bad count"), the
     * result has isSucceed false and msg "bad count" instead of an error response.
     */
    private CreateAppResult createNodeWithUrl(ApplySetting setting, String taskHost)
    {
        CreateAppResult result = new CreateAppResult();
        try
        {
            TaskResponse taskResponse = getComponent().createNode(setting, taskHost);
            // The task response must be a CommonResponse; a different type throws
            // ClassCastException, which is not caught here.
            result.isSucceed = ((CommonResponse)taskResponse.getResponse()).getSuccess();
            result.taskId = taskResponse.taskId;
            result.resultId = taskResponse.resultId;
        }
        catch (IllegalArgumentException e)
        {
            logger.debug(e.getMessage(), e);
            result.isSucceed = false;
            result.msg = e.getMessage();
        }
        return result;
    }

    /**
     * Lists NGINX nodes for the caller.
     */
    @GET
    @Path("nginx")
    public Page<NodeInfo> getNodesByNginx(@Role("ADMIN") boolean isAdmin, @User String user, @Context HttpServletRequest request)
    {
        UserInfo info = new UserInfo(user, isAdmin);
        return queryNodesByType("NGINX", (QueryRequest) RequestUtil.simpleParseRequestParameter(request, QueryRequest.class), info);
    }

    /**
     * Imports an existing nginx node rather than creating one. The log always reports a count of
     * 1, and the name comes from the nested nodeInfo, so a body without nodeInfo throws
     * NullPointerException here.
     */
    @POST
    @Path("nginx")
    public CommonResponse createNodeByNginx(@User String user, NginxNodeInfo nginxNodeInfo)
    {
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_VM_WITH_NUMBER,
                        1, "NGINX:" + nginxNodeInfo.nodeInfo.nodeName);
        logger.info(USER_OPERATE_INFO, user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);
        // The owner is always set to the caller, overwriting any userName in the body, unlike the
        // defaultIfBlank rule used by the creation handlers.
        nginxNodeInfo.nodeInfo.userName = user;
        return getNginxComponent().importNginxNode(nginxNodeInfo);
    }

    /**
     * Creates new NGINX nodes through the shared creation path, with a null task host.
     */
    @POST
    @Path("nginx/created")
    public CreateAppResult createNginxNode(@User String user, ApplySetting setting)
    {
        setting.resourceType = "NGINX";
        setting.userName = StringUtils.defaultIfBlank(setting.userName, user);
        String param =
                ":"
                        + messageConveyor.getMessage(CREATE_NGINX_WITH_NUMBER,
                        setting.nodeCount, setting.nodeName);
        logger.info(USER_OPERATE_INFO,  user,
                messageConveyor.getMessage(OPERATE_ADD), messageConveyor.getMessage(TASK),
                param);

        return createNodeDefault(setting);
    }

    /**
     * Admins pass null as the user, and others pass their own name, when asking the component to
     * attach a floating IP.
     */
    @PUT
    @Path("{id}/associatefloatip")
    public MethodResult associateFloatingIP(@Role("ADMIN") boolean isAdmin,@User String user,@PathParam("id") String nodeId){
        UserInfo userInfo = new UserInfo(user, isAdmin);
        if (userInfo.isAdmin()){
            return getComponent().associateFloatingIP(nodeId, null);
        }else{
            return getComponent().associateFloatingIP(nodeId, userInfo.name);
        }
    }
    /**
     * Detaches a floating IP using the same admin/non-admin split as associateFloatingIP.
     */
    @PUT
    @Path("{id}/disassociatefloatip")
    public MethodResult removeFloatingIP(@Role("ADMIN") boolean isAdmin,@User String user,@PathParam("id") String nodeId){
        UserInfo userInfo = new UserInfo(user, isAdmin);
        if (userInfo.isAdmin()){
            return getComponent().removeFloatingIP(nodeId, null);
        }else{
            return getComponent().removeFloatingIP(nodeId, userInfo.name);
        }
    }
    /**
     * Updates a node from the request body; admins act without a user filter.
     */
    @PUT
    @Path("{id}/modifynodeinfo")
    public MethodResult modifyNodeInfo(@Role("ADMIN") boolean isAdmin,@User String user,@PathParam("id") String nodeId,NodeInfo nodeInfo){
        UserInfo userInfo = new UserInfo(user, isAdmin);
        // The path id must be an integer: "12" sets id 12 over whatever the body held, while "abc"
        // throws NumberFormatException before the component is called.
        nodeInfo.id = Integer.valueOf(nodeId);
        if(userInfo.isAdmin()){
            return getComponent().modifyNodeInfo(null,nodeInfo);
        }else{
            return getComponent().modifyNodeInfo(userInfo.name,nodeInfo);
        }
    }
    /**
     * Looks up the virtualization-side name of a node, with admins unscoped and others limited to
     * their own name.
     */
    @GET
    @Path("{id}/getVirtualizationName")
    public VMInfo getVirtualizationName(@Role("ADMIN") boolean isAdmin,@User String user,@PathParam("id") String nodeId){
        UserInfo userInfo = new UserInfo(user, isAdmin);
        if(userInfo.isAdmin()){
            return getComponent().getVirtualizationNodeName(nodeId,null);
        }else{
            return getComponent().getVirtualizationNodeName(nodeId,userInfo.name);
        }
    }
}
