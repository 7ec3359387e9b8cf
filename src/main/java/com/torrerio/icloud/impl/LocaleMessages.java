/*
 * Turns a LocaleMessage into text in the server locale using the components resource bundle. When
 * the bundle lookup fails, it falls back to the key name followed by its arguments. key gives only
 * the enum name, and both methods return null for a null message or a null key.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import ch.qos.cal10n.MessageConveyorException;

import org.apache.commons.lang3.StringUtils;

/**
 * Text of a {@link LocaleMessage} in the locale of the server, for the records of transactions and timelines.
 */
final class LocaleMessages {

	private static final MessageConveyor<ComponentsImplResource> messageConveyor =
			new MessageConveyor<ComponentsImplResource>(ComponentsImplResource.class);

	private LocaleMessages() {
	}

	static String format(LocaleMessage<?> message) {
		if (message == null || message.key == null) {
			return null;
		}
		try {
			return messageConveyor.getMessage(message.key, (Object[]) message.args);
		} catch (MessageConveyorException e) {
			// The fallback keeps the text readable: a key X with arguments a and b gives "X a, b",
			// and with no arguments just "X".
			return message.key.name() + (message.args.length == 0 ? "" : " " + StringUtils.join(message.args, ", "));
		}
	}

	static String key(LocaleMessage<?> message) {
		return message == null || message.key == null ? null : message.key.name();
	}
}
