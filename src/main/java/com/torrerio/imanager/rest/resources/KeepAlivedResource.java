/*
 * Exposes REST endpoints that pass keepalived settings, backup node changes, start and stop
 * requests and nginx config uploads to KeepAlivedComponent. It also suggests a network interface
 * by resolving the host the client addressed and matching it against interface addresses from
 * KeepAlivedEnv. Both collaborators arrive through setters and must be set before requests are
 * served.
 */
package com.torrerio.imanager.rest.resources;

import com.torrerio.ibase.jerse2ext.annotations.ResponseContent;
import com.torrerio.ibase.jerse2ext.commontypes.InvocationResult;
import com.torrerio.ibase.shiroext.reflection.api.PermissionExpression;
import com.torrerio.icloud.commontypes.MethodResult;
import com.torrerio.imanager.commontypes.BackUpNodeInfo;
import com.torrerio.imanager.commontypes.KeepAlivedInfo;
import com.torrerio.imanager.components.KeepAlivedComponent;
import com.torrerio.imanager.configuration.api.KeepAlivedEnv;
import com.torrerio.imanager.configuration.commontypes.KeepAlivedInterfaceOption;
import com.torrerio.imanager.rest.commontypes.KeepAlivedInterfaceOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;

public class KeepAlivedResource {

	private KeepAlivedComponent component;

	public void setComponsent(KeepAlivedComponent componsent) {
		this.component = componsent;
	}

	@GET
	@PermissionExpression(value = "keepalived:view", literal = true)
	public KeepAlivedInfo getKeepAlivedInfo() {
		return component.getMasterKeepAlivedInfo();
	}

	@PUT
	@Path("enable")
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression(value = "keepalived:enable", literal = true)
	public Void enableKeepAlived(KeepAlivedInfo kapprop) {
		component.enableKeepAlived(kapprop);
		return null;
	}
	
	@PUT
	@Path("disable")
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression(value = "keepalived:disable", literal = true)
	public Void disableKeepAlived() {
		component.disableKeepAlived();
		return null;
	}
	
	@GET
	@Path("backUpNode")
	@PermissionExpression(value = "keepalived:viewBackUp", literal = true)
	public List<BackUpNodeInfo> getBackUpNodeInfo(){
		return component.getBackUpNodeInfo();
	}
	
	@GET
	@Path("isRunning")
	public boolean keepAlivedRunning(){
		return component.keepAlivedRunning();
	}
	
	@POST
	@Path("backUpNode")
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression(value = "keepalived:addBackUp", literal = true)
	public Void addBackUpNode(String address){
		component.addBackUpAddress(address);
		return null;
	}
	
	@POST
	@Path("backUpNode/deleted")
	@ResponseContent(value = MethodResult.TrueMethodResult.class)
	@PermissionExpression(value = "keepalived:deleteBackUp", literal = true)
	public Void deleteBackUpNode(int[] ids){
		component.deleteBackUpAddress(ids);
		return null;
	}
	
	@POST
	@Path("startup")
	public boolean startUpKeepAlived(KeepAlivedInfo kapprop){
		// The client's enable and isMaster values are overwritten, so startup always runs enabled
		// and as a non-master.
		kapprop.enable = true;
		kapprop.isMaster = false;
		component.startUpKeepAlived(kapprop);
		// True whenever startUpKeepAlived returns without throwing; exceptions are not caught
		// here.
		return true;
	}
	
	@POST
	@Path("shutdown")
	public boolean shutdownKeepAlived(){
		component.shutdownKeepAlived();
		return true;
	}
	
	@POST
	@Path("nginxConfig")
	public boolean uploadNginxConfig(@Context HttpServletRequest request){
		 try {
			DiskFileItemFactory factory = new DiskFileItemFactory();  
			// Parts up to 1024*1024 = 1,048,576 bytes stay in memory, and larger ones are written
			// to temporary files by the factory.
			factory.setSizeThreshold(1024*1024);  
			ServletFileUpload upload = new ServletFileUpload(factory);
			@SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(request);
			// Every part of the multipart request, form fields included, is handed to the
			// component in request order.
			for(FileItem item : items){
				component.uploadNginxConfig(item);
			}
			return true;
		} catch (FileUploadException e) {
			return false;
		}
	}
	
	@POST
	@Path("nginxConfig/deleted")
	public boolean deleteNginxConfig(){
		return component.deleteNginxConfig();
	}

    /**
     * Supplies the network interface options and is injected through setKeepAlivedEnv.
     */
    private KeepAlivedEnv keepAlivedEnv;

    @GET
    @Path("interfaceOptions")
    public InvocationResult<KeepAlivedInterfaceOptions> getInterfaceOptions(@QueryParam("forceRefresh") boolean forceRefresh,
                                                                            @Context HttpServletRequest request) throws IOException, InterruptedException {
        KeepAlivedInterfaceOptions result = new KeepAlivedInterfaceOptions();
        // forceRefresh is false when the query parameter is absent, because it is a primitive
        // boolean.
        result.options = keepAlivedEnv.getNetworkInterfaceOptions(forceRefresh);
        // The host is taken from the URL the client used to reach this server, so the suggestion
        // follows the address the client connected to.
        URL url = new URL(request.getRequestURL().toString());
        result.suggestedIndex = findInterfaceIndex(result.options, url.getHost());

        InvocationResult<KeepAlivedInterfaceOptions> ret = new InvocationResult<>();
        ret.result = result;
        return ret;
    }

    /**
     * Returns the index of the first option that has an inets entry which, after trimming, starts
     * with the resolved host address. It returns -1 if none does or if options is empty. For
     * example, a host resolving to address A matches an option whose entry reads " A/24".
     */
    static int findInterfaceIndex(List<KeepAlivedInterfaceOption> options, String host) throws UnknownHostException {
        int pos = StringUtils.indexOf(host, ':');
        // Cuts the host at its first colon to drop a port suffix. pos > 0 leaves a host that
        // starts with a colon unchanged.
        if (pos > 0) {
            host = StringUtils.substring(host, 0, pos);
        }

        // Host names are resolved through InetAddress, which may do a DNS lookup; an unresolvable
        // host throws UnknownHostException out of the endpoint.
        String address = InetAddress.getByName(host).getHostAddress();

        // Options are checked in list order, and entries within each option in order, so the first
        // match wins.
        for (int i = 0; i < options.size(); i++) {
            KeepAlivedInterfaceOption o = options.get(i);
            for (String s : o.inets) {
                if (StringUtils.startsWith(StringUtils.trim(s), address)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void setKeepAlivedEnv(KeepAlivedEnv kaenv) {
        keepAlivedEnv = kaenv;
    }
}
