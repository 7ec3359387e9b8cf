/*
 * Base class for JSON-RPC requests: it carries a version, method, auth, id and a params payload of
 * type T that subclasses create and fill through paramEntry. The fluent setters return this, so
 * calls chain, as in new ZabbixMapRequest().method(...).paramEntry(...). Without those calls the
 * version stays "2.0" and the id stays 1. Equality requires the same runtime class and equal
 * values for all five fields.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * zabbix 协议请求的抽象类
 */
public abstract class ZabbixRequest<T> {

	private String jsonrpc = "2.0";

	private String method;

	private ZabbixAuthentication auth;

	private Integer id = 1;

	/**
	 * Left null here; each subclass must assign it, as ZabbixMapRequest does in its constructor.
	 */
	protected T params;

	public ZabbixRequest<T> version(String jsonrpc) {
		this.jsonrpc = jsonrpc;
		return this;
	}

	public ZabbixRequest<T> method(String method) {
		this.method = method;
		return this;
	}

	public ZabbixRequest<T> auth(ZabbixAuthentication auth) {
		this.auth = auth;
		return this;
	}

	public ZabbixRequest<T> id(Integer id) {
		this.id = id;
		return this;
	}

	public String getJsonrpc() {
		return jsonrpc;
	}

	public String getMethod() {
		return method;
	}

	public ZabbixAuthentication getAuth() {
		return auth;
	}

	public Integer getId() {
		return id;
	}

	public T getParams() {
		return this.params;
	}

	/**
	 * 添加属性值
	 * 
	 * @param key
	 * @param value
	 */
	public abstract ZabbixRequest<T> paramEntry(String key, Object value);

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixRequest<?> request = (ZabbixRequest<?>) obj;
		return new EqualsBuilder().append(jsonrpc, request.jsonrpc).append(method, request.method)
				.append(auth, request.auth).append(id, request.id).append(params, request.params).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(jsonrpc).append(method).append(auth).append(id).append(params).hashCode();
	}

}
