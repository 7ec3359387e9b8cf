/*
 * A template's type name together with its related details.
 */
package com.torrerio.icloud.commontypes;

public class TemplateInfo {
    public TypeInfo typeInfo;
    public TemplateRelatedInfo relatedInfo;

    public static class TypeInfo {
        public String name;
    }
}
