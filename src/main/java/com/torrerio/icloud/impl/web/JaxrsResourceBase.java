/*
 * Gives resource subclasses a message conveyor over ComponentsImplResource and a localized logger
 * named after the concrete subclass, since getClass() is evaluated per instance.
 */
package com.torrerio.icloud.impl.web;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public abstract class JaxrsResourceBase {

    protected MessageConveyor<ComponentsImplResource> messageConveyor =
            new MessageConveyor<ComponentsImplResource>(ComponentsImplResource.class);
    /**
     * messageConveyor must stay declared above this line, because the logger factory reads it
     * during field initialization.
     */
    protected LocLogger logger = new LocLoggerFactory(messageConveyor).getLocLogger(getClass());

    /**
     * Cuts from the last dot onward: "a.b.tar" gives "a.b", a value without a dot is returned
     * whole, and null gives null.
     */
    protected String getStringWithouSuffix(String value) {
        if (value == null) {
            return null;
        }
        int index = value.lastIndexOf('.');
        return index < 0 ? value : value.substring(0, index);
    }
}
