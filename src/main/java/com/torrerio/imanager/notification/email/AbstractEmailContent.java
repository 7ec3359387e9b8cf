/*
 * Renders email bodies from FreeMarker templates loaded through the context class loader under
 * htmlFileDir, read as UTF-8, with a data model supplied by each subclass through getAttributes.
 * getAlarmlist turns each notification item into a map of its non-blank public fields, which
 * templates receive as a list. IOException and TemplateException are both rethrown as
 * IllegalStateException.
 */
package com.torrerio.imanager.notification.email;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.imanager.notification.commontypes.NotificationEntity;
import com.torrerio.imanager.notification.commontypes.NotificationItemEntity;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractEmailContent implements EmailContent {

    private static final String templateEncoding = "utf-8";
    private String htmlFileDir;
    protected String templateFileName;

    public void setHtmlFileDir(String htmlFileDir) {
        this.htmlFileDir = htmlFileDir;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    protected abstract Map<String, Object> getAttributes(NotificationEntity entity);

    @Override
    public String getContent(NotificationEntity entity) {
        try (Writer writer = new StringWriter()) {
            // A new Configuration is built on every call, so the template is loaded and parsed
            // again each time. htmlFileDir and templateFileName must be set first.
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
            configuration.setClassLoaderForTemplateLoading(Thread.currentThread().getContextClassLoader(), htmlFileDir);
            Template template = configuration.getTemplate(templateFileName, templateEncoding);
            Map<String, Object> attributes = getAttributes(entity);
            template.process(attributes, writer);
            return writer.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (TemplateException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Items whose reflection fails produce null and are dropped; the others keep their input
     * order.
     */
    protected List<Map<String, Object>> getAlarmlist(List<NotificationItemEntity> contents) {
        List<Map<String, Object>> alarmlist = Lists.newArrayList();
        contents.forEach(entity -> {
            Map<String, Object> attributes = toAttributeMap(entity);
            if (attributes != null) {
                alarmlist.add(attributes);
            }
        });
        return alarmlist;
    }

    /** 将属性不为空的属性及其属性值转换为Map */
    private Map<String, Object> toAttributeMap(final Object obj) {
        Map<String, Object> map = Maps.newHashMap();
        try {
            Class<?> objType = obj.getClass();
            // getFields returns public fields, inherited ones included, so description and
            // descriptionKey appear alongside subclass fields. Null or blank values are left out;
            // description "CPU high" with a null descriptionKey gives a map with only description.
            Field[] fields = objType.getFields();
            for (Field field : fields) {
                Object value = field.get(obj);
                if (value == null || StringUtils.isBlank(value.toString())) {
                    continue;
                }
                map.put(field.getName(), value);
            }
            return map;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
