/*
 * Holds a JSON-RPC reply: the version string, the numeric id and a result of type T. It has only
 * getters and setters. equals requires the same runtime class and equal result, jsonrpc and id,
 * with the result compared through its own equals.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixResponse<T> {

	private String jsonrpc;
	/**
	 * A primitive int, so an unset id reads as 0 rather than null, unlike the Integer id in
	 * ZabbixRequest.
	 */
	private int id;
	private T result;

	public T getResult() {
		return this.result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public String getJsonrpc() {
		return jsonrpc;
	}

	public void setJsonrpc(String jsonrpc) {
		this.jsonrpc = jsonrpc;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		ZabbixResponse<?> response = (ZabbixResponse<?>) obj;
		return new EqualsBuilder().append(result, response.result).append(jsonrpc, response.jsonrpc)
				.append(id, response.id).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(result).append(jsonrpc).append(id).hashCode();
	}

}
