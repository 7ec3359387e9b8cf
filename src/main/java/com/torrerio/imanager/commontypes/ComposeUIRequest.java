/*
 * Bean carrying the inputs of a compose request: identifiers, YAML text, environment text, project
 * and service names and a count; every accessor just reads or writes its field.
 */
package com.torrerio.imanager.commontypes;

public class ComposeUIRequest {
	private String id;
	private String name;
	private String yml;
	private String env;
	private String project;
	private String service;
	/**
	 * Primitive int, so an unset count reads as 0 rather than null.
	 */
	private int num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getYml() {
		return yml;
	}

	public void setYml(String yml) {
		this.yml = yml;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
