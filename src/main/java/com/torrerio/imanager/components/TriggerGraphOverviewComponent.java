/*
 * Stores trigger overview elements tied to an app and a user, reads them all or per manager id,
 * and drops them when apps are removed.
 */
package com.torrerio.imanager.components;

import com.torrerio.imanager.commontypes.TriggerOverviewElement;

public interface TriggerGraphOverviewComponent {

    //获取所有用户的告警信息
    TriggerOverviewElement[] getAllElements();

    //获取当前用户的告警信息
    TriggerOverviewElement[] getElementsByUserId(long managerId);

    void insert(String id, long appId, long userId, TriggerOverviewElement.TriggerType type);

    void appRemoved(long[] appIds);
}
