/*
 * Builds a LocaleMessage that pairs a ComponentsImplResource key with its format arguments; the
 * private constructor keeps the class static-only.
 */
package com.torrerio.icloud.impl.resource;

import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.Serializable;

public final class ComponentsImplMessage {

    private ComponentsImplMessage() {
    }

    public static LocaleMessage<ComponentsImplResource> create(ComponentsImplResource key, Serializable... args) {
        return new LocaleMessage<ComponentsImplResource>(key, args);
    }
}
