/*
 * Registers a configured list of MyBatis mapper classes with an existing SqlSessionFactory's
 * Configuration when add() is called. Both the factory and the mapper list must be set before add
 * runs.
 */
package com.torrerio.imanager.mybatis;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

public class AddMapperToSqlSessionFactory {
	private SqlSessionFactory sqlSessionFactory;
	/**
	 * Starts empty, so calling add without setMappers registers nothing.
	 */
	private List<Class<?>> mappers = Collections.emptyList();

	public void setSqlSessionFactory(SqlSessionFactory value) {
		sqlSessionFactory = value;
	}

	public void add() {
		Configuration configuration = sqlSessionFactory.getConfiguration();
		for (Class<?> c : mappers) {
			configuration.addMapper(c);
		}
	}
	
	public void setMappers(List<Class<?>> value) {
		// Copies the given list, so later changes to the caller's list do not affect add.
		mappers = Lists.newLinkedList(value);
	}
}
