package com.dalberex.internal.ilc;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.enums.LogParams;
import com.dalberex.security.nae.NAEException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is intended to abstract the log4j functionality and will be used by classes to log information
 *
 */
public final class DalberexLogger {


	/**
	 * Filled by loadTemplates, keyed by LogParams. Empty until it has run, so reflective lookups
	 * before that receive a null class.
	 */
	public static HashMap <LogParams, Class > defaultTemplates = new HashMap <LogParams, Class > () ;

	public static HashMap <LogParams, Method > defaultMethodTemplates = new HashMap <LogParams, Method > () ;


	/**
	 * Fallback used by every logging method whenever no log4j logger resolves.
	 */
	public static DalberexLogService rootLogger = null;

	/**
	 * Per instance, so each DalberexLogger logs through the logger its own constructor fetched
	 * for the name or class it was given.
	 */
	private volatile Object logger;

	/**
	 * The level objects stay null until loadTemplates reads them from the log4j Level class.
	 */
	public static Object ALL_level = null;
	public static Object TRACE_level = null;
	public static Object DEBUG_level = null;
	public static Object INFO_level = null;
	public static Object WARN_level = null;
	public static Object ERROR_level = null;
	public static Object OFF_level = null;

	public static final String NONE = "NONE";
	public static volatile boolean isLoggerEnabled = true; 	
	/**
	 * Lower-case names, compared against the lower-cased Config.logLevel.
	 */
	public static List<String> levelList = Arrays.asList("warn", "info", "none", "error", "debug", "trace", "all");
	public static Object logLevel = null;


	public static final String LOG_ROTATION_NONE = "none";
	public static final String LOG_ROTATION_DAILY = "Daily";
	public static final String LOG_ROTATION_WEEKLY = "Weekly";
	public static final String LOG_ROTATION_MONTHLY = "Monthly";
	public static final String LOG_ROTATION_MINUTELY = "Minutely";
	public static final String LOG_ROTATION_SIZE = "Size";

	/**
	 * Written by initLogging and read by the constructors and resolveLogger. Shared by all
	 * instances.
	 */
	public static volatile boolean manualConfig = false;




	/**
	 * Constructor for String object
	 * @param objname The object name
	 */
	public DalberexLogger(String objname) {


		// Templates are loaded only when Config.rootLogger is null. Otherwise the reflective
		// lookups below rely on defaultTemplates having been filled by an earlier loadTemplates
		// call.
		if(Config.rootLogger == null) {
			try {
				loadTemplates();
				// Disabling the status logger; it can still be useful for debugging log4j issues
				disableStatusLogger();
			}
			catch (ClassNotFoundException e) {
				// A missing log4j class does not stop construction. The template maps may then be
				// partly filled, and the lookups below run against them.
				e.printStackTrace();
				System.err.println("Unable to load log4j library .. " + e.getMessage());
			}
		} 
		// When this class's rootLogger is set, no log4j logger is fetched. Every logging method
		// then falls back to the rootLogger branch.
		if(rootLogger != null) { 
			return;
		} 


		if(!manualConfig) 
		{ 
			Method getContext = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetContext,boolean.class);
			Object ctx1      = DalberexUtils.invoke(getContext, null,false);

			Method getConfiguration = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerContext), LogParams.GetConfiguration); 	
			Object configration = DalberexUtils.invoke(getConfiguration, ctx1, null);

			Method getAppenders = DalberexUtils.getMethod(configration.getClass(), LogParams.GetAppenders); 	
			Map map = (Map) DalberexUtils.invoke(getAppenders , configration, null);

			// An external configuration whose only appender is "Console" leaves logger unassigned.
			// Calls then go to rootLogger, or nowhere if it is null.
			if (map.size() == 1 && map.containsKey("Console")) 
			{
				manualConfig = false;		
			} else {
				// Any other appender set means an external configuration exists, so the logger
				// named objname is fetched from it.
				Method getLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetLogger , String.class);
				logger = DalberexUtils.invoke(getLogger, null,objname);	
				isLoggerEnabled = true;
			}

		} else { 
			Method getLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetLogger , String.class);
			logger = DalberexUtils.invoke(getLogger, null,objname);	
			isLoggerEnabled = true;
		} 



	}

	/**
	 * Constructor for class object
	 * @param clazz The calling class
	 */
	@SuppressWarnings("rawtypes")
	public DalberexLogger(Class<?> clazz){


		if(Config.rootLogger == null) {
			try {
				loadTemplates();
				disableStatusLogger();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
				System.err.println("Unable to load log4j library .. " + e.getMessage());
			}

		} 

		if(rootLogger != null) {
			return;
		}	

		if(!manualConfig) 
		{ 
			// Outside manual mode this constructor fetches the class logger without inspecting the
			// current appenders, unlike the String constructor.
			Method getLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetLogger , Class.class);
			logger = DalberexUtils.invoke(getLogger, null, clazz);	
			isLoggerEnabled = true;
		} else { 
			// In manual mode only the levels in levelList enable logging. A level not in the list
			// sets isLoggerEnabled to false for every instance, not just this one.
			if(Config.logLevel!=null && levelList.contains(Config.logLevel.toLowerCase()))
			{												
				Method getLevel = DalberexUtils.getMethod(defaultTemplates.get(LogParams.Level), LogParams.GetLevel , String.class);
				// The level is stored in the shared logLevel, which resolveLogger compares against
				// "NONE".
				logLevel = DalberexUtils.invoke(getLevel, null, Config.logLevel);
				Method getLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetLogger , Class.class);
				logger = DalberexUtils.invoke(getLogger, null, clazz);	
				isLoggerEnabled = true;
			} else {
				isLoggerEnabled = false;
			}
		} 


	}

	/**
	 * Check if Debug message mode for logging is enabled or not
	 * @return true if debug logging enabled, false otherwise
	 */
	public final boolean isDebugEnabled (){
		// The reflective result is boxed, so it is cast back to Boolean before returning.
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			return (Boolean)DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.isDebugEnabled), logger);
		} else if (rootLogger != null) {
			return rootLogger.isDebugEnabled();

		} else {
			// if logger not enabled, then no logging should happen
			return false;
		}

	}

	/**
	 * check if Error mode for logging is enabled or not
	 * @return true if Error logging enabled, false otherwise
	 */
	public final boolean isErrorEnabled (){
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			return (Boolean)DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.isErrorEnabled), logger);	
		} else if (rootLogger != null) {
			return rootLogger.isErrorEnabled(); 
		} else {
			//if logger not enabled, then no logging should happen
			return false;
		}

	}

	/**
	 * Check if Info mode for logging is enabled or not
	 * @return true if Info logging enabled, false otherwise
	 */
	public final boolean isInfoEnabled (){

		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			return (Boolean)DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.isInfoEnabled), logger);	

		} else if (rootLogger != null) {
			return rootLogger.isInfoEnabled(); 

		} else {
			//if logger not enabled, then no logging should happen
			return false;
		}


	}

	/**
	 * Check if Trace mode for logging is enabled or not
	 * @return true if Trace logging enabled, false otherwise
	 */
	public final boolean isTraceEnabled (){

		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			return (Boolean)DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.isTraceEnabled), logger);	
		} else if (rootLogger != null) {
			return rootLogger.isTraceEnabled(); 

		} else {
			//if logger not enabled, then no logging should happen
			return false;
		}

	}

	/**
	 * Check if Warn mode for logging is enabled or not
	 * @return true if Warn logging enabled, false otherwise
	 */
	public final boolean isWarnEnabled (){
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			return (Boolean)DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.isWarnEnabled), logger);	
		} else if (rootLogger != null) {
			return rootLogger.isWarnEnabled(); 

		} else {
			//if logger not enabled, then no logging should happen
			return false;
		}


	}

	/**
	 * @param fnName Name of the function where the error is occurring, will be put in the log message
	 * @param message The error message
	 */
	public final void catching(String fnName, Throwable message) {
		// No isLoggerEnabled check is needed here, because resolveLogger already requires it.
		if (resolveLogger() != null ){
			Object logger = resolveLogger();
			// Logged at ERROR level together with the throwable.
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogCatch), logger, ERROR_level, fnName, message);
		} else if (rootLogger != null) {
			rootLogger.error(fnName, message);
		}
	}


	/**
	 * @param fnName Name of the function where the error is occurring, will be put in the log message
	 * @param message The error message
	 */

	public final void throwing(String fnName, Throwable message ) {
		if ( isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogCatch), logger, ERROR_level, fnName, message);

		} else if (rootLogger != null) {
			rootLogger.error(fnName, message);

		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 */
	public final void debug(String fnName, String message) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Debug), logger, fnName+": "+message);
		} else if (rootLogger != null) {
			rootLogger.debug(fnName+": "+message);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 * @param t The Throwable to include in the log message 
	 */
	public final void debug(String fnName, String message, Throwable t ) {

		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.DebugThrow), logger, fnName+": "+message, t);
		}  else if (rootLogger != null) {
			rootLogger.debug(fnName+": "+message, t);
		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 * @param params The parameters to include in the log message
	 */
	public final void debug(String fnName, String message, Object... params ) {

		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.DebugParams), logger, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.debug(format(fnName+": "+message, params));
		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 */
	public final void entry(String fnName, String message) {
		// resolveLogger applies the isLoggerEnabled check, so this behaves like the guarded
		// methods.
		if (resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogEntry), logger, TRACE_level, fnName+": "+message);
		} else if (rootLogger != null) {
			rootLogger.trace(fnName+": "+message);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 * @param params The parameters to include in the log message 
	 */
	public final void entry(String fnName, String message, Object... params ) {

		if (isLoggerEnabled && resolveLogger() != null ) {
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogParams), logger, TRACE_level, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.trace(format(fnName+": "+message, params));
		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The values to log, each after one space
	 */
	public final void entry(String fnName, Object... message) {
		String str = "";
		for (Object n : message) {
			str += " " + n;
		}
		entry(fnName, str);
	}

	/**
	 * @param message The message to log
	 */
	public final void entry(String message) {
		if (resolveLogger() != null ) {
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogEntry), logger, TRACE_level, message);
		} else if (rootLogger != null) {
			rootLogger.trace(message);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 */
	public final void error(String fnName, String message) {

		if (isLoggerEnabled && resolveLogger() != null ) {

			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Error), logger, fnName+": "+message);
		} else if (rootLogger != null) {

			rootLogger.error(fnName+": "+message);
		}

	} 

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 * @param t The Throwable to include in the log message
	 */
	public final void error(String fnName, String message , Throwable t) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.ErrorThrow), logger, fnName+": " + message, t);
		} else if (rootLogger != null) {
			rootLogger.error(fnName+": "+message, t);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to log
	 * @param params The parameters to include in the log message
	 */
	public final void error(String fnName, String message, Object... params) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.ErrorParams), logger, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.error(format(fnName+": "+message, params));
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 */
	public final void exit(String fnName) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogEntry), logger, TRACE_level, fnName);
		} else if (rootLogger != null) {
			rootLogger.trace(fnName);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 */
	public final void exit(String fnName, String message) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogEntry), logger, TRACE_level, fnName+message);
		} else if (rootLogger != null) {
			rootLogger.trace(fnName+message);
		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The value to put in the log
	 */
	public final void exit(String fnName, Object message) {
		exit(fnName, String.valueOf(message));
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 * @param params The parameters to include in the log message
	 */
	public final void exit(String fnName, String message, Object... params ) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogParams), logger, TRACE_level, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.trace(format(fnName+": "+message, params));
		}


	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message THe message to put in the log
	 */
	public final void info(String fnName, String message) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Info), logger, fnName+": "+message);
		} else if (rootLogger != null) {
			rootLogger.info(fnName+": "+message);
		}
	}


	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 * @param params The parameters to include in the log message
	 */
	public final void info(String fnName, String message, Object... params) {

		if (isLoggerEnabled && resolveLogger() != null ) {
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.InfoParams), logger, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.info(format(fnName+": "+message, params));
		}

	}  

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 */
	public final void trace(String fnName, String message) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Trace), logger, fnName+": "+message);
		} else if (rootLogger != null) {
			rootLogger.trace(fnName+": "+message);
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 */
	public final void warn(String fnName, String message) {


		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Warn), logger, fnName+": "+message);

		} else if (rootLogger != null) {
			rootLogger.warn(fnName+": "+message);
		}

	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 * @param params The parameters to include in the log message
	 */
	public final void warn(String fnName, String message, Object... params) {
		if (isLoggerEnabled && resolveLogger() != null ){
			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.LogParams), logger, WARN_level, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.warn(format(fnName+": "+message, params));
		}
	}

	/**
	 * @param fnName The name of the function where the logging is being performed, will be prepended to log the message
	 * @param message The message to put in the log
	 * @param params The Throwable to include in the log message
	 */
	public final void warn(String fnName, String message, Throwable params) {

		if (isLoggerEnabled && resolveLogger() != null ){

			Object logger = resolveLogger();
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.WarnThrow), logger, fnName+": "+message, params);
		} else if (rootLogger != null) {
			rootLogger.warn(fnName+": "+message, params);

		}


	}



	/**
	 * Turns off log4j's internal status logger.
	 */
	public static void disableStatusLogger() throws ClassNotFoundException {
		   
		  // Only NAEException is handled here. A ClassNotFoundException reaches the constructor's
		  // catch.
		  try {
			  Class statusLoggerClass = DalberexUtils.getClass(LogParams.StatusLogger);
			  Method getLogger 		  = DalberexUtils.getMethod(statusLoggerClass, LogParams.GetLogger);
			  Object oStatusLogger	  = DalberexUtils.invoke(getLogger, null, null);
			  Method setLevel         = DalberexUtils.getMethod(statusLoggerClass, LogParams.SetLevel, DalberexUtils.getClass(LogParams.Level));
			  // Sets log4j's own status logger to OFF, so its internal messages no longer reach
			  // the console.
			  DalberexUtils.invoke(setLevel, oStatusLogger, DalberexUtils.getField(LogParams.Level, LogParams.OFF, null));
		  } catch(NAEException e) {
              e.printStackTrace();
              System.err.println("Unable to create log file : Cause 1: " +e.getMessage());
          } 

	}

	public static void initLogging(String logfilepath, String level, String logRotation, String sSize, String sBackupIndex, String logGMT, 
			String additionalOptionsFile, boolean syslogfail) {

		Method getContext = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LogManager), LogParams.GetContext,boolean.class);
		Object ctx    = DalberexUtils.invoke(getContext, null,false);

		Method getConfiguration = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerContext), LogParams.GetConfiguration); 	
		Object configration = DalberexUtils.invoke(getConfiguration, ctx, null);

		Method getAppenders   = DalberexUtils.getMethod(defaultTemplates.get(LogParams.Configuration), LogParams.GetAppenders); 	
		Map map = (Map) DalberexUtils.invoke(getAppenders , configration, null);


		// "-1" becomes "99999" before validation, so the rollover strategy always receives a
		// positive maximum index for that input. The call fails if sBackupIndex is null.
		if(sBackupIndex.equalsIgnoreCase("-1"))
			sBackupIndex = "99999";

		// With a null appender map, manualConfig keeps its previous value and the method goes on
		// to build its own configuration.
		if(map!=null)
		{
			// A configuration holding only the "DefaultConsole-2" appender is treated as
			// unconfigured, so this method builds its own appenders.
			if (map.size() == 1 && map.containsKey("DefaultConsole-2")) 
			{
				manualConfig = true;
			} else if (map.size() < 0) {
				manualConfig = true;
			} else if (map.size() >= 1) {
				// Any other appenders mean an external configuration is in place and this method
				// returns without touching it, unless the caller reports a syslog failure.
				manualConfig = false; 
				// a syslog failure forces manual configuration
				if(syslogfail)
					manualConfig = true; 
			}

			if(!manualConfig)
				return;
		}

		String pattern = null;

		// Validation runs after the "-1" substitution. A non-integer such as "10k" aborts here
		// with only a stderr message, and no appender is added.
		if (!isValidBackupIndex(sBackupIndex))
		{
			System.err.println("Invalid value given for Log_MaxBackupIndex.Failed to initialize logging");
			return;                
		}

		// With "yes", the timestamp carries the zone offset, for example "GMT+0000". Any other
		// value, or null, uses local time with a dot before the milliseconds.
		if(logGMT != null && logGMT.equalsIgnoreCase("yes") )
			pattern = "%d{MM-dd-yyyy HH:mm:ss:SSS 'GMT'Z} [%t] %-5level %logger{36} - %M: %msg%n";
		else 
			pattern = "%d{MM-dd-yyyy HH:mm:ss.SSS} [%t] %-5level %logger{36} - %M: %msg%n";

		// level must not be null, because it is upper-cased before any comparison. Names that
		// match nothing, for example "verbose", map to WARN.
		if (level.toUpperCase().equals("ALL"))
			logLevel = ALL_level;
		else if (level.toUpperCase().equals("TRACE"))
			logLevel = TRACE_level;
		else if (level.toUpperCase().equals("DEBUG"))
			logLevel = DEBUG_level;
		else if (level.toUpperCase().equals("INFO"))
			logLevel = INFO_level;
		else if (level.toUpperCase().equals("WARN"))
			logLevel = WARN_level;
		else if (level.toUpperCase().equals("ERROR"))
			logLevel = ERROR_level;
		else if (level.toUpperCase().equals(NONE) || level.toUpperCase().equals("OFF") || level == null)
			logLevel = OFF_level;
		else
			logLevel = WARN_level;

		// The with* calls below are made on the same builder object and their return values are
		// ignored. The configuration must be set before build.
		Object builder = DalberexUtils.invoke(DalberexUtils.getMethod(defaultTemplates.get(LogParams.PatternLayout), LogParams.NewBuilder), null, null);
		Method withConfigutation = DalberexUtils.getMethod(builder.getClass(), LogParams.WithConfiguration, defaultTemplates.get(LogParams.Configuration));
		DalberexUtils.invoke(withConfigutation, builder, configration);				
		DalberexUtils.invoke(DalberexUtils.getMethod(builder.getClass(), LogParams.WithPattern, String.class), builder, pattern);
		Object layout = DalberexUtils.invoke(DalberexUtils.getMethod(builder.getClass(), LogParams.Build), builder);

		Object rollingTrigeringPloicy = null;
		Object selectedPolicy = null;
		Object appender = null;
		Object syslogAppender = null;

		// This array exists only so its class can select the createStrategy overload. The call
		// itself passes null for the actions.
		Object actionArr   = Array.newInstance(defaultTemplates.get(LogParams.Action), 1);
		Method createStrategy = DalberexUtils.getMethod(defaultTemplates.get(LogParams.DefaultRolloverStrategy), LogParams.CreateStrategy, String.class, String.class, String.class, 
				String.class, actionArr.getClass() ,boolean.class, defaultTemplates.get(LogParams.Configuration));

		// The rollover index runs from "1" up to sBackupIndex. For example, "5" keeps app.log.1
		// through app.log.5.
		Object strategy  = DalberexUtils.invoke(createStrategy, null, sBackupIndex, "1", null, null, null, false, configration);

		Object sslConfiguration 	= null;
		boolean syslogON 			= false;

		// logRotation must not be null. Any value other than "Size", compared ignoring case, takes
		// the time-based branch.
		if(logRotation.equalsIgnoreCase(LOG_ROTATION_SIZE))
		{
			// A bare k or m suffix gets a b appended: "10m" becomes "10mb" and "10M" becomes
			// "10MB". "10mb" already ends in b and is left as is.
			if(sSize.endsWith("k") || sSize.endsWith("m"))
				sSize = sSize.concat("b");
			else if(sSize.endsWith("K")||sSize.endsWith("M"))
				sSize = sSize.concat("B");

			Method createPolicy = DalberexUtils.getMethod(defaultTemplates.get(LogParams.SizeBasedTriggeringPolicy), LogParams.CreatePolicy, String.class);
			selectedPolicy  = DalberexUtils.invoke(createPolicy, null, sSize);

			try {
				// Syslog is used only when the IP, a non-zero port and a protocol are all set.
				// Otherwise file logging follows.
				if( Config.s_sysLogIp != null && Config.s_sysLogIp.length() > 0 &&
						Config.s_syslLogPort != 0 &&
						Config.s_sysLopProtocol != null && Config.s_sysLopProtocol.length() > 0
						) 
				{				
					// configureSSLForSyslog throws NAEException on bad settings. The catch below
					// turns that into the file-logging fallback.
					if(Config.s_sysLopProtocol.equalsIgnoreCase("SSL"))
					{
						sslConfiguration = configureSSLForSyslog();					
					}				

					// Like actionArr, this array only supplies the array class needed to find the
					// 31-parameter createAppender overload.
					Object loggerFields = Array.newInstance(defaultTemplates.get(LogParams.LoggerFields), 1);
					Method createAppendercreateAppender = DalberexUtils.getMethod(defaultTemplates.get(LogParams.SyslogAppender), 
							LogParams.CreateAppender, String.class, int.class ,String.class ,defaultTemplates.get(LogParams.SslConfiguration) , int.class,
							int.class,boolean.class , String.class ,boolean.class ,boolean.class ,defaultTemplates.get(LogParams.Facility),  String.class,
							int.class ,	boolean.class,  String.class ,String.class, String.class ,boolean.class, String.class ,String.class ,
							String.class, String.class, String.class, String.class, String.class, defaultTemplates.get(LogParams.Filter),
							defaultTemplates.get(LogParams.Configuration) ,Charset.class, String.class ,loggerFields.getClass(),boolean.class  );

					// The 31 arguments must stay in the same order as the parameter types above.
					// "RFC-5424", the eighth argument, is also the name used for the appender ref
					// further down.
					syslogAppender = DalberexUtils.invoke(createAppendercreateAppender, null, Config.s_sysLogIp, Config.s_syslLogPort, Config.s_sysLopProtocol.toUpperCase(),
							sslConfiguration, 2000, -1, true, "RFC-5424", true, false, DalberexUtils.getEnum(LogParams.Facility,LogParams.LOCAL7),
							"App", 18060, true, "mdc", null, null, true, null, "MyApp", "Audit", null, "true", null,
							"RFC5424", null, configration, null, "%d{ISO8601} %p %t %c{0}.%M - %m%n%xException", null, false);

					syslogON = true;						
				}
			} catch(Exception nae){
				syslogON = false; // if any exception occurs then default to file logging					

			}

			if( ! syslogON) //size based retension policy log file 
			{
				// Without syslog and without a path, no appender is created and the existing
				// configuration is left unchanged.
				if (logfilepath == null)
				{
					return;
				} else {				
					// For "app.log" this gives "app.log.%i", so rolled files are numbered
					// app.log.1, app.log.2 and so on, up to the backup index.
					String LOG_FILE_COUNTER = logfilepath + ".%i";

					Method createAppender = DalberexUtils.getMethod(defaultTemplates.get(LogParams.RollingFileAppender), LogParams.CreateAppender, String.class, String.class,
							String.class, String.class, String.class, String.class, String.class, defaultTemplates.get(LogParams.TriggeringPolicy), defaultTemplates.get(LogParams.RolloverStrategy),
							defaultTemplates.get(LogParams.Layout), defaultTemplates.get(LogParams.Filter), String.class, String.class, String.class, defaultTemplates.get(LogParams.Configuration));

					// 15 arguments, matching the 15 parameter types above. The size policy and the
					// shared strategy and layout are passed in.
					appender = DalberexUtils.invoke(createAppender, null, logfilepath, LOG_FILE_COUNTER, "true", "main-app-log-file-appender", null, null, "true",
							selectedPolicy, strategy, layout, null, "false", "false", null, configration);					
				}
			} 

		}else {//Time based retension policy 

			String fileNamePattern = null;

			Method createPolicy = DalberexUtils.getMethod(defaultTemplates.get(LogParams.TimeBasedTriggeringPolicy), LogParams.CreatePolicy, String.class, String.class);
			// Rolls on every single unit of the date pattern's smallest field, aligned to that
			// boundary ("true").
			rollingTrigeringPloicy  = DalberexUtils.invoke(createPolicy, null, "1", "true");

			// For "app.log" with Daily rotation the pattern is "app.log.%d{MM-dd-yyyy}". Minutely
			// uses a dash instead of a dot. "none" keeps one file: its policy never rolls over.
			// Other rotation values leave fileNamePattern null.
			if(logRotation.equalsIgnoreCase(LOG_ROTATION_MONTHLY))//Monthly
				fileNamePattern = logfilepath + ".%d{MM-yyy}";
			else if(logRotation.equalsIgnoreCase(LOG_ROTATION_DAILY))//daily 
				fileNamePattern = logfilepath +  ".%d{MM-dd-yyyy}";
			else if(logRotation.equalsIgnoreCase(LOG_ROTATION_WEEKLY))
				fileNamePattern = logfilepath + ".%d{ww-yyyy}";
			else if(logRotation.equalsIgnoreCase(LOG_ROTATION_MINUTELY))//minute
				fileNamePattern = logfilepath + "-%d{yyyy-MM-dd_HH-mm}";
			else if(logRotation.equalsIgnoreCase(LOG_ROTATION_NONE)) {
				fileNamePattern = logfilepath + ".%i";
				rollingTrigeringPloicy = DalberexUtils.invoke(DalberexUtils.getMethod(defaultTemplates.get(LogParams.NoOpTriggeringPolicy), LogParams.CreatePolicy), null);
			}

			try {
				if( Config.s_sysLogIp != null && Config.s_sysLogIp.length() > 0 &&
						Config.s_syslLogPort != 0 &&
						Config.s_sysLopProtocol != null && Config.s_sysLopProtocol.length() > 0
						) 
				{				
					if(Config.s_sysLopProtocol.equalsIgnoreCase("SSL"))
					{
						sslConfiguration = configureSSLForSyslog();	
					}				

					Object loggerFields = Array.newInstance(defaultTemplates.get(LogParams.LoggerFields), 1);
					Method createAppendercreateAppender = DalberexUtils.getMethod(defaultTemplates.get(LogParams.SyslogAppender), 
							LogParams.CreateAppender, String.class, int.class ,String.class ,defaultTemplates.get(LogParams.SslConfiguration) , int.class,
							int.class,boolean.class , String.class ,boolean.class ,boolean.class ,defaultTemplates.get(LogParams.Facility),  String.class,
							int.class ,	boolean.class,  String.class ,String.class, String.class ,boolean.class, String.class ,String.class ,
							String.class, String.class, String.class, String.class, String.class, defaultTemplates.get(LogParams.Filter),
							defaultTemplates.get(LogParams.Configuration) ,Charset.class, String.class ,loggerFields.getClass(),boolean.class  );

					syslogAppender = DalberexUtils.invoke(createAppendercreateAppender, null, Config.s_sysLogIp, Config.s_syslLogPort, Config.s_sysLopProtocol.toUpperCase(),
							sslConfiguration, 2000, -1, true, "RFC-5424", true, false, DalberexUtils.getEnum(LogParams.Facility,LogParams.LOCAL7),
							"App", 18060, true, "mdc", null, null, true, null, "MyApp", "Audit", null, "true", null,
							"RFC5424", null, configration, null, "%d{ISO8601} %p %t %c{0}.%M - %m%n%xException", null, false);

					syslogON = true;					

				}
			} catch(Exception nae){
				// Unlike the size branch, this branch prints the failure before falling back to
				// file logging.
				nae.printStackTrace();
				syslogON = false; // if any exception occurs then default to file logging					

			}

			if( ! syslogON) //time based retension policy log file 
			{
				if (logfilepath == null)
				{
					return;
				} else {		
					// Same overload and argument order as the size branch, with the time policy
					// and date pattern in place of the size policy and "%i" counter.
					Method createAppender = DalberexUtils.getMethod(defaultTemplates.get(LogParams.RollingFileAppender), LogParams.CreateAppender, String.class, String.class,
							String.class, String.class, String.class, String.class, String.class, defaultTemplates.get(LogParams.TriggeringPolicy), defaultTemplates.get(LogParams.RolloverStrategy),
							defaultTemplates.get(LogParams.Layout), defaultTemplates.get(LogParams.Filter), String.class, String.class, String.class, defaultTemplates.get(LogParams.Configuration));

					appender = DalberexUtils.invoke(createAppender, null, logfilepath, fileNamePattern, "true", "main-app-log-file-appender", null, null, "true",
							rollingTrigeringPloicy, strategy, layout, null, "false", "false", null, configration);					
				}
			} 
		}


		// At most one of appender and syslogAppender is non-null. The file appender is built only
		// when syslog was not set up, and syslogAppender is assigned only by a call that
		// succeeded.
		if( appender != null)
		{
			// The appender is started before it is registered. The root logger config built below
			// then replaces the existing root entry at logLevel.
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Start), appender);			
			Method addAppender = DalberexUtils.getMethod(defaultTemplates.get(LogParams.Configuration), LogParams.AddAppender, defaultTemplates.get(LogParams.Appender));
			DalberexUtils.invoke(addAppender, configration,   appender);

			Method createAppenderRef = DalberexUtils.getMethod(defaultTemplates.get(LogParams.AppenderRef), LogParams.CreateAppenderRef, 
					String.class, defaultTemplates.get(LogParams.Level), defaultTemplates.get(LogParams.Filter));
			Object ref               = DalberexUtils.invoke(createAppenderRef, null, "File", logLevel, null);
			Object aRefArr           = Array.newInstance(defaultTemplates.get(LogParams.AppenderRef), 1); // (AppenderRef[])
			Object pRefArr           = Array.newInstance(defaultTemplates.get(LogParams.Property), 1);
			Array.set(aRefArr, 0, ref);

			Method createLogger   = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerConfig), LogParams.CreateLogger, String.class, 
					defaultTemplates.get(LogParams.Level), String.class, String.class, aRefArr.getClass(), pRefArr.getClass(), 
					defaultTemplates.get(LogParams.Configuration), defaultTemplates.get(LogParams.Filter));
			// Arguments: additivity "false", logLevel, the log4j root logger name, includeLocation
			// "true", the single-ref array, no properties, this configuration, and no filter.
			Object loggerConfig = DalberexUtils.invoke(createLogger, null, "false", logLevel, 
					DalberexUtils.getField(LogParams.LogManager, LogParams.ROOTLOGGERNAME, null), "true", aRefArr, null, configration, null);

			Method addAppender1 = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerConfig), LogParams.AddAppender, 
					defaultTemplates.get(LogParams.Appender), defaultTemplates.get(LogParams.Level), defaultTemplates.get(LogParams.Filter));				
			DalberexUtils.invoke(addAppender1, loggerConfig, appender, logLevel, null);		

			Method addLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.Configuration), LogParams.AddLogger, String.class, 
					defaultTemplates.get(LogParams.LoggerConfig));
			DalberexUtils.invoke(addLogger, configration, DalberexUtils.getField(LogParams.LogManager, LogParams.ROOTLOGGERNAME, null), loggerConfig);

			// Existing loggers keep their old configuration until updateLoggers runs, so this call
			// must come after addLogger.
			Method updateLoggers   = DalberexUtils.getMethod(ctx.getClass(), LogParams.UpdateLoggers); 				
			DalberexUtils.invoke(updateLoggers, ctx);    		


		}

		if(syslogAppender != null) {			

			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.Start), syslogAppender);				
			// Uses the methods cached by loadTemplates, which resolve the same signatures the file
			// branch looks up directly.
			DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.AddAppender), configration, syslogAppender);

			// Must match the name passed when the syslog appender was created.
			Object ref               = DalberexUtils.invoke(defaultMethodTemplates.get(LogParams.CreateAppenderRef), null, "RFC-5424", logLevel, null);
			Object aRefArr           = Array.newInstance(defaultTemplates.get(LogParams.AppenderRef), 1); // (AppenderRef[])
			Object pRefArr           = Array.newInstance(defaultTemplates.get(LogParams.Property), 1);
			Array.set(aRefArr, 0, ref);

			Method createLogger   = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerConfig), LogParams.CreateLogger, String.class, 
					defaultTemplates.get(LogParams.Level), String.class, String.class, aRefArr.getClass(), pRefArr.getClass(), 
					defaultTemplates.get(LogParams.Configuration), defaultTemplates.get(LogParams.Filter));
			Object loggerConfig = DalberexUtils.invoke(createLogger, null, "false", logLevel, 
					DalberexUtils.getField(LogParams.LogManager, LogParams.ROOTLOGGERNAME, null), "true", aRefArr, null, configration, null);

			Method addAppender1 = DalberexUtils.getMethod(defaultTemplates.get(LogParams.LoggerConfig), LogParams.AddAppender, 
					defaultTemplates.get(LogParams.Appender), defaultTemplates.get(LogParams.Level), defaultTemplates.get(LogParams.Filter));				
			DalberexUtils.invoke(addAppender1, loggerConfig, syslogAppender, logLevel, null);		

			Method addLogger = DalberexUtils.getMethod(defaultTemplates.get(LogParams.Configuration), LogParams.AddLogger, String.class, 
					defaultTemplates.get(LogParams.LoggerConfig));
			DalberexUtils.invoke(addLogger, configration, DalberexUtils.getField(LogParams.LogManager, LogParams.ROOTLOGGERNAME, null), loggerConfig);

			Method updateLoggers   = DalberexUtils.getMethod(ctx.getClass(), LogParams.UpdateLoggers); 				
			DalberexUtils.invoke(updateLoggers, ctx);    		

		}


	}

	/**
	 * Order matters. The Level fields and the class entries have to be in defaultTemplates before
	 * the method lookups below read them. A ClassNotFoundException leaves both maps partly filled.
	 */
	public static void loadTemplates() throws ClassNotFoundException {
		ALL_level = DalberexUtils.getField( LogParams.Level, LogParams.ALL, null);
		TRACE_level =   DalberexUtils.getField( LogParams.Level, LogParams.TRACE, null);
		DEBUG_level =   DalberexUtils.getField( LogParams.Level, LogParams.DEBUG, null);
		INFO_level  =   DalberexUtils.getField( LogParams.Level, LogParams.INFO, null);
		WARN_level  =   DalberexUtils.getField( LogParams.Level, LogParams.WARN, null);
		ERROR_level =   DalberexUtils.getField( LogParams.Level, LogParams.ERROR, null);
		OFF_level   =   DalberexUtils.getField( LogParams.Level, LogParams.OFF, null);



		defaultTemplates.put(LogParams.StatusLogger, DalberexUtils.getClass(LogParams.StatusLogger));
		defaultTemplates.put(LogParams.SslConfiguration, DalberexUtils.getClass(LogParams.SslConfiguration));
		defaultTemplates.put(LogParams.TrustStoreConfiguration, DalberexUtils.getClass(LogParams.TrustStoreConfiguration));
		defaultTemplates.put(LogParams.KeyStoreConfiguration,DalberexUtils.getClass(LogParams.KeyStoreConfiguration));
		defaultTemplates.put(LogParams.LoggerConfig,DalberexUtils.getClass(LogParams.LoggerConfig));

		defaultTemplates.put(LogParams.AppenderRef,DalberexUtils.getClass(LogParams.AppenderRef));
		defaultTemplates.put(LogParams.Filter,DalberexUtils.getClass(LogParams.Filter));
		defaultTemplates.put(LogParams.RollingFileAppender,DalberexUtils.getClass(LogParams.RollingFileAppender));
		defaultTemplates.put(LogParams.RolloverStrategy,DalberexUtils.getClass(LogParams.RolloverStrategy));
		defaultTemplates.put(LogParams.TriggeringPolicy,DalberexUtils.getClass(LogParams.TriggeringPolicy));
		defaultTemplates.put(LogParams.Layout,DalberexUtils.getClass(LogParams.Layout));
		defaultTemplates.put(LogParams.Appender,DalberexUtils.getClass(LogParams.Appender));
		defaultTemplates.put(LogParams.Property,DalberexUtils.getClass(LogParams.Property));
					

		defaultTemplates.put(LogParams.Facility,DalberexUtils.getClass(LogParams.Facility));
		defaultTemplates.put(LogParams.SyslogAppender,DalberexUtils.getClass(LogParams.SyslogAppender));
		defaultTemplates.put(LogParams.TimeBasedTriggeringPolicy,DalberexUtils.getClass(LogParams.TimeBasedTriggeringPolicy));
		defaultTemplates.put(LogParams.NoOpTriggeringPolicy,DalberexUtils.getClass(LogParams.NoOpTriggeringPolicy));
		defaultTemplates.put(LogParams.SizeBasedTriggeringPolicy,DalberexUtils.getClass(LogParams.SizeBasedTriggeringPolicy));
		defaultTemplates.put(LogParams.DefaultRolloverStrategy,DalberexUtils.getClass(LogParams.DefaultRolloverStrategy));

		defaultTemplates.put(LogParams.PatternLayout,DalberexUtils.getClass(LogParams.PatternLayout));

		defaultTemplates.put(LogParams.Configuration,DalberexUtils.getClass(LogParams.Configuration));
		defaultTemplates.put(LogParams.LoggerContext,DalberexUtils.getClass(LogParams.LoggerContext));
		defaultTemplates.put(LogParams.LogManager,DalberexUtils.getClass(LogParams.LogManager));
		defaultTemplates.put(LogParams.Level,DalberexUtils.getClass(LogParams.Level));
		defaultTemplates.put(LogParams.Logger,DalberexUtils.getClass(LogParams.Logger));
		defaultTemplates.put(LogParams.LoggerFields,DalberexUtils.getClass(LogParams.LoggerFields));
		defaultTemplates.put(LogParams.Action,DalberexUtils.getClass(LogParams.Action));



		// Each method is cached under the same LogParams key that names it. The logging methods
		// fetch it by that key on every call.
		defaultMethodTemplates.put(LogParams.LogCatch, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.LogCatch,
				defaultTemplates.get(LogParams.Level), String.class, Throwable.class )); 

		defaultMethodTemplates.put(LogParams.LogEntry, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.LogEntry,
				defaultTemplates.get(LogParams.Level), String.class )); 
		defaultMethodTemplates.put(LogParams.LogParams, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.LogParams,
				defaultTemplates.get(LogParams.Level), String.class, Object[].class )); 
		defaultMethodTemplates.put(LogParams.Debug, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.Debug, String.class ));

		defaultMethodTemplates.put(LogParams.DebugThrow, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.DebugThrow, 
				String.class, Throwable.class ));

		defaultMethodTemplates.put(LogParams.DebugParams, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.DebugParams, 
				String.class, Object[].class ));

		defaultMethodTemplates.put(LogParams.Error, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.Error, String.class));
		defaultMethodTemplates.put(LogParams.ErrorThrow, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.ErrorThrow, 
				String.class, Throwable.class));
		defaultMethodTemplates.put(LogParams.ErrorParams, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.ErrorParams, 
				String.class, Object[].class));

		defaultMethodTemplates.put(LogParams.Info, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.Info, String.class));
		defaultMethodTemplates.put(LogParams.InfoParams, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.InfoParams, 
				String.class, Object[].class));

		defaultMethodTemplates.put(LogParams.Trace, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.Trace, String.class));

		defaultMethodTemplates.put(LogParams.Warn, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.Warn, String.class));
		defaultMethodTemplates.put(LogParams.WarnThrow, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.WarnThrow, 
				String.class, Throwable.class));

		defaultMethodTemplates.put(LogParams.isDebugEnabled, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.isDebugEnabled));
		defaultMethodTemplates.put(LogParams.isErrorEnabled, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.isErrorEnabled));
		defaultMethodTemplates.put(LogParams.isInfoEnabled, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.isInfoEnabled));
		defaultMethodTemplates.put(LogParams.isTraceEnabled, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.isTraceEnabled));
		defaultMethodTemplates.put(LogParams.isWarnEnabled, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Logger), LogParams.isWarnEnabled));

		defaultMethodTemplates.put(LogParams.Start, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Appender), LogParams.Start));
		defaultMethodTemplates.put(LogParams.AddAppender, DalberexUtils.getMethod( defaultTemplates.get(LogParams.Configuration), LogParams.AddAppender, defaultTemplates.get(LogParams.Appender)));
		defaultMethodTemplates.put(LogParams.CreateAppenderRef, DalberexUtils.getMethod( defaultTemplates.get(LogParams.AppenderRef), LogParams.CreateAppenderRef,
				String.class, defaultTemplates.get(LogParams.Level), defaultTemplates.get(LogParams.Filter)));

	}

	/**
	 * Accepts anything Integer.parseInt accepts, such as "0", "42" or "-5". "10k", "" and null all
	 * return false.
	 */
	private static boolean isValidBackupIndex (String sBackupIndex)
	{
		try
		{
			Integer.parseInt(sBackupIndex);
			return true;
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
	}

	

	/*
	 * Builds the SSL configuration used by the syslog appender
	 */
	public static Object configureSSLForSyslog() {
		Object keyStoreConfig   = null;
		Object trustStoreConfig = null;
		Object sslConfiguration = null;

		try {
			// When a key store location is set, the same file and password serve as both key store
			// and trust store.
			if(Config.s_sysLogSSLTLSKeyStoreLocation != null && 
					!(Config.s_sysLogSSLTLSKeyStoreLocation.trim()).equals("")) {
				
				Method createKeyStoreConfiguration = DalberexUtils.getMethod(defaultTemplates.get(LogParams.KeyStoreConfiguration),
						LogParams.CreateKeyStoreConfiguration,String.class, String.class, String.class, String.class);				
				keyStoreConfig = createKeyStoreConfiguration.invoke(null, Config.s_sysLogSSLTLSKeyStoreLocation,
						Config.s_sysLogSSLTLSKeyStorePassword, null, null);
				

				Constructor cons = (defaultTemplates.get(LogParams.TrustStoreConfiguration)).getConstructor(String.class, String.class,
						String.class, String.class);
				trustStoreConfig = cons.newInstance(Config.s_sysLogSSLTLSKeyStoreLocation,
						Config.s_sysLogSSLTLSKeyStorePassword, null,null);

			} else { // set default values if NAE specific SSL properties are not set
				String fileSep = System.getProperty("file.separator");
				// For example, java.home "/opt/jdk" gives "/opt/jdk/lib/security/cacerts", the
				// JDK's default CA store, used for both stores with a fixed password.
				String defaultCALocation = System.getProperty("java.home") + fileSep
						+ "lib" + fileSep + "security" + fileSep + "cacerts";
				Constructor cons = (defaultTemplates.get(LogParams.KeyStoreConfiguration)).getConstructor(String.class, String.class,
						String.class, String.class);

				keyStoreConfig = cons.newInstance(defaultCALocation, "changeit", null,null);
				cons = (defaultTemplates.get(LogParams.TrustStoreConfiguration)).getConstructor(
						String.class, String.class, String.class, String.class);
				trustStoreConfig = cons.newInstance(defaultCALocation, "changeit", null,null);

			}

			Method createKeyStoreConfiguration = DalberexUtils.getMethod(defaultTemplates.get(LogParams.SslConfiguration),
				LogParams.CreateSSLConfiguration,String.class, keyStoreConfig.getClass(), trustStoreConfig.getClass());
			// The upper-cased syslog protocol, "SSL" on this path, becomes the SSL configuration's
			// protocol.
			sslConfiguration = createKeyStoreConfiguration.invoke(null, Config.s_sysLopProtocol.toUpperCase(), 
					keyStoreConfig, trustStoreConfig);

		} catch (Exception e) {
			sslConfiguration = null;
			System.err.println("Invalid properties values for SYSLog on SSL " + e.getMessage());
			// Any failure is rethrown as NAEException. initLogging catches it and falls back to
			// file logging.
			throw new NAEException("Invalid properties values for SYSLog on SSL " + e.getMessage());
		}		
		return sslConfiguration ;
	}


	/**
	 * Fills the {} placeholders of message with params in order, as log4j does, for rootLogger.
	 */
	private static String format(String message, Object[] params) {
		StringBuilder sb = new StringBuilder();
		int from = 0, at, i = 0;
		while (params != null && i < params.length && (at = message.indexOf("{}", from)) >= 0) {
			sb.append(message, from, at).append(params[i++]);
			from = at + 2;
		}
		return sb.append(message.substring(from)).toString();
	}

	private Object resolveLogger() {

		// The shared logger is returned only while no external rootLogger is set, logging is
		// enabled and either a level other than "NONE" has been set or initLogging did not switch
		// to manual configuration. In every other case this returns null and callers use
		// rootLogger or drop the message.
		if (rootLogger == null && isLoggerEnabled && ((logLevel != null && (!logLevel.toString().equalsIgnoreCase(NONE))) || !manualConfig))	
		{
			return logger;
		}
		else {
			return null;
		}
	}


}
