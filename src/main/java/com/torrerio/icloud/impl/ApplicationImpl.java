/*
 * Runs each application operation as one MyBatis statement in the ICloudApplication namespace on
 * the injected SqlSession. Status changes (commit, revoke, reject, accept, updateStatus) all go
 * through move. move hands the ids, a from list of statuses, the target status and a reject reason
 * to one update statement, and reports true when any row changed. Queries build their parameters
 * with page and turn the rows into a Page with select. Methods that take ids turn away empty or
 * blank ones before any statement runs, returning false, an empty result or nothing.
 */
package com.torrerio.icloud.impl;

import com.torrerio.icloud.api.Application;
import com.torrerio.icloud.commontypes.ApplicationInfo;
import com.torrerio.icloud.commontypes.CheckStatus;
import com.torrerio.icloud.commontypes.Page;
import com.torrerio.icloud.commontypes.QueryApplicationsFilter;
import com.torrerio.icloud.commontypes.QueryApplicationsRequest;
import com.torrerio.icloud.commontypes.QueryRequest;
import com.torrerio.icloud.commontypes.RejectSetting;
import com.torrerio.icloud.impl.dao.ParamMapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * The users' applications for resources (table resource_applications). A new application waits for review
 * (PENDINGREVIEW); revoked it is UNCOMMITTED, reviewed REJECTED or COMPLETED. Only an application that is neither
 * waiting for review nor accepted (UNCOMMITTED, REJECTED, FAILED) can be changed or committed again.
 */
public class ApplicationImpl implements Application {

	/**
	 * updateApplication and commitApplication pass this list as from; revoke, reject and accept
	 * pass UNDER_REVIEW, and updateStatus passes no list at all.
	 */
	private static final List<CheckStatus> CHANGEABLE = Arrays.asList(CheckStatus.UNCOMMITTED, CheckStatus.REJECTED,
			CheckStatus.FAILED);
	private static final List<CheckStatus> UNDER_REVIEW = Arrays.asList(CheckStatus.PENDINGREVIEW);

	/**
	 * Must be set before use, because past their argument checks the methods call it without a
	 * null check.
	 */
	private SqlSession sqlSession;

	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}

	@Override
	public boolean addApplication(ApplicationInfo applicationInfo) {
		// The caller's object is changed in place: any status, transaction id or reject reason it
		// carried is replaced before the insert. applicationInfo must not be null, and true means
		// exactly one row was inserted.
		applicationInfo.checkStatus = CheckStatus.PENDINGREVIEW;
		applicationInfo.transactionId = null;
		applicationInfo.rejectReason = null;
		return sqlSession.insert("ICloudApplication.insertApplication", applicationInfo) == 1;
	}

	@Override
	public boolean updateApplication(String applicationId, ApplicationInfo applicationInfo) {
		// A blank id or a missing application returns false before any statement runs.
		if (StringUtils.isBlank(applicationId) || applicationInfo == null) {
			return false;
		}
		// True when at least one row was updated; the CHANGEABLE from list goes along with the id
		// and the new content.
		return sqlSession.update("ICloudApplication.updateApplication", ParamMapBuilder.create()
				.put("id", applicationId).put("application", applicationInfo).put("from", CHANGEABLE).map()) > 0;
	}

	@Override
	public Page<ApplicationInfo> getApplications(QueryApplicationsRequest request) {
		// A null request, or a user name that is blank after trimming, passes a null userName.
		String userName = request == null ? null : StringUtils.trimToNull(request.userName);
		QueryRequest filter = request == null ? null : request.filter;
		// With no filter, page sends pageSize 0, so select counts the returned rows itself instead
		// of running the count statement.
		Map<String, Object> params = page(ParamMapBuilder.create().put("userName", userName), filter);
		return select("ICloudApplication.selectApplications", "ICloudApplication.countApplications", params);
	}

	@Override
	public Page<ApplicationInfo> getApplicationByDepartmentIds(List<Integer> departmentIds,
			QueryApplicationsFilter filter) {
		// There is nothing to select without department ids, so an empty page is returned without
		// a query.
		if (departmentIds == null || departmentIds.isEmpty()) {
			return Page.empty();
		}
		// The QueryApplicationsFilter is accepted where page takes a QueryRequest, so its pageSize
		// and currentPage are the ones sent.
		Map<String, Object> params = page(ParamMapBuilder.create().put("departmentIds", departmentIds), filter);
		return select("ICloudApplication.selectApplicationsOfDepartments",
				"ICloudApplication.countApplicationsOfDepartments", params);
	}

	@Override
	public List<ApplicationInfo> getApplicationsByIds(String[] applicationIds) {
		// Returns a new mutable list rather than querying with no ids.
		if (ArrayUtils.isEmpty(applicationIds)) {
			return new ArrayList<ApplicationInfo>();
		}
		return sqlSession.selectList("ICloudApplication.selectApplicationsByIds", applicationIds);
	}

	@Override
	public boolean commitApplication(String[] applicationIds) {
		return move(applicationIds, CHANGEABLE, CheckStatus.PENDINGREVIEW, null);
	}

	@Override
	public boolean revoke(String[] applicationIds) {
		return move(applicationIds, UNDER_REVIEW, CheckStatus.UNCOMMITTED, null);
	}

	@Override
	public boolean delete(String[] applicationIds) {
		// Null or empty ids give false; otherwise the result is true when any row was deleted.
		if (ArrayUtils.isEmpty(applicationIds)) {
			return false;
		}
		return sqlSession.delete("ICloudApplication.deleteApplications", applicationIds) > 0;
	}

	@Override
	public boolean reject(RejectSetting rejectSetting) {
		// A null setting returns false, and a setting with no ids also gives false, through move.
		if (rejectSetting == null) {
			return false;
		}
		// Only this status change stores a reject reason; the other callers of move pass null.
		return move(rejectSetting.ids, UNDER_REVIEW, CheckStatus.REJECTED, rejectSetting.resaon);
	}

	/**
	 * Those still waiting for review are accepted; those whose nodes could not be asked for stay FAILED.
	 */
	@Override
	public boolean accept(String[] applicationIds) {
		return move(applicationIds, UNDER_REVIEW, CheckStatus.COMPLETED, null);
	}

	@Override
	public void updateStatus(String[] applicationIds, CheckStatus checkStatus) {
		// A null status is ignored, and the result of move is discarded, so the caller cannot tell
		// whether any row changed.
		if (checkStatus != null) {
			move(applicationIds, null, checkStatus, null);
		}
	}

	@Override
	public void updateTransactionId(String applicationId, String transactionId) {
		// A blank id is ignored; a null transactionId is passed through as it is.
		if (StringUtils.isNotBlank(applicationId)) {
			sqlSession.update("ICloudApplication.updateTransactionId", ParamMapBuilder.create()
					.put("id", applicationId).put("transactionId", transactionId).map());
		}
	}

	/**
	 * Null or empty ids return false without a statement; otherwise the result is true when at
	 * least one row changed. Example: of three ids where only one has a status in from, the call
	 * still returns true.
	 */
	private boolean move(String[] ids, List<CheckStatus> from, CheckStatus to, String rejectReason) {
		if (ArrayUtils.isEmpty(ids)) {
			return false;
		}
		return sqlSession.update("ICloudApplication.updateCheckStatus", ParamMapBuilder.create()
				.put("ids", ids).put("from", from).put("to", to).put("rejectReason", rejectReason).map()) > 0;
	}

	/**
	 * pageSize and currentPage are 0 when no filter is given; select reads pageSize back from the
	 * finished map.
	 */
	private static Map<String, Object> page(ParamMapBuilder params, QueryRequest filter) {
		return params.put("pageSize", filter == null ? 0 : filter.pageSize)
				.put("currentPage", filter == null ? 0 : filter.currentPage).map();
	}

	/**
	 * The list statement always runs; the count statement runs only when pageSize is positive, and
	 * a null count becomes 0. Otherwise the total is the size of the list: with pageSize 0 and 12
	 * rows returned, the total is 12.
	 */
	private Page<ApplicationInfo> select(String listStatement, String countStatement, Map<String, Object> params) {
		List<ApplicationInfo> applications = sqlSession.selectList(listStatement, params);
		Page<ApplicationInfo> page = new Page<ApplicationInfo>();
		page.setList(applications);
		// The pageSize put by page is unboxed from an Integer here, so every params map passed to
		// select must carry it.
		if (((Integer) params.get("pageSize")) > 0) {
			Integer total = sqlSession.selectOne(countStatement, params);
			page.setTotal(total != null ? total : 0);
		} else {
			page.setTotal(applications.size());
		}
		return page;
	}
}
