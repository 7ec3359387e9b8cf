/*
 * Manages multi-node app sets on a swarm. It reads and writes app set, registry, swarm and
 * node-port records through the DAOs and hands container work to the Docker component. Listing and
 * detail views join stored app set records with live containers, matched by the name
 * appSetName_serviceName, and fill rule URL templates with the swarm IP and published ports.
 * Creation loads the type's compose template as YAML, applies the request's ports, replication and
 * placement, fills placeholders, stores the records, then passes the compose text to Docker under
 * the generated app set name. Deletion removes database rows only for app sets whose Docker
 * removal succeeded.
 */
package com.torrerio.imanager.impl.components;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.ibase.util.function.Promise;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.imanager.commontypes.AppSetInfo;
import com.torrerio.imanager.commontypes.AppSetItemUrl;
import com.torrerio.imanager.commontypes.AppSetQueryRequest;
import com.torrerio.imanager.commontypes.ContainerDetailInfo;
import com.torrerio.imanager.commontypes.ContainerEntity;
import com.torrerio.imanager.commontypes.DockerCompose;
import com.torrerio.imanager.commontypes.DockerComposeService;
import com.torrerio.imanager.commontypes.DockerComposeServiceDeploy;
import com.torrerio.imanager.commontypes.DockerComposeServiceDeployConstraint;
import com.torrerio.imanager.commontypes.MultiNodeAppSetCreateRequest;
import com.torrerio.imanager.commontypes.MultiNodeAppSetDetailPage;
import com.torrerio.imanager.commontypes.MultiNodeAppSetInfo;
import com.torrerio.imanager.commontypes.MultiNodeAppSetItem;
import com.torrerio.imanager.commontypes.MultiNodeRequestParamPlacement;
import com.torrerio.imanager.commontypes.MultiNodeRequestParamReplicate;
import com.torrerio.imanager.commontypes.RegistryInfo;
import com.torrerio.imanager.commontypes.Rule;
import com.torrerio.imanager.commontypes.RuleAppSetDetailPage;
import com.torrerio.imanager.commontypes.RuleTemplate;
import com.torrerio.imanager.commontypes.RuleUrlTemplate;
import com.torrerio.imanager.commontypes.SwarmModeNodeInfo;
import com.torrerio.imanager.commontypes.SwarmModeNodePortEntity;
import com.torrerio.imanager.commontypes.SwarmModeSetting;
import com.torrerio.imanager.components.AppSetContainerComponent;
import com.torrerio.imanager.components.AppSetRuleComponent;
import com.torrerio.imanager.components.ComposeFileComponent;
import com.torrerio.imanager.components.DockerComponent;
import com.torrerio.imanager.components.MultiNodeAppSetComponent;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.dao.AppSetDao;
import com.torrerio.imanager.dao.AppSetScaleThresholdDao;
import com.torrerio.imanager.dao.RegistryDao;
import com.torrerio.imanager.dao.SwarmModeDao;
import com.torrerio.imanager.dao.SwarmModeNodeDao;
import com.torrerio.imanager.impl.resource.AppSetMisi18nResource;
import com.torrerio.imanager.monitor.PerformanceDataManager;
import com.torrerio.imanager.security.core.UserId;
import com.torrerio.imanager.utils.AppSetUtil;
import com.torrerio.imanager.utils.MatchDockerComposeRepresenter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class MultiNodeAppSetComponentImpl implements MultiNodeAppSetComponent {

    private static Logger logger = LoggerFactory.getLogger(MultiNodeAppSetComponentImpl.class);
    /**
     * Compose-template placeholders; create and the image lookups replace them with the registry
     * address plus a trailing slash and with the swarm IP.
     */
    private static final String REGISTRY_URL_PLACEHOLDER = "REGISTRY_URL";
    private static final String PUBLIC_IP_PLACEHOLDER = "PUBLIC_IP";

    private SwarmModeNodeDao swarmModeNodeDao;
    private SwarmModeDao swarmModeDao;
    private RegistryDao registryDao;
    private AppSetDao appSetDao;
    /**
     * Fallback registry address, used by getRegistry only when no registry record is stored.
     */
    private String registryUrl;

    private DockerComponent dockerComponent;
    private AppSetRuleComponent appSetRuleComponent;
    private ComposeFileComponent composeFileComponent;
    private PerformanceDataManager performanceDataManager;
    private OperationControlMisComponent operationControlMisComponent;
    private AppSetContainerComponent multiNodeAppSetContainerComponent;

    /**
     * Passed unchanged to every pullImage call made by validateEnvironment.
     */
    private long timeout;
    /**
     * When false, validateEnvironment does nothing at all, so no node, registry or image check
     * runs.
     */
    private boolean enableCheck;
    private AppSetScaleThresholdDao scaleThresholdDao;

    private static MessageConveyor<AppSetMisi18nResource> messageConveyor = new MessageConveyor<>(
            AppSetMisi18nResource.class);

    public void setEnableCheck(boolean enableCheck) {
        this.enableCheck = enableCheck;
    }

    public void setTimeOut(long timeOut) {
        this.timeout = timeOut;
    }

    public void setSwarmModeDao(SwarmModeDao swarmModeDao) {
        this.swarmModeDao = swarmModeDao;
    }

    public void setSwarmModeNodeDao(SwarmModeNodeDao swarmModeNodeDao) {
        this.swarmModeNodeDao = swarmModeNodeDao;
    }

    public void setRegistryDao(RegistryDao registryDao) {
        this.registryDao = registryDao;
    }

    public void setAppSetDao(AppSetDao appSetDao) {
        this.appSetDao = appSetDao;
    }

    public void setRegistryUrl(String registryUrl) {
        // Strips a single trailing slash so that appending "/" later yields one slash:
        // "host:5000/" becomes "host:5000", while "a//" only becomes "a/". A value without any
        // slash is kept as is.
        if (registryUrl.contains("/")) {
            if (registryUrl.endsWith("/")) {
                registryUrl = registryUrl.substring(0, registryUrl.length() - 1);
            }
        }
        this.registryUrl = registryUrl;
    }

    public void setComposeFileComponent(ComposeFileComponent composeFileComponent) {
        this.composeFileComponent = composeFileComponent;
    }

    public void setDockerComponent(DockerComponent dockerComponent) {
        this.dockerComponent = dockerComponent;
    }

    public void setAppSetRuleComponent(AppSetRuleComponent appSetRuleComponent) {
        this.appSetRuleComponent = appSetRuleComponent;
    }

    public void setDataManager(PerformanceDataManager dataManager) {
        this.performanceDataManager = dataManager;
    }

    public void setOperationControlMisComponent(OperationControlMisComponent operationControlMisComponent) {
        this.operationControlMisComponent = operationControlMisComponent;
    }

    public void setMultiNodeAppSetContainerComponent(AppSetContainerComponent multiNodeAppSetContainerComponent) {
        this.multiNodeAppSetContainerComponent = multiNodeAppSetContainerComponent;
    }

    public AppSetScaleThresholdDao getScaleThresholdDao() {
        return scaleThresholdDao;
    }

    public void setScaleThresholdDao(AppSetScaleThresholdDao scaleThresholdDao) {
        this.scaleThresholdDao = scaleThresholdDao;
    }

    @Override
    public Page<MultiNodeAppSetInfo> getAppSetByUserId(AppSetQueryRequest queryRequest) {
        // Both list queries differ only in the DAO call; the conversion to multi-node pages is
        // shared.
        Page<AppSetInfo> appSetInfoPage = appSetDao.selectAppSetByUserId(queryRequest);

        return toMultiNodeAppSetPage(queryRequest.appSetType, appSetInfoPage);
    }

    @Override
    public Page<MultiNodeAppSetInfo> getAllAppSet(AppSetQueryRequest queryRequest) {
        Page<AppSetInfo> appSetInfoPage = appSetDao.selectAppSet(queryRequest);

        return toMultiNodeAppSetPage(queryRequest.appSetType, appSetInfoPage);
    }

    /**
     * Copies the total unchanged and builds one entry per stored app set, adding live addresses
     * and a running flag from Docker.
     */
    private Page<MultiNodeAppSetInfo> toMultiNodeAppSetPage(String appSetType, Page<AppSetInfo> appSetInfoPage) {
        List<AppSetInfo> appSetInfoList = appSetInfoPage.getList();
        Page<MultiNodeAppSetInfo> multiNodeAppSetInfoPage = new Page<>();
        multiNodeAppSetInfoPage.setTotal(appSetInfoPage.getTotal());

        List<MultiNodeAppSetInfo> multiNodeAppSetInfoList = Lists.newArrayList();
        // The rule and swarm setting are fetched once per page. The list page rule has a single
        // service template, so only that service's addresses are listed.
        Rule rule = this.getRule(appSetType);
        RuleTemplate serviceTemplate = rule.getAppSetListPage().getServiceTemplate();
        SwarmModeSetting swarmModeSetting = swarmModeDao.selectSwarmModeInfo();
        for (AppSetInfo info : appSetInfoList) {
            MultiNodeAppSetInfo multiNodeAppSetInfo = new MultiNodeAppSetInfo();
            multiNodeAppSetInfo.setId(info.getId());
            multiNodeAppSetInfo.setName(info.getAppSetName());
            multiNodeAppSetInfo.setOwner(info.getAppSetOwner());
            multiNodeAppSetInfo.setShowName(info.getShowName());
            multiNodeAppSetInfo.setType(info.getAppSetType());
            multiNodeAppSetInfo.setOK(true);

            List<ContainerDetailInfo> containerDetailInfoList = this.dockerComponent
                    .getContainers(multiNodeAppSetInfo.getId());
            // Containers are matched by the app set name, an underscore and the service name, e.g.
            // app set "wiki3" with service "web" gives "wiki3_web".
            String containerName = multiNodeAppSetInfo.getName() + "_" + serviceTemplate.getServiceName();
            containerDetailInfoList.stream().forEach(containerDetailInfo -> {
                if (StringUtils.equals(containerDetailInfo.name, containerName)) {
                    containerDetailInfo.ports.stream().forEach(containerPort -> {
                        if (StringUtils.isNotBlank(containerPort.getProtocol()) && containerPort.getPublishedPort() > 0) {
                            String[] portInfo = {
                                    swarmModeSetting.getIp(), String.valueOf(containerPort.getPublishedPort())};
                            String address = String.format(Locale.ENGLISH, serviceTemplate.getUrlTemplate(), portInfo);
                            multiNodeAppSetInfo.getAddressList().add(address);
                        }
                    });
                }
                // OK is cleared if any container of the app set is stopped, not only the matched
                // one, and once cleared it stays false.
                if (multiNodeAppSetInfo.isOK() && !containerDetailInfo.isRunning) {
                    multiNodeAppSetInfo.setOK(false);
                }
            });
            multiNodeAppSetInfoList.add(multiNodeAppSetInfo);
        }
        multiNodeAppSetInfoPage.setList(multiNodeAppSetInfoList);
        return multiNodeAppSetInfoPage;
    }

    @Override
    public MultiNodeAppSetDetailPage getAppSetById(String appSetId) {

        MultiNodeAppSetDetailPage multiNodeAppSetDetailPage = new MultiNodeAppSetDetailPage();
        // Any exception here, including a missing app set or rule, is logged at debug level only.
        // The caller then gets a page holding whatever fields were set before the failure,
        // possibly with no items.
        try {
            AppSetInfo appSetInfo = this.appSetDao.selectAppSetById(appSetId);
            RuleAppSetDetailPage appSetDetailPage = this.getRule(appSetInfo.getAppSetType()).getAppSetDetailPage();
            multiNodeAppSetDetailPage.setSummary(appSetDetailPage.getSummary());
            multiNodeAppSetDetailPage.setDescription(appSetDetailPage.getDescription());
            multiNodeAppSetDetailPage.setShowName(appSetInfo.getShowName());
            List<RuleTemplate> appSetDetailPageServiceTemplates = appSetDetailPage.getServiceTemplates();

            List<MultiNodeAppSetItem> multiNodeAppSetItems = Lists.newArrayList();
            SwarmModeSetting swarmModeSetting = this.swarmModeDao.selectSwarmModeInfo();
            List<ContainerDetailInfo> containerDetailInfos = this.dockerComponent.getContainers(appSetId);

            // Each detail template is compared with every container, so each container whose name
            // equals appSetName_serviceName becomes one item; a template with no matching
            // container adds nothing.
            for (RuleTemplate serviceTemplate : appSetDetailPageServiceTemplates) {
                String containerName = appSetInfo.getAppSetName() + "_" + serviceTemplate.getServiceName();
                for (ContainerDetailInfo containerDetailInfo : containerDetailInfos) {
                    if (StringUtils.equals(containerName, containerDetailInfo.name)) {
                        MultiNodeAppSetItem multiNodeAppSetItem = this.toAppSetItem(swarmModeSetting, serviceTemplate,
                                containerDetailInfo);
                        multiNodeAppSetItems.add(multiNodeAppSetItem);
                    }
                }
            }
            multiNodeAppSetDetailPage.setItems(multiNodeAppSetItems);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }

        return multiNodeAppSetDetailPage;
    }

    /**
     * Combines the live container state with the template's scaling flags and text. URLs are built
     * only for a running container, and for a stopped one appSetItemUrls is not assigned here.
     */
    private MultiNodeAppSetItem toAppSetItem(SwarmModeSetting swarmModeSetting, RuleTemplate serviceTemplate,
                                             ContainerDetailInfo containerDetailInfo) {
        MultiNodeAppSetItem multiNodeAppSetItem = new MultiNodeAppSetItem();
        multiNodeAppSetItem.isRunning = containerDetailInfo.isRunning;
        multiNodeAppSetItem.name = containerDetailInfo.name;
        multiNodeAppSetItem.nodeIps = containerDetailInfo.nodeIps;
        multiNodeAppSetItem.replicatedCount = containerDetailInfo.replicatedCount;
        multiNodeAppSetItem.replicatedSum = containerDetailInfo.replicatedSum;
        multiNodeAppSetItem.replicatedType = containerDetailInfo.replicatedType;
        multiNodeAppSetItem.isScale = serviceTemplate.isScale();
        multiNodeAppSetItem.isAutoScale = serviceTemplate.isAutoScale();
        multiNodeAppSetItem.isUpdateServiceImage = serviceTemplate.isUpdateServiceImage();
        multiNodeAppSetItem.nodeIps = containerDetailInfo.nodeIps;
        multiNodeAppSetItem.description = serviceTemplate.getDescription();
        multiNodeAppSetItem.serviceName = serviceTemplate.getServiceName();

        if (containerDetailInfo.isRunning) {
            multiNodeAppSetItem.appSetItemUrls = Lists.newArrayList();
            List<RuleUrlTemplate> urlsTemplate = serviceTemplate.getUrlsTemplate();
            // With per-port templates, each template's URL is filled only for ports whose target
            // port string equals its internal port, e.g. target 80 matches "80". The item also
            // records the container port as "80/tcp".
            if (CollectionUtils.isNotEmpty(urlsTemplate)) {
                for (RuleUrlTemplate urlTemplate : urlsTemplate) {
                    containerDetailInfo.ports.stream().forEach(containerPort -> {
                        if (StringUtils.equals(String.valueOf(containerPort.getTargetPort()),
                                urlTemplate.getInternalPort())) {
                            String[] portInfo = {swarmModeSetting.getIp(),
                                    String.valueOf(containerPort.getPublishedPort())};
                            AppSetItemUrl itemUrl = new AppSetItemUrl();
                            itemUrl.address = String
                                    .format(Locale.ENGLISH, urlTemplate.getUrlTemplate(), portInfo);
                            itemUrl.containerPort = containerPort.getTargetPort() + "/" + containerPort.getProtocol();

                            multiNodeAppSetItem.appSetItemUrls.add(itemUrl);
                        }
                    });
                }
            } else {
                // Without per-port templates, the single service template is filled for every port
                // of the container, with no check on protocol or published port.
                String urlTemplates = serviceTemplate.getUrlTemplate();
                containerDetailInfo.ports.stream().forEach(containerPort -> {
                    String[] portInfo = {swarmModeSetting.getIp(), String.valueOf(containerPort.getPublishedPort())};
                    AppSetItemUrl itemUrl = new AppSetItemUrl();
                    itemUrl.address = String.format(Locale.ENGLISH, urlTemplates, portInfo);
                    itemUrl.containerPort = containerPort.getTargetPort() + "/" + containerPort.getProtocol();

                    multiNodeAppSetItem.appSetItemUrls.add(itemUrl);
                });
            }
        }
        return multiNodeAppSetItem;
    }

    @Override
    public Rule getRule(String appSetType) {
        return appSetRuleComponent.getRule(appSetType, true);
    }

    @Override
    public BatchOperationResult delete(String[] ids) {
        // deleteIds collects only app sets whose data clearing and Docker deletion both finished
        // without error. Ids that the DAO does not return appear in neither result list.
        List<String> deleteIds = Lists.newArrayList();

        BatchOperationResult result = new BatchOperationResult();

        List<OperationResult> success = Lists.newArrayList();
        List<OperationResult> failures = Lists.newArrayList();

        List<AppSetInfo> appSetInfoList = appSetDao.selectAppSetByIds(ids);
        for (AppSetInfo appSetInfo : appSetInfoList) {
            // Performance data is cleared first, while the app set's containers can still be
            // listed. If either step throws, the fail branch records the id as "Non-existent"
            // instead of a success.
            Promise.call(() -> {
                this.clearContainerPerformanceData(appSetInfo.getId());
                dockerComponent.deleteAppSet(appSetInfo.getId());

                OperationResult operationResult = new OperationResult();
                operationResult.id = String.valueOf(appSetInfo.getId());
                operationResult.name = appSetInfo.getShowName();
                success.add(operationResult);
                deleteIds.add(operationResult.id);
            }).fail(e -> {
                OperationResult operationResult = new OperationResult();
                operationResult.id = String.valueOf(appSetInfo.getId());
                operationResult.msg = "Non-existent";
                failures.add(operationResult);
            });
        }
        // Database rows, operation-control targets and scale thresholds are removed in one batch
        // after the loop, and only for the successful ids. The string ids are parsed back to longs
        // for the last two calls.
        if (!deleteIds.isEmpty()) {
            String[] deleteArrays = deleteIds.toArray(new String[deleteIds.size()]);
            this.appSetDao.delete(deleteArrays);
            long[] longIds = deleteIds.stream().mapToLong(str -> Long.parseLong(str)).toArray();
            this.operationControlMisComponent.targetRemoved(longIds);

            // 删除与应用集相关的扩容阈值
            this.scaleThresholdDao.deleteScaleThresholdByAppSetId(longIds);
        }
        // isSucceed is true even when every deletion failed; the per-id outcome is carried by
        // success and failures.
        result.isSucceed = true;
        result.success = success;
        result.failures = failures;
        return result;
    }

    /**
     * Collects the ids of the app set's containers from the container component and clears their
     * stored performance data in one call.
     */
    private void clearContainerPerformanceData(String appSetId) {
        List<ContainerEntity> containers = this.multiNodeAppSetContainerComponent.getContainerEntityList(appSetId);
        List<String> containerIds = Lists.newArrayList();
        containers.stream().forEach(container -> containerIds.add(container.getId()));
        performanceDataManager.clearPerformanceDatas(containerIds);
    }

    @Override
    public void scaleContainer(String appSetId, String containerName, int replicaCount) {
        dockerComponent.scaleContainer(appSetId, containerName, replicaCount);
    }

    @Override
    public JSONObject getContainerLogs(String appSetId, String containerName, int tails) {
        return this.dockerComponent.getContainerLog(appSetId, containerName, tails);
    }

    @Override
    public void importSwarmMode(SwarmModeSetting swarmModeSetting) {
        // The new setting is verified before anything is deleted, so a setting that fails
        // verification leaves the stored one in place. Only one swarm record is kept, and it is
        // replaced.
        dockerComponent.verifySwarmMode(swarmModeSetting);

        SwarmModeSetting swarmMode = swarmModeDao.selectSwarmModeInfo();
        if (swarmMode != null) {
            swarmModeDao.deleteSwarmModeInfo(swarmMode);
        }
        swarmModeDao.insertSwarmModeInfo(swarmModeSetting);
    }

    @Override
    public List<SwarmModeNodeInfo> getNodes(boolean isFilter) {
        return dockerComponent.getNodes(isFilter);
    }

    @Override
    public SwarmModeNodeInfo getNode(String nodeId) {
        return dockerComponent.getNode(nodeId);
    }

    @Override
    public void updateLabels(String id, Map<String, String> labels) {
        dockerComponent.updateLabels(id, labels);
    }

    @Override
    public void updatePort(String id, int localPort) {
        // The port is verified before storing. An empty or null stored port counts as no record
        // and triggers an insert; otherwise the record is updated.
        dockerComponent.verifyNodePort(id, localPort);

        SwarmModeNodePortEntity swarmModeNodePortEntity = new SwarmModeNodePortEntity();
        swarmModeNodePortEntity.setId(id);
        swarmModeNodePortEntity.setPort(localPort);
        if (StringUtils.isEmpty(swarmModeNodeDao.getPort(id))) {
            swarmModeNodeDao.insertSwarmModeNodePortEntity(swarmModeNodePortEntity);
        } else {
            swarmModeNodeDao.updateSwarmModeNodePortEntity(swarmModeNodePortEntity);
        }
    }

    @Override
    public RegistryInfo getRegistry() {
        // The fallback RegistryInfo is built in memory only and is not saved.
        RegistryInfo registryInfo = registryDao.getRegistryInfo();
        if (registryInfo == null) {
            registryInfo = new RegistryInfo();
            registryInfo.setAddress(this.registryUrl);
        }

        return registryInfo;
    }

    @Override
    public void updateRegistry(RegistryInfo registryInfo) {
        // Insert-or-update: whether a registry record already exists decides which DAO call runs.
        if (registryDao.getRegistryInfo() == null) {
            registryDao.insertRegistryInfo(registryInfo);
        } else {
            registryDao.updateRegistryInfo(registryInfo);
        }
    }

    @Override
    public void validateEnvironment(String type) {
        if (this.enableCheck) {
            // Every node returned with the filter flag set must accept a connection before the
            // registry is checked.
            List<SwarmModeNodeInfo> configNodeInfos = dockerComponent.getNodes(true);
            for (SwarmModeNodeInfo configNodeInfo : configNodeInfos) {
                dockerComponent.verifyNodeConn(configNodeInfo.getId(), configNodeInfo.getPort());
            }

            HttpResponse response = null;
            try {
                // The registry is probed with a GET on its /v2/ endpoint. Only status 200 passes,
                // and any other status or transport error becomes the same REGISTRY_ERROR.
                String address = "http://" + this.getRegistry().getAddress() + "/v2/";
                HttpGet httpget = new HttpGet(address);
                CloseableHttpClient client = HttpClientBuilder.create().build();

                try {
                    response = client.execute(httpget);
                    if (200 != response.getStatusLine().getStatusCode()) {
                        throw new IllegalStateException(messageConveyor.format(AppSetMisi18nResource.REGISTRY_ERROR));
                    }
                } catch (ClientProtocolException e) {
                    throw new IllegalStateException(messageConveyor.format(AppSetMisi18nResource.REGISTRY_ERROR));
                } catch (IOException e) {
                    throw new IllegalStateException(messageConveyor.format(AppSetMisi18nResource.REGISTRY_ERROR));
                }
            } finally {
                // The finally block consumes the entity and closes the response if one was
                // received, whether or not the status check threw.
                if (response != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    HttpClientUtils.closeQuietly(response);
                }
            }

            Yaml yaml = new Yaml();
            DockerCompose dockerCompose = yaml.loadAs(this.composeFileComponent.getComposeFile(type), DockerCompose.class);
            String serviceName = null;
            // Only the first service key in the map's iteration order is used, so only that
            // service's image is pulled.
            for (String service : dockerCompose.getServices().keySet()) {
                serviceName = service;
                break;
            }
            DockerComposeService service = dockerCompose.getServices().get(serviceName);
            // The REGISTRY_URL placeholder becomes the registry address plus "/". The setter's
            // trimming keeps the configured fallback address from producing a doubled slash here.
            String image = AppSetUtil
                    .replaceComposeFilePlaceholder(service.getImage(), REGISTRY_URL_PLACEHOLDER,
                            this.getRegistry().getAddress() + "/");

            // The image is pulled on each checked node through that node's IP and port, each pull
            // bounded by the configured timeout.
            for (SwarmModeNodeInfo nodeInfo : configNodeInfos) {
                dockerComponent.pullImage(nodeInfo.getIp(), nodeInfo.getPort(), image, timeout);
            }
        }
    }

    @Override
    public void redeploy(String appSetId, String containerName) {
        dockerComponent.redeploy(appSetId, containerName);
    }

    @Override
    public long create(MultiNodeAppSetCreateRequest multiNodeAppSetCreateRequest, String appSetType, UserId userId) {

        // checkAppSetName returning true means the display name is taken, which fails the argument
        // check with NAME_ALREADY_EXIST.
        Preconditions.checkArgument(
                !this.appSetDao.checkAppSetName(multiNodeAppSetCreateRequest.getShowName()),
                this.messageConveyor.format(AppSetMisi18nResource.NAME_ALREADY_EXIST,
                        multiNodeAppSetCreateRequest.getShowName()));
        String composeFile = this.composeFileComponent.getComposeFile(appSetType);
        MatchDockerComposeRepresenter matchDockerComposeRepresenter = new MatchDockerComposeRepresenter();
        // Tagging DockerCompose as a plain map lets the later dump emit ordinary compose YAML
        // without a Java class tag.
        matchDockerComposeRepresenter.addClassTag(DockerCompose.class, Tag.MAP);
        Yaml yaml = new Yaml(matchDockerComposeRepresenter);
        DockerCompose dockerCompose = yaml.loadAs(composeFile, DockerCompose.class);
        if (multiNodeAppSetCreateRequest.getMultiParams() != null) {
            multiNodeAppSetCreateRequest.getMultiParams().forEach(param -> {
                // Each request parameter edits the template service with the same name.
                DockerComposeService services = dockerCompose.getServices().get(param.getServiceName());
                if (param.getPort() != null) {
                    List<String> ports = Lists.newArrayList();
                    // A blank expose port yields just the container port, e.g. "80"; otherwise
                    // "8080:80". An empty list is set as null so the service keeps no ports entry.
                    param.getPort().forEach(p -> ports
                            .add(StringUtils.isBlank(p.getExposePort()) ? p.getContainerPort() : p.getExposePort() + ":" + p.getContainerPort()));
                    services.setPorts(ports.size() > 0 ? ports : null);
                }
                // An existing deploy section from the template is reused and amended, so its other
                // settings are kept.
                DockerComposeServiceDeploy dockerComposeServiceDeploy = services.getDeploy() == null
                        ? new DockerComposeServiceDeploy()
                        : services.getDeploy();

                MultiNodeRequestParamReplicate replicate = param.getReplicate();
                // Global mode sets only the mode. Replica count and placement are applied only in
                // the other branch.
                if (replicate.getReplicateType().equals("global")) {
                    dockerComposeServiceDeploy.setMode(replicate.getReplicateType());
                    services.setDeploy(dockerComposeServiceDeploy);
                } else {
                    dockerComposeServiceDeploy.setMode(replicate.getReplicateType());

                    // The requested replica count may not exceed the Docker component's maximum,
                    // else MAXIMUM_REPLICATE is raised.
                    int maxReplicateds = this.dockerComponent.getMaxReplicateds();
                    Preconditions.checkArgument(
                            replicate.getReplicateNum() <= maxReplicateds,
                            this.messageConveyor.format(AppSetMisi18nResource.MAXIMUM_REPLICATE, maxReplicateds));
                    dockerComposeServiceDeploy.setReplicas(replicate.getReplicateNum());

                    List<String> constraints = Lists.newArrayList();
                    List<MultiNodeRequestParamPlacement> placements = param.getPlacement();
                    placements.forEach(placement -> {
                        // Example constraints: node.id with value "abc" gives "node.id == abc";
                        // node.labels with "zone=east" gives "node.labels.zone == east". A label
                        // value that does not split into exactly two parts, such as "zone" or
                        // "a=b=c", adds nothing. "none" adds nothing, and any other type throws
                        // NO_PLACEMENT.
                        switch (placement.getPlacementType()) {
                            case "node.id":
                                constraints.add(placement.getPlacementType() + " == " + placement.getPlacementValue());
                                break;
                            case "node.labels":
                                String[] v = placement.getPlacementValue().split("=");
                                if (v.length == 2) {
                                    constraints.add(
                                            placement.getPlacementType() + "." + v[0] + " == " + v[1]);
                                }
                                break;
                            case "none":
                                break;
                            default:
                                throw new IllegalStateException(
                                        this.messageConveyor.format(AppSetMisi18nResource.NO_PLACEMENT));
                        }
                    });
                    DockerComposeServiceDeployConstraint deployConstraint = new DockerComposeServiceDeployConstraint();
                    deployConstraint.setConstraints(constraints);

                    // With no constraints the placement is set to null, so the dumped deploy
                    // section has no placement.
                    dockerComposeServiceDeploy.setPlacement(deployConstraint.getConstraints().size() > 0 ?
                            deployConstraint : null);
                }
                services.setDeploy(dockerComposeServiceDeploy);
            });
        }

        // The edited compose object is turned back into YAML text before the create-page rule and
        // request parameters are applied to it.
        String info = yaml.dump(dockerCompose);

        String content = this.composeFileComponent.getContent(info,
                this.getRule(appSetType).getCreateAppSetPage(), multiNodeAppSetCreateRequest.getParam());

        // Each request parameter key is then replaced as a placeholder by its value, before the
        // registry and public IP placeholders are filled.
        for (String key : multiNodeAppSetCreateRequest.getParam().keySet()) {
            content = AppSetUtil.replaceComposeFilePlaceholder(content, key,
                    multiNodeAppSetCreateRequest.getParam().get(key));
        }
        String yamlInfo = AppSetUtil
                .replaceComposeFilePlaceholder(content, REGISTRY_URL_PLACEHOLDER,
                        this.getRegistry().getAddress() + "/");
        // PUBLIC_IP is replaced with the stored swarm IP, so a swarm record must exist or this
        // line throws.
        yamlInfo = AppSetUtil.replaceComposeFilePlaceholder(yamlInfo, PUBLIC_IP_PLACEHOLDER,
                swarmModeDao.selectSwarmModeInfo().getIp());

        // 插入数据
        String showName = multiNodeAppSetCreateRequest.getShowName();
        AppSetInfo appSetInfo = new AppSetInfo();
        appSetInfo.setIsMultiNode(true);
        appSetInfo.setShowName(showName);
        appSetInfo.setAppSetType(appSetType);
        long appSetId = this.appSetDao.insertAppSet(appSetInfo);
        // The internal name is the rule's base name followed by the increment step read after
        // insertAppSet, e.g. base "gitlab" and step 3 give "gitlab3". It must be set before the
        // env upload and Docker create, which both use it.
        String appSetName = this.getRule(appSetType).getAppSetListPage().getServiceTemplate().getAppSetBaseName()
                + appSetInfo.getIncrementStep();
        appSetInfo.setAppSetName(appSetName);
        this.appSetDao.updateAppSetNameById(appSetInfo);
        this.appSetDao.insertUserAppSet(userId.value, appSetId);
        this.operationControlMisComponent.insert(userId.value, appSetId, 1L);

        // 写入env文件并将其上传到服务器
        String envString = this.composeFileComponent.getEnvFile(appSetType);
        if (StringUtils.isNotBlank(envString)) {
            InputStream inputStream = IOUtils.toInputStream(envString, Charset.forName("UTF-8"));
            // The env file goes into a directory named after the app set, and is skipped when the
            // env template is blank.
            dockerComponent.uploadFile(inputStream, "/etc/imanager/imanager_config/appSet/multi-node/" + appSetName,
                    ".env");
        }

        // Docker deployment runs last, after all database records and the env file are written.
        dockerComponent.create(yamlInfo, appSetName);

        return appSetId;
    }

    @Override
    public void updateServiceImage(String appSetId, String serviceName) {
        AppSetInfo appSetInfo = this.appSetDao.selectAppSetById(appSetId);
        // The caller passes the full service name. Removing the "appSetName_" prefix, e.g.
        // "wiki3_web" to "web", gives the key in the compose template.
        String name = StringUtils.remove(serviceName, appSetInfo.getAppSetName() + "_");
        String composeFile = this.composeFileComponent.getComposeFile(appSetInfo.getAppSetType());
        Yaml yaml = new Yaml();
        DockerCompose dockerCompose = yaml.loadAs(composeFile, DockerCompose.class);
        DockerComposeService service = dockerCompose.getServices().get(name);
        String image = AppSetUtil
                .replaceComposeFilePlaceholder(service.getImage(), REGISTRY_URL_PLACEHOLDER,
                        this.getRegistry().getAddress() + "/");
        // Docker receives the full service name, and the image with its registry placeholder
        // resolved.
        this.dockerComponent.updateServiceImage(appSetId, serviceName, image);
    }
}
