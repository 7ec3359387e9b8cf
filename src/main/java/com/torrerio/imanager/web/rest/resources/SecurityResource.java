/*
 * Serves Shiro authentication over JAX-RS: a login that returns the session id, authentication and
 * permission checks for the injected subject, the CAS flag, and a page authorization script.
 * Static tables map UI flag names to Shiro permission strings. getPreAuthorization turns the
 * global table, plus an optional per-page table, into booleans through putPermissions.
 */
package com.torrerio.imanager.web.rest.resources;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.imanager.commontypes.SubjectInfo;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

/**
 * Accepts and produces any media type at the root path, and each resource method adds its own
 * sub-path.
 */
@Produces("*/*")
@Consumes("*/*")
@Path("/")
public class SecurityResource {

    /**
     * Reported as-is by the authsetting endpoint, and stays false unless setCasEnable is called.
     */
    private boolean casEnable = false;

    public void setCasEnable(boolean enable) {
        this.casEnable = enable;
    }

    /**
     * Answers a HEAD probe with 401 for an unauthenticated subject; otherwise the void method ends
     * with an empty success response.
     */
    @HEAD
    @Path("subject")
    public void checkAuthenticated(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject) {
        if (!subject.isAuthenticated()) {
            throw new WebApplicationException(401);
        }
    }

    @GET
    @Path("subject")
    public SubjectInfo getSubject(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject) {
        if (subject.isAuthenticated()) {
            SubjectInfo result = new SubjectInfo();
            // Only displayName is filled, from the principal's toString.
            result.displayName = subject.getPrincipal().toString();

            return result;
        }
        throw new WebApplicationException(401);
    }

    @GET
    @Path("authsetting")
    public JSONObject getAuthTypeInfo() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("casEnable", casEnable);

        return jsonObject;
    }

    @POST
    @Path("authorization/permissions")
    public Response checkPermissions(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject, String[] permissions) {
        // Shiro returns one boolean per permission string in the same order, so the client matches
        // answers by index: for example ["nodes:create","x:y"] might give [true,false].
        boolean[] results = subject.isPermitted(permissions);

        return Response.status(Response.Status.CREATED).entity(results).build();
    }

    @POST
    @Path("tokens")
    public Response login(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject, UsernamePasswordToken token) {
        try {
            subject.login(token);
        } catch (AuthenticationException e) {
            // A failed login becomes 400 rather than 401, with the Shiro exception kept as the
            // cause.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }

        // getSession() creates a session if none exists, so a successful login always sends back
        // an id string with status 201.
        return Response.status(Response.Status.CREATED).entity(subject.getSession().getId().toString()).build();
    }

    /**
     * Maps a page name to its (flag name, permission) pairs; GISServer and GISPortal hold the same
     * entry-set view of one map.
     */
    private static final Map<String, Set<Map.Entry<String, String>>> nodePermissions = Maps.newHashMap();
    private static final Set<Map.Entry<String, String>> globalPermissions;

    static {
        Map<String, String> permissions = Maps.newHashMap();
        permissions.put("systemAdmin", "ui:systemAdmin");
        permissions.put("viewUserManage", "ui:usermanage:view");
        permissions.put("viewDepartmentManage", "pages:departmentmanage:view");
        permissions.put("viewTaskManage", "pages:taskmanage:view");
        // Copies the entries into a new set, so reassigning permissions below leaves the global
        // table intact.
        globalPermissions = Sets.newHashSet(permissions.entrySet());

        permissions = Maps.newHashMap();
        permissions.put("createNode", "nodes:create");
        nodePermissions.put("GISServer", permissions.entrySet());
        nodePermissions.put("GISPortal", permissions.entrySet());

        permissions = Maps.newHashMap();
        permissions.put("dockerSwarmConfigure", "docker.swarm.node:configure");
        nodePermissions.put("MultiNode", permissions.entrySet());
    }

    @Path("PageAuthorization")
    @GET
    public String getPreAuthorization(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject, @QueryParam("page") String pageName) {
        JSONObject roles = new JSONObject();
        JSONObject perms = new JSONObject();
        JSONObject global = new JSONObject();
        JSONObject result = new JSONObject();
        result.put("roles", roles);
        result.put("perms", perms);
        result.put("global", global);

        // With a null subject the script still defines roles, perms and global, all empty; roles
        // is never filled.
        if (subject != null) {
            Set<Map.Entry<String, String>> nodePageSet = nodePermissions.get(pageName);
            // Pages absent from nodePermissions get an empty perms object, while the global flags
            // are added for every non-null subject.
            if (nodePageSet != null) {
                putPermissions(perms, nodePageSet, subject);
            }
            putPermissions(global, globalPermissions, subject);
        }

        // Returns JavaScript, not JSON: for page MultiNode and a subject holding
        // docker.swarm.node:configure it yields var _PageAuthorization =
        // {"roles":{},"perms":{"dockerSwarmConfigure":true},"global":{...}};
        return "var _PageAuthorization = " + result.toJSONString() + ";";
    }

    private void putPermissions(JSONObject perms, Set<Map.Entry<String, String>> nodePageSet, Subject subject) {
        for (Map.Entry<String, String> entry : nodePageSet) {
            // Each flag name gets the Shiro check result for its permission string, so the client
            // sees true or false per flag.
            perms.put(entry.getKey(), subject.isPermitted(entry.getValue()));
        }
    }

    @Path("denied")
    public Response denied(@com.torrerio.ibase.jersey2ext.shiro.annotations.Subject Subject subject) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "401");
        jsonObject.put("msg", "No permission to access");

        // Always throws, so callers get a 401 whose body is JSON with code as the string "401"
        // plus the message.
        throw new WebApplicationException(Response.status(401).entity(jsonObject.toJSONString()).build());
    }
}
