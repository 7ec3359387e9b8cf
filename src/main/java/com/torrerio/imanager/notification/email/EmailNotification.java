/*
 * Notification channel that builds an email from a notification entity and hands it to the
 * dispatcher. The title is copied, and the body is rendered by the renderer the factory picks for
 * the entity's type. send does nothing unless enabled, which defaults to false, and goes to all
 * contacts. sendTestEmail ignores that flag and goes only to the given contact ids.
 */
package com.torrerio.imanager.notification.email;

import com.torrerio.imanager.commontypes.EMailMessage;
import com.torrerio.imanager.notification.Notification;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;

public class EmailNotification implements Notification {

	private boolean enable = false;
	private EmailDispatcher dispatcher;
	private EmailContentFactory emailContentFactory;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setDispatcher(EmailDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void setEmailContentFactory(EmailContentFactory emailContentFactory) {
		this.emailContentFactory = emailContentFactory;
	}

	@Override
	public void send(NotificationEntity notificationEntity) {
		if (enable) {
			EMailMessage emailMessage = buildMessage(notificationEntity);
			dispatcher.send(emailMessage);
		}
	}

	public void sendTestEmail(NotificationEntity notificationEntity, String[] contactIds) {
		//此方法不判断enable
		EMailMessage emailMessage = buildMessage(notificationEntity);
		dispatcher.sendTestEmail(emailMessage, contactIds);
	}

	/**
	 * A null type reaches the test renderer through the factory's fallback.
	 */
	private EMailMessage buildMessage(NotificationEntity notificationEntity) {
		EMailMessage emailMessage = new EMailMessage();
		emailMessage.setTitle(notificationEntity.title);
		String content = emailContentFactory.get(notificationEntity.type).getContent(notificationEntity);
		emailMessage.setContent(content);
		return emailMessage;
	}
}
