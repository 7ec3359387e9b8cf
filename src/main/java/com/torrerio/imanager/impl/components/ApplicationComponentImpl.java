/*
 * Handles application requests: queries go to the application store, and a query for a user who
 * administers a department is widened to all of that department's members. The batch operations
 * revoke, commit, delete, reject and accept share one pipeline. validateIds creates the
 * BatchOperationResult. filterApplicableApplications loads the records and reports unknown ids,
 * and ids whose check status does not allow the operation, as failures. The store call then runs
 * on the remaining ids. When a store call succeeds, a timeline entry is written using each
 * application's stored timelineId. Sizing, creation and update take CPU, memory and disk from the
 * node spec template, and every collaborator is injected through a setter and used without a null
 * check.
 */
package com.torrerio.imanager.impl.components;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.TypedPreconditions;
import com.torrerio.icloud.api.Application;
import com.torrerio.icloud.api.DataService;
import com.torrerio.icloud.api.LongIdentifierGenerator;
import com.torrerio.icloud.api.Template;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.Zabbix;
import com.torrerio.icloud.commontypes.AcceptSetting;
import com.torrerio.icloud.commontypes.ApplicationInfo;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.CheckStatus;
import com.torrerio.icloud.commontypes.OperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryApplicationsFilter;
import com.torrerio.icloud.commontypes.QueryApplicationsRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.RejectSetting;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.TaskInfo;
import com.torrerio.icloud.commontypes.TaskResponse;
import com.torrerio.icloud.commontypes.TaskStatus;
import com.torrerio.icloud.commontypes.TemplateSpecInfo;
import com.torrerio.icloud.commontypes.UserId;
import com.torrerio.icloud.commontypes.UserInfo;
import com.torrerio.icloud.components.ApplicationComponent;
import com.torrerio.icloud.components.DepartmentComponent;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;
import com.torrerio.imanager.components.TaskAssembler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jersey.repackaged.com.google.common.collect.Iterables;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class ApplicationComponentImpl implements ApplicationComponent{
    /**
     * Message conveyor for ComponentsImplResource keys; the preconditions helper and the localized
     * logger below are both built from it.
     */
    private static MessageConveyor<ComponentsImplResource> messageConveyor = new MessageConveyor<ComponentsImplResource>(ComponentsImplResource.class);
    private static TypedPreconditions<ComponentsImplResource> preconditions = new TypedPreconditions<ComponentsImplResource>(messageConveyor);
    private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = locLoggerFactory.getLocLogger(ApplicationComponentImpl.class);

    /**
     * A separate conveyor over the same resource class formats every message placed into batch
     * results.
     */
    private static MessageConveyor<ComponentsImplResource> resourceMessageConveyor =
            new MessageConveyor<>(ComponentsImplResource.class);
    /**
     * Store of application records; every query, status change and timeline id lookup in this
     * class goes through it.
     */
    private Application application;
    /**
     * Starts cluster and node provisioning tasks during accept.
     */
    private TaskAssembler taskAssembler;
    /**
     * Grants data access for DATASERVICE applications during accept.
     */
    private DataService dataService;
    /**
     * Resolves resource-type templates and node specs for sizing and for copying cpu, memory and
     * disk.
     */
    private Template template;
    /**
     * Receives status messages keyed by each application's timelineId and is cleared on delete.
     */
    private Timeline timeline;
    /**
     * Resolves administered departments and their members for the department-scoped queries.
     */
    private DepartmentComponent departmentComponent;
    /**
     * Supplies the timelineId given to each new application in createApplication.
     */
    private LongIdentifierGenerator longIdentifierGenerator;
    /**
     * Only its server IP is read, as a check at the start of accept.
     */
    private Zabbix zabbix;

    public void setZabbix(Zabbix zabbix) {
        this.zabbix = zabbix;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public void setDataService(DataService dataService) {
        this.dataService = dataService;
    }

    public void setTaskAssembler(TaskAssembler taskAssembler) {
        this.taskAssembler = taskAssembler;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setTimeline(Timeline value) {
        this.timeline = value;
    }

    public void setDepartmentComponent(DepartmentComponent departmentComponent) {
        this.departmentComponent = departmentComponent;
    }

    public void setLongIdentifierGenerator(LongIdentifierGenerator value) {
        this.longIdentifierGenerator = value;
    }

    //查询符合条件的所有的app
    @Override
    public Page<ApplicationInfo> queryApplications(QueryApplicationsRequest applicationQueryParameter) {
        // Department expansion applies only when a non-blank user name is given and that user
        // administers a department with an id above zero; otherwise the request goes straight to
        // the store.
        if (applicationQueryParameter != null && StringUtils.isNotBlank(applicationQueryParameter.userName)) {
            int departmentId = departmentComponent.getDepartmentIdByAdminName(applicationQueryParameter.userName);
            if (departmentId > 0) {
                Page<ApplicationInfo> page = new Page<>();
                QueryRequest queryRequest = new QueryRequest();
                // The member query is sent with pageSize -1 instead of a positive page size.
                queryRequest.pageSize = -1;
                Page<UserInfo> userInfoPage = departmentComponent.getMembers(departmentId, queryRequest);
                if (userInfoPage != null && userInfoPage.getList() != null) {
                    List<UserInfo> userInfos = userInfoPage.getList();
                    List<ApplicationInfo> applicationInfos = Lists.newArrayList();
                    for (UserInfo userInfo : userInfos) {
                        // The caller's request object is reused and its userName overwritten for
                        // each member, so after the loop it holds the last member's name; paging
                        // and filter fields pass unchanged to every per-member query, e.g. three
                        // members mean three store queries.
                        applicationQueryParameter.userName = userInfo.name;
                        Page<ApplicationInfo> applicationInfoPage = application.getApplications(
                                applicationQueryParameter);
                        if (applicationInfoPage != null && applicationInfoPage.getList() != null) {
                            applicationInfos.addAll(applicationInfoPage.getList());
                        }
                    }
                    // Member results are concatenated in member order and total is the
                    // concatenated count; if the member page or its list is null, a Page with no
                    // list set is returned instead of falling back to the plain query.
                    page.setList(applicationInfos);
                    page.setTotal(applicationInfos.size());
                }
                return page;
            }
        }
        return application.getApplications(applicationQueryParameter);
    }
    
    @Override
    public Page<ApplicationInfo> queryApplications(QueryApplicationsFilter parameter) {
        // Builds the request with a null user name and the given filter, so the department
        // expansion of the other overload never applies.
        return application.getApplications(new QueryApplicationsRequest(null, parameter));
    }

    @Override
    public Page<ApplicationInfo> queryApplicationsByUserName(String userName, QueryApplicationsFilter parameter) {
        QueryApplicationsRequest request = new QueryApplicationsRequest(userName, parameter);
        return application.getApplications(request);
    }

    //查询指定用户管理的部门名下所有用户的app
    @Override
    public Page<ApplicationInfo> queryApplicationsByDepartmentManagerId(UserId userId,
                                                                        QueryApplicationsFilter parameter) {
        List<Integer> departmentId = departmentComponent.getManagedDepartmentId(userId);
        // When the user manages no department the store is not queried and an empty page is
        // returned.
        if (departmentId.isEmpty()) {
            return Page.empty();
        }
        return application.getApplicationByDepartmentIds(departmentId, parameter);
    }

    //按id查询app
    @Override
    public ApplicationInfo getApplicationById(String applicationId) {
        // Queries with a one-element id array and returns the first match, or null when nothing is
        // found.
        return Iterables.getFirst(application.getApplicationsByIds(new String[]{applicationId}), null);
    }


    //查询appid集合所对应app的所需资源
    @Override
    public List<ResourceRequired> getResourceRequireds(String[] applicationIds) {
        List<ResourceRequired> resourceRequireds = new ArrayList<>();
        // Null or empty input returns a new empty list without touching the store.
        if (ArrayUtils.isEmpty(applicationIds))
            return new ArrayList<>();
        List<ApplicationInfo> applicationInfos = application.getApplicationsByIds(applicationIds);
        for (ApplicationInfo applicationInfo : applicationInfos) {
            ResourceRequired resourceRequired = new ResourceRequired();
            resourceRequired.id = String.valueOf(applicationInfo.id);
            // DATASERVICE entries are added with only the id set, leaving the numeric fields as a
            // new ResourceRequired has them.
            if (applicationInfo.resourceType.equals("DATASERVICE")) {
                resourceRequireds.add(resourceRequired);
                continue;
            }
            // When either the resource-type template or the node spec is unknown, CPU, disk and
            // memory are set to -1 while the IP count still equals nodeCount.
            if (template.getTemplateInfo(applicationInfo.resourceType) == null
                    || template.getTemplateSpecInfo(applicationInfo.nodeSpec) == null) {
                resourceRequired.requiredCPU = -1;
                resourceRequired.requiredDisk = -1;
                resourceRequired.requiredMEM = -1;
                resourceRequired.requiredIP = applicationInfo.nodeCount;
                resourceRequireds.add(resourceRequired);
            } else {
                // Otherwise totals are the spec values times the node count, e.g. a spec of 2 CPU,
                // 4 memory and 40 disk with nodeCount 3 gives 6, 12, 120 and 3 IPs.
                TemplateSpecInfo templateSpecInfo = template.getTemplateSpecInfo(applicationInfo.nodeSpec);
                fillRequiredResources(resourceRequired, templateSpecInfo, applicationInfo.nodeCount);
                resourceRequireds.add(resourceRequired);
            }
        }
        return resourceRequireds;

    }

    @Override
    public boolean createApplication(ApplicationInfo applicationInfo) {
        // The timeline id is assigned before the insert so it is stored with the record and can
        // later be found by getTimelineIds.
        applicationInfo.timelineId = longIdentifierGenerator.next();
        //用户新建申请增加规格后存入cpu mem disk 信息
        TemplateSpecInfo templateSpecInfo = template.getTemplateSpecInfo(applicationInfo.nodeSpec);
        // If the spec is unknown, the caller-supplied cpu, memory and disk are kept as given.
        if (templateSpecInfo != null) {
            applicationInfo.cpu = templateSpecInfo.cpu;
            applicationInfo.memory = templateSpecInfo.memory;
            applicationInfo.disk = templateSpecInfo.disk;
        }
        boolean result = application.addApplication(applicationInfo);
        if (result) {
            // The creation message is written only when the store reports success.
            timeline.insert(applicationInfo.timelineId,
                    ComponentsImplMessage.create(ComponentsImplResource.APPLICATION_TIMELINE_CREATED_AND_COMMITTED));
        }
        return result;
    }

    @Override
    public boolean updateApplication(String applicationId, ApplicationInfo applicationInfo) {
        //用户修改申请增加修改规格后更新cpu mem disk 信息
        TemplateSpecInfo templateSpecInfo = template.getTemplateSpecInfo(applicationInfo.nodeSpec);
        if (templateSpecInfo != null) {
            applicationInfo.cpu = templateSpecInfo.cpu;
            applicationInfo.memory = templateSpecInfo.memory;
            applicationInfo.disk = templateSpecInfo.disk;
        }
        // The store update runs first; its boolean decides whether the timeline entry is written
        // and is returned unchanged.
        return insertTimelineMessageForId(application.updateApplication(applicationId, applicationInfo),
                applicationId, ComponentsImplResource.APPLICATION_TIMELINE_UPDATED);
    }

    @Override
    public BatchOperationResult revoke(String[] applicationIds) {
        // validateIds fails for null or empty arrays, returning a result with only msg set, so no
        // operation runs.
        BatchOperationResult result = validateIds(applicationIds);
        if (!result.isSucceed) {
            return result;
        }
        // Only applications pending review can be revoked; the others are reported in
        // result.failures.
        List<CheckStatus> checkStatuses = Lists.newArrayList(CheckStatus.PENDINGREVIEW);
        List<String> candidateList = collectApplicableIds(applicationIds, result,
                ComponentsImplResource.OPERATE_REVOKE, checkStatuses);
        // Candidates are already recorded as successes by collectApplicableIds; the store's
        // boolean only decides whether the timeline entry is written.
        if (!candidateList.isEmpty()) {
            String[] candidates = candidateList.toArray(new String[candidateList.size()]);
            boolean revoke = application.revoke(candidates);
            insertTimelineMessage(revoke, candidates, ComponentsImplResource.APPLICATION_TIMELINE_REVOKED);
        }
        return result;
    }

    @Override
    public BatchOperationResult commit(String[] applicationIds) {
        BatchOperationResult result = validateIds(applicationIds);
        if (!result.isSucceed) {
            return result;
        }
        // Commit is allowed from the uncommitted, rejected or failed states, so rejected or failed
        // applications can be committed again.
        List<CheckStatus> checkStatuses = Lists.newArrayList(CheckStatus.UNCOMMITTED, CheckStatus.REJECTED,
                CheckStatus.FAILED);
        List<String> candidateList = collectApplicableIds(
                applicationIds, result, ComponentsImplResource.OPERATE_COMMIT, checkStatuses);
        if (!candidateList.isEmpty()) {
            String[] candidates = candidateList.toArray(new String[candidateList.size()]);
            boolean commit = application.commitApplication(candidates);
            insertTimelineMessage(commit, candidates, ComponentsImplResource.APPLICATION_TIMELINE_COMMITTED);

        }
        return result;
    }

    @Override
    public BatchOperationResult delete(String[] applicationIds) {
        BatchOperationResult result = validateIds(applicationIds);
        if (!result.isSucceed) {
            return result;
        }
        // Deletion is allowed for completed, failed, rejected or uncommitted applications;
        // pending-review ones are reported as failures.
        List<CheckStatus> checkStatuses = Lists.newArrayList(CheckStatus.COMPLETED, CheckStatus.FAILED,
                CheckStatus.REJECTED, CheckStatus.UNCOMMITTED);
        List<String> candidateList = collectApplicableIds(applicationIds, result,
                ComponentsImplResource.OPERATE_DELETE, checkStatuses);
        if (!candidateList.isEmpty()) {
            String[] candidates = candidateList.toArray(new String[candidateList.size()]);
            // Timeline ids are read from the stored records before the delete call, and those
            // timelines are cleared only if the delete returns true.
            long[] timelineIds = getTimelineIds(candidates);
            boolean delete = application.delete(candidates);
            if (delete) {
                clearTimeline(timelineIds);
            }
        }
        return result;
    }

    @Override
    public BatchOperationResult reject(RejectSetting rejectSetting) {
        // A null setting returns a result carrying only a parameter-illegal message naming the
        // setting class.
        if (rejectSetting == null) {
            BatchOperationResult result = new BatchOperationResult();
            result.msg = resourceMessageConveyor.format(
                    ComponentsImplResource.PARAMETER_ILLEGAL, RejectSetting.class.getSimpleName());
            return result;
        }
        BatchOperationResult result = validateIds(rejectSetting.ids);
        if (!result.isSucceed) {
            return result;
        }
        List<CheckStatus> checkStatuses = Lists.newArrayList(CheckStatus.PENDINGREVIEW);
        List<String> candidateList = collectApplicableIds(
                rejectSetting.ids, result, ComponentsImplResource.OPERATE_REJECT, checkStatuses);
        if (!candidateList.isEmpty()) {
            String[] candidates = candidateList.toArray(new String[candidateList.size()]);
            // A fresh setting is built so the store receives only the pending-review candidates,
            // carrying over the caller's resaon value.
            RejectSetting applicationRejectSetting = new RejectSetting();
            applicationRejectSetting.ids = candidates;
            applicationRejectSetting.resaon = rejectSetting.resaon;
            boolean rejected = application.reject(applicationRejectSetting);
            insertTimelineMessage(rejected, candidates, ComponentsImplResource.APPLICATION_TIMELINE_REJECTED);
        }
        return result;
    }

    @Override
    public BatchOperationResult accept(AcceptSetting acceptSetting) {
        if (acceptSetting == null) {
            BatchOperationResult result = new BatchOperationResult();
            result.msg = resourceMessageConveyor.format(
                    ComponentsImplResource.PARAMETER_ILLEGAL, RejectSetting.class.getSimpleName());
            return result;
        }
        // Checks that the Zabbix server IP is non-blank before any id is examined.
        preconditions.check(StringUtils.isNotBlank(zabbix.getServerIP()),
                ComponentsImplResource.ZABBIX_SERVER_IP_IS_NULL);
        BatchOperationResult result = validateIds(acceptSetting.ids);
        if (!result.isSucceed) {
            return result;
        }
        List<CheckStatus> checkStatuses = Lists.newArrayList(CheckStatus.PENDINGREVIEW);
        // Unlike the other batch calls, accept keeps the full records and decides success for each
        // application as it is provisioned.
        List<ApplicationInfo> applicationInfoList = filterApplicableApplications(acceptSetting.ids, result,
                ComponentsImplResource.OPERATE_ACCEPT, checkStatuses);
        List<String> successIds = Lists.newArrayList();
        if (!applicationInfoList.isEmpty()) {
            for (ApplicationInfo applicationInfo : applicationInfoList) {
                try {
                    boolean created = true;
                    // DATASERVICE requests grant data to the requesting user and are marked
                    // COMPLETED at once; CLUSTER requests start a cluster task and any other type
                    // starts a node task.
                    if (applicationInfo.resourceType.equals("DATASERVICE")) {
                        dataService.grantData(applicationInfo.applyContent, applicationInfo.userName);
                        application.updateStatus(new String[]{applicationInfo.id}, CheckStatus.COMPLETED);
                    } else if (applicationInfo.resourceType.equals("CLUSTER")) {
                        TaskInfo taskInfo = toTaskInfo(applicationInfo);
                        taskInfo.physicalMachineName = acceptSetting.physicalMachineName;
                        TaskResponse taskResponse = taskAssembler.createCluster(taskInfo);
                        if (taskResponse.getResponse().getSuccess()) {
                            // On a successful task the task id is stored as the application's
                            // transaction id; on failure the application is marked FAILED.
                            application.updateTransactionId(applicationInfo.id, taskResponse.taskId);
                        } else {
                            application.updateStatus(new String[]{applicationInfo.id}, CheckStatus.FAILED);
                            created = false;
                        }
                    } else {
                        TaskInfo taskInfo = toTaskInfo(applicationInfo);
                        taskInfo.physicalMachineName = acceptSetting.physicalMachineName;
                        TaskResponse taskResponse = taskAssembler.createNode(taskInfo, null);
                        if (taskResponse.getResponse().getSuccess()) {
                            application.updateTransactionId(applicationInfo.id, taskResponse.taskId);
                        } else {
                            application.updateStatus(new String[]{applicationInfo.id}, CheckStatus.FAILED);
                            created = false;
                        }
                    }
                    // Failed task creations are reported with id and name but no message, and are
                    // left out of successIds.
                    if (!created) {
                        OperationResult failure = new OperationResult();
                        failure.id = applicationInfo.id;
                        failure.name = applicationInfo.nodeName;
                        result.failures.add(failure);
                        continue;
                    }
                    successIds.add(applicationInfo.id);
                    OperationResult operationResult = new OperationResult();
                    operationResult.id = applicationInfo.id;
                    operationResult.name = applicationInfo.nodeName;
                    result.success.add(operationResult);
                } catch (IllegalArgumentException e) {
                    logger.debug(e.getMessage(), e);
                    OperationResult operationResult = new OperationResult();
                    operationResult.id = applicationInfo.id;
                    operationResult.name = applicationInfo.nodeName;
                    operationResult.msg = e.getMessage();
                    result.failures.add(operationResult);
                }
            }
        }
        // The store's accept and the accepted timeline entry cover only applications whose
        // provisioning step succeeded, e.g. for ids a, b and c where b's task fails, only a and c
        // are accepted.
        if (!successIds.isEmpty()) {
            String[] candidates = successIds.toArray(new String[successIds.size()]);
            boolean isAccepted = application.accept(candidates);
            insertTimelineMessage(isAccepted, candidates,
                    ComponentsImplResource.APPLICATION_TIMELINE_ACCEPTED);
        }
        return result;
    }

    /**
     * Empty input yields a failed result with the not-exist message; otherwise isSucceed is true
     * and empty success and failure lists are ready for the batch operations to append to.
     */
    private BatchOperationResult validateIds(String[] applicationIds) {
        BatchOperationResult result = new BatchOperationResult();
        if (ArrayUtils.isEmpty(applicationIds)) {
            result.msg = resourceMessageConveyor.format(
                    ComponentsImplResource.NO_EXIST);
            return result;
        }
        result.isSucceed = true;
        result.success = Lists.newArrayList();
        result.failures = Lists.newArrayList();
        return result;
    }

    /**
     * Adds every applicable application to result.success before the caller runs the operation,
     * and returns their ids in store order.
     */
    private List<String> collectApplicableIds(String[] applicationIds,
                                              BatchOperationResult result,
                                              ComponentsImplResource operationMessageKey,
                                              List<CheckStatus> checkStatuses) {
        List<ApplicationInfo> applicationInfoList = filterApplicableApplications(applicationIds, result,
                operationMessageKey, checkStatuses);
        List<String> candidates = Lists.newArrayList();
        if (!applicationInfoList.isEmpty()) {
            for (ApplicationInfo applicationInfo : applicationInfoList) {
                candidates.add(applicationInfo.id);
                OperationResult operationResult = new OperationResult();
                operationResult.id = applicationInfo.id;
                operationResult.name = applicationInfo.nodeName;
                result.success.add(operationResult);
            }
        }
        return candidates;
    }

    //筛选出符合条件且能够执行的app
    private List<ApplicationInfo> filterApplicableApplications(String[] applicationIds, BatchOperationResult result,
                                                               ComponentsImplResource operationMessageKey,
                                                               List<CheckStatus> checkStatuses) {
        List<ApplicationInfo> applicationInfoList = Lists.newArrayList();
        List<ApplicationInfo> applications = application.getApplicationsByIds(applicationIds);
        // Each id returned by the store is removed from this set of requested ids, so whatever
        // remains was not found; duplicate requested ids collapse, so each missing id is reported
        // once.
        Set<String> idSet = Sets.newHashSet(applicationIds);
        // A null store result leaves every requested id in the set, so all of them are reported as
        // not existing.
        if (applications != null) {
            for (ApplicationInfo applicationInfo : applications) {
                idSet.remove(applicationInfo.id);
                // The failure message names the operation by formatting operationMessageKey inside
                // the not-supported message.
                if (!checkStatuses.contains(applicationInfo.checkStatus)) {
                    OperationResult operationResult = new OperationResult();
                    operationResult.id = applicationInfo.id;
                    operationResult.name = applicationInfo.nodeName;
                    operationResult.msg = resourceMessageConveyor.format(
                            ComponentsImplResource.APPLICATION_NOT_SUPPORT_OPERATION,
                            resourceMessageConveyor.format(operationMessageKey));
                    result.failures.add(operationResult);
                } else {
                    applicationInfoList.add(applicationInfo);
                }
            }
        }
        if (!idSet.isEmpty()) {
            for (String id : idSet) {
                OperationResult operationResult = new OperationResult();
                operationResult.id = id;
                operationResult.msg = resourceMessageConveyor.format(
                        ComponentsImplResource.NO_EXIST);
                result.failures.add(operationResult);
            }
        }
        return applicationInfoList;
    }

    private void clearTimeline(long[] timelineIds) {
        timeline.clear(timelineIds);
    }

    /**
     * Returns false without writing anything when status is false; otherwise writes one message to
     * the timelines of all listed applications and returns true.
     */
    private boolean insertTimelineMessage(
            boolean status, String[] applicationIds, ComponentsImplResource messageKey,
            Serializable... args) {
        if (!status) {
            return false;
        }
        long[] timelineIds = getTimelineIds(applicationIds);
        timeline.insert(timelineIds, ComponentsImplMessage.create(messageKey, args));
        return true;
    }

    /**
     * Single-id form of insertTimelineMessage that wraps the id in a one-element array.
     */
    private boolean insertTimelineMessageForId(
            boolean status, String applicationIds, ComponentsImplResource messageKey,
            Serializable... args) {
        if (!status) {
            return false;
        }
        long[] timelineIds = getTimelineIds(new String[]{applicationIds});
        timeline.insert(timelineIds, ComponentsImplMessage.create(messageKey, args));
        return true;
    }

    private long[] getTimelineIds(String[] applicationIds) {
        // Maps each stored record to its timelineId; ids without a record contribute nothing, so
        // the array can be shorter than the input.
        List<Long> timelineIdList = Lists.transform(application.getApplicationsByIds(applicationIds),
                new Function<ApplicationInfo, Long>() {
                    @Override
                    public Long apply(ApplicationInfo input) {
                        return input.timelineId;
                    }
                });
        return ArrayUtils.toPrimitive(timelineIdList.toArray(new Long[timelineIdList.size()]));
    }

    /**
     * Copies the request fields into a new task in WAITING state; create and update times come
     * from two separate clock reads, and the caller sets physicalMachineName afterwards.
     */
    private TaskInfo toTaskInfo(ApplicationInfo applicationInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.userName = applicationInfo.userName;
        taskInfo.description = applicationInfo.description;
        taskInfo.resourceType = applicationInfo.resourceType;
        taskInfo.nodeSpec = applicationInfo.nodeSpec;
        taskInfo.nodeCount = applicationInfo.nodeCount;
        taskInfo.nodeName = applicationInfo.nodeName;
        taskInfo.cpu = applicationInfo.cpu;
        taskInfo.memory = applicationInfo.memory;
        taskInfo.disk = applicationInfo.disk;
        taskInfo.status = TaskStatus.WAITING;
        taskInfo.hireDays = applicationInfo.hireDays;
        taskInfo.createTime = System.currentTimeMillis();
        taskInfo.updateTime = System.currentTimeMillis();
        taskInfo.password = applicationInfo.password;
        return taskInfo;
    }

    /**
     * Multiplies each per-node spec value by nodeCount; the IP count equals nodeCount.
     */
    private void fillRequiredResources(ResourceRequired resourceRequired,
                                       TemplateSpecInfo templateSpecInfo, int nodeCount) {
        resourceRequired.requiredCPU = templateSpecInfo.cpu * nodeCount;
        resourceRequired.requiredDisk = templateSpecInfo.disk * nodeCount;
        resourceRequired.requiredMEM = templateSpecInfo.memory * nodeCount;
        resourceRequired.requiredIP = nodeCount;
    }

}
