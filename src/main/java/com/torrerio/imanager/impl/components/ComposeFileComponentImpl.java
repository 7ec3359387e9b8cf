/*
 * Fills a docker-compose text's placeholders from rule items and request parameters, parses the
 * result into a compose model, and rejects it when a host port it maps is already published by an
 * existing container or service, or is mapped twice in the file. It also reads a compose file and
 * an optional .env file from a directory built from the base path, a type and the multi-node file
 * name. getContent needs the Docker component injected first, and the readers need both path
 * setters called.
 */
package com.torrerio.imanager.impl.components;

import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerPort;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.DockerCompose;
import com.torrerio.imanager.commontypes.DockerComposeService;
import com.torrerio.imanager.commontypes.DockerResponseService;
import com.torrerio.imanager.commontypes.DockerResponseServiceEndpointPort;
import com.torrerio.imanager.commontypes.RuleCreateAppSetPage;
import com.torrerio.imanager.commontypes.RuleItem;
import com.torrerio.imanager.components.ComposeFileComponent;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.impl.resource.AppSetMisi18nResource;
import com.torrerio.imanager.utils.AppSetUtil;
import com.torrerio.imanager.utils.MatchDockerComposeRepresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class ComposeFileComponentImpl implements ComposeFileComponent {

    private static Logger logger = LoggerFactory.getLogger(AppSetRuleComponentImpl.class);
    private static MessageConveyor<AppSetMisi18nResource> messageConveyor =
            new MessageConveyor<>(AppSetMisi18nResource.class);

    private static final String portMappingPattern = "^[0-9]+:[0-9]+$";
    private DockerComponent dockerComponent;
    private String appsetFilePath;
    private String multiNodeFileName;

    public void setDockerComponent(
            DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }


    public void setAppsetFilePath(String appsetFilePath) {
        this.appsetFilePath = appsetFilePath;
    }

    public void setMultiNodeFileName(String multiNodeFileName) {
        this.multiNodeFileName = multiNodeFileName;
    }

    @Override
    public String getContent(String composeFile, List<RuleCreateAppSetPage> rulePage, Map<String, String> paramMap) {
        List<String> ports = Lists.newArrayList();
        List<RuleItem> ruleItems = null;
        // Items are replaced in page order, then item order, each call working on the text the
        // previous one produced.
        for (RuleCreateAppSetPage ruleCreateAppSetPage : rulePage) {
            ruleItems = ruleCreateAppSetPage.getItem();
            for (RuleItem ruleItem : ruleItems) {
                String name = ruleItem.getName();
                // A request parameter overrides the rule item's own value, and containsKey means a
                // key mapped to null still wins over that value.
                if (paramMap.containsKey(name)) {
                    composeFile = AppSetUtil.
                            replaceComposeFilePlaceholder(composeFile, name, paramMap.get(name));
                } else {
                    composeFile = AppSetUtil.replaceComposeFilePlaceholder(
                            composeFile, name, ruleItem.getValue());
                }
            }
        }
        // Registering DockerCompose under the plain map tag lets the text load as that class
        // without a type tag in the YAML.
        MatchDockerComposeRepresenter representerEX = new MatchDockerComposeRepresenter();
        representerEX.addClassTag(DockerCompose.class, Tag.MAP);
        Yaml yamlEX = new Yaml(AppSetUtil.composeConstructor(), representerEX);
        DockerCompose dockerCompose = yamlEX.loadAs(composeFile, DockerCompose.class);
        Map<String, DockerComposeService> serviceMap = dockerCompose.getServices();
        Set<String> keys = serviceMap.keySet();
        for (String key : keys) {
            DockerComposeService dockerComposeService = serviceMap.get(key);
            List<String> portList = dockerComposeService.getPorts();
            if (portList != null) {
                for (String port : portList) {
                    boolean match = Pattern.matches(portMappingPattern, port);
                    if (match) {
                        // Keeps only the host side, so "8080:80" adds "8080".
                        ports.add(port.substring(0, port.indexOf(':')));
                    }
                }
            }
        }
        // Every host port is checked against the public ports of all containers, and the first
        // match aborts the call.
        List<Container> clusters = dockerComponent.getAllContainer();
        for (String port : ports) {
            for (Container cluster : clusters) {
                ContainerPort[] containerPorts = cluster.getPorts();
                for (int i = 0; i < containerPorts.length; i++) {
                    Preconditions.checkArgument(!StringUtils.equals(port, String.valueOf(containerPorts[i].getPublicPort())),
                            messageConveyor.format(AppSetMisi18nResource.PORT_CONFLICT, port));
                }
            }
        }
        List<DockerResponseService> dockerResponseServices = dockerComponent.getAllService();
        for (String port : ports) {
            for (DockerResponseService node : dockerResponseServices) {
                // A service whose endpoint has no ports is treated as an empty list, so it can't
                // cause a conflict.
                List<DockerResponseServiceEndpointPort> dockerResponseServiceEndpointPorts =
                        (node.getEndpoint().getPorts() != null) ? node.getEndpoint().getPorts() : Lists.newArrayList();
                for (int i = 0; i < dockerResponseServiceEndpointPorts.size(); i++) {
                    Preconditions.checkArgument(!StringUtils.equals(port,
                            String.valueOf(dockerResponseServiceEndpointPorts.get(i).getPublishedPort())),
                            messageConveyor.format(AppSetMisi18nResource.PORT_CONFLICT, port));
                }
            }
        }
        // The set is smaller than the list only when a host port repeats, so the counting runs
        // just in that case.
        Set<String> portSet = Sets.newHashSet(ports);
        Map<String, Integer> times = Maps.newHashMap();
        if (portSet.size() != ports.size()) {
            for (String port : portSet) {
                int num = 0;
                for (String portCount : ports) {
                    if (port.equals(portCount)) {
                        // Each match stores the running count, so the final value is the total,
                        // e.g. ports ["8080","8080","9090"] give 8080→2 and 9090→1, and 8080 fails
                        // the check below.
                        times.put(port, ++num);
                    }
                }
            }
            for (String port : portSet) {
                Preconditions.checkArgument(times.get(port) <= 1, messageConveyor.format(AppSetMisi18nResource.PORT_CONFLICT, port));
            }
        }
        return composeFile;
    }

    private String readComposeFile(String type) throws IOException {
        // No separator is added between the base path and the type, so the base path must end with
        // one, e.g. base "/data/", type "web" and name "multi" give
        // "/data/web/multi/docker-compose.yml".
        String localPath = appsetFilePath+ "%s/" + multiNodeFileName + "/docker-compose.yml";
        String pathname = String.format(localPath, type);
        // A missing file throws FileNotFoundException here, and try-with-resources closes the
        // stream either way.
        try (InputStream inputStream = new FileInputStream(pathname)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    private String readEnvFile(String type) throws IOException {
        String localPath = appsetFilePath+ "%s/" + multiNodeFileName + "/.env";
        String pathname = String.format(localPath, type);
        File file = new File(pathname);
        // Unlike the compose file, the .env file is optional: when it is absent null is returned
        // instead of an exception.
        if (file.exists() == true) {
            try (InputStream inputStream = new FileInputStream(pathname)) {
                return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    //读取本地compose文件
    @Override
    public String getComposeFile(String type) {
        // Any read failure, including a missing file, is only logged at debug level, so callers
        // get null and must check it.
        String composeFile = null;
        try {
            composeFile = readComposeFile(type);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
        }
        return composeFile;
    }

    //读取本地env文件
    @Override
    public String getEnvFile(String type) {
        // Both an absent file and a read failure give null here, so callers can't tell the two
        // apart.
        String envFile = null;
        try {
            envFile = readEnvFile(type);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
        }
        return envFile;
    }
}
