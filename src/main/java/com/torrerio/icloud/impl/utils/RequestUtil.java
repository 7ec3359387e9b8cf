/*
 * Fills a new instance of a parameter class from a servlet request's query or form parameters,
 * using reflection. simpleParseRequestParameter walks the class's public, non-static, non-final
 * fields. For each one, parseField reads the parameter of the same name (all of its values for an
 * array field), and convert turns the text into the field's type. Missing, blank or unsupported
 * parameters leave the field as the constructor set it. Text that cannot be converted ends the
 * call with an IllegalArgumentException naming the parameter.
 */
package com.torrerio.icloud.impl.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class RequestUtil {

    private RequestUtil() {
    }

    /**
     * Returns the named parameter with surrounding whitespace removed, or null when it is absent.
     * For a repeated parameter, the servlet gives only its first value.
     */
    public static String getParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? null : value.trim();
    }

    public static <T> T simpleParseRequestParameter(HttpServletRequest request, Class<T> type) {
        T result;
        try {
            // The type needs an accessible no-argument constructor; otherwise the reflective error
            // is rethrown as IllegalArgumentException.
            result = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
        // getFields lists public fields only, inherited ones included, so private fields are never
        // filled.
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            Object value = parseField(request, field);
            // A null from parseField keeps the value the constructor gave, so absent parameters
            // keep their defaults.
            if (value == null) {
                continue;
            }
            try {
                field.set(result, value);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot set " + field.getName() + " of " + type.getName(), e);
            }
        }
        return result;
    }

    private static Object parseField(HttpServletRequest request, Field field) {
        String name = field.getName();
        Class<?> type = field.getType();
        if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            String[] values = request.getParameterValues(name);
            // Empty values still reach convert for arrays, so ?ids=1&ids= on an int[] field fails
            // on the empty string.
            if (values == null || !isSupported(componentType)) {
                return null;
            }
            Object array = Array.newInstance(componentType, values.length);
            for (int i = 0; i < values.length; i++) {
                Object element = convert(name, values[i].trim(), componentType);
                // Only a char element from an empty value comes back null, and its slot keeps the
                // array default.
                if (element != null) {
                    Array.set(array, i, element);
                }
            }
            return array;
        }
        String text = getParameter(request, name);
        // Blank text counts as absent because getParameter already trimmed it: "  " on a Long
        // field leaves the field as constructed.
        if (StringUtils.isEmpty(text) || !isSupported(type)) {
            return null;
        }
        return convert(name, text, type);
    }

    /**
     * Fields of any other type, such as a List, are ignored.
     */
    private static boolean isSupported(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type == String.class || type == Integer.class
                || type == Long.class || type == Boolean.class || type == Double.class || type == Float.class
                || type == Short.class || type == Byte.class || type == Character.class;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String name, String text, Class<?> type) {
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            }
            if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text);
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(text);
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(text);
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(text);
            }
            if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(text);
            }
            if (type == char.class || type == Character.class) {
                return text.isEmpty() ? null : Character.valueOf(text.charAt(0));
            }
            if (type.isEnum()) {
                // Enum constants match by their exact, case-sensitive name.
                return Enum.valueOf((Class<? extends Enum>) type, text);
            }
            return text;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Illegal value of request parameter " + name + ": " + text, e);
        }
    }
}
