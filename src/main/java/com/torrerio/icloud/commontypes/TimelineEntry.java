/*
 * One timeline record: its timeline id, message key and text, and creation time.
 */
package com.torrerio.icloud.commontypes;

public class TimelineEntry {
    public long timelineId;
    public String messageKey;
    public String message;
    public long createTime;
}
