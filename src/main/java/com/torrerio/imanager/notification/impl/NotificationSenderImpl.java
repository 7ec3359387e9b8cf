/*
 * Sends a test email: it builds a TEST-type entity titled with the configurable test title and
 * hands it, together with the given contact ids, to EmailNotification.sendTestEmail.
 */
package com.torrerio.imanager.notification.impl;

import com.torrerio.imanager.notification.NotificationSender;
import com.torrerio.imanager.notification.commontypes.NotificationContentType;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.email.EmailNotification;

public class NotificationSenderImpl  implements NotificationSender {
    private EmailNotification emailNotification;
    /**
     * Default title, which setTestEmailTitle can replace.
     */
    private String testEmailTitle = "iManager测试邮件";

    public void setTestEmailTitle(String testEmailTitle) {
        this.testEmailTitle = testEmailTitle;
    }

    public void setEmailNotification(EmailNotification emailNotification) {
        this.emailNotification = emailNotification;
    }

    @Override
    public void sendEmail(String[] contactIds) {
        // Only title and type are set; contents are left as the NotificationEntity constructor
        // creates them.
        NotificationEntity entity=new NotificationEntity();
        entity.title=testEmailTitle;
        entity.type=NotificationContentType.TEST;
        // emailNotification must be injected first, or this call fails.
        emailNotification.sendTestEmail(entity,contactIds);
    }
}
