/*
 * Concurrent hash map typed as Serializable, adding only a fixed serialization version and a
 * no-arg constructor.
 */
package com.torrerio.icloud.util.serializable;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class SMap<K, V> extends ConcurrentHashMap<K, V> implements Serializable {

	private static final long serialVersionUID = 4162580531637521740L;

	public SMap() {
		super();
	}
}
