/*
 * Parses and writes JSON through fastjson, using the parser and serializer settings held by
 * ZabbixFastjsonConfig. Each parse first runs checkError, which reads the text as an ErrorResponse
 * and throws IllegalStateException when an error member is present. Callers therefore get either a
 * typed result or an exception, never an error body mapped onto their type. Failures of the typed
 * parse itself are rethrown as IllegalArgumentException wrapping the cause.
 */
package com.torrerio.imanager.zabbix.fastjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ZabbixJSON {

    /**
     * Shape of the error member; its three fields are what checkError puts into the exception
     * message.
     */
    @SuppressWarnings("unused")
    public static class ZabbixError {
        public int code;
        public String message;
        public String data;
    }
    
    @SuppressWarnings("unused")
    public static class ErrorResponse{
        public ZabbixError error;
    }

    public static <T> T parseObject(String text, TypeReference<T> type, Feature... features) {
        // Runs outside the try, so an error reply reaches the caller as IllegalStateException
        // rather than wrapped.
        checkError(text);
        try {
            return JSON.parseObject(text, type.getType(), ZabbixFastjsonConfig.getParserConfig());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses fastjson's default parser settings, not ZabbixFastjsonConfig. Text such as
     * {"error":{"code":1,"message":"m","data":"d"}} throws with those three fields rendered as
     * JSON, while a body without an error member passes.
     */
    private static void checkError(String text) {
        ErrorResponse errresponse = JSON.parseObject(text, ErrorResponse.class);
        if(errresponse.error != null ) {
            throw new IllegalStateException(ToStringBuilder.reflectionToString(errresponse.error, ToStringStyle.JSON_STYLE));
        }
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        checkError(text);
        try {
            return JSON.parseObject(text, clazz, ZabbixFastjsonConfig.getParserConfig(), JSON.DEFAULT_PARSER_FEATURE);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        // An error reply is a JSON object, so only text that starts with a brace is checked; a
        // plain array reply skips the ErrorResponse parse.
        if (text != null && text.trim().startsWith("{")) {
            checkError(text);
        }
        try {
            return JSON.parseObject(text, new TypeReference<List<T>>(clazz) {}.getType(), ZabbixFastjsonConfig.getParserConfig());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object, ZabbixFastjsonConfig.getSerializeConfig());
    }

    public static String toJSONString(Object object, SerializeFilter filter, SerializerFeature ... features) {
        return JSON.toJSONString(object, ZabbixFastjsonConfig.getSerializeConfig(), filter, features);
    }
}
