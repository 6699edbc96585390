package com.dalberex.internal.ilc;

/**
 * An external logger handed to the provider (DalberexProvider(DalberexLogService),
 * DalberexProvider.Builder.addLoggerService). DalberexLogger writes to it whenever no
 * log4j logger is in use.
 */
public interface DalberexLogService {

	boolean isDebugEnabled();

	boolean isErrorEnabled();

	boolean isInfoEnabled();

	boolean isTraceEnabled();

	boolean isWarnEnabled();

	void trace(String message);

	void debug(String message);

	void debug(String message, Throwable t);

	void info(String message);

	void warn(String message);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String message, Throwable t);
}
