/*
 * Bean model of one service entry of a compose file. Each private camelCase field has accessors
 * named after the snake_case compose key, such as getCap_add, so an accessor-based JSON or YAML
 * mapper reads and writes keys like cap_add. Fields typed Object or List<Object> hold options that
 * compose accepts in more than one form, keeping whatever the parser built. Boolean fields are
 * wrappers, so they stay null when the key is absent, which separates unset from false. The nested
 * deploy section maps to DockerComposeServiceDeploy.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;
import java.util.Map;

public class DockerComposeService {
	/**
	 * Either a context path string or a map with context, dockerfile and args, so it stays an
	 * Object.
	 */
	private Object build;
	private List<String> capAdd;
	private List<String> capDrop;
	private String cgroupParent;
	/**
	 * Command may be a single string or a list of arguments; the Object keeps either form.
	 */
	private Object command;
	/**
	 * Entries may be short strings naming a config or maps with source and target, hence
	 * List<Object>.
	 */
	private List<Object> configs;
	private String containerName;
	private Map<String, Object> credentialSpec;
	/**
	 * A list of service names or a map of names to start conditions.
	 */
	private Object dependsOn;
	private DockerComposeServiceDeploy deploy;
	private List<String> devices;
	/**
	 * dns and dns_search each take one string or a list of strings.
	 */
	private Object dns;
	private Object dnsSearch;
	private String domainname;
	/**
	 * Like command, a string or a list.
	 */
	private Object entrypoint;
	/**
	 * One file path or a list of paths.
	 */
	private Object envFile;
	/**
	 * Either a map of names to values or a list of NAME=value strings; the mapper supplies one or
	 * the other.
	 */
	private Object environment;
	private List<String> expose;
	private List<String> externalLinks;
	/**
	 * A list of host:ip strings or a map of host to ip.
	 */
	private Object extraHosts;
	/**
	 * Kept as a raw map of test, interval and related keys, with no dedicated type.
	 */
	private Map<String, Object> healthcheck;
	private String hostname;
	private String image;
	private Boolean init;
	private String ipc;
	private String isolation;
	/**
	 * A map or a list of key=value strings.
	 */
	private Object labels;
	private List<String> links;
	private Map<String, Object> logging;
	private String macAddress;
	private String networkMode;
	/**
	 * A list of network names or a map from name to per-network options.
	 */
	private Object networks;
	private String pid;
	/**
	 * Typed as strings, so each entry is expected in short text form.
	 */
	private List<String> ports;
	private Boolean privileged;
	private Boolean readOnly;
	private String restart;
	private List<Object> secrets;
	private List<String> securityOpt;
	/**
	 * A size string such as 64m, stored unparsed.
	 */
	private String shmSize;
	private Boolean stdinOpen;
	/**
	 * A duration string such as 1m30s, kept as text with no parsing here.
	 */
	private String stopGracePeriod;
	private String stopSignal;
	/**
	 * A map or a list of key=value strings.
	 */
	private Object sysctls;
	/**
	 * One mount path or a list of paths.
	 */
	private Object tmpfs;
	private Boolean tty;
	/**
	 * Each limit may be a single number or a soft/hard map, so values are Object.
	 */
	private Map<String, Object> ulimits;
	private String user;
	private String usernsMode;
	/**
	 * Short string specs or long-form maps, hence List<Object>.
	 */
	private List<Object> volumes;
	private String workingDir;

	public Object getBuild() {
		return build;
	}

	public void setBuild(Object build) {
		this.build = build;
	}

	/**
	 * The underscore in the accessor name yields the property cap_add; renaming it to getCapAdd
	 * would change the key the mapper uses.
	 */
	public List<String> getCap_add() {
		return capAdd;
	}

	public void setCap_add(List<String> capAdd) {
		this.capAdd = capAdd;
	}

	public List<String> getCap_drop() {
		return capDrop;
	}

	public void setCap_drop(List<String> capDrop) {
		this.capDrop = capDrop;
	}

	public String getCgroup_parent() {
		return cgroupParent;
	}

	public void setCgroup_parent(String cgroupParent) {
		this.cgroupParent = cgroupParent;
	}

	public Object getCommand() {
		return command;
	}

	public void setCommand(Object command) {
		this.command = command;
	}

	public List<Object> getConfigs() {
		return configs;
	}

	public void setConfigs(List<Object> configs) {
		this.configs = configs;
	}

	public String getContainer_name() {
		return containerName;
	}

	public void setContainer_name(String containerName) {
		this.containerName = containerName;
	}

	public Map<String, Object> getCredential_spec() {
		return credentialSpec;
	}

	public void setCredential_spec(Map<String, Object> credentialSpec) {
		this.credentialSpec = credentialSpec;
	}

	/**
	 * The returned Object may be a List or a Map depending on the input form.
	 */
	public Object getDepends_on() {
		return dependsOn;
	}

	public void setDepends_on(Object dependsOn) {
		this.dependsOn = dependsOn;
	}

	/**
	 * Nested deploy block; stays null when the service has no deploy key.
	 */
	public DockerComposeServiceDeploy getDeploy() {
		return deploy;
	}

	public void setDeploy(DockerComposeServiceDeploy deploy) {
		this.deploy = deploy;
	}

	public List<String> getDevices() {
		return devices;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}

	public Object getDns() {
		return dns;
	}

	public void setDns(Object dns) {
		this.dns = dns;
	}

	public Object getDns_search() {
		return dnsSearch;
	}

	public void setDns_search(Object dnsSearch) {
		this.dnsSearch = dnsSearch;
	}

	public String getDomainname() {
		return domainname;
	}

	public void setDomainname(String domainname) {
		this.domainname = domainname;
	}

	public Object getEntrypoint() {
		return entrypoint;
	}

	public void setEntrypoint(Object entrypoint) {
		this.entrypoint = entrypoint;
	}

	public Object getEnv_file() {
		return envFile;
	}

	public void setEnv_file(Object envFile) {
		this.envFile = envFile;
	}

	public Object getEnvironment() {
		return environment;
	}

	public void setEnvironment(Object environment) {
		this.environment = environment;
	}

	public List<String> getExpose() {
		return expose;
	}

	public void setExpose(List<String> expose) {
		this.expose = expose;
	}

	public List<String> getExternal_links() {
		return externalLinks;
	}

	public void setExternal_links(List<String> externalLinks) {
		this.externalLinks = externalLinks;
	}

	public Object getExtra_hosts() {
		return extraHosts;
	}

	public void setExtra_hosts(Object extraHosts) {
		this.extraHosts = extraHosts;
	}

	public Map<String, Object> getHealthcheck() {
		return healthcheck;
	}

	public void setHealthcheck(Map<String, Object> healthcheck) {
		this.healthcheck = healthcheck;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Boolean getInit() {
		return init;
	}

	public void setInit(Boolean init) {
		this.init = init;
	}

	public String getIpc() {
		return ipc;
	}

	public void setIpc(String ipc) {
		this.ipc = ipc;
	}

	public String getIsolation() {
		return isolation;
	}

	public void setIsolation(String isolation) {
		this.isolation = isolation;
	}

	public Object getLabels() {
		return labels;
	}

	public void setLabels(Object labels) {
		this.labels = labels;
	}

	public List<String> getLinks() {
		return links;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}

	public Map<String, Object> getLogging() {
		return logging;
	}

	public void setLogging(Map<String, Object> logging) {
		this.logging = logging;
	}

	public String getMac_address() {
		return macAddress;
	}

	public void setMac_address(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getNetwork_mode() {
		return networkMode;
	}

	public void setNetwork_mode(String networkMode) {
		this.networkMode = networkMode;
	}

	public Object getNetworks() {
		return networks;
	}

	public void setNetworks(Object networks) {
		this.networks = networks;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public List<String> getPorts() {
		return ports;
	}

	public void setPorts(List<String> ports) {
		this.ports = ports;
	}

	public Boolean getPrivileged() {
		return privileged;
	}

	public void setPrivileged(Boolean privileged) {
		this.privileged = privileged;
	}

	public Boolean getRead_only() {
		return readOnly;
	}

	public void setRead_only(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getRestart() {
		return restart;
	}

	public void setRestart(String restart) {
		this.restart = restart;
	}

	public List<Object> getSecrets() {
		return secrets;
	}

	public void setSecrets(List<Object> secrets) {
		this.secrets = secrets;
	}

	public List<String> getSecurity_opt() {
		return securityOpt;
	}

	public void setSecurity_opt(List<String> securityOpt) {
		this.securityOpt = securityOpt;
	}

	public String getShm_size() {
		return shmSize;
	}

	public void setShm_size(String shmSize) {
		this.shmSize = shmSize;
	}

	public Boolean getStdin_open() {
		return stdinOpen;
	}

	public void setStdin_open(Boolean stdinOpen) {
		this.stdinOpen = stdinOpen;
	}

	public String getStop_grace_period() {
		return stopGracePeriod;
	}

	public void setStop_grace_period(String stopGracePeriod) {
		this.stopGracePeriod = stopGracePeriod;
	}

	public String getStop_signal() {
		return stopSignal;
	}

	public void setStop_signal(String stopSignal) {
		this.stopSignal = stopSignal;
	}

	public Object getSysctls() {
		return sysctls;
	}

	public void setSysctls(Object sysctls) {
		this.sysctls = sysctls;
	}

	public Object getTmpfs() {
		return tmpfs;
	}

	public void setTmpfs(Object tmpfs) {
		this.tmpfs = tmpfs;
	}

	public Boolean getTty() {
		return tty;
	}

	public void setTty(Boolean tty) {
		this.tty = tty;
	}

	public Map<String, Object> getUlimits() {
		return ulimits;
	}

	public void setUlimits(Map<String, Object> ulimits) {
		this.ulimits = ulimits;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserns_mode() {
		return usernsMode;
	}

	public void setUserns_mode(String usernsMode) {
		this.usernsMode = usernsMode;
	}

	public List<Object> getVolumes() {
		return volumes;
	}

	public void setVolumes(List<Object> volumes) {
		this.volumes = volumes;
	}

	public String getWorking_dir() {
		return workingDir;
	}

	public void setWorking_dir(String workingDir) {
		this.workingDir = workingDir;
	}
}
