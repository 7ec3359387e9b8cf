/*
 * Checks that a project links users to apps: once a user and an app are added to the same project,
 * each appears in the other's accessible list, and removing the user empties the user's list
 * again. Names carry a nanoTime suffix so repeated runs do not collide. The project id is found by
 * name in the listing, since the creation response is not read.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import org.junit.Test;

public class ProjectResourceIT {

    @Test
    public void aProjectGrantsItsUsersItsApps() throws Exception {
        Client admin = Client.admin();
        String suffix = String.valueOf(System.nanoTime());
        int userId = admin.createUser("p" + suffix, "secret");
        int appId = AppResourceIT.createApp(admin, "app" + suffix, "http://127.0.0.1:8090/iserver" + suffix);

        JSONObject project = new JSONObject();
        project.put("name", "project" + suffix);
        admin.post("/web/api/projects.json", project).expect(200);
        // Stays -1 when no listed project matches, and then the name assertion on the GET fails;
        // if several match, the last one wins.
        int projectId = -1;
        for (Object item : admin.get("/web/api/projects.json").object().getJSONArray("list")) {
            if (project.getString("name").equals(((JSONObject) item).getString("name"))) {
                projectId = ((JSONObject) item).getIntValue("id");
            }
        }
        assertEquals("project" + suffix, admin.get("/web/api/projects/" + projectId + ".json").object().getString("name"));

        // Before any grant, the user reaches no apps.
        assertEquals("[]", admin.get("/web/api/projects/accessibleApps/" + userId + ".json").body);
        admin.post("/web/api/projects/" + projectId + "/users.json", new String[] {String.valueOf(userId)}).expect(200);
        admin.post("/web/api/projects/" + projectId + "/apps.json", new String[] {String.valueOf(appId)}).expect(200);
        assertTrue(admin.get("/web/api/projects/accessibleApps/" + userId + ".json").body.contains("app" + suffix));
        assertTrue(admin.get("/web/api/projects/accessibleUsers/" + appId + ".json").body.contains("p" + suffix));

        admin.post("/web/api/projects/" + projectId + "/users/removed.json", new String[] {String.valueOf(userId)}).expect(200);
        assertEquals("[]", admin.get("/web/api/projects/accessibleApps/" + userId + ".json").body);

        // The final check looks for the name in the raw listing body, so any project name
        // containing it would also match.
        admin.post("/web/api/projects/deleted.json", new String[] {String.valueOf(projectId)}).expect(200);
        assertTrue(!admin.get("/web/api/projects.json").body.contains("project" + suffix));
    }
}
