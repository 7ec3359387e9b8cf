/*
 * Lookup contract returning a map of named attribute values for an authenticated subject's id.
 */
package com.torrerio.imanager.casserver.bridging.api;

import java.util.Map;

public interface UserAttribute {
    Map<String, Object> get(String authenticationId);
}
