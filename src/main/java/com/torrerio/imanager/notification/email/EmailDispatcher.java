/*
 * Sends one HTML email through Commons Email with the configured SMTP settings. Recipients are the
 * trimmed, non-blank addresses of all contacts when no ids are given, or of the selected contacts
 * otherwise. An empty recipient list returns without sending or raising. Any failure while
 * building or sending is logged and rethrown as IllegalArgumentException carrying the localized
 * settings-error message.
 */
package com.torrerio.imanager.notification.email;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.imanager.commontypes.ContactInfo;
import com.torrerio.imanager.commontypes.EMailMessage;
import com.torrerio.imanager.commontypes.EmailSettings;
import com.torrerio.imanager.dao.ContactsDao;
import com.torrerio.imanager.impl.resource.Notificationi18nResource;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

public class EmailDispatcher {
	private static MessageConveyor<Notificationi18nResource> messageConveyor = new MessageConveyor<Notificationi18nResource>(
			Notificationi18nResource.class);
	private static Logger logger = Logger.getLogger(EmailDispatcher.class);
	private static final String charset = "UTF-8";
	private EmailSettings emailSettings;
	private ContactsDao contactsDao;

	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}
	
	public void setContactsDao(ContactsDao contactsDao) {
		this.contactsDao = contactsDao;
	}

	//向所有邮件联系人发送邮件
	public void send(EMailMessage emailMessage) {
		sendEmail(emailMessage, null);
	}
	
	/**
	 * A non-null empty array goes to selectContactByIds, not to the all-contacts query.
	 */
	public void sendTestEmail(EMailMessage emailMessage, String[] contactIds) {
		sendEmail(emailMessage, contactIds);
	}

	/**
	 * Contacts with blank emails are skipped and the rest are trimmed; duplicate addresses are
	 * kept.
	 */
	private List<String> listRecipientEmails(String[] contactIds) {
		List<String> result = Lists.newArrayList();
		List<ContactInfo> contacts = Lists.newArrayList();
		if (contactIds == null) {
			QueryRequest request = new QueryRequest();
			request.pageSize = -1;
			Page<ContactInfo> page = contactsDao.selectContact(request);
			// A null page or list leaves contacts empty, so nothing is sent.
			if (page != null && page.getList() != null) {
				contacts = page.getList();
			}
		} else {
			contacts = contactsDao.selectContactByIds(contactIds);
		}
		for (ContactInfo item : contacts) {
			if (StringUtils.isNotBlank(item.email)) {
				result.add(StringUtils.trim(item.email));
			}
		}
		return result;
	}

	private void sendEmail(EMailMessage emailMessage, String[] contactIds) {
		List<String> recipientEmails = listRecipientEmails(contactIds);
		if (CollectionUtils.isEmpty(recipientEmails)) {
			return;
		}
		try {
			HtmlEmail email = new HtmlEmail();
			email.setCharset(charset);
			email.setHostName(emailSettings.getHostName());
			email.setSmtpPort(emailSettings.getSmtpPort());
			email.setAuthentication(emailSettings.getUserName(), emailSettings.getPassword());

			String[] receipts = recipientEmails.toArray(new String[recipientEmails.size()]);
			for (String receipt : receipts) {
				if (StringUtils.isBlank(receipt)) {
					continue;
				}
				// Each address is added with an empty display name.
				email.addTo(StringUtils.trim(receipt), "");
			}
			email.setFrom(emailSettings.getFromEmail(),
					StringUtils.defaultIfBlank(emailSettings.getFromUserName(), ""));
			// set Subject
			email.setSubject(StringUtils.defaultIfBlank(emailMessage.getTitle(), ""));
			// set msg
			email.setHtmlMsg(emailMessage.getContent());
			// Security options must be applied before send.
			applySecureConnection(email);
			email.send();
			logger.debug("send email to:" + String.join(", ", receipts));
		} catch (Exception e) {
			logger.warn(messageConveyor.format(Notificationi18nResource.EMAIL_SETTING_ERROR), e);
			throw new IllegalArgumentException(messageConveyor.format(Notificationi18nResource.EMAIL_SETTING_ERROR));
		}
	}

	/**
	 * A blank setting leaves plain SMTP. Any non-blank value enables server identity checks. "ssl"
	 * (any case) connects over SSL, "starttls" requires STARTTLS, and any other value sets only
	 * the identity check.
	 */
	private void applySecureConnection(HtmlEmail email) {
		if (StringUtils.isBlank(emailSettings.getSecureConnection())) {
			return;
		}
		email.setSSLCheckServerIdentity(true);
		if (StringUtils.equalsIgnoreCase(emailSettings.getSecureConnection(), "ssl")) {
			// smtp over ssl
			email.setSSLOnConnect(true);
			// With SSL on connect, Commons Email uses the separate SSL port, so it is set to the
			// configured SMTP port.
			email.setSslSmtpPort(String.valueOf(emailSettings.getSmtpPort()));
		} else if (StringUtils.equalsIgnoreCase(emailSettings.getSecureConnection(), "starttls")) {
			// starttls
			email.setStartTLSEnabled(true);
			email.setStartTLSRequired(true);
		}
	}
}
