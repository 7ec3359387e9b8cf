/*
 * Drives the department endpoints as the admin client. A parent and a child department are
 * created, a fresh user is added to the child and removed again, and deleting the parent must take
 * the child out of the listing. Membership is compared as sets of user ids.
 */
package com.torrerio.imanager.impl.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DepartmentResourceIT {

    /**
     * A set ignores order and repeats. An entry without an id is counted as 0 by getIntValue.
     */
    private static Set<Integer> ids(JSONArray users) {
        Set<Integer> ids = new HashSet<>();
        for (Object user : users) {
            ids.add(((JSONObject) user).getIntValue("id"));
        }
        return ids;
    }

    @Test
    public void departmentsAndTheirMembers() throws Exception {
        Client admin = Client.admin();
        JSONObject parent = new JSONObject();
        parent.put("depName", "dep" + System.nanoTime());
        parent.put("parentId", 0);
        // The new department's id comes back as the text of "msg" and is parsed to an int.
        int parentId = Integer.parseInt(admin.post("/web/api/departments.json", parent).expect(200).object().getString("msg"));
        JSONObject child = new JSONObject();
        child.put("depName", parent.getString("depName") + "-child");
        child.put("parentId", parentId);
        int childId = Integer.parseInt(admin.post("/web/api/departments.json", child).expect(200).object().getString("msg"));
        assertTrue(admin.get("/web/api/departments.json").body.contains(child.getString("depName")));

        int userId = admin.createUser("member" + System.nanoTime(), "secret");
        // The new user must appear in the general members listing before any department holds it.
        assertTrue(ids(admin.get("/web/api/departments/members.json").object().getJSONArray("list")).contains(userId));
        admin.post("/web/api/departments/" + childId + "/members.json", new int[] {userId}).expect(200);
        // After the addition the child department holds exactly this one user.
        assertEquals(Collections.singleton(userId), ids(admin.get("/web/api/departments/" + childId + "/members.json").object().getJSONArray("list")));

        admin.post("/web/api/departments/" + childId + "/members/remove.json", new int[] {userId}).expect(200);
        assertEquals(Collections.emptySet(), ids(admin.get("/web/api/departments/" + childId + "/members.json").object().getJSONArray("list")));

        // Only the parent is deleted. The child's name disappearing from the listing shows that
        // the child went with it.
        admin.post("/web/api/departments/deleted.json", new String[] {String.valueOf(parentId)}).expect(200);
        assertTrue(!admin.get("/web/api/departments.json").body.contains(child.getString("depName")));
    }
}
