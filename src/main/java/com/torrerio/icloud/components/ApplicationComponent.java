/*
 * Declares the operations on resource applications. Four queryApplications variants return a Page,
 * selected by a full request, by a filter alone, by user name, or by the id of a department
 * manager. There is also a lookup by id and a lookup of the resources required by a set of ids.
 * Create and update report success as a boolean. Revoke, commit, delete, reject and accept act on
 * many applications at once and return a BatchOperationResult; reject and accept take a settings
 * object instead of an id array.
 */
package com.torrerio.icloud.components;

import com.torrerio.icloud.commontypes.AcceptSetting;
import com.torrerio.icloud.commontypes.ApplicationInfo;
import com.torrerio.icloud.commontypes.BatchOperationResult;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryApplicationsFilter;
import com.torrerio.icloud.commontypes.QueryApplicationsRequest;
import com.torrerio.icloud.commontypes.RejectSetting;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.UserId;

import java.util.List;

public interface ApplicationComponent {

	Page<ApplicationInfo> queryApplications(QueryApplicationsRequest request);

	Page<ApplicationInfo> queryApplications(QueryApplicationsFilter filter);

	Page<ApplicationInfo> queryApplicationsByUserName(String userName, QueryApplicationsFilter filter);

	Page<ApplicationInfo> queryApplicationsByDepartmentManagerId(UserId userId, QueryApplicationsFilter filter);

	ApplicationInfo getApplicationById(String applicationId);

	List<ResourceRequired> getResourceRequireds(String[] applicationIds);

	boolean createApplication(ApplicationInfo applicationInfo);

	boolean updateApplication(String applicationId, ApplicationInfo applicationInfo);

	BatchOperationResult revoke(String[] applicationIds);

	BatchOperationResult commit(String[] applicationIds);

	BatchOperationResult delete(String[] applicationIds);

	BatchOperationResult reject(RejectSetting rejectSetting);

	BatchOperationResult accept(AcceptSetting acceptSetting);
}
