/*
 * Bootstraps the web application when the servlet container starts. It configures log4j, then
 * builds a Spring XML context from WEB-INF/imanager.xml with the servlet context registered as a
 * bean and directory paths available as placeholders. If building that context fails for any
 * reason, a fallback context from WEB-INF/imanager-faild.xml is built instead and given the error
 * text and the exception as beans. The initializer also registers itself as a listener, so
 * whichever context was built is closed when the web application stops.
 */
package com.torrerio.imanager.web;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.isupermap.common.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.Ordered;

@HandlesTypes({ Filter.class })
public class IManagerInitializer implements ServletContainerInitializer, ServletContextListener {

	private FileSystemXmlApplicationContext context;

	private static Logger logger = LoggerFactory.getLogger(IManagerInitializer.class);

	@Override
	public void onStartup(Set<Class<?>> c, ServletContext ctx) throws ServletException {
		try {
			
			// 初始化几个基本的参数
			// webappHome
			File webappHome = new File(ctx.getRealPath("./")).getCanonicalFile();

			// 配置文件的位置，来源有两个，一个是系统环境变量，一个是默认的WEB-INF位置
			File defaultConfigDir = new File(webappHome, "WEB-INF");
			String configDirPath = System.getenv("IMANAGER_CONFIG");
			// A non-empty IMANAGER_CONFIG environment variable overrides the WEB-INF default.
			File configDir = StringUtils.isEmpty(configDirPath)?
					defaultConfigDir:new File(configDirPath).getCanonicalFile();

			// 配置log4j
			Properties loggingProperties = PropertiesUtil.load(new File(webappHome, "WEB-INF/imanager-log4j.properties"), Charsets.UTF_8);
			// Adds "home" with the webapp path before the properties pass through
			// processPlaceHolder and reach log4j.
			loggingProperties.put("home", webappHome.getPath());
			PropertyConfigurator.configure(PropertiesUtil.processPlaceHolder(loggingProperties));
			logger.info("web app home:{}.", webappHome.getPath());
			logger.info("config directory:{}.", configDir.getPath());

			Map<String, Object> beans = Maps.newHashMap();
			beans.put("servletContext", ctx);
			Properties props = new Properties();// 用于属性占位符的替换属性
			props.put("webappHome", webappHome.getCanonicalPath());
			props.put("configDir", configDir.getCanonicalPath());
			try {
				File configFile = new File(configDir, "imanager.properties").getCanonicalFile();
				// A missing imanager.properties throws here and so leads to the fallback context,
				// like any other failure while building the main one.
				Preconditions.checkState(configFile.exists(), "config file %s does not exist.", configFile.getPath());
				props.put("config_file", configFile.getPath());
				context = createContext(beans.entrySet(), props, new File(webappHome, "WEB-INF/imanager.xml"));
			} catch (Exception e) {
				ctx.log(e.getMessage(),e);
				logger.error(e.getMessage(), e);
				String output = e.getMessage();
				// The extracted messages from com.torrerio frames replace the raw top-level
				// message when any exist.
				String msg = ErrorMessageExtractor.extractMessage(e);
				if(msg != null){
					output = msg;
				}
				// These join the servletContext entry, so the fallback context can show the output
				// and the cause.
				beans.put("output", output);
				beans.put("cause", e);
				context = createContext(beans.entrySet(),
						props, new File(webappHome, "WEB-INF/imanager-faild.xml"));
			} finally {
				// Runs whether or not the fallback succeeded; if the fallback also fails, its
				// exception leaves onStartup after this.
				ctx.addListener(this);
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	private FileSystemXmlApplicationContext createContext(
			final Set<Map.Entry<String, Object>> beans, Properties props, File configFile) throws IOException {
		FileSystemXmlApplicationContext result = new FileSystemXmlApplicationContext();
		result.setConfigLocations(new String[] { "file:" + configFile.getCanonicalPath() });

		PropertyPlaceholderConfigurer ppc = new PropertyPlaceholderConfigurer();
		ppc.setProperties(props);
		ppc.setIgnoreUnresolvablePlaceholders(true);
		ppc.setOrder(Ordered.HIGHEST_PRECEDENCE);
		result.addBeanFactoryPostProcessor(ppc);

		result.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFacotry) throws BeansException {
				for (Map.Entry<String, Object> bean : beans) {
					beanFacotry.registerSingleton(bean.getKey(), bean.getValue());
				}
			}
		});
		// refresh() loads the XML here, so any bean-definition or creation error surfaces inside
		// onStartup's try block.
		result.refresh();
		return result;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Closes the context quietly; a null context is ignored.
		IOUtils.closeQuietly(context);
	}
}
