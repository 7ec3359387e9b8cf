/*
 * Chooses the email renderer by notification type. ALARM gives the alarm content and RECOVERED the
 * recovered content; any other value, null included, falls through to the test content.
 */
package com.torrerio.imanager.notification.email;

import com.torrerio.imanager.notification.commontypes.NotificationContentType;

public class EmailContentFactory {

    private EmailContent alarmEmailContent;
    private EmailContent recoveredAlarmEmailContent;
    private EmailContent testEmailContent;

    public void setAlarmEmailContent(EmailContent alarmEmailContent) {
        this.alarmEmailContent = alarmEmailContent;
    }

    public void setRecoveredAlarmEmailContent(EmailContent recoveredAlarmEmailContent) {
        this.recoveredAlarmEmailContent = recoveredAlarmEmailContent;
    }

    public void setTestEmailContent(EmailContent testEmailContent) {
        this.testEmailContent = testEmailContent;
    }

    /**
     * equals is called on the constant, so a null type does not throw and returns
     * testEmailContent. A setter that was never called makes the matching branch return null.
     */
    public EmailContent get(NotificationContentType type) {
        if (NotificationContentType.ALARM.equals(type)) {
            return alarmEmailContent;
        } else if (NotificationContentType.RECOVERED.equals(type)) {
            return recoveredAlarmEmailContent;
        } else {
            return testEmailContent;
        }
    }
}
