/*
 * Builds a downloadable properties file for one application from request parameters and injected
 * settings. The setters fill the monitoring and search-cluster fields once, and each GET to
 * getContent reads them, looks up the app's JMX port through jmxPortsMapper and writes everything
 * with Properties.store. Line endings follow the os parameter, the bytes use the configured
 * charset, and the file name comes from formatting fileName with the app id. A request whose Host
 * header begins with a loopback name gets a plain-text refusal instead.
 */
package com.torrerio.imanager.impl.web;

import com.google.common.base.Charsets;
import com.torrerio.imanager.dao.mapper.JMXPortsMapper;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupConfigResource {

    private String zabbixServer;

    private String esClusterName;

    private String esAddress;

    private int esPort;

    private int esRestPort;

    private String esIndexName;

    private static Logger logger = LoggerFactory.getLogger(SetupConfigResource.class);

    private JMXPortsMapper jmxPortsMapper;

    public void setJMXPortsMapper(JMXPortsMapper value) {
        this.jmxPortsMapper = value;
    }

    public void setEsClusterName(String esClusterName) {
        this.esClusterName = esClusterName;
    }

    public void setEsAddress(String esAddress) {
        this.esAddress = esAddress;
    }

    public void setEsPort(int esPort) {
        this.esPort = esPort;
    }

    public void setEsRestPort(int esRestPort) {
        this.esRestPort = esRestPort;
    }

     public void setEsIndexName(String esIndexName) {
        this.esIndexName = esIndexName;
    }

    public void setZabbixServer(String zabbixServer) {
        this.zabbixServer = zabbixServer;
    }

    /**
     * Used as a format pattern with the app id as its only argument. This default has no
     * placeholder, so every download gets the same name unless a pattern containing, for example,
     * %s is set.
     */
    private String fileName = "imanager.properties";

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    private Charset charset = Charsets.UTF_8;

    /**
     * 根据参数：
     * 	zabbix地址
     * 	es地址
     * 	JMX端口
     * 生成配置文件
     *
     * @param host Host header
     * @param id app id
     * @param ip ip address
     * @param os linux or windows
     * @param request request
     * @return config file
     * @throws IOException
     */
    @GET
    public Response getContent(@HeaderParam(value = "Host") String host,
                               @QueryParam(value = "id") String id,
                               @QueryParam(value = "ip") String ip,
                               @QueryParam(value = "os") String os,
                               @Context HttpServletRequest request) throws IOException {
        if(host.startsWith("127.0.0.1") || host.startsWith("localhost")){
           return Response.ok("127.0.0.1/localhost is not supported.", MediaType.TEXT_PLAIN_TYPE).build();
        }

        byte[] bytes;

        Properties properties = new Properties();

        // The ip the client supplies is used only if it answers within 3000 ms. Otherwise the
        // address the request came from is written. Resolving or probing the ip can throw
        // IOException, which propagates out of the method.
        if(InetAddress.getByName(ip).isReachable(3000)) {
            properties.put("LOCAL_ADDR", ip);
        } else {
            properties.put("LOCAL_ADDR", request.getRemoteAddr());
        }

        // Properties is a Hashtable, so every value put here must be non-null; an unset field or a
        // missing id raises NullPointerException.
        properties.put("ZABBIX_SERVER", zabbixServer);

        properties.put("ES_CLUSTER_NAME", esClusterName);

        properties.put("ES_ADDRESS", esAddress);

        properties.put("ES_PORT", String.valueOf(esPort));

        properties.put("ES_REST_PORT", String.valueOf(esRestPort));

        properties.put("ES_INDEX_NAME", esIndexName);

        properties.put("ES_CLIENT_UUID", id);

        // 配置JMX端口
        Integer jmxServerPort = this.jmxPortsMapper.selectPort(Long.valueOf(id));
        // id must parse as a long before the lookup, and a non-numeric id throws
        // NumberFormatException. When no port is found, the download stops with status 500.
        if (jmxServerPort == null) {
            logger.warn("null jmx port. app id:{}", id);
            throw new WebApplicationException(500);
        }
        properties.put("JMX_REGISTRY_PORT", String.valueOf(jmxServerPort));
        // The server port is the registry port plus 10000, so registry 9010 gives server 19010.
        // Both keys are always written together.
        properties.put("JMX_SERVER_PORT", String.valueOf(jmxServerPort + 10000));


        try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (Writer w = new OutputStreamWriter(out, charset)) {
                // Properties.store uses a BufferedWriter argument directly and calls its newLine
                // after the header comment and after each entry. Overriding newLine therefore
                // decides the file's line separators: "\n" only when os is exactly "linux", and
                // "\r\n" for any other value.
                try (Writer bw = new BufferedWriter(w) {
                    @Override
                    public void newLine() throws IOException {
                        // linux使用\n，其他系统使用\r\n
                        if (os.equals("linux")) {
                            write("\n");
                        } else {
                            write("\r\n");
                        }
                    }
                }) {
                    properties.store(bw, null);
                    // store flushes the writer chain before returning, so the buffer already holds
                    // the full text here even though the writers are still open.
                    bytes = out.toByteArray();
                }
            }
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        return Response.ok()
                .header("Content-Transfer-Encoding","binary")
                .header("Content-Disposition", "attachment; filename=\"" + String.format(Locale.ENGLISH, fileName, id) + "\"")
                .entity(stream)
                .build();
    }
}
