package com.torrerio.icloud.commontypes;

import java.io.Serializable;

/**
 * Static factory that infers the enum type when it creates a LocaleMessage; the private
 * constructor blocks creating instances.
 */
public final class LocaleMessageFactory {

    private LocaleMessageFactory() {
    }

    public static <T extends Enum<T>> LocaleMessage<T> newMessage(T key, Serializable... args) {
        return new LocaleMessage<T>(key, args);
    }
}
