/*
 * Integration tests of user management as admin. A user is created, logs in, is shown to lack the
 * system admin permission, is renamed and is deleted. A taken name and the deletion of the admin's
 * own account are both refused. findUser, which is package-visible, maps a username to its id by
 * scanning the user list.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import org.junit.Test;

public class UserResourceIT {

    /**
     * Returns the id of the first listed user with that name, or -1 when none matches.
     */
    static int findUser(Client admin, String name) throws Exception {
        for (Object user : admin.get("/web/api/users.json").expect(200).object().getJSONArray("list")) {
            if (name.equals(((JSONObject) user).getString("username"))) {
                return ((JSONObject) user).getIntValue("id");
            }
        }
        return -1;
    }

    @Test
    public void createLogInRenameAndDeleteAUser() throws Exception {
        Client admin = Client.admin();
        String name = "user" + System.nanoTime();
        // createUser returns the id parsed from the response body, which must equal the id found
        // by name.
        int id = admin.createUser(name, "secret1");
        assertEquals(id, findUser(admin, name));

        Client user = Client.login(name, "secret1");
        assertEquals(name, user.get("/security/subject.json").object().getString("displayName"));
        // The permissions call answers one boolean per permission asked, so a new user gets
        // [false] for ui:systemAdmin.
        assertEquals("[false]", user.post("/security/authorization/permissions.json",
                new String[] {"ui:systemAdmin"}).body);

        JSONObject changed = new JSONObject();
        changed.put("username", name + "x");
        // A rename answers 204 and keeps the id.
        admin.put("/web/api/users/" + id + ".json", changed).expect(204);
        assertEquals(id, findUser(admin, name + "x"));

        admin.post("/web/api/users/deleted.json", new String[] {String.valueOf(id)}).expect(200);
        assertEquals(-1, findUser(admin, name + "x"));
    }

    @Test
    public void aTakenNameAndOnesOwnAccountAreRefused() throws Exception {
        Client admin = Client.admin();
        JSONObject user = new JSONObject();
        user.put("username", "admin");
        user.put("password", "other");
        // Only the absence of 201 is checked, so any refusal status passes.
        assertFalse(admin.post("/web/api/users.json", user).status == 201);

        int adminId = findUser(admin, "admin");
        // The response is not passed to expect; status is read afterwards and must be 500, and
        // admin must still be listed.
        admin.post("/web/api/users/deleted.json", new String[] {String.valueOf(adminId)});
        assertEquals(500, admin.status);
        assertEquals(adminId, findUser(admin, "admin"));
    }
}
