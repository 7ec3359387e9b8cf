/*
 * Records a data grant for a user. grantData rejects a blank application content, then inserts one
 * row with the user name, the content and the current time in milliseconds through the mapped
 * statement ICloudDataService.insertGrant, and checks that exactly one row was inserted. The
 * SqlSession must be set before the first call.
 */
package com.torrerio.icloud.impl;

import com.torrerio.common.base.MessageConveyor;
import com.torrerio.common.base.TypedPreconditions;
import com.torrerio.icloud.api.DataService;
import com.torrerio.icloud.impl.dao.ParamMapBuilder;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * Grants a user the data an accepted application asked for (table data_grants, kept as long as the user).
 */
public class DataServiceImpl implements DataService {

	private static final TypedPreconditions<ComponentsImplResource> preconditions =
			new TypedPreconditions<ComponentsImplResource>(
					new MessageConveyor<ComponentsImplResource>(ComponentsImplResource.class));

	private SqlSession sqlSession;

	public void setSqlSession(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}

	@Override
	public void grantData(String applyContent, String userName) {
		preconditions.check(StringUtils.isNotBlank(applyContent), ComponentsImplResource.PARAMETER_ILLEGAL,
				"applyContent");
		int granted = sqlSession.insert("ICloudDataService.insertGrant", ParamMapBuilder.create()
				.put("userName", userName).put("content", applyContent).put("grantTime", System.currentTimeMillis())
				.map());
		// An insert count other than one fails with the illegal-parameter key naming userName, not
		// applyContent.
		preconditions.check(granted == 1, ComponentsImplResource.PARAMETER_ILLEGAL, "userName");
	}
}
