package com.torrerio.imanager.notification.impl;

import static com.torrerio.imanager.it.Monitoring.ISERVER;
import static com.torrerio.imanager.it.Monitoring.await;
import static com.torrerio.imanager.it.Monitoring.mails;
import static com.torrerio.imanager.it.Monitoring.register;
import static com.torrerio.imanager.it.Monitoring.values;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.imanager.it.Client;
import com.torrerio.imanager.it.Monitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotificationTimerTaskIT {

    private Client admin;

    /**
     * Running it before each test as well clears what a crashed run left; admin is re-created on
     * each call.
     */
    @Before
    @After
    public void cleanUp() throws Exception {
        admin = Client.admin();
        Monitoring.cleanUp(admin);
    }

    @Test
    public void theContactsGetAMailWhenAnAlarmFiresAndWhenItIsOver() throws Exception {
        // The nanoTime keeps mails of earlier runs, still in the sink, from matching, and the
        // @it.test suffix lets the clean-up find and drop the contact.
        String address = "ops" + System.nanoTime() + "@it.test";
        JSONObject contact = new JSONObject();
        contact.put("email", address);
        admin.post("/web/api/service/alarm/contacts.json", contact).expect(200);
        String appId = register(admin, "it-iserver", "iServer", ISERVER);
        JSONObject alarm = new JSONObject();
        alarm.put("appid", appId);
        alarm.put("alarmType", "AppStatus");
        alarm.put("description", "it-down");
        alarm.put("enable", true);
        admin.post("/web/api/service/alarm.json", alarm).expect(200);

        String portItem = "net.tcp.service[tcp,,{$PORT}]";
        values("SM_APP_127_0_0_1_8090_" + appId, portItem, "0");
        await("the alarm mail", 30, () -> mail(address, "iManager alarm"));
        values("SM_APP_127_0_0_1_8090_" + appId, portItem, "1");
        await("the recovery mail", 30, () -> mail(address, "iManager recovery"));
    }

    /**
     * Matches only an exact subject whose body names the service, so other mails to the same
     * address don't count.
     */
    private static boolean mail(String to, String subject) throws Exception {
        for (JSONObject mail : mails(to)) {
            if (subject.equals(mail.getString("subject")) && mail.getString("body").contains("it-iserver")) {
                return true;
            }
        }
        return false;
    }
}
