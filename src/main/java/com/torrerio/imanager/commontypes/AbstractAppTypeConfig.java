/*
 * Base for application type configurations that Jackson serializes polymorphically, holding a map
 * of user attributes.
 */
package com.torrerio.imanager.commontypes;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;

@JsonTypeInfo(use= JsonTypeInfo.Id.CLASS,include = JsonTypeInfo.As.PROPERTY, property="@class")
@JsonSubTypes({
        @JsonSubTypes.Type(value = IServerTypeConfig.class,name ="iServerTypeConfig")
})
public abstract class AbstractAppTypeConfig implements AppTypeConfig {
    private static final long serialVersionUID = -884524738259103647L;
    private HashMap<String, Object> userAttribute;

    @Override
    public HashMap<String,Object> getUserAttribute() {
        return userAttribute;
    }

    public void setUserAttribute(HashMap<String,Object> userAttribute) {
        this.userAttribute = userAttribute;
    }
}
