/*
 * Tests of the session endpoints against the running iManager. The first test logs in as admin,
 * reads the subject and permissions, then logs out and checks that protected calls answer 401. The
 * second checks that a wrong password earns 400 and leaves the client logged out.
 */
package com.torrerio.imanager.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerio.imanager.it.Client;

import org.junit.Test;

public class SecurityIT {

    @Test
    public void logInQueryTheSubjectAndLogOut() throws Exception {
        Client admin = Client.admin();
        assertEquals("admin", admin.get("/security/subject.json").expect(200).object().getString("displayName"));
        // The answer holds one boolean for each permission, in request order, compared as raw
        // text; the status is 201.
        assertEquals("[true,true]", admin.post("/security/authorization/permissions.json",
                new String[] {"ui:systemAdmin", "objects:42:view"}).expect(201).body);
        assertTrue(admin.get("/security/PageAuthorization?page=GISServer").expect(200).body
                .contains("\"createNode\":true"));

        // Logout answers with a 302 redirect, and the same Client is then refused on both security
        // and API paths.
        admin.get("/logout").expect(302);
        admin.get("/security/subject.json").expect(401);
        admin.get("/web/api/users.json").expect(401);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Client client = new Client();
        // Bad credentials give 400, not 401; the follow-up call shows no session was opened.
        client.post("/security/tokens.json", "{\"username\":\"admin\",\"password\":\"wrong\"}").expect(400);
        client.get("/security/subject.json").expect(401);
    }
}
