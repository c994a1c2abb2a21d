// Stand-in for the maker's logging library (see the class comment); not part of the library.
package com.vmware.vdi.logger;

/**
 * Stand-in for the maker's logging library, which can't be had here: only the members the code
 * calls, each handing on to reload4j.
 */
public class Logger {
	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public void trace(Object message) {
		logger.trace(message);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}
}
