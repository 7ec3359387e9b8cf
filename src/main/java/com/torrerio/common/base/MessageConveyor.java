/*
 * Wraps a cal10n message conveyor whose locale is fixed once, at construction, from the JVM
 * default locale: simplified Chinese for zh_CN and US English for anything else. format and both
 * getMessage overloads pass their keys straight to that delegate.
 */
package com.torrerio.common.base;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyorException;
import ch.qos.cal10n.MessageParameterObj;

import java.util.Locale;

public class MessageConveyor<E extends Enum<E>> implements IMessageConveyor {
    private static final Locale ZH_CN = Locale.SIMPLIFIED_CHINESE;
    private static final Locale EN_US = Locale.US;

    private final IMessageConveyor delegate;

    public MessageConveyor(Class<E> keyType) {
        this.delegate = new ch.qos.cal10n.MessageConveyor(selectLocale(Locale.getDefault()));
    }

    /**
     * Both language and country must match, so plain zh or zh_TW falls back to US English.
     */
    private static Locale selectLocale(Locale locale) {
        if (ZH_CN.getLanguage().equals(locale.getLanguage()) && ZH_CN.getCountry().equals(locale.getCountry())) {
            return ZH_CN;
        }
        return EN_US;
    }

    /**
     * A null key returns null without calling the delegate, so TypedPreconditions then throws with
     * a null message.
     */
    public String format(E key, Object... args) {
        if (key == null) {
            return null;
        }
        return delegate.getMessage(key, args);
    }

    @Override
    public <K extends Enum<?>> String getMessage(K key, Object... args) throws MessageConveyorException {
        return delegate.getMessage(key, args);
    }

    @Override
    public String getMessage(MessageParameterObj mpo) throws MessageConveyorException {
        return delegate.getMessage(mpo);
    }
}
