/*
 * Contract for application records: adding and updating records, paged queries by request or by
 * department ids, and lookups by id. It also covers batch operations on id arrays, namely commit,
 * revoke, delete and accept, and setting a check status or a transaction id.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.ApplicationInfo;
import com.torrerio.icloud.commontypes.CheckStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryApplicationsFilter;
import com.torrerio.icloud.commontypes.QueryApplicationsRequest;
import com.torrerio.icloud.commontypes.RejectSetting;

import java.util.List;

public interface Application {

	boolean addApplication(ApplicationInfo applicationInfo);

	boolean updateApplication(String applicationId, ApplicationInfo applicationInfo);

	Page<ApplicationInfo> getApplications(QueryApplicationsRequest request);

	Page<ApplicationInfo> getApplicationByDepartmentIds(List<Integer> departmentIds, QueryApplicationsFilter filter);

	List<ApplicationInfo> getApplicationsByIds(String[] applicationIds);

	boolean commitApplication(String[] applicationIds);

	boolean revoke(String[] applicationIds);

	boolean delete(String[] applicationIds);

	/**
	 * Rejection takes a RejectSetting rather than an id array, unlike the other batch operations.
	 */
	boolean reject(RejectSetting rejectSetting);

	boolean accept(String[] applicationIds);

	void updateStatus(String[] applicationIds, CheckStatus checkStatus);

	void updateTransactionId(String applicationId, String transactionId);
}
