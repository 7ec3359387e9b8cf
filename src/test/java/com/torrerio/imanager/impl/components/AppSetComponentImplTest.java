/*
 * Runs AppSetComponentImpl over the app set definitions shipped under WEB-INF/appSet, with its
 * Docker client, compose UI and two DAOs replaced by dynamic proxies built by fake. These proxies
 * answer from shared test state: publishedPorts becomes the host ports of running containers,
 * projectYml is the stored compose file of app set 7, and thresholdsSaved records each insert or
 * update of a threshold. checkExposePort fills the compose template from the request and the rule
 * defaults, checks each value against the regex map and reports a port conflict. The scale and
 * threshold tests then work on app set 7 and its services.
 */
package com.torrerio.imanager.impl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.model.Container;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.AppSetBasicInfo;
import com.torrerio.imanager.commontypes.AppSetCreateRequest;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetResult;
import com.torrerio.imanager.commontypes.DockerCompose;
import com.torrerio.imanager.commontypes.DockerComposeService;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.RuleItem;
import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.compose.ui.ComposeUI;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.AppSetScaleThresholdDao;
import com.torrerio.imanager.docker.Docker;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The rules of single-node app sets over the shipped definitions of WEB-INF/appSet: port conflicts, the validation of
 * the values asked for, which services may be scaled, and the thresholds of auto-scaling.
 */
public class AppSetComponentImplTest {

    /**
     * A relative path, so the tests must run from the project root.
     */
    private static final String APPSET_PATH = "src/main/webapp/WEB-INF/appSet/";

    /**
     * Host ports that the fake Docker reports as published by running containers; a test adds one
     * to provoke a conflict.
     */
    private final List<String> publishedPorts = new ArrayList<>();
    /**
     * Names of the insert or update calls that reach the threshold DAO, used to tell a save from a
     * refusal.
     */
    private final List<Object> thresholdsSaved = new ArrayList<>();
    /**
     * Compose file that the fake ComposeUI returns for any app set; it stays null until a test
     * sets it.
     */
    private String projectYml;
    private AppSetComponentImpl component;

    @Before
    public void setUp() {
        AppSetRuleComponentImpl rules = new AppSetRuleComponentImpl();
        rules.setAppsetFilePath(APPSET_PATH);
        rules.setMultiNodeFileName("multi-node");
        // The port pattern admits 1 to 65535: 65536 fails at its last digit against 6553[0-5], and
        // 0 fails the leading [1-9]. The name pattern keeps a %s for its length bound, which the
        // hadoop rule fills with 31.
        rules.setRegexMap(ImmutableMap.of(
                "port", "^([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$",
                "name", "^[A-Za-z][A-Za-z0-9_-]{0,%s}$"));
        component = new AppSetComponentImpl();
        component.setAppSetRuleComponent(rules);
        component.setAppsetFilePath(APPSET_PATH);
        component.setDocker(fake(Docker.class, (name, args) -> {
            if (name.equals("getAllContainer")) {
                return containers();
            }
            return name.equals("getDockerIP") ? "127.0.0.1" : null;
        }));
        component.setComposeUI(fake(ComposeUI.class, (name, args) -> name.equals("getYml") ? projectYml : null));
        component.setAppSetDao(fake(AppSetDao.class, (name, args) -> {
            // Only id 7 finds an app set, hadoop7; any other id, such as 8 in the threshold test,
            // finds none.
            if (name.equals("selectAppSetById") && "7".equals(args[0])) {
                AppSetInfo info = new AppSetInfo();
                info.setId("7");
                info.setAppSetName("hadoop7");
                return info;
            }
            return null;
        }));
        component.setScaleThresholdDao(fake(AppSetScaleThresholdDao.class, (name, args) -> {
            // Saves succeed with one row and are recorded. getScaleThreshold finds nothing, so the
            // component must fall back to a default, and every other call returns 0.
            if (name.startsWith("insert") || name.startsWith("update")) {
                thresholdsSaved.add(name);
                return 1;
            }
            return name.equals("getScaleThreshold") ? null : 0;
        }));
    }

    @Test
    public void theShippedTypeIsListedWithItsSwarmVariantAndItsRulesCarryThePatternsOfTheRegexMap() throws Exception {
        AppSetListFileComponentImpl list = new AppSetListFileComponentImpl();
        list.setAppSetPath(APPSET_PATH);
        list.setMultiNodeFileName("multi-node");
        // Listing hadoop as big data is what sets isBigdata on the listed entry.
        list.setIsBigdata(new String[] {"hadoop"});
        AppSetBasicInfo hadoop = list.getAppsets().get(0);
        assertEquals("hadoop", hadoop.type);
        assertEquals("Hadoop", hadoop.name);
        assertTrue(hadoop.hasMulti);
        assertTrue(hadoop.isBigdata);

        Rule rule = component.getRule("hadoop");
        RuleItem name = rule.getCreateAppSetPage().get(0).getItem().get(0);
        // The %s of the name pattern in the regex map appears here filled with 31.
        assertEquals("^[A-Za-z][A-Za-z0-9_-]{0,31}$", name.getValidation().get(0).getPattern());
        assertEquals("hadoop", rule.getAppSetListPage().getServiceTemplate().getAppSetBaseName());

        ComposeFileComponentImpl files = new ComposeFileComponentImpl();
        files.setAppsetFilePath(APPSET_PATH);
        files.setMultiNodeFileName("multi-node");
        // The multi-node compose file is the swarm variant, and its images start with the registry
        // placeholder.
        DockerCompose swarm = new Yaml().loadAs(files.getComposeFile("hadoop"), DockerCompose.class);
        assertEquals(Arrays.asList("namenode", "datanode"), new ArrayList<>(swarm.getServices().keySet()));
        assertTrue(swarm.getServices().get("namenode").getImage().startsWith("${REGISTRY_URL}"));
    }

    @Test
    public void theComposeFileGetsTheValuesGivenAndTheDefaultsOfTheRule() {
        AppSetResult result = component.checkExposePort("hadoop", request("HTTP_PORT", "45070"));
        assertFalse(result.isPortConflict());
        // 45070 is the host side mapped to container port 50070. CLUSTER_NAME, absent from the
        // request, takes its default, and no ${ placeholder is left over.
        assertTrue(result.getYml(), result.getYml().contains("\"45070:50070\""));
        assertTrue(result.getYml(), result.getYml().contains("CLUSTER_NAME=hadoop"));
        assertFalse(result.getYml(), result.getYml().contains("${"));
    }

    @Test
    public void aHostPortThatAContainerPublishesIsAConflict() {
        // A container publishing 45070 on the host turns the same request into a conflict that
        // names the port, while 45071 stays free.
        publishedPorts.add("45070");
        AppSetResult result = component.checkExposePort("hadoop", request("HTTP_PORT", "45070"));
        assertTrue(result.isPortConflict());
        assertEquals("45070", result.getPort());
        assertFalse(component.checkExposePort("hadoop", request("HTTP_PORT", "45071")).isPortConflict());
    }

    @Test
    public void valuesThatDoNotMatchTheirPatternAndUnknownTypesAreRefused() {
        // Each of these fails the port pattern: 0 and 65536 lie outside 1 to 65535, 80a contains a
        // letter, and the empty string has no digit.
        for (String port : new String[] {"0", "65536", "80a", ""}) {
            try {
                component.checkExposePort("hadoop", request("HTTP_PORT", port));
                fail("took the port " + port);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP_PORT: A port from 1 to 65535"));
            }
        }
        try {
            // 1st breaks the name pattern, which needs a leading letter.
            component.checkExposePort("hadoop", request("CLUSTER_NAME", "1st"));
            fail("took a name beginning with a digit");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("CLUSTER_NAME:"));
        }
        try {
            component.checkExposePort("nosuchtype", request("HTTP_PORT", "45070"));
            fail("took an unknown type");
        } catch (IllegalArgumentException e) {
            assertEquals("No application set of type nosuchtype", e.getMessage());
        }
    }

    @Test
    public void onlyFixedHostPortsCount() {
        DockerComposeService service = new DockerComposeService();
        service.setPorts(Lists.newArrayList("8080:80", "127.0.0.1:8443:443/tcp", "9000", "53:53/udp"));
        assertEquals(Arrays.asList("8080", "8443", "53"), AppSetComponentImpl.hostPorts(service));
        service.setPorts(null);
        assertTrue(AppSetComponentImpl.hostPorts(service).isEmpty());
    }

    @Test
    public void aServiceWithAFixedHostPortCannotBeScaledBeyondOneContainer() {
        // The filled compose file becomes the stored yml of app set 7; against it, namenode counts
        // as having a fixed host port while datanode may scale.
        projectYml = component.checkExposePort("hadoop", request("HTTP_PORT", "45070")).getYml();
        assertFalse(component.checkScaleContainerPort("7", "namenode"));
        assertTrue(component.checkScaleContainerPort("7", "datanode"));
        try {
            // Scaling namenode to two containers is refused, with the service's name in the
            // message.
            component.scaleContainer("7", "namenode", 2);
            fail("scaled a service with a fixed host port");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("namenode"));
        }
        try {
            component.checkScaleContainerPort("7", "nosuchservice");
            fail("checked an unknown service");
        } catch (IllegalArgumentException e) {
            assertEquals("No service nosuchservice", e.getMessage());
        }
    }

    @Test
    public void thresholdsNeedAnAppSetAServiceAndALowerBoundBelowTheUpperOne() {
        // With no threshold stored, the default for the service carries its name and is disabled.
        assertEquals("datanode", component.getScaleThreshold(7, "datanode").serviceName);
        assertFalse(component.getScaleThreshold(7, "datanode").enable);

        ScaleThresholdEntity threshold = threshold(7, "datanode", 20, 60, 2);
        // A valid threshold for app set 7 goes to the insert, since none existed before.
        assertTrue(component.updateScaleThreshold(threshold));
        assertEquals(Arrays.asList("insertScaleThreshold"), thresholdsSaved);

        // Refused in turn: app set 8 does not exist, the service name is empty, the lower bound
        // equals the upper one, and zero replicas are asked for.
        ScaleThresholdEntity[] refused = {threshold(8, "datanode", 20, 60, 2), threshold(7, "", 20, 60, 2),
                threshold(7, "datanode", 60, 60, 2), threshold(7, "datanode", 20, 60, 0)};
        for (ScaleThresholdEntity entity : refused) {
            try {
                component.updateScaleThreshold(entity);
                fail("saved " + entity.appSetId + " " + entity.serviceName + " " + entity.minThreshold + "-"
                        + entity.maxThreshold + " x" + entity.maxReplicateNum);
            } catch (IllegalArgumentException e) {
                // Each refusal comes before any save, so the record still holds the single insert.
                assertEquals(1, thresholdsSaved.size());
            }
        }
    }

    private static ScaleThresholdEntity threshold(long appSetId, String service, int min, int max, int replicas) {
        ScaleThresholdEntity threshold = new ScaleThresholdEntity();
        threshold.appSetId = appSetId;
        threshold.serviceName = service;
        threshold.minThreshold = min;
        threshold.maxThreshold = max;
        threshold.maxReplicateNum = replicas;
        threshold.enable = true;
        return threshold;
    }

    private static AppSetCreateRequest request(String key, String value) {
        AppSetCreateRequest request = new AppSetCreateRequest();
        request.setShowName("it");
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        request.setParam(params);
        return request;
    }

    /**
     * Builds one Container per published port by deserializing Docker's JSON shape with private
     * port 80 over tcp; the port string goes into the JSON unquoted, as a number.
     */
    private List<Container> containers() {
        List<Container> containers = new ArrayList<>();
        try {
            for (String port : publishedPorts) {
                containers.add(new ObjectMapper().readValue(
                        "{\"Ports\":[{\"PrivatePort\":80,\"PublicPort\":" + port + ",\"Type\":\"tcp\"}]}",
                        Container.class));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return containers;
    }

    /**
     * Receives the name and arguments of the called method and returns the value the proxy hands
     * back.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        // Every method of the interface is routed to answer by its name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Object result = answer.answer(method.getName(), args);
                    // A proxy whose handler returns null for a primitive return type throws
                    // NullPointerException, so a null answer to a boolean method is turned into
                    // false.
                    if (result == null && method.getReturnType() == boolean.class) {
                        return false;
                    }
                    return result;
                });
    }
}
