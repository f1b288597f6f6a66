/*
 * Logs a line when the servlet container starts and stops the web application, without reading or
 * changing any context state.
 */
package com.sytadex.common.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupListener implements ServletContextListener {

	private static final Logger logger = LoggerFactory.getLogger(StartupListener.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Written at error level, so it still shows when lower log levels are filtered out.
		logger.error("Context initialiized.");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		logger.error("Context destroyed.");
	}

}
