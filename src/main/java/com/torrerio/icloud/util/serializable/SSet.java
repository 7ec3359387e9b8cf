/*
 * Set whose every operation delegates to a set backed by a ConcurrentHashMap, so it takes
 * concurrent updates and its iterators never throw ConcurrentModificationException.
 */
package com.torrerio.icloud.util.serializable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SSet<E> extends AbstractSet<E> implements Serializable {

	private static final long serialVersionUID = -2361527394520648319L;

	/**
	 * The backing map's keys reject null, so adding, removing or checking null throws
	 * NullPointerException.
	 */
	private final Set<E> elements = Collections.newSetFromMap(new ConcurrentHashMap<E, Boolean>());

	public SSet() {
		super();
	}

	@Override
	public boolean add(E e) {
		return elements.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return elements.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public void clear() {
		elements.clear();
	}
}
