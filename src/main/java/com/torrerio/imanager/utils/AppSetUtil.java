/*
 * Helpers that read container port data held in JSON objects keyed by container port, where each
 * value is an array of host bindings. They also substitute placeholders in compose templates and
 * build a YAML constructor for DockerCompose. The host IP and port readers look only at the first
 * binding and return "" when the key is absent. getConfiguredHostIP builds on getHostIP.
 */
package com.torrerio.imanager.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.DockerCompose;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.constructor.Constructor;

public class AppSetUtil {

    /**
     * The wildcard bind address, treated as naming no specific host.
     */
    private static final String anyHostIp = "0.0.0.0";

    public static String getHostIP(JSONObject ports, String containerPort) {
        JSONArray array = ports.getJSONArray(containerPort);
        // The first array element is re-parsed from its string form so HostIp can be read as a
        // field.
        return array == null ? "" : JSON.parseObject(array.get(0).toString()).getString("HostIp");
    }

    /**
     * @param ports 容器实际启动后分配的端口
     * @param containerPort 端口
     * @param configuredIP 配置的IP
     */
    public static String getConfiguredHostIP(JSONObject ports, String containerPort, String configuredIP) {
        String hostIP = getHostIP(ports, containerPort);
        if (anyHostIp.equals(hostIP) || StringUtils.isBlank(hostIP))
            return configuredIP;
        return hostIP;
    }

    /**
     * 获取container之间相互访问的端口
     *
     * @param containerPorts   存储container暴露的端口信息
     * @param containerPortKey ports中暴露端口的key
     * @return port
     */
    public static String getExposePort(JSONObject containerPorts, String containerPortKey) {
        JSONArray array = containerPorts.getJSONArray(containerPortKey);
        return array == null ? "" : JSON.parseObject(array.get(0).toString()).getString("HostPort");
    }

    /**
     * 获取container分配的端口
     */
    public static List<String> getContainerPort(JSONObject containerPortsInfo) {
        List<String> ports = Lists.newArrayList();
        Iterator<Map.Entry<String, Object>> iterator = entryIterator(containerPortsInfo);
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            // Only keys are collected and binding values are ignored, so an empty object gives an
            // empty list.
            ports.add(next.getKey());
        }
        return ports;
    }

    /**
     * Example: placeholder "PORT" makes every "${PORT}" in the template take the replacement; a
     * null replacement removes them.
     */
    public static String replaceComposeFilePlaceholder(String template, String placeholder, String replace) {
        placeholder = "${" + placeholder + "}";
        return StringUtils.replace(template, placeholder, replace == null ? "" : replace);
    }

    /**
     * @return a constructor of a compose text into {@link DockerCompose} that resolves no class from a tag in the text
     */
    public static Constructor composeConstructor() {
        return new Constructor(DockerCompose.class) {
            @Override
            protected Class<?> getClassForName(String name) throws ClassNotFoundException {
                // Every name lookup fails here.
                throw new ClassNotFoundException(name);
            }
        };
    }

    private static Iterator<Map.Entry<String, Object>> entryIterator(JSONObject obj) {
        return obj.entrySet().iterator();
    }
}
