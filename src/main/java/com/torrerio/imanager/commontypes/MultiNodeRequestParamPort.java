/*
 * Port settings for a service in a multi-node creation request: an isReference flag, a
 * referenceKey, and exposed and container ports kept as strings.
 */
package com.torrerio.imanager.commontypes;

/**
 * 多主机创建应用集请求参数对象 --- 端口属性
 * 
 */
public class MultiNodeRequestParamPort {
	
	private boolean isReference;
	private String referenceKey;
	private String exposePort;	
	private String containerPort;
	
	/**
	 * Under JavaBeans naming this accessor pair forms a property named reference, not isReference.
	 */
	public boolean isReference() {
		return isReference;
	}
	public void setReference(boolean isReference) {
		this.isReference = isReference;
	}
	public String getReferenceKey() {
		return referenceKey;
	}
	public void setReferenceKey(String referenceKey) {
		this.referenceKey = referenceKey;
	}
	public String getExposePort() {
		return exposePort;
	}
	public void setExposePort(String exposePort) {
		this.exposePort = exposePort;
	}
	public String getContainerPort() {
		return containerPort;
	}
	public void setContainerPort(String containerPort) {
		this.containerPort = containerPort;
	}
	
}
