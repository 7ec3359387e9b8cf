package com.torrerio.imanager.impl.resource;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

/**
 * The trailing comments show each message's wording, but the text used at run time comes from the
 * bundles under this base name, one per listed locale. Each constant name must exist as a key in
 * both the en_US and zh_CN bundles.
 */
@BaseName("com.torrerio.imanager.impl.ComponentsImplResource")
@LocaleData(
    value = { @Locale(value = "en_US"), @Locale(value = "zh_CN"), })
public enum ComponentsImplResource {
    // Constant names are the bundle keys and are matched exactly as spelled, so renaming a
    // constant also means renaming its key in both bundles. Messages whose comments show [%1],
    // [%2] and so on take positional arguments in that order. For example, USER_OPERATE_INFO takes
    // the user, the operation and the request number, and GIS_ENVIRONMENT_SUMMARY takes five
    // values. Callers must pass the same number of arguments in the same order, or the message
    // comes out with unfilled or misplaced values. ENVIRONMENT_NOT_SUPPORT_OPERATION and
    // CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION have identical comments but are separate keys, so
    // each needs its own bundle entry and can be worded differently. The same holds for entries
    // grouped under the timeline comments: the grouping is only for readers and plays no part in
    // the lookup.
    SYSTEM_INIT_ERROR, USER_EXIST, CAN_NOT_DELETE_CREATING_NODE, CAN_NOT_DELETE_PENDING_OR_CANCELLING_TASK, TASK_CAN_NOT_CANCEL, CAN_NOT_DELETE_PAUSED_NODE, EXPECTED_OBJECT_ABSENT, NO_FOUND_TEMPLATE, TEMPLATE_EXIST, TEMPLATE_SPEC_EXIST, TEMPLATE_NO_RELATE, NO_AVAILABLE_IP, PARAMETER_ILLEGAL, CREATE_CLUSTER_WITH_NUMBER, CREATE_SEVER_WITH_NUMBER, // 创建server0
                                                                                                                                                                                                                                                                         // with
                                                                                                                                                                                                                                                                         // 1
    CREATE_PORTAL_WITH_NUMBER, // 创建portal0 with 1
    CREATE_DESKTOP_WITH_NUMBER, // 创建desktop0 with 1
    CREATE_NGINX_WITH_NUMBER, // 创建nginx0 with 1
    CREATE_VM_WITH_NUMBER, // 创建虚拟机失败0 with 1
    CREATE_VM_WITH_NAME, // 正在创建虚拟机vm-xxx
    CREATE_VM_DONE_WITH_NAME, // 配置集群节点vm-xxx
    CREATE_VM_FAILED_WITH_NAME, CREATE_VM, // 创建虚拟机
    CHECK_IP, CHECKING_IP, // 正在检查IP
    SET_ADDITIONAL_INFO, // 设置虚拟机附加信息
    SETTING_ADDITIONAL_INFO_DONE, // 配置虚拟机0完成
    SETTING_ADDITIONAL_INFO_ERROR, // 配置虚拟机0失败
    CONFIGURE_CLUSTER, // 配置集群节点
    CONFIGURING_CLUSTER_DONE, // 配置集群节点完成
    CONFIGURING_CLUSTER_ERROR, // 配置集群节点失败
    CONFIGURE_VM, // 配置虚拟机
    INVALID_REMOTE_SYSTEM_XML_CONFIG, ADD_CLUSTER_MEMBER, // 添加集群环境节点
    ADDING_CLUSTER_MEMBER, // 正在添加集群环境节点
    REMOVE_CLUSTER_CHILD, // 移除集群环境节点
    REMOVING_CLUSTER_CHILD, // 正在移除集群环境节点
    IP_UNREACHABLE, // IP不可达
    INSTALL_ISERVER_TO_REMOTE_SERVER, INSTALL_ISERVER_TO_REMOTE_SERVER_FAILED, IP_SSH_UNREACHABLE, // SSH端口不可达
    IP_CHECK_DONE, // IP检查完成
    IP_CHECK_FAILED, // IP检查失败
    CREATE_PORTAL_ONLY_ONE, // 当前版本只允许创建一个Portal用户，请调整版本重试。
    USER_CANCELLED, // 用户取消
    TASK_CANCELLING, // 正在取消
    QUERY_TASK_ERROR, // 查询任务异常
    QUERY_TASK_UNAUTHORIZED, // 无法查询未授权的任务
    EXPIRED_DESTROYED, // 应用已过期，账号被销毁
    CLUSTER_START_NODE, // 正在启动集群环境节点
    CLUSTER_STOP_NODE, // 正在停止集群环境节点
    DELETE_NODE, // 正在删除集群环境节点
    UNKNOWN, // 未知
    USER_OPERATE_INFO, // 用户[%1]执行了操作[%2],申请编号为[%3]
    CLUSTER_THRESHOLD, // 集群环境[%1]配置了阀值规则
    CLUSTER_DYNAMIC_STRETCHING, // 集群环境[%1]配置了动态伸缩规则
    APPLICATION, // 应用
    GIS_NODE, // 集群环境节点
    IP_CONFIG, // IP池
    TEMPLATE, // GIS组件HA/LB
    TEMPLATE_SPEC, // GIS组件HA/LB规格
    VIRTUALIZATION_SETTING, // 虚拟化设置
    ZABBIX_MONITOR, // zabbix监控
    TASK, // 云资源任务
    PASSWORD, // 用户密码
    OPERATE_ADD, // 新建
    OPERATE_CREATE, // 创建
    OPERATE_UPDATE, // 修改
    OPERATE_DELETE, // 删除
    OPERATE_COMMIT, // 提交
    OPERATE_REVOKE, // 撤销
    OPERATE_REJECT, // 审核失败
    OPERATE_ACCEPT, // 审核成功
    OPERATE_PAUSE, // 暂停
    OPERATE_RESUME, // 恢复
    OPERATE_START, // 启动
    OPERATE_STOP, // 停止
    OPERATE_RESTART, // 重启
    OPERATE_ENABLE, // 可用
    OPERATE_DISABLE, // 不可用
    OPERATE_CANCEL, // 取消
    OPERATE_RETRY, // 重试
    OPERATE_REMOVE, // 删除节点
    ZABBIX_SERVER_IP_IS_NULL, // Zabbix外部地址为空，请填写Zabbix外部地址并进行Zabbix配置
    // 审批时间轴
    APPLICATION_TIMELINE_CREATED_AND_COMMITTED, // 管理员[%1]创建并提交了申请，申请时间为[%2]
    APPLICATION_TIMELINE_COMMITTED, // 管理员[%1]提交了申请，申请时间为[%2]
    APPLICATION_TIMELINE_REJECTED, // 系统运维员[%1]审核失败，审核时间为[%2]
    APPLICATION_TIMELINE_ACCEPTED, // 系统运维员[%1]审核通过，审核时间为[%2]
    APPLICATION_TIMELINE_UPDATED, // 管理员[%1]修改了申请单，申请时间为[%2]
    APPLICATION_TIMELINE_REVOKED, // 管理员[%1]撤销了申请，撤销时间为[%2]
    // 任务监控
    TASK_TIMELINE_CREATED, // 创建任务
    UPDATE_CLUSTER_TASK_TIMELINE_STAET_VM, // 开启虚拟机0
    UPDATE_SERVER_TASK_TIMELINE_CHECK_IP, // 检查IP
    UPDATE_SERVER_TASK_TIMELINE_IP_UNREACHABLE, // IP不可达
    TIMELINE_CHECK_SSH, // 检查SSH
    TIMELINE_SSH_UNREACHABLE, // SSH端口不可达
    UPDATE_SERVER_TASK_TIMELINE_UPDATE_SETTING, // 设置虚拟机[%1]附加信息,
                                                // OS[%2],CPU[%3],内存[%4G]
    UPDATE_SERVER_TASK_TIMELINE_DIR_ABSENT, // Expected object :[%1] absent
    UPDATE_SERVER_TASK_TIMELINE_STOP, // 停止[%1]虚拟机
    UPDATE_SERVER_TASK_TIMELINE_START, // 开启[%1]虚拟机
    TIMELINE_SET_PASSWORD, // 设置密码
    TIMELINE_SET_ZABBIX, // 设置Zabbix
    ENVIRONMENT_DOES_NOT_EXIST, // 环境不存在
    UPGRADE_DATA_FAILED, // 数据迁移失败
    NO_AVAILABLE_GPU, // 没有可用的GPU
    NO_PERMISSION_OR_ENVIRONMENT_DOES_NOT_EXIST, // 您无权查看或环境不存在
    NGINX_INFO_ERROR, // 获取负载均衡信息错误
    CONFIGURE_NGINX_ERROR, // 配置负载均衡失败
    DELETE_NGINX__CONFIG_ERROR, // 删除负载均衡配置失败
    UPDATE_NGINX_ERROR, // 更新负载均衡配置失败
    ADDRESS_EXISTS, // 该地址已经存在
    NGINX_GROUP_EXISTS, // 组别已经存在
    IMPORT_NGINX_ERROR, // 导入负载均衡配置失败
    NO_AUTHORITY, // 没有该模块操作权限
    NO_EXIST, // 该模块不存在
    CREATE_TEMPLATE_FAILED, // 模板创建失败
    DELETE_USER_TIP, // 至少保留一个管理员,不能删除所有管理员
    ADMINISTRATOR_DO_NOT_DELETE, // 管理员不能删除自己
    APPLICATION_NOT_SUPPORT_OPERATION, // 当前审批不支持进行[%1]操作
    TASK_NOT_SUPPORT_OPERATION, // 当前任务监控不支持进行[%1]操作
    DO_NOT_DELETE_BUILTIN, // 内置用户不允许删除
    ENVIRONMENT_NOT_SUPPORT_OPERATION, // 当前环境不支持进行[%1]操作
    CURRENT_ENVIRONMENT_NOT_SUPPORT_OPERATION, // 当前环境不支持进行[%1]操作
    CLUSTER_NOT_SUPPORT_OPERATION, // 当前集群环境不支持进行[%1]操作
    TASK_STATUS_UNUSUAL, // 当前任务虚拟机[%1]状态异常
    TASK_COMPLETED, // 已完成，无法进行该操作
    TASK_CANCELLED, // 已取消，无法进行该操作
    TASK_FAILED, // 任务失败
    NODE_JOIN_LOAD_BALANCER, // 由于节点已加入负载均衡，该操作无效
    TASK_TIMELINE_RETRY, // 开始重试
    VM_EXIST, // 已创建，再次重试创建将获取已有的虚拟机信息
    BUILD_CLUSTER, // 正在创建[%1]集群环境节点
    CONFIGURING_CLUSTER_PARENT, // 正在配置高可用环境的[%1]服务作为父节点
    CONFIGURING_CLUSTER_PARENT_ERROR, // 配置高可用环境的[%1]服务作为父节点失败
    CONFIGURING_CLUSTER_CHILD, // 正在配置高可用环境的[%1]服务作为子节点
    CONFIGURING_CLUSTER_CHILD_ERROR, // 配置高可用环境的[%1]服务作为子节点失败
    DISSOLVE_CLUSTER, // 当前状态不支持非停机状态进行解散
    TIMELINE_CONFIGURE_CLUSTER, // 配置集群环境
    NO_DAEMON_PROCESS_FOUND, // 未开启守护进程，无法控制应用开关机
    ZABBIX_SERVICE_RUNNING, // zabbix数据采集:正常
    ZABBIX_SERVICE_STOPPED, // zabbix数据采集:异常
    GIS_ENVIRONMENT_SUMMARY_DAY, // 您有[%1]个正在运行的环境异常，请及时处理
    GIS_ENVIRONMENT_SUMMARY_WEEK, // [%1]至[%2]
    GIS_ENVIRONMENT_SUMMARY_MONTH, // [%1]月
    GIS_ENVIRONMENT_SUMMARY_YEAR, // [%1]年
    GIS_ENVIRONMENT_SUMMARY, // 本[%1]环境稳定率为[%2]， 发生故障[%3]次， 故障影响时长[%4]， 流失用户[%5]
    GIS_ENVIRONMENT_NO_AUTHORIZATION, // 该操作已取消，没有操作权限
    GIS_ENVIRONMENT_AUTHORIZATION_UNAVAILABLE, // 该操作已取消，无可用对象
    RESIZE_NODESTATUS_STOPPED, // 节点已停止，无法修改配置
    TEMPLATE_NOT_EXIST, // 模板[%1]不存在
    RESIZE_NODESTATUS_RESIZING, // 节点正在修改配置
    VIRTUALIZATION_SETTING_WRONG, // 配置内存、vCPU或GPU虚拟机失败
    UPGRADE_DATA_TIP, // 为避免数据丢失，建议维护结束后确认修改，将会对[%1]进行数据备份
    INCREMENT_VM, // 新增虚拟机
    DECREMENT_VM, // 减少虚拟机
    START_VM, // 开机虚拟机
    STOP_VM, // 关机虚拟机
    ADD_UUIDS, // 加入池中
    REMOVE_UUIDS, // 移出池组
    ADD_REALTIME_PERFORMANCE_DATA, // 获取云资源实时性能数据
    QUERY_REALTIME_PERFORMANCE_DATA, // 查询云资源实时性能数据
    QUERY_REALTIME_PERFORMANCE_DATA_FAIL;// 接口超时

}
