/*
 * REST endpoints for multi-node application sets built on swarm clusters, each handing its work to
 * a MultiNodeAppSetComponent injected through setComponent. Clusters are imported, and their
 * nodes, labels, ports and registry are read or updated. Sets themselves are created, listed,
 * deleted, redeployed, scaled and inspected. Access is checked by @PermissionExpression strings
 * whose ${#id} or ${#ids} placeholders bind to the parameter carrying the matching @Alias. Methods
 * declared Void always return null, and the response body is described by their @ResponseContent
 * annotation.
 */
package com.torrerio.imanager.impl.web;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.ibase.shiroext.reflection.api.Alias;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.MultiNodeAppSetCreateRequest;
import com.torrerio.imanager.commontypes.MultiNodeAppSetDetailPage;
import com.torrerio.imanager.commontypes.MultiNodeAppSetInfo;
import com.torrerio.imanager.commontypes.RegistryInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.SwarmModeNodeInfo;
import com.torrerio.imanager.commontypes.SwarmModeSetting;
import com.torrerio.imanager.components.MultiNodeAppSetComponent;
import com.torrerio.imanager.security.core.UserId;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/** 
* 多节点实例组（provider:集群）创建
*/
public class MultiNodeAppSetResource {
    /**
     * Set through setComponent before use; handlers call it directly with no null check.
     */
    private MultiNodeAppSetComponent component;
	public void setComponent(MultiNodeAppSetComponent component) {
		this.component = component;
	}
	
	@GET
    public Page<MultiNodeAppSetInfo> getAppSet(@QueryParam("type") String type,@Principal(UserId.class) UserId userid,@Role("ADMIN")boolean isAdmin) {
        String appSetType = type;
        AppSetQueryRequest queryRequest = new AppSetQueryRequest();
        //查询所有
        queryRequest.pageSize = -1;
        queryRequest.appSetType = appSetType;
        // Every query is limited to multi-node sets. Admins are answered by getAllAppSet without a
        // user id, while other callers have userid.value copied in and are answered by
        // getAppSetByUserId.
        queryRequest.isMultiNode = true;
        if (isAdmin) {
        	return this.component.getAllAppSet(queryRequest);
		}
        queryRequest.userId = userid.value;
        return this.component.getAppSetByUserId(queryRequest);
    }
	
	@GET
	@Path("{id}")
	@PermissionExpression("objects:${#id}:view")
	public MultiNodeAppSetDetailPage getAppSetItems(@PathParam("id") @Alias("id") String id) {
	    return this.component.getAppSetById(id);
	}

    /**
     * 导入swarm集群
     * @param setting
     * @return
     */
    @POST
    @Path("importSwarmMode")
    @PermissionExpression("docker.swarm.node:import")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void importSwarmMode(SwarmModeSetting setting) {
        // The import only runs when docker.swarm.node:import is granted; the null return is what
        // the Void type requires.
        this.component.importSwarmMode(setting);

        return null;
    }

    /**
     * 获取swarm集群的节点列表
     * @param isFilter
     * @return
     */
    @GET
    @Path("nodes")
    public List<SwarmModeNodeInfo> getNodes(@QueryParam("isFilter") boolean isFilter) {
        // isFilter is a primitive, so JAX-RS supplies false when the query parameter is absent.
        return this.component.getNodes(isFilter);
    }

    @GET
    @Path("nodes/{id}")
    public SwarmModeNodeInfo getNodeById(@PathParam("id") @Alias("id") String nodeId) {
        return this.component.getNode(nodeId);
    }

    @PUT
    @Path("nodes/{id}/updateLabels")
    @PermissionExpression("docker.node.label:update")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void updateLabels(@PathParam("id") @Alias("id") String nodeId, Map<String, String> labels) {
        // The labels come from the request body as a name-to-value map and are handed to the
        // component as they are.
        this.component.updateLabels(nodeId, labels);

        return null;
    }

    @PUT
    @Path("nodes/{id}/updatePort")
    @PermissionExpression("docker.node.port:update")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void updatePort(@PathParam("id") @Alias("id") String nodeId, int port) {
        // The port is read from the request body as a plain int and passed to the component with
        // the node id taken from the path.
        this.component.updatePort(nodeId, port);

        return null;
    }

    @GET
    @Path("registry")
    public RegistryInfo getRegistry() {
        return this.component.getRegistry();
    }

    @PUT
    @Path("registry")
    @PermissionExpression("docker.registry:update")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void updateRegistry(RegistryInfo info) {
        this.component.updateRegistry(info);

        return null;
    }

    @PUT
    @Path("validate")
    public MethodResult validateEnvironment(@QueryParam("type") String type) {
        // isSucceed is set only after validateEnvironment returns, so the reply reports success
        // whenever that call returns normally; a failure can show up only as an exception from it.
        MethodResult result = new MethodResult();
        this.component.validateEnvironment(type);
        result.isSucceed = true;
        return result;
    }
	
	@GET
    @Path("rule")
    public Rule getRule(@QueryParam("type") String type) {
	    return this.component.getRule(type);
	}

    /**
     * 创建
     * @param createRequest
     * @param type
     * @param userId
     * @return
     */
    @POST
    @Path("create")
    public MethodResult create(MultiNodeAppSetCreateRequest createRequest, @QueryParam("type") String type,
                               @Principal(UserId.class) UserId userId) {
        MethodResult result = new MethodResult();

        // Success is reported whenever create returns, and String.valueOf turns its return value
        // into the text placed in resultId.
        result.isSucceed = true;
        result.resultId = String.valueOf(this.component.create(createRequest, type, userId));
        return result;
    }

    /**
     * 批量删除
     * @param ids
     * @return
     */
    @POST
    @Path("deleted")
    @PermissionExpression("objects:${#ids}:view")
    public BatchOperationResult delete(@Alias("ids") String[] ids) {
        // The permission expression binds ${#ids} to the whole ids array read from the request
        // body.
        return this.component.delete(ids);
    }
    
    /**
     * 重新部署容器
     * @param appSetId
     * @param containerName
     * @return
     */
    @POST
    @Path("container/deploy")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    @PermissionExpression("objects:${#id}:view")
    public Void deploy(@QueryParam("id") @Alias("id") String appSetId, 
    				   @QueryParam("containerName") String containerName) {
    	// The id query parameter is bound to ${#id}, so objects:<id>:view is checked for the set
    	// before it is redeployed.
    	this.component.redeploy(appSetId,containerName);
		return null;
    }
    
    /**
     * 伸缩容器数量
     * @param appSetId
     * @param containerName
     * @param num
     * @return
     */
    @PUT
    @Path("scale")
    @PermissionExpression("objects:${#id}:view")
    @ResponseContent(MethodResult.TrueMethodResult.class)
    public Void scaleContainer(@QueryParam("id") @Alias("id") String appSetId, 
    				   @QueryParam("containerName") String containerName,
    				   @QueryParam("num") int num) {
    	// num is primitive, so a missing query parameter arrives as 0 and is still passed to
    	// scaleContainer.
    	this.component.scaleContainer(appSetId, containerName, num);
		return null;
    }

    /**
     * 获取容器日志
     * @param appSetId
     * @param containerName 服务容器名
     * @param num 数量
     * @return
     */
    @GET
    @Path("container/log")
    @PermissionExpression("objects:${#id}:view")
    public JSONObject getContainerLogs(@QueryParam("id") @Alias("id") String appSetId, 
    				   @QueryParam("containerName") String containerName, 
    				   @QueryParam("num") int num) {
    	// The component's JSONObject is returned as is, so its keys form the response body.
    	return this.component.getContainerLogs(appSetId, containerName, num);
    }
    
    /**
	 * 更新服务容器的镜像为最新的镜像
	 * @param id
	 * @param containerName
	 * @return
	 */
	@POST
	@Path("service/{id}/updateImage")
	@PermissionExpression("objects:${#id}:view")
	@ResponseContent(MethodResult.TrueMethodResult.class)
	public Void updateServiceImage(@PathParam("id")@Alias("id") String id, 
			@QueryParam("containerName")String containerName) {
		 // Same check as deploy: the path id is bound to ${#id} and objects:<id>:view must hold
		 // before the image update.
		 this.component.updateServiceImage(id, containerName);
		 return null;
	}
}
