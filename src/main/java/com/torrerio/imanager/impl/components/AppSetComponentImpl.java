/*
 * Keeps application sets, each a docker-compose project on one Docker engine, by combining stored
 * rows from appSetDao, the live container details that composeUI reports per project, and the rule
 * of each set's type that says which services to show and how to build their addresses. Listing
 * and detail calls read a row, fetch that project's containers by its appSetName, and match them
 * to rule templates through the compose service label. Creating a set is split across calls:
 * checkExposePort fills and checks the type's docker-compose.yml, and create takes such a yml,
 * inserts the rows, names the project and brings it up, undoing everything if that fails.
 * Deleting, lifecycle, scaling and threshold calls resolve the set id to its project name first.
 * The collaborators arrive through setters and are used without null checks, so each must be set
 * before the methods that use it run.
 */
package com.torrerio.imanager.impl.components;

import com.alibaba.fastjson.JSONObject;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerPort;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetBasicInfo;
import com.torrerio.imanager.commontypes.AppSetCreateRequest;
import com.torrerio.imanager.commontypes.AppSetDetailPage;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetItem;
import com.torrerio.imanager.commontypes.AppSetItemUrl;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.AppSetResult;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ComposeUIContainerDetail;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.DockerCompose;
import com.torrerio.imanager.commontypes.DockerComposeService;
import com.torrerio.imanager.commontypes.FTPInfo;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.RuleAbstractValidation;
import com.torrerio.imanager.commontypes.RuleAppSetDetailPage;
import com.torrerio.imanager.commontypes.RuleCreateAppSetPage;
import com.torrerio.imanager.commontypes.RuleItem;
import com.torrerio.imanager.commontypes.RuleTemplate;
import com.torrerio.imanager.commontypes.RuleUrlTemplate;
import com.torrerio.imanager.commontypes.ScaleThresholdEntity;
import com.torrerio.imanager.components.AppSetComponent;
import com.torrerio.imanager.components.AppSetContainerComponent;
import com.torrerio.imanager.components.AppSetListFileComponent;
import com.torrerio.imanager.components.AppSetPerformanceComponent;
import com.torrerio.imanager.components.AppSetRuleComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.compose.ui.ComposeUI;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.AppSetScaleThresholdDao;
import com.torrerio.imanager.dao.FTPDao;
import com.torrerio.imanager.docker.Docker;
import com.torrerio.imanager.impl.resource.AppSetMisi18nResource;
import com.torrerio.imanager.impl.resource.RestResourcei18nResource;
import com.torrerio.imanager.monitor.PerformanceDataManager;
import com.torrerio.imanager.security.core.UserId;
import com.torrerio.imanager.utils.AppSetUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Application sets on the single Docker engine of the settings, run as docker-compose projects by docker-compose-ui.
 * A project is named after the set's appSetName; the rule.yml and docker-compose.yml of a type are in
 * {@code <appsetFilePath><type>/}.
 */
public class AppSetComponentImpl implements AppSetComponent {

    private static Logger logger = LoggerFactory.getLogger(AppSetComponentImpl.class);
    /**
     * Label that docker-compose puts on each container, holding its service name; serviceOf reads
     * it to match containers to rule templates.
     */
    private static final String composeServiceLabel = "com.docker.compose.service";
    private static final Pattern hostPortMapping = Pattern.compile("^(?:[^:]+:)?([0-9]+):([0-9]+)(?:/[a-z]+)?$");
    private static MessageConveyor<AppSetMisi18nResource> messageConveyor = new MessageConveyor<>(
            AppSetMisi18nResource.class);
    private static MessageConveyor<RestResourcei18nResource> restMessageConveyor = new MessageConveyor<>(
            RestResourcei18nResource.class);

    private AppSetDao appSetDao;
    private FTPDao ftpDao;
    private AppSetScaleThresholdDao scaleThresholdDao;
    private ComposeUI composeUI;
    private Docker docker;
    private AppSetRuleComponent appSetRuleComponent;
    private AppSetListFileComponent appSetListFileComponent;
    private AppSetPerformanceComponent appSetPerformanceComponent;
    private AppSetContainerComponent singleNodeAppSetContainerComponent;
    private PerformanceDataManager performanceDataManager;
    private OperationControlMisComponent operationControlMisComponent;
    /**
     * Joined directly with the type and file name, so it must end with a separator:
     * "/opt/appsets/" with type "gis" reads "/opt/appsets/gis/docker-compose.yml".
     */
    private String appsetFilePath;

    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    public void setFtpDao(FTPDao ftpDao) {
        this.ftpDao = ftpDao;
    }

    public void setScaleThresholdDao(AppSetScaleThresholdDao scaleThresholdDao) {
        this.scaleThresholdDao = scaleThresholdDao;
    }

    public void setComposeUI(ComposeUI composeUI) {
        this.composeUI = composeUI;
    }

    public void setDocker(Docker docker) {
        this.docker = docker;
    }

    public void setAppSetRuleComponent(AppSetRuleComponent appSetRuleComponent) {
        this.appSetRuleComponent = appSetRuleComponent;
    }

    public void setAppSetListFileComponent(AppSetListFileComponent appSetListFileComponent) {
        this.appSetListFileComponent = appSetListFileComponent;
    }

    public void setAppSetPerformanceComponent(AppSetPerformanceComponent appSetPerformanceComponent) {
        this.appSetPerformanceComponent = appSetPerformanceComponent;
    }

    public void setSingleNodeAppSetContainerComponent(AppSetContainerComponent singleNodeAppSetContainerComponent) {
        this.singleNodeAppSetContainerComponent = singleNodeAppSetContainerComponent;
    }

    public void setPerformanceDataManager(PerformanceDataManager performanceDataManager) {
        this.performanceDataManager = performanceDataManager;
    }

    public void setOperationControlMisComponent(OperationControlMisComponent operationControlMisComponent) {
        this.operationControlMisComponent = operationControlMisComponent;
    }

    public void setAppsetFilePath(String appsetFilePath) {
        this.appsetFilePath = appsetFilePath;
    }

    @Override
    public List<AppSetBasicInfo> getAllAppSets() throws IOException {
        return appSetListFileComponent.getAppsets();
    }

    @Override
    public Page<AppSetInfo> getAppSetByUserId(AppSetQueryRequest request) {
        return withState(appSetDao.selectAppSetByUserId(request));
    }

    @Override
    public Page<AppSetInfo> getAppSet(AppSetQueryRequest request) {
        return withState(appSetDao.selectAppSet(request));
    }

    /**
     * Fills the rows of the page in place and returns the same page object.
     */
    private Page<AppSetInfo> withState(Page<AppSetInfo> page) {
        for (AppSetInfo info : page.getList()) {
            fillState(info);
        }
        return page;
    }

    /**
     * Sets the running flag and appends the addresses of the type's list-page service to the info;
     * the flag is true only when the project has at least one container and each container reports
     * running.
     */
    private void fillState(AppSetInfo info) {
        List<ComposeUIAppSetDetail> details = composeUI.getAppSetDetails(info.getAppSetName());
        // Starting from the emptiness test makes a project with no containers count as stopped;
        // starting from true would report it as running.
        boolean running = !details.isEmpty();
        for (ComposeUIAppSetDetail detail : details) {
            running = running && detail.isRunning();
        }
        info.setRunning(running);
        Rule rule = getRule(info.getAppSetType());
        // Without a rule, list page or service template, only the running flag is set and the
        // address list is left as it was.
        if (rule == null || rule.getAppSetListPage() == null || rule.getAppSetListPage().getServiceTemplate() == null) {
            return;
        }
        RuleTemplate template = rule.getAppSetListPage().getServiceTemplate();
        for (ComposeUIAppSetDetail detail : details) {
            // Only running containers of the template's service contribute addresses, so a stopped
            // service adds none.
            if (detail.isRunning() && StringUtils.equals(template.getServiceName(), serviceOf(detail))) {
                // A blank port template means one address per container port in the ports JSON;
                // otherwise only the template's port, normalized as "8080" to "8080/tcp".
                List<String> keys = StringUtils.isBlank(template.getPortTemplate())
                        ? containerPorts(detail.getPorts()) : Lists.newArrayList(portKey(template.getPortTemplate()));
                for (String key : keys) {
                    AppSetItemUrl url = toUrl(template.getUrlTemplate(), detail.getPorts(), key);
                    // toUrl gives null for a port that is not published on the host, so such ports
                    // add no address.
                    if (url != null) {
                        info.getAppSetAddressList().add(url.address);
                    }
                }
            }
        }
        // The first address collected becomes the primary address of the set.
        if (!info.getAppSetAddressList().isEmpty()) {
            info.setAppSetAddress(info.getAppSetAddressList().get(0));
        }
    }

    @Override
    public AppSetDetailPage getAppSetItems(String appSetId) {
        AppSetInfo info = existing(appSetId);
        AppSetDetailPage page = new AppSetDetailPage();
        List<AppSetItem> items = Lists.newArrayList();
        page.setItems(items);
        Rule rule = getRule(info.getAppSetType());
        RuleAppSetDetailPage detailPage = rule == null ? null : rule.getAppSetDetailPage();
        if (detailPage == null) {
            return page;
        }
        page.setSummary(detailPage.getSummary());
        page.setDescription(detailPage.getDescription());
        List<ComposeUIAppSetDetail> details = composeUI.getAppSetDetails(info.getAppSetName());
        for (RuleTemplate template : detailPage.getServiceTemplates()) {
            for (ComposeUIAppSetDetail detail : details) {
                // Containers whose service no template names are left out of the page.
                if (StringUtils.equals(template.getServiceName(), serviceOf(detail))) {
                    items.add(toItem(info, template, detail));
                }
            }
        }
        return page;
    }

    /**
     * URLs are built only for a running container; a template's list of URL templates, each with
     * its own internal port, takes precedence over the single URL template, which is applied to
     * every container port.
     */
    private AppSetItem toItem(AppSetInfo info, RuleTemplate template, ComposeUIAppSetDetail detail) {
        AppSetItem item = new AppSetItem();
        item.name = detail.getName();
        item.type = info.getAppSetType();
        item.projectName = info.getAppSetName();
        item.service = template.getServiceName();
        item.isRunning = detail.isRunning();
        item.isScale = template.isScale();
        item.isAutoScale = template.isAutoScale();
        item.isFTP = template.isFTP();
        item.showFTP = template.isShowFTP();
        item.description = template.getDescription();
        item.appSetItemUrls = Lists.newArrayList();
        if (detail.isRunning()) {
            if (CollectionUtils.isNotEmpty(template.getUrlsTemplate())) {
                for (RuleUrlTemplate urlTemplate : template.getUrlsTemplate()) {
                    addUrl(item.appSetItemUrls, toUrl(urlTemplate.getUrlTemplate(), detail.getPorts(),
                            portKey(urlTemplate.getInternalPort())));
                }
            } else if (StringUtils.isNotBlank(template.getUrlTemplate())) {
                for (String key : containerPorts(detail.getPorts())) {
                    addUrl(item.appSetItemUrls, toUrl(template.getUrlTemplate(), detail.getPorts(), key));
                }
            }
        }
        // The first URL supplies the item's default address and container port.
        if (!item.appSetItemUrls.isEmpty()) {
            item.address = item.appSetItemUrls.get(0).address;
            item.containerPort = item.appSetItemUrls.get(0).containerPort;
        }
        return item;
    }

    private static void addUrl(List<AppSetItemUrl> urls, AppSetItemUrl url) {
        if (url != null) {
            urls.add(url);
        }
    }

    private AppSetItemUrl toUrl(String urlTemplate, JSONObject ports, String key) {
        if (ports == null || StringUtils.isBlank(urlTemplate)) {
            return null;
        }
        // A port key with no host binding yields a blank value, and then no URL is made.
        String hostPort = AppSetUtil.getExposePort(ports, key);
        if (StringUtils.isBlank(hostPort)) {
            return null;
        }
        AppSetItemUrl url = new AppSetItemUrl();
        url.address = String.format(Locale.ENGLISH, urlTemplate,
                AppSetUtil.getConfiguredHostIP(ports, key, docker.getDockerIP()), hostPort);
        url.containerPort = key;
        return url;
    }

    private static List<String> containerPorts(JSONObject ports) {
        // Missing ports give an empty list, so callers loop zero times.
        return ports == null ? Lists.<String>newArrayList() : AppSetUtil.getContainerPort(ports);
    }

    /**
     * Port keys in the ports JSON carry a protocol, so a bare "80" becomes "80/tcp" while "53/udp"
     * is kept as it is.
     */
    private static String portKey(String port) {
        return StringUtils.contains(port, '/') ? port : port + "/tcp";
    }

    private static String serviceOf(ComposeUIAppSetDetail detail) {
        return detail.getLabels() == null ? null : detail.getLabels().get(composeServiceLabel);
    }

    @Override
    public Rule getRule(String appSetType) {
        return appSetRuleComponent.getRule(appSetType, false);
    }

    @Override
    public boolean checkDockerIP(String appSetType, AppSetCreateRequest request) {
        if (StringUtils.isBlank(docker.getDockerIP())) {
            return false;
        }
        try {
            docker.getAllContainer();
            return true;
        } catch (RuntimeException e) {
            logger.debug(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public AppSetResult checkExposePort(String appSetType, AppSetCreateRequest request) {
        Rule rule = getRule(appSetType);
        Preconditions.checkArgument(rule != null, "No application set of type %s", appSetType);
        Map<String, String> params = request.getParam();
        String yml = readTypeFile(appSetType, "docker-compose.yml");
        Preconditions.checkArgument(yml != null, "The application set type %s has no docker-compose.yml", appSetType);
        List<RuleCreateAppSetPage> pages = rule.getCreateAppSetPage();
        for (RuleCreateAppSetPage page : pages == null ? Lists.<RuleCreateAppSetPage>newArrayList() : pages) {
            for (RuleItem item : page.getItem()) {
                // A key present in the request wins over the item's default even when its value is
                // empty.
                String value = params.containsKey(item.getName()) ? params.get(item.getName()) : item.getValue();
                checkValue(item, value);
                yml = AppSetUtil.replaceComposeFilePlaceholder(yml, item.getName(), value);
            }
        }
        // The filled yml is stored before the port check, so a caller also gets it back with a
        // conflict result.
        AppSetResult result = new AppSetResult();
        result.setYml(yml);
        // Ports of the yml are added to the same set, so two services both mapping "8080:80" also
        // conflict, with "8080" reported; checking stops at the first conflict.
        Set<String> used = usedHostPorts();
        for (DockerComposeService service : parse(yml).getServices().values()) {
            for (String port : hostPorts(service)) {
                if (!used.add(port)) {
                    result.setPortConflict(true);
                    result.setPort(port);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Each validation with a non-empty pattern must match the whole value (String.matches), and a
     * null value fails any such pattern; the failure is an IllegalArgumentException such as "port:
     * <message>", e.g. pattern "[0-9]+" rejects "80a", and the regex itself stands in for a
     * missing message.
     */
    static void checkValue(RuleItem item, String value) {
        if (item.getValidation() == null) {
            return;
        }
        for (RuleAbstractValidation validation : item.getValidation()) {
            String regex = validation.getPattern();
            Preconditions.checkArgument(StringUtils.isEmpty(regex) || (value != null && value.matches(regex)),
                    "%s: %s", item.getName(), StringUtils.defaultString(validation.getMessage(), regex));
        }
    }

    /**
     * Public ports are kept as strings so they compare directly with the host ports captured from
     * the compose file; ports without a public binding are skipped.
     */
    private Set<String> usedHostPorts() {
        Set<String> used = Sets.newHashSet();
        for (Container container : docker.getAllContainer()) {
            if (container.getPorts() != null) {
                for (ContainerPort port : container.getPorts()) {
                    if (port.getPublicPort() != null) {
                        used.add(String.valueOf(port.getPublicPort()));
                    }
                }
            }
        }
        return used;
    }

    /**
     * Port entries can load as numbers or strings, hence String.valueOf; entries the mapping
     * pattern rejects, such as a bare container port, add nothing.
     */
    static List<String> hostPorts(DockerComposeService service) {
        List<String> ports = Lists.newArrayList();
        if (service.getPorts() != null) {
            for (Object port : service.getPorts()) {
                Matcher matcher = hostPortMapping.matcher(String.valueOf(port));
                if (matcher.matches()) {
                    ports.add(matcher.group(1));
                }
            }
        }
        return ports;
    }

    /**
     * Throws IllegalArgumentException when the document is empty or has no services section, so
     * callers can use getServices() directly.
     */
    private static DockerCompose parse(String yml) {
        DockerCompose compose = new Yaml(AppSetUtil.composeConstructor()).loadAs(yml, DockerCompose.class);
        Preconditions.checkArgument(compose != null && compose.getServices() != null,
                "The docker-compose.yml has no services");
        return compose;
    }

    /**
     * Gives null when the path is not a regular file, so callers decide whether that is an error;
     * a read failure becomes an IllegalStateException.
     */
    private String readTypeFile(String appSetType, String fileName) {
        File file = new File(appsetFilePath + appSetType + "/" + fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean create(String appSetType, AppSetCreateRequest request, UserId userId, String yml) {
        String showName = request.getShowName();
        Preconditions.checkArgument(StringUtils.isNotBlank(showName), "The application set needs a name");
        // The DAO check is true when the name is taken, so a duplicate display name is rejected
        // here.
        Preconditions.checkArgument(!appSetDao.checkAppSetName(showName),
                messageConveyor.format(AppSetMisi18nResource.NAME_ALREADY_EXIST, showName));
        Rule rule = getRule(appSetType);
        Preconditions.checkArgument(rule != null && StringUtils.isNotBlank(yml),
                "No application set of type %s", appSetType);

        AppSetInfo info = new AppSetInfo();
        info.setIsMultiNode(false);
        info.setShowName(showName);
        info.setAppSetType(appSetType);
        long appSetId = appSetDao.insertAppSet(info);
        String appSetName = rule.getAppSetListPage().getServiceTemplate().getAppSetBaseName()
                + info.getIncrementStep();
        info.setAppSetName(appSetName);
        appSetDao.updateAppSetNameById(info);
        appSetDao.insertUserAppSet(userId.value, appSetId);
        operationControlMisComponent.insert(userId.value, appSetId, 1L);

        // created stays false unless both create and up return true, so the finally block removes
        // the rows and the project when either step fails or throws; an exception still propagates
        // afterwards.
        boolean created = false;
        try {
            // The type's .env is passed as read, null when the type has none; up runs only if
            // create succeeded.
            created = composeUI.create(appSetName, yml, readTypeFile(appSetType, ".env")) && composeUI.up(appSetName);
            return created;
        } finally {
            if (!created) {
                removeAppSets(Lists.newArrayList(info));
            }
        }
    }

    @Override
    public void delete(String[] appSetIds) {
        List<AppSetInfo> appSets = Lists.newArrayList();
        for (AppSetInfo info : appSetDao.selectAppSetByIds(appSetIds)) {
            if (!info.isMultiNode()) {
                appSets.add(info);
            }
        }
        List<String> containerIds = Lists.newArrayList();
        for (AppSetInfo info : appSets) {
            try {
                for (ContainerEntity container : singleNodeAppSetContainerComponent
                        .getContainerEntityList(info.getAppSetName())) {
                    containerIds.add(container.getId());
                }
            } catch (RuntimeException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        removeAppSets(appSets);
        // Performance data is cleared only for the container ids that could be collected.
        performanceDataManager.clearPerformanceDatas(containerIds);
    }

    /**
     * Stops and removes each project, logging compose failures so the database rows are deleted
     * anyway; ids must be numeric strings because they are also parsed into the long ids used for
     * thresholds and operation control.
     */
    private void removeAppSets(List<AppSetInfo> appSets) {
        if (appSets.isEmpty()) {
            return;
        }
        String[] ids = new String[appSets.size()];
        long[] longIds = new long[appSets.size()];
        for (int i = 0; i < appSets.size(); i++) {
            AppSetInfo info = appSets.get(i);
            ids[i] = info.getId();
            longIds[i] = Long.parseLong(info.getId());
            try {
                composeUI.down(info.getAppSetName());
                composeUI.remove(info.getAppSetName());
            } catch (RuntimeException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        // Dependent records (FTP entries and scale thresholds) are deleted before the set rows,
        // and operation control is told last.
        ftpDao.deleteByAppSetIds(ids);
        scaleThresholdDao.deleteScaleThresholdByAppSetId(longIds);
        appSetDao.delete(ids);
        operationControlMisComponent.targetRemoved(longIds);
    }

    @Override
    public AppSetInfo getAppSetById(String appSetId) {
        AppSetInfo info = existing(appSetId);
        fillState(info);
        return info;
    }

    /**
     * Every per-id operation goes through this lookup, so an unknown id throws
     * IllegalArgumentException before compose-ui or Docker is called.
     */
    private AppSetInfo existing(String appSetId) {
        AppSetInfo info = appSetDao.selectAppSetById(appSetId);
        Preconditions.checkArgument(info != null, "No application set %s", appSetId);
        return info;
    }

    private String projectOf(String appSetId) {
        return existing(appSetId).getAppSetName();
    }

    @Override
    public boolean stopAppSet(String appSetId) {
        return composeUI.stop(projectOf(appSetId));
    }

    @Override
    public boolean restartAppSet(String appSetId) {
        return composeUI.restart(projectOf(appSetId));
    }

    @Override
    public boolean updateAppSet(String appSetId) {
        String project = projectOf(appSetId);
        // The project is brought up only when its update succeeded.
        return composeUI.update(project) && composeUI.up(project);
    }

    @Override
    public boolean startAppSet(String appSetId) {
        return composeUI.start(projectOf(appSetId));
    }

    @Override
    public boolean stopContainer(String appSetId, String containerName) {
        return docker.stopContainer(containerId(appSetId, containerName));
    }

    @Override
    public boolean restartContainer(String appSetId, String containerName) {
        return docker.restartContainer(containerId(appSetId, containerName));
    }

    @Override
    public boolean startContainer(String appSetId, String containerName) {
        return docker.startContainer(containerId(appSetId, containerName));
    }

    /**
     * Resolves a container name inside the set's project to its Docker id; an unknown name throws
     * IllegalArgumentException.
     */
    private String containerId(String appSetId, String containerName) {
        ComposeUIContainerDetail detail = composeUI.getContainerDetail(projectOf(appSetId), containerName);
        Preconditions.checkArgument(detail != null, "No container %s", containerName);
        return detail.getId();
    }

    @Override
    public PerformanceInfo queryHistorybyDateRange(String appSetId, MetricType metricType, long startTime,
                                                   long endTime) {
        return appSetPerformanceComponent.getPerformance(appSetId, metricType, startTime, endTime);
    }

    @Override
    public boolean checkAppSetName(String appSetName) {
        return !appSetDao.checkAppSetName(appSetName);
    }

    @Override
    public boolean scaleContainer(String appSetId, String serviceName, int replicas) {
        Preconditions.checkArgument(replicas >= 0, "The number of containers must not be negative");
        Preconditions.checkArgument(replicas <= 1 || checkScaleContainerPort(appSetId, serviceName),
                restMessageConveyor.format(RestResourcei18nResource.PORT_CANNOT_ELASTIC, serviceName));
        return composeUI.scaleContainer(projectOf(appSetId), serviceName, replicas);
    }

    @Override
    public JSONObject logOfContainer(String appSetId, String containerName, int tail) {
        return composeUI.logOfContainer(projectOf(appSetId), containerName, tail);
    }

    @Override
    public boolean checkScaleContainerPort(String appSetId, String serviceName) {
        String yml = composeUI.getYml(projectOf(appSetId));
        Preconditions.checkArgument(yml != null, "No project of application set %s", appSetId);
        DockerComposeService service = parse(yml).getServices().get(serviceName);
        Preconditions.checkArgument(service != null, "No service %s", serviceName);
        return hostPorts(service).isEmpty();
    }

    @Override
    public FTPInfo getFTPInfo(String appSetId, String serviceName) {
        return ftpDao.selectFTPInfo(appSetId, serviceName);
    }

    @Override
    public ScaleThresholdEntity getScaleThreshold(long appSetId, String serviceName) {
        ScaleThresholdEntity threshold = scaleThresholdDao.getScaleThreshold(appSetId, serviceName);
        if (threshold == null) {
            threshold = new ScaleThresholdEntity();
            threshold.appSetId = appSetId;
            threshold.serviceName = serviceName;
        }
        return threshold;
    }

    @Override
    public boolean updateScaleThreshold(ScaleThresholdEntity threshold) {
        existing(String.valueOf(threshold.appSetId));
        Preconditions.checkArgument(StringUtils.isNotBlank(threshold.serviceName), "The threshold needs a service");
        Preconditions.checkArgument(threshold.metricType != null, "The threshold needs a metric");
        Preconditions.checkArgument(threshold.maxReplicateNum >= 1, "At most 1 container or more");
        Preconditions.checkArgument(threshold.minThreshold >= 0 && threshold.minThreshold < threshold.maxThreshold,
                "The lower threshold must be below the upper one");
        if (scaleThresholdDao.getScaleThreshold(threshold.appSetId, threshold.serviceName) == null) {
            scaleThresholdDao.insertScaleThreshold(threshold);
        } else {
            scaleThresholdDao.updateScaleThreshold(threshold);
        }
        return true;
    }
}
