/*
 * Extracts IPv4 addresses and ports from free text or URLs, and expands machine range descriptions
 * into address lists. A literal IP is looked for by regex first, and only when none matches is the
 * text parsed as a URL and its host resolved. Parse and lookup failures come back as "", except in
 * getIPs, where non-numeric range parts throw NumberFormatException.
 */
package com.torrerio.imanager.utils;

import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class IPUtil {
    private static Pattern ipPattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static Pattern ipPortPattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}:?\\d+");

    /**
     * 1、解析机器描述，按照 - 分割，如果有 - 说明是机器范围
     * 2、分割中间数字
     * 3、便利主机范围，按照最后一位IP，生成ip列表
     */
    public static List<String> getIPs(String machineDesc) {
        List<String> ips = Lists.newArrayList();
        if (StringUtils.isBlank(machineDesc))
            return ips;

        String[] split = StringUtils.split(machineDesc, '-');
        if (split.length == 1) {
            ips.add(split[0]);
        } else if (split.length == 2) {
            String start = split[0];
            int begin = Integer.parseInt(StringUtils.split(start, '.')[3]);
            int last = Integer.parseInt(split[1]);
            // The prefix keeps the trailing dot, e.g. "192.168.1.", so each number is appended
            // directly.
            String prefix = StringUtils.removeEnd(start, String.valueOf(begin));
            for (int num = begin; num <= last; num++) {
                ips.add(prefix + String.valueOf(num));
            }
        }

        return ips;
    }

    public static String getIP(String address) {
        if (StringUtils.isEmpty(address))
            return "";
        //先通过正则表达式查找字符串中的IP地址
        Matcher matcher = ipPattern.matcher(address);
        if (matcher.find())
            return matcher.group();

        //否则按URL解析主机名并获取其IP地址
        try {
            // getByName may go to DNS for a host name, so this can block.
            return InetAddress.getByName(new URL(address).getHost()).getHostAddress();
        } catch (MalformedURLException e) {
            return "";
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static String getIPAndPort(String address) {
        if (StringUtils.isEmpty(address))
            return "";
        Matcher matcher = ipPortPattern.matcher(address);
        if (matcher.find())
            return matcher.group();
        try {
            URL url = new URL(address);
            return InetAddress.getByName(url.getHost()).getHostAddress() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        } catch (MalformedURLException e) {
            return "";
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public static String getPort(String address) {
        String defaultPort = "80";
        try {
            URL url = new URL(address);
            return url.getPort() == -1 ? defaultPort : String.valueOf(url.getPort());
        } catch (MalformedURLException e) {
            return "";
        }
    }
}
