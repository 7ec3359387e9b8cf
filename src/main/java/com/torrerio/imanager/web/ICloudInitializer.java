/*
 * Spring XML application context that configures itself just before each refresh from the servlet
 * context and injected collaborators. refresh() runs init(), which picks the webapp and config
 * directories, builds a map of named objects and placeholder properties, and collects the XML
 * config locations. configureContext() then installs a placeholder configurer and a post-processor
 * that registers the map entries as singletons, so the XML beans can reference them by name. All
 * setters, in particular setServletContext and setZabbixConfig, must be called before refresh().
 */
package com.torrerio.imanager.web;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrerio.imanager.commontypes.ElasticSearchSetting;
import com.torrerio.imanager.commontypes.ZabbixConfig;
import com.torrerio.imanager.commontypes.ZabbixProxyConfig;
import com.torrerio.imanager.components.OperationControlMisComponent;
import com.torrerio.imanager.components.ServiceComponent;
import com.torrerio.imanager.dao.AppNodeDao;
import com.torrerio.imanager.dao.ApplicationDao;
import com.torrerio.imanager.dao.GroupDao;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.Ordered;

public class ICloudInitializer extends FileSystemXmlApplicationContext {

	private ServletContext servletContext;
	private ComboPooledDataSource dataSource;
	private ServiceComponent serviceComponent;
	private AppNodeDao appNodeDao;
	private GroupDao gisGroupDao;
	private ZabbixConfig zabbixConfig;
	private ApplicationDao appDao;
	private ElasticSearchSetting elasticSearchSetting;
	private ZabbixProxyConfig zabbixProxyConfig;
	private OperationControlMisComponent operationControlMisComponent;

	public void setOperationControlMisComponent(OperationControlMisComponent operationControlMisComponent) {
		this.operationControlMisComponent = operationControlMisComponent;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setDataSource(ComboPooledDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setServiceComponent(ServiceComponent serviceComponent) {
		this.serviceComponent = serviceComponent;
	}

	public void setAppNodeDao(AppNodeDao appNodeDao) {
		this.appNodeDao = appNodeDao;
	}

	public void setGisGroupDao(GroupDao gisGroupDao) {
		this.gisGroupDao = gisGroupDao;
	}

	public void setZabbixConfig(ZabbixConfig zabbixConfig) {
		this.zabbixConfig = zabbixConfig;
	}

	public void setAppDao(ApplicationDao appDao) {
		this.appDao = appDao;
	}

	public void setElasticSearchSetting(ElasticSearchSetting elasticSearchSetting) {
		this.elasticSearchSetting = elasticSearchSetting;
	}

	public void setZabbixProxyConfig(ZabbixProxyConfig zabbixProxyConfig) {
		this.zabbixProxyConfig = zabbixProxyConfig;
	}

	@Override
	public void refresh() throws BeansException, IllegalStateException {
		try {
			// init must precede super.refresh(), which reads the config locations and
			// post-processors it sets; its IOException is wrapped because refresh() cannot throw
			// it.
			this.init();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.refresh();
	}

	public void init() throws IOException {
		// 初始化容器的配置和基本类加载器
		this.setClassLoader(Thread.currentThread().getContextClassLoader());

		File webappHome = new File(servletContext.getRealPath("./")).getCanonicalFile();
		File defaultConfigDir = new File(webappHome, "WEB-INF");
		String configDirPath = System.getenv("IMANAGER_CONFIG");
		// The IMANAGER_CONFIG environment variable overrides the WEB-INF default when it is
		// non-empty.
		File configDir = StringUtils.isEmpty(configDirPath) ? defaultConfigDir
				: new File(configDirPath).getCanonicalFile();
		// Publishes the chosen directory to the servlet context under "cloudmgnConfigLocation".
		servletContext.setInitParameter("cloudmgnConfigLocation", configDir.getCanonicalPath());

		Map<String, Object> beans = Maps.newHashMap();
		beans.put("servletContext", servletContext);
		// The data source is exposed under the name "dataSource_upgrading", not under its field
		// name.
		beans.put("dataSource_upgrading", dataSource);
		beans.put("serviceComponent", serviceComponent);
		beans.put("appNodeDao", appNodeDao);
		beans.put("appDao", appDao);
		beans.put("gisGroupDao", gisGroupDao);
		beans.put("elasticSearchSetting", elasticSearchSetting);
		beans.put("zabbixProxyConfig", zabbixProxyConfig);
		beans.put("operationControlMisComponent", operationControlMisComponent);

		// The injected ZabbixConfig is copied field by field into the icloud ZabbixConfig type,
		// and that copy is what gets registered as "zabbixConfig".
		com.torrerio.icloud.commontypes.ZabbixConfig zabbix = new com.torrerio.icloud.commontypes.ZabbixConfig();
		zabbix.setServerUri(this.zabbixConfig.getServerUri());
		zabbix.setUserName(this.zabbixConfig.getUserName());
		zabbix.setPassword(this.zabbixConfig.getPassword());
		beans.put("zabbixConfig", zabbix);

		Properties props = new Properties();// 用于属性占位符的替换属性
		props.put("webappHome", webappHome.getCanonicalPath());
		props.put("configDir", configDir.getCanonicalPath());

		File configFile = new File(configDir, "icloud.properties").getCanonicalFile();
		// A missing icloud.properties fails startup with an IllegalStateException carrying its
		// path.
		Preconditions.checkState(configFile.exists(), "config file %s does not exist.", configFile.getPath());
		props.put("config_file", configFile.getPath());

		String hibernateConfig = servletContext.getRealPath("WEB-INF/icloud-config/icloudBean.xml");
		// The main bean file comes first, followed by every .xml file in WEB-INF/attach.
		String[] configLocations = appendAttachConfigs(new String[] { "file:" + hibernateConfig },
				new File(webappHome, "WEB-INF/attach"));

		configureContext(beans.entrySet(), props, configLocations);
	}

	private void configureContext(final Set<Map.Entry<String, Object>> beans, Properties props, String[] configLocations) throws IOException {

		this.setConfigLocations(configLocations);
		PropertyPlaceholderConfigurer ppc = new PropertyPlaceholderConfigurer();
		ppc.setProperties(props);
		// Unresolved ${...} placeholders are left as written; with system properties never
		// consulted, only webappHome, configDir and config_file are substituted, ahead of other
		// ordered post-processors.
		ppc.setIgnoreUnresolvablePlaceholders(true);
		ppc.setOrder(Ordered.HIGHEST_PRECEDENCE);
		ppc.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_NEVER);
		this.addBeanFactoryPostProcessor(ppc);
		// Registering the objects in a post-processor puts them into the factory before any XML
		// bean is created.
		this.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFacotry) throws BeansException {
				for (Map.Entry<String, Object> bean : beans) {
					beanFacotry.registerSingleton(bean.getKey(), bean.getValue());
				}
			}
		});
	}

	private String[] appendAttachConfigs(String[] configLocations, File attachConfigPath) throws IOException {
		// listFiles gives null for a missing directory, which isEmpty treats like an empty result,
		// so the input array is returned unchanged; the order of attached files is whatever the
		// file system lists.
		File[] attachConfigs = attachConfigPath.listFiles((java.io.FileFilter) FileFilterUtils.suffixFileFilter(".xml"));
		if (ArrayUtils.isEmpty(attachConfigs)) {
			return configLocations;
		} else {
			String[] result = new String[attachConfigs.length + configLocations.length];
			System.arraycopy(configLocations, 0, result, 0, configLocations.length);
			// Attached files fill the slots after the existing locations: with one base location
			// and two attach files, result has length 3 and the files land at indexes 1 and 2.
			for (int i = 0, length = configLocations.length; i < attachConfigs.length; i++, length++) {
				result[length] = "file:" + attachConfigs[i].getCanonicalPath();
			}
			return result;
		}
	}

}
