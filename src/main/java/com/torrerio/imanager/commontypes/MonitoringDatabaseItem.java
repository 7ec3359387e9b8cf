/*
 * JAXB-bound model of one monitoring item inside a database template entry, each field mapped
 * directly to an XML element of the same name, including delay_flex. MonitoringDatabase holds
 * these in its items list, and its equality relies on the equals and hashCode defined here, which
 * cover all eight fields.
 */
package com.torrerio.imanager.commontypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>
 * 监控模板中单个数据库的监控项
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitoringDatabaseItem {
    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "baseName")
    private String baseName;

    @XmlElement(name = "key")
    private String key;

    /**
     * Primitive ints such as delay, itemtype and valuetype stay 0 when their element is absent
     * from the XML.
     */
    @XmlElement(name = "delay")
    private int delay;

    @XmlElement(name = "delay_flex")
    private String delay_flex;

    @XmlElement(name = "itemtype")
    private int itemtype;

    @XmlElement(name = "valuetype")
    private int valuetype;

    /**
     * Unless the XML or setDatatype supplies a value, datatype keeps ZabbixItemDataType.DECIMAL's
     * value, because JAXB only overwrites fields whose elements are present.
     */
    @XmlElement(name = "datatype")
    private int datatype = ZabbixItemDataType.DECIMAL.getValue();

    /**
     * JAXB needs this no-arg constructor to create the object before filling its fields.
     */
    public MonitoringDatabaseItem() {};


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getDelay_flex() {
        return delay_flex;
    }

    public void setDelay_flex(String delay_flex) {
        this.delay_flex = delay_flex;
    }

    public int getItemtype() {
        return itemtype;
    }

    public void setItemtype(int itemtype) {
        this.itemtype = itemtype;
    }

    public int getValuetype() {
        return valuetype;
    }

    public void setValuetype(int valuetype) {
        this.valuetype = valuetype;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    /**
     * Appends the same eight fields that equals compares, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        return builder//
                .append(type)//
                .append(baseName)//
                .append(key)//
                .append(delay)//
                .append(delay_flex)//
                .append(itemtype)//
                .append(valuetype)//
                .append(datatype)//
                .hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test returns false for null and accepts subclass instances.
        if (!(obj instanceof MonitoringDatabaseItem))
            return false;

        MonitoringDatabaseItem that = (MonitoringDatabaseItem) obj;

        // Strings are compared with equals and ints by value; a null field matches only another
        // null field.
        EqualsBuilder builder = new EqualsBuilder() //
                .append(this.type, that.type)//
                .append(this.baseName, that.baseName)//
                .append(this.key, that.key)//
                .append(this.delay, that.delay)//
                .append(this.delay_flex, that.delay_flex)//
                .append(this.itemtype, that.itemtype)//
                .append(this.valuetype, that.valuetype)//
                .append(this.datatype, that.datatype) // end builder
        ;
        return builder.isEquals();
    }
}
