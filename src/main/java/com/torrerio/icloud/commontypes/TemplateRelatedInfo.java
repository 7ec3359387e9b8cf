/*
 * A template's uuid, name, description and operating system, plus its application services.
 */
package com.torrerio.icloud.commontypes;

public class TemplateRelatedInfo {
    public String uuid;
    public String templateName;
    public String description;
    public OperatingSystem operatingSystem;
    public AppServiceInfo[] apps;
}
