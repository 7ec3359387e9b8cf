/*
 * Tests the lifecycle of one alarm contact. It is created with a placeholder address, updated to
 * the final address, and read back both singly and from the list. A test mail is then sent and
 * awaited in the mails captured for that address. Finally the test checks that another user sees
 * no contacts and gets 403 on this id, and deletes the contact. Monitoring.cleanUp runs before and
 * after each test.
 */
package com.torrerio.imanager.impl.web;

import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.find;
import static com.torrerio.imanager.it.Monitoring.list;
import static com.torrerio.imanager.it.Monitoring.mails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceContactIT {

    private Client admin;

    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void aContactIsKeptChangedSentATestMailAndDeleted() throws Exception {
        // A nanoTime address is unique to this run, so mails(address) finds only this test's mail.
        String address = "ops" + System.nanoTime() + "@it.test";
        // Created with a "first-" prefix, so the update to the final address is visible in the
        // reads that follow.
        String id = admin.post("/web/api/service/alarm/contacts.json", contact("first-" + address)).expect(200).object().getString("resultId");
        admin.put("/web/api/service/alarm/contacts/" + id + ".json", contact(address)).expect(200);
        assertEquals(address, admin.get("/web/api/service/alarm/contacts/" + id + ".json").expect(200).object().getString("email"));
        assertEquals(address, find(list(admin, "/web/api/service/alarm/contacts.json"), "id", id).getString("email"));

        admin.post("/web/api/service/testemail.json", new String[] {id}).expect(200);
        await("the test mail", 10, () -> !mails(address).isEmpty());
        // The await above guarantees that at least one mail exists, so index 0 is present.
        JSONObject mail = mails(address).get(0);
        assertEquals("iManager test mail", mail.getString("subject"));
        assertTrue(mail.getString("body"), mail.getString("body").contains("test mail of iManager"));

        String name = "itmon" + System.nanoTime();
        admin.createUser(name, "secret");
        Client user = Client.login(name, "secret");
        assertEquals(0, list(user, "/web/api/service/alarm/contacts.json").size());
        user.get("/web/api/service/alarm/contacts/" + id + ".json").expect(403);

        admin.post("/web/api/service/alarm/contacts/deleted.json", new String[] {id}).expect(200);
        assertNull(find(list(admin, "/web/api/service/alarm/contacts.json"), "id", id));
    }

    /**
     * Builds a contact body that holds only the email field.
     */
    static JSONObject contact(String email) {
        JSONObject contact = new JSONObject();
        contact.put("email", email);
        return contact;
    }
}
