/*
 * Integration test run against a running server through Client sessions. Before each test an admin
 * session builds a parent department, a child department under it and two users, and after each
 * test it deletes them. The first test follows a member's alarm contact and application through
 * the access a manager gains and loses as managers, members and departments change. The second
 * checks the refusals for a non-admin caller, for empty id lists and for unknown departments.
 * Refused operations still answer HTTP 200, so the helpers read isSucceed and msg from the body,
 * while views accepts only 200 or 403.
 */
package com.torrerio.icloud.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: an administrator adds and removes the members and managers of departments through /icloud/api/departments;
 * a manager views what the members of its department and of those below it own, and their applications.
 */
public class DepartmentResourceIT {

    private static final String DEPARTMENTS = "/icloud/api/departments";
    /**
     * Alarm contact endpoint: a contact the member creates here is the object whose visibility to
     * the manager is checked with views.
     */
    private static final String CONTACTS = "/web/api/service/alarm/contacts";

    private Client admin;
    private int parentId;
    private int childId;
    private int memberId;
    private int managerId;
    private Client member;
    private Client manager;
    /**
     * Set by the first test once the member creates them and null otherwise, so teardown deletes
     * them only when they exist.
     */
    private String contactId;
    private String applicationId;

    @Before
    public void departmentsAndUsers() throws Exception {
        admin = Client.admin();
        // nanoTime suffixes keep department and user names distinct between runs and between
        // tests.
        String name = "icloud-dep" + System.nanoTime();
        // The parent is created with parent id 0 and the child under the parent's id, giving the
        // two-level tree the tests walk.
        parentId = admin.createDepartment(name, 0);
        childId = admin.createDepartment(name + "-child", parentId);
        String memberName = "member" + System.nanoTime();
        memberId = admin.createUser(memberName, "secret");
        // Each user gets its own logged-in session, so its requests carry that user's rights.
        member = Client.login(memberName, "secret");
        String managerName = "manager" + System.nanoTime();
        managerId = admin.createUser(managerName, "secret");
        manager = Client.login(managerName, "secret");
    }

    @After
    public void removeDepartmentsAndUsers() throws Exception {
        if (applicationId != null) {
            // The application is revoked before it is deleted.
            admin.post("/icloud/api/applications/revoked.json", new String[] {applicationId}).expect(200);
            admin.post("/icloud/api/applications/deleted.json", new String[] {applicationId}).expect(200);
        }
        if (contactId != null) {
            admin.post(CONTACTS + "/deleted.json", new String[] {contactId}).expect(200);
        }
        // Departments and users are removed through /web/api rather than the icloud endpoints
        // under test.
        admin.post("/web/api/departments/deleted.json", new String[] {String.valueOf(parentId)}).expect(200);
        admin.post("/web/api/users/deleted.json", new String[] {String.valueOf(memberId), String.valueOf(managerId)})
                .expect(200);
    }

    @Test
    public void managersViewWhatTheMembersOfTheirDepartmentsOwn() throws Exception {
        // The member joins the child department, not the parent.
        assertSucceeded(admin.post(DEPARTMENTS + "/" + childId + "/members.json", new int[] {memberId}));
        assertEquals(Collections.singletonList(memberId), members(admin, childId));
        JSONObject email = new JSONObject();
        email.put("email", "member" + System.nanoTime() + "@it.test");
        // The member owns both the contact and the application, and resultId gives their ids,
        // which are kept in fields for teardown.
        contactId = member.post(CONTACTS + ".json", email).expect(200).object().getString("resultId");
        String contact = CONTACTS + "/" + contactId + ".json";
        JSONObject application = new JSONObject();
        application.put("resourceType", "DATASERVICE");
        application.put("applyContent", "rivers");
        applicationId = member.post("/icloud/api/applications.json", application).expect(200).object()
                .getString("resultId");
        // Before any grant, the manager gets 403 on the contact and an empty managed list.
        assertFalse(views(manager, contact));
        assertEquals("[]", manager.get(DEPARTMENTS + "/managed.json").expect(200).body);

        // the manager of the parent department
        assertSucceeded(admin.post(DEPARTMENTS + "/" + parentId + "/managers.json", new int[] {managerId}));
        // Managing the parent is enough to see what a member of the child owns, and managed.json
        // lists the parent before the child.
        assertTrue(views(manager, contact));
        assertEquals(Arrays.asList(parentId, childId),
                manager.get(DEPARTMENTS + "/managed.json").expect(200).array().toJavaList(Integer.class));
        assertEquals(Collections.singletonList(memberId), members(manager, childId));
        assertTrue(manager.get("/icloud/api/applications/managed.json").expect(200).body
                .contains("\"" + applicationId + "\""));
        // Removing the manager takes the access away again, down to a 403 on the child's member
        // list.
        assertSucceeded(admin.post(DEPARTMENTS + "/" + parentId + "/managers/removed.json", new int[] {managerId}));
        assertFalse(views(manager, contact));
        assertEquals("[]", manager.get(DEPARTMENTS + "/managed.json").expect(200).body);
        manager.get(DEPARTMENTS + "/" + childId + "/members.json").expect(403);

        // a member leaves, a department goes
        assertSucceeded(admin.post(DEPARTMENTS + "/" + childId + "/managers.json", new int[] {managerId}));
        assertTrue(views(manager, contact));
        assertTrue(manager.get("/icloud/api/applications/department.json").expect(200).body
                .contains("\"" + applicationId + "\""));
        // Membership alone decides the access: removing the member hides the contact, adding it
        // back shows it, and deleting the child hides it again.
        assertSucceeded(admin.post(DEPARTMENTS + "/" + childId + "/members/removed.json", new int[] {memberId}));
        assertFalse(views(manager, contact));
        assertEquals(Collections.emptyList(), members(admin, childId));
        assertSucceeded(admin.post(DEPARTMENTS + "/" + childId + "/members.json", new int[] {memberId}));
        assertTrue(views(manager, contact));
        assertSucceeded(admin.post(DEPARTMENTS + "/deleted.json", new int[] {childId}));
        assertFalse(views(manager, contact));
        // The department list confirms the child is gone while the parent, which teardown deletes,
        // remains.
        List<Integer> departments = ids(admin.get("/web/api/departments.json").expect(200).array());
        assertTrue(departments.contains(parentId));
        assertFalse(departments.contains(childId));
    }

    @Test
    public void onlyAnAdministratorChangesMembersAndManagers() throws Exception {
        // A non-admin session is refused with a failed result inside a 200 response, not with an
        // HTTP error.
        assertFailed("No permission to operate this module",
                manager.post(DEPARTMENTS + "/" + childId + "/managers.json", new int[] {managerId}));
        assertFailed("No permission to operate this module",
                manager.post(DEPARTMENTS + "/deleted.json", new int[] {childId}));
        // Empty id arrays are refused by parameter name: userIds for members, ids for deletion.
        assertFailed("Illegal parameter [userIds]", admin.post(DEPARTMENTS + "/" + childId + "/members.json",
                new int[0]));
        assertFailed("Illegal parameter [ids]", admin.post(DEPARTMENTS + "/deleted.json", new int[0]));
        // An id with no department behind it is refused for members and managers alike.
        assertFailed("The module does not exist",
                admin.post(DEPARTMENTS + "/999999999/members.json", new int[] {memberId}));
        assertFailed("The module does not exist",
                admin.post(DEPARTMENTS + "/999999999/managers.json", new int[] {managerId}));
        // A plain member may not read a department's members, and the last check shows that none
        // of the refused calls added anyone.
        member.get(DEPARTMENTS + "/" + childId + "/members.json").expect(403);
        assertEquals(Collections.emptyList(), members(admin, childId));
    }

    /**
     * Reads the list array of the members response and reduces each entry to its id.
     */
    private static List<Integer> members(Client client, int departmentId) throws Exception {
        return ids(client.get(DEPARTMENTS + "/" + departmentId + "/members.json").expect(200).object()
                .getJSONArray("list"));
    }

    private static List<Integer> ids(JSONArray objects) {
        List<Integer> ids = new ArrayList<>();
        for (Object object : objects) {
            // fastjson's getIntValue gives 0 for an entry without an id.
            ids.add(((JSONObject) object).getIntValue("id"));
        }
        return ids;
    }

    /** Whether the user may view the object (a contact of the alarms) at the address. */
    private static boolean views(Client client, String address) throws Exception {
        // Any status other than 200 or 403 fails the test with the response body as its message,
        // so a server error is not read as a denial.
        int status = client.get(address).status;
        assertTrue(client.body, status == 200 || status == 403);
        return status == 200;
    }

    private static void assertSucceeded(Client response) {
        JSONObject result = response.expect(200).object();
        // The result JSON becomes the failure message, so a refused call shows why it was refused.
        assertTrue(result.toJSONString(), result.getBooleanValue("isSucceed"));
    }

    private static void assertFailed(String msg, Client response) {
        // Refusals still come back with HTTP 200; the failure and its reason are in isSucceed and
        // msg.
        JSONObject result = response.expect(200).object();
        assertFalse(result.getBooleanValue("isSucceed"));
        assertEquals(msg, result.getString("msg"));
    }
}
