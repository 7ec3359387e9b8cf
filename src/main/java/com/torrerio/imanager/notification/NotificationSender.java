/*
 * Sends an email notification to the contacts whose ids are given.
 */
package com.torrerio.imanager.notification;

public interface NotificationSender {

    void sendEmail(String[] contactIds);
}
