/*
 * Hands out ids from an in-memory counter seeded from a stored value, and writes the next free
 * value back on each call so a restart resumes after the last id issued. setMapper must run before
 * next, since next uses the mapper.
 */
package com.torrerio.imanager.util;

import com.torrerio.imanager.dao.mapper.IdtableMapper;

import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Id生成器
 *
 *
 */
public final class IdGenerator {
	private static IdtableMapper idMapper;

	private static final AtomicLong sequence = new AtomicLong(1);

	public static void setMapper(IdtableMapper mapper) {
		idMapper = mapper;
		sequence.set(idMapper.getValue());
	}

	public static synchronized long next() {
		// Stored 100 returns 100 and stores 101; synchronized keeps the increment and the write
		// paired across threads.
		long id = sequence.getAndIncrement();
		idMapper.updateValue(id + 1);
		return id;
	}
}
