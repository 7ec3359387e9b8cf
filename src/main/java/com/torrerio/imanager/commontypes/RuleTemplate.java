/*
 * Holds the deployment template settings for one service as a mutable bean. These cover names, URL
 * and port templates, cluster, scaling and exposed-port switches, per-port URL templates and FTP
 * flags. Every field is read and written through plain getters and setters that do no checks, so
 * any reference field may be null. equals and hashCode both cover all eighteen fields, so two
 * templates match only when every flag, string and list matches. Lists are compared element by
 * element and in order.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 即服务器部署时模版的内容。
 */
public class RuleTemplate {

	private String serviceName;

	/**
	 * This is the single URL template string; the per-port variants are kept in urlsTemplate and
	 * are compared separately in equals.
	 */
	private String urlTemplate;

	private String portTemplate;

	// 是否集群-是：曝露物理机端口
	private boolean cluster = false;

	/**
	 * This is stored regardless of cluster, because setClusterInternalPort does not check that
	 * cluster is true.
	 */
	private String clusterInternalPort;

	/**
	 * scale and autoScale are independent booleans; nothing in this class ties autoScale to scale.
	 */
	private boolean scale = false;

	private boolean autoScale = false;

	// 是否使用标签指定曝露端口
	private boolean specifyExposedPort = false;

	/**
	 * Like clusterInternalPort, this is stored whether or not specifyExposedPort is true.
	 */
	private String specifyExposedPortLabelKey;

	// 为用途描述
	private String description;

	// 是否有多内部端口
	private boolean multiInternalPort = false;

	// RuleUrlTemplate.urlTemplate里% %内的部分即是内部端口
	private List<RuleUrlTemplate> urlsTemplate;

	// 同一某图集的子应用,在iCloud上应当显示为同一应用
	private String appSetBaseName;

	// update 服务时是否只更新镜像
	private boolean updateServiceImage;

	// 容器服务端口过滤.服务部署时所需要的端口允许多个,通过正则表达式过滤不需要的端口
	private List<String> containerPortFilter;
	// 是否支持FTP上传
	private boolean ftp = false;

	//是否展示ftp上传在前台界面是
	private boolean showFTP = false;

	/**
	 * These accessors sit above the field they read; targetServiceName is declared just below and
	 * starts as null.
	 */
	public String getTargetServiceName(){return targetServiceName;}

	public void setTargetServiceName(String targetServiceName) {this.targetServiceName = targetServiceName; }

	/**
	 * It is compared and hashed right after serviceName, so two templates that differ only here
	 * are unequal.
	 */
	private String targetServiceName;



	public boolean isShowFTP() {
		return showFTP;
	}

	public void setShowFTP(boolean showFTP) {
		this.showFTP = showFTP;
	}

	/**
	 * isFTP and setFTP read and write the ftp field, even though the accessor names spell it FTP.
	 */
	public boolean isFTP() {
		return ftp;
	}

	public void setFTP(boolean isFTP) {
		this.ftp = isFTP;
	}

	/**
	 * This returns the stored list itself, so entries a caller adds or removes through it change
	 * this template's equality and hash.
	 */
	public List<String> getContainerPortFilter() {
		return containerPortFilter;
	}

	public void setContainerPortFilter(List<String> containerPortFilter) {
		this.containerPortFilter = containerPortFilter;
	}

	public boolean isUpdateServiceImage() {
		return updateServiceImage;
	}

	public void setUpdateServiceImage(boolean isUpdateServiceImage) {
		this.updateServiceImage = isUpdateServiceImage;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public String getPortTemplate() {
		return portTemplate;
	}

	public void setPortTemplate(String portTemplate) {
		this.portTemplate = portTemplate;
	}

	public boolean isCluster() {
		return cluster;
	}

	public void setCluster(boolean isCluster) {
		this.cluster = isCluster;
	}

	public String getClusterInternalPort() {
		return clusterInternalPort;
	}

	public void setClusterInternalPort(String clusterInternalPort) {
		this.clusterInternalPort = clusterInternalPort;
	}

	public boolean isScale() {
		return scale;
	}

	public void setScale(boolean isScale) {
		this.scale = isScale;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(boolean isAutoScale) {
		this.autoScale = isAutoScale;
	}

	public boolean isSpecifyExposedPort() {
		return specifyExposedPort;
	}

	public void setSpecifyExposedPort(boolean isSpecifyExposedPort) {
		this.specifyExposedPort = isSpecifyExposedPort;
	}

	public String getSpecifyExposedPortLabelKey() {
		return specifyExposedPortLabelKey;
	}

	public void setSpecifyExposedPortLabelKey(String specifyExposedPortLabelKey) {
		this.specifyExposedPortLabelKey = specifyExposedPortLabelKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isMultiInternalPort() {
		return multiInternalPort;
	}

	public void setMultiInternalPort(boolean isMultiInternalPort) {
		this.multiInternalPort = isMultiInternalPort;
	}

	/**
	 * This returns the stored list itself, not a copy, so changes made through it alter this
	 * template's equality and hash.
	 */
	public List<RuleUrlTemplate> getUrlsTemplate() {
		return urlsTemplate;
	}

	public void setUrlsTemplate(List<RuleUrlTemplate> urlsTemplate) {
		this.urlsTemplate = urlsTemplate;
	}

	public String getAppSetBaseName() {
		return appSetBaseName;
	}

	public void setAppSetBaseName(String appSetBaseName) {
		this.appSetBaseName = appSetBaseName;
	}

	@Override
	public boolean equals(Object o) {
		// There is no identity shortcut: null, or any other runtime class including a subclass,
		// returns false before the cast.
		if (o == null || getClass() != o.getClass()) return false;

		RuleTemplate that = (RuleTemplate) o;

		// EqualsBuilder compares booleans by value and strings and lists with equals, counting two
		// nulls as equal. It skips the remaining pairs once one pair differs.
		return new EqualsBuilder()
				.append(ftp, that.ftp)
				.append(showFTP,that.showFTP)
				.append(serviceName, that.serviceName)
				.append(targetServiceName,that.targetServiceName)
				.append(containerPortFilter, that.containerPortFilter)
				.append(urlTemplate, that.urlTemplate)
				.append(portTemplate, that.portTemplate)
				.append(cluster, that.cluster)
				.append(clusterInternalPort, that.clusterInternalPort)
				.append(scale, that.scale)
				.append(autoScale, that.autoScale)
				.append(specifyExposedPort, that.specifyExposedPort)
				.append(specifyExposedPortLabelKey, that.specifyExposedPortLabelKey)
				.append(description, that.description)
				.append(multiInternalPort, that.multiInternalPort)
				.append(urlsTemplate, that.urlsTemplate)
				.append(updateServiceImage, that.updateServiceImage)
				.append(appSetBaseName, that.appSetBaseName)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// This uses the same eighteen fields as equals, so equal templates always give equal
		// hashes. Because every field feeds the hash, change a template only while it is not a key
		// in a hash-based collection.
		return new HashCodeBuilder()
				.append(ftp)
				.append(showFTP)
				.append(serviceName)
				.append(targetServiceName)
				.append(containerPortFilter)
				.append(urlTemplate)
				.append(portTemplate)
				.append(cluster)
				.append(clusterInternalPort)
				.append(scale)
				.append(autoScale)
				.append(specifyExposedPort)
				.append(specifyExposedPortLabelKey)
				.append(description)
				.append(multiInternalPort)
				.append(urlsTemplate)
				.append(updateServiceImage)
				.append(appSetBaseName)
				.hashCode();
	}
}
