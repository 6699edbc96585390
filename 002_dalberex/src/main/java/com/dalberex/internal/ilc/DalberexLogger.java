/*
 * Wraps Log4j 2 loggers so each call is logged with a function-name prefix. When the active Log4j
 * configuration holds only an appender named Console, initLogging builds a rolling-file or syslog
 * appender in code from the settings it is given. initLogging sets the static manualConfig and
 * logLevel. Wrappers built before that call do not see manual mode. Each constructor decides
 * whether its instance gets a Log4j logger, and every logging method goes through getActiveLogger,
 * which yields null while logging is off. isLoggerEnabled is static, so the last constructor that
 * sets it governs every wrapper.
 */
package com.dalberex.internal.ilc;

import com.dalberex.internal.config.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.NoOpTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * <p>
 * Title: Dalberex Logging
 * </p>
 * 
 * <p>
 * Description: wrapper class for logging
 * </p>
 * 
 */
public final class DalberexLogger {

	/**
	 * Aliases of the Log4j levels; initLogging maps its accepted level names onto these.
	 */
	public static final Level ALL_level= Level.ALL;
	public static final Level TRACE_level = Level.TRACE;
	public static final Level DEBUG_level = Level.DEBUG;
	public static final Level INFO_level = Level.INFO;
	public static final Level WARN_level = Level.WARN;
	public static final Level ERROR_level = Level.ERROR;
	public static final Level OFF_level = Level.OFF;
	/**
	 * Compared case-insensitively with logLevel's name in getActiveLogger.
	 */
	public static final String NONE="NONE";
	/**
	 * Static and shared by all instances: a constructor that sets it to false turns off logging
	 * for wrappers created earlier too.
	 */
	public static boolean isLoggerEnabled = true;

	/**
	 * Names accepted from Config.logLevel in manual mode, checked against the lower-cased value.
	 * For example, "INFO" and "High" pass, while "warn", "error" and "trace" do not.
	 */
	public static List<String> levelList = Arrays.asList("debug", "info", "low", "high", "medium");

	/**
	 * Null until initLogging or the Class constructor in manual mode sets it. While manualConfig
	 * is true and this is null, getActiveLogger returns null.
	 */
	public static Level logLevel = null;
	
	/**
	 * initLogging compares these rotation names case-insensitively, so "daily" matches "Daily".
	 */
	public final static String LOG_ROTATION_NONE = "none";
	public final static String LOG_ROTATION_DAILY = "Daily";
	public final static String LOG_ROTATION_WEEKLY = "Weekly";
	public final static String LOG_ROTATION_MONTHLY = "Monthly";
	public final static String LOG_ROTATION_MINUTELY = "Minutely";
	public final static String LOG_ROTATION_SIZE = "Size";
	
	static{
		// Sets Log4j's internal status logger to OFF, so Log4j's own diagnostic messages about its
		// setup are not printed.
		StatusLogger.getLogger().setLevel(Level.OFF);	
	}

	/**
	 * Held per instance, so each wrapper writes to the logger its own constructor assigned.
	 */
	private Logger logger;


	/** Set when logging is configured programmatically instead of by a configuration file. */

	public static boolean manualConfig=false;

	/**
	 * Outside manual mode, if the configuration holds only an appender named Console, this
	 * instance keeps a null logger and isLoggerEnabled is left as it was; any other appender set
	 * gives it a named logger. In manual mode a logger is assigned only when Config.logLevel is in
	 * levelList. Otherwise isLoggerEnabled becomes false for every instance.
	 */
	public DalberexLogger (final String objname) {
		if (!manualConfig){
			// Reads the appenders of the active Log4j configuration to decide how this instance is
			// set up.
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();
			Map<String, Appender> map=config.getAppenders();  
			if ( map.size() == 1 && (map.containsKey("Console")))
			{
				manualConfig=false;
			}
			else{
				logger = LogManager.getLogger(objname);
				isLoggerEnabled = true;
			}
		}

		else {
			if (Config.logLevel != null && levelList.contains(Config.logLevel.toLowerCase())) {
				logger = LogManager.getLogger(objname);
				isLoggerEnabled = true;
			} else {
				isLoggerEnabled = false;
			}
		}
	}
	/**
	 * Outside manual mode this always assigns a logger. In manual mode it also sets logLevel
	 * through Level.toLevel, which keeps the current logLevel for names Log4j does not define. For
	 * example, "debug" gives DEBUG, while "high" leaves logLevel unchanged.
	 */
	public DalberexLogger(final Class<?> clazz) {
		if (!manualConfig){
			logger = LogManager.getLogger(clazz);
			isLoggerEnabled = true;
		}
		else{
			if (Config.logLevel != null && levelList.contains(Config.logLevel.toLowerCase())) {
				logLevel= Level.toLevel(Config.logLevel, logLevel);
				logger = LogManager.getLogger(clazz);
				isLoggerEnabled = true;
			} else {
				isLoggerEnabled = false;
			}
		}
	}
	
	/**
	 * Does nothing when logfilepath is null, or when the configuration holds appenders other than
	 * a lone Console one. Otherwise it validates the backup index, builds a layout, resolves the
	 * level, creates one appender and installs it on the root logger. sBackupIndex and logRotation
	 * must be non-null, and sSize must be non-null for size rotation.
	 */
	@SuppressWarnings("deprecation")
	public static void initLogging(String logfilepath, String level, String logRotation, String sSize, String sBackupIndex, String logGMT, String additionalOptionsFile) {

		if (logfilepath == null) {
			return;
		}
		
		// Done to Get Status of auto configuration file is avalaible or not

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		Map<String, Appender> map=config.getAppenders();  
		// "-1" in any case becomes 99999, which is then used as the highest rollover index for the
		// strategy built below.
		if(sBackupIndex.equalsIgnoreCase("-1"))
			sBackupIndex="99999";
		if(map != null){
			// A lone appender named Console sets manual mode. Any other non-empty set clears it,
			// and the method then returns without changes. An empty map matches no branch, so
			// manualConfig keeps its previous value, which is false on the first call.
			if ( ( map.size() == 1) && (map.containsKey("Console")))
			{
				manualConfig=true;
			}
			else if( map.size() < 0  ){
				manualConfig=true;
			}
			else if( map.size() >= 1) 
			{
				manualConfig=false;
			}
			if(!manualConfig)
				return;
		}

		// Runs after manualConfig may already be true. A non-numeric index such as "ten" is
		// reported on stderr, and no appender is created.
		if (!isValidBackupIndex(sBackupIndex)){
			System.err.println("Invalid value given for Log_MaxBackupIndex.Failed to initialize logging");
			return ;
		}

		String pattern=null;

		// "yes" in any case adds a literal GMT followed by the zone offset and puts a colon before
		// the milliseconds. Any other value, or null, uses local time with a dot.
		if (logGMT!= null && logGMT.equalsIgnoreCase("yes")) {	 			
			pattern = "%d{MM-dd-yyyy HH:mm:ss:SSS 'GMT'Z} [%t] %-5level %logger{36} - %M: %msg%n";
		}
		else{
			pattern = "%d{MM-dd-yyyy HH:mm:ss.SSS} [%t] %-5level %logger{36} - %M: %msg%n";
		}
	
		// The application's names map to Log4j levels: HIGH to INFO, MEDIUM to WARN, and LOW to
		// ERROR. A name matching no branch, such as "verbose", leaves logLevel at its previous
		// value, which is null on the first call.
		if (level == null) {
			logLevel = OFF_level;
		} else if (level.toUpperCase().equals("ALL")) {
			logLevel = ALL_level;
		} else if (level.toUpperCase().equals("TRACE")) {
			logLevel = TRACE_level;
		} else if (level.toUpperCase().equals("DEBUG")) {
			logLevel = DEBUG_level;

		} else if (level.toUpperCase().equals("HIGH") || level.toUpperCase().equals("INFO")) {
			logLevel = INFO_level;

		} else if (level.toUpperCase().equals("MEDIUM") || level.toUpperCase().equals("WARN")) {
			logLevel = WARN_level;
		} else if (level.toUpperCase().equals("LOW")	|| level.toUpperCase().equals("ERROR")) {
			logLevel = ERROR_level;

		} else if (level.toUpperCase().equals("NONE")|| level.toUpperCase().equals("OFF") || level==null) {
			logLevel = OFF_level;
		} 

		// One layout is shared by both file branches. The syslog appenders below pass their own
		// pattern.
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config)
				.withPattern(pattern)
				.build();

		TriggeringPolicy timeBasedTriggeringPolicy=null;
		SizeBasedTriggeringPolicy sizeBasedTriggeringPolicy=null;
		RollingFileAppender rFileAppender = null;
		SyslogAppender syslogAppender = null;

		// Rollover indexes run from 1 up to the backup index. For example, "5" keeps at most the
		// files .1 through .5. This is the deprecated factory that the annotation above covers.
		DefaultRolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(sBackupIndex, "1", null, null, config);
		
		if (logRotation.equalsIgnoreCase(LOG_ROTATION_SIZE)) {
			// Adds a trailing b or B in the same case, so "10m" becomes "10mb" and "10M" becomes
			// "10MB" before the policy parses it. Values ending otherwise pass unchanged.
			if(sSize.endsWith("k") || sSize.endsWith("m"))
			{
				sSize=sSize.concat("b");
			}
			else if(sSize.endsWith("K") || sSize.endsWith("M"))
			{
				sSize=sSize.concat("B");
			}
			sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(sSize);
			// Rolled files take the counter as a suffix; for example, app.log rolls to app.log.1.
			String LOG_FILE_COUNTER = logfilepath + ".%i";
	
			// Syslog takes precedence: when host, port and protocol are all set, no file appender
			// is created at all. These Config fields must be non-null.
			if (Config.s_sysLogIp.length() > 0 && Config.s_syslLogPort != 0 && Config.s_sysLopProtocol.length() > 0) {
				// The protocol is upper-cased, so "udp" becomes "UDP".
				syslogAppender = SyslogAppender.createAppender(Config.s_sysLogIp,    // host
						Config.s_syslLogPort,  	// port 
						Config.s_sysLopProtocol.toUpperCase(),    	// protocol
						null,	// SSL is null when protocol is non TLS.  
						0,
						true,
						"RFC-5424",
						true,
						true,
						Facility.LOCAL7,
						"App",
						18060,
						true,
						"mdc",
						null,
						null,
						true,
						null,
						"MyApp",
						"Audit",
						null,
						"true",
						null,
						"RFC5424",
						null,
						config,
						null,
						"%d{ISO8601} %p %t %c{0}.%M - %m%n%xException",
						null,
						false);
			}
			else
			{
				// Appends to logfilepath under the appender name main-app-log-file-appender,
				// rolling by size with the strategy above.
				rFileAppender = RollingFileAppender.createAppender(logfilepath, LOG_FILE_COUNTER,"true" , "main-app-log-file-appender", null, null, "true", sizeBasedTriggeringPolicy,strategy, layout, null, "false", "false",null, config);
			}		

		} else {
			String fileNamePattern = null;
			// Each time rotation rolls over when the smallest unit of its date pattern changes;
			// "none" keeps one file with a policy that never rolls over. A rotation name matching
			// none of these leaves the pattern and policy null.
			if (logRotation.equalsIgnoreCase(LOG_ROTATION_MONTHLY)) {
				fileNamePattern = logfilepath + ".%d{MM-yyy}";
				// An interval of 1 of the pattern's smallest date unit, with modulation so that
				// rollover falls on that unit's boundary.
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true"); 
			} 
			else if (logRotation.equalsIgnoreCase(LOG_ROTATION_DAILY)) {
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true"); 
				fileNamePattern = logfilepath + ".%d{MM-dd-yyyy}";
			} 
			else if (logRotation.equalsIgnoreCase(LOG_ROTATION_WEEKLY)) {
				// ww is the week of the year, so the date part of the name changes once per week.
				fileNamePattern = logfilepath + ".%d{ww-yyyy}";
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true"); 
			}
			else if (logRotation.equalsIgnoreCase(LOG_ROTATION_MINUTELY)) {
				fileNamePattern = logfilepath + "-%d{yyyy-MM-dd_HH-mm}";
				timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy("1", "true"); 
			}
			else if (logRotation.equalsIgnoreCase(LOG_ROTATION_NONE)) {
				// The no-op policy never triggers, so with "none" the single file keeps growing
				// and the %i pattern is never used.
				fileNamePattern = logfilepath + ".%i";
				timeBasedTriggeringPolicy = NoOpTriggeringPolicy.createPolicy();
			}

			// Same choice as in the size branch: syslog settings replace the file appender.
			if (Config.s_sysLogIp.length() > 0 && Config.s_syslLogPort != 0 && Config.s_sysLopProtocol.length() > 0) {
				syslogAppender = SyslogAppender.createAppender(Config.s_sysLogIp,    // host
						Config.s_syslLogPort,			// port
						Config.s_sysLopProtocol.toUpperCase(),	// protocol
						null,	// SSL is null when protocol is non TLS.
						0,
						true,
						"RFC-5424",
						true,
						true,
						Facility.LOCAL7,
						"App",
						18060,
						true,
						"mdc",
						null,
						null,
						true,
						null,
						"MyApp",
						"Audit",
						null,
						"true",
						null,
						"RFC5424",
						null,
						config,
						null,
						"%d{ISO8601} %p %t %c{0}.%M - %m%n%xException",
						null,
						false);
			}
			else
			{
				// Unlike the size branch, this passes explicit buffering settings: bufferedIO
				// "false" and a buffer size of 128.
				rFileAppender = RollingFileAppender.createAppender(logfilepath, fileNamePattern,"true" , "main-app-log-file-appender", "false", "128", "true", timeBasedTriggeringPolicy,strategy, layout, null, "false", "false",null, config);
			}
		}

		// Starts the appender before registering it, then attaches it at logLevel to the root
		// logger, which has the empty name.
		if (rFileAppender != null) {
			rFileAppender.start();

			config.addAppender(rFileAppender);
			AppenderRef ref = AppenderRef.createAppenderRef("File", logLevel, null);
			AppenderRef[] refs = new AppenderRef[] {ref};
			LoggerConfig loggerConfig = LoggerConfig.createLogger("false", logLevel, "", "true", refs, null, config, null );
			// The AppenderRef only carries a name and level; this call attaches the actual
			// appender instance to the logger config.
			loggerConfig.addAppender(rFileAppender, logLevel, null);
			config.addLogger("", loggerConfig);
			// Pushes the changed configuration to loggers already obtained from LogManager,
			// including those held by existing wrappers.
			ctx.updateLoggers();
		}
		if (syslogAppender != null) {
			syslogAppender.start();
			config.addAppender(syslogAppender);
			AppenderRef ref = AppenderRef.createAppenderRef("RFC-5424", logLevel, null);
			AppenderRef[] refs = new AppenderRef[] {ref};
			// Unlike the file branch, this root config is created with additivity "true".
			LoggerConfig loggerConfig = LoggerConfig.createLogger("true", logLevel, "", "true", refs, null, config, null );
			loggerConfig.addAppender(syslogAppender, logLevel, null);
			config.addLogger("", loggerConfig);
			ctx.updateLoggers();
		}
	}

	/**
	 * Accepts any string Integer.parseInt accepts, negatives included. A value beyond int range,
	 * such as "99999999999", is rejected.
	 */
	private static boolean isValidBackupIndex(String sBackupIndex){
		try{
			Integer.parseInt(sBackupIndex);
		}
		catch(NumberFormatException ex){
			return false;
		}
		return true;
	}

	// Returns null when manual configuration is set and no usable log level is active.
	private Logger getActiveLogger(){
		// Also returns null while isLoggerEnabled is false, and returns null when the constructor
		// did not assign the logger.
		if(isLoggerEnabled && ((logLevel != null && !logLevel.toString().equalsIgnoreCase(NONE)) || (!manualConfig)))
			return logger ;
		return null;
	}
	/**
	 * Logs the throwable with fnName as the whole message, at the level the caller passes.
	 */
	public final void catching(String fnName, Level level, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(level,fnName, t);
	}

	/**
	 * getActiveLogger already requires isLoggerEnabled, so this single guard has the same effect
	 * as the double check used elsewhere.
	 */
	public final void catching(String fnName, Throwable t) {
		if(getActiveLogger() != null)
			getActiveLogger().log(ERROR_level, fnName, t);
	}	

	/**
	 * Same output as catching. Only the method name differs for the caller.
	 */
	public final void throwing(String fnName, Level level, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(level,fnName, t);
	}

	public final void throwing(String fnName, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(ERROR_level, fnName, t);
	}

	/**
	 * Every message is prefixed with "fnName: ". For example, ("open", "ok") logs "open: ok".
	 */
	public final void debug(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().debug(fnName + ": " + message);

	}

	/**
	 * Log4j fills params into {} placeholders only when DEBUG is enabled, so callers can skip
	 * building strings themselves.
	 */
	public final void debug(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().debug(fnName + ": " + message, params);

	}	
	public final void debug(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().debug(fnName + ": " + message, t);

	}
	/**
	 * Logs just the function name at TRACE level.
	 */
	public final void entry(String fnName) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName);
	}

	/**
	 * Joins the arguments, each with a leading space. For example, ("open", 1, "x") logs "open:  1
	 * x" with two spaces after the colon, and a null argument prints as "null".
	 */
	public final void entry(String fnName, Object... message) {
		String str = "";
		for (Object n : message) {
			str += " " + n;
		}
		if (getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName + ": " + str);
	}

	public final void entry(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName + ": " + message, params);
	}

	public final void error(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().error(fnName + ": " + message);
	}

	public final void error(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().error(fnName + ": " + message, params);
	}

	public final void error(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().error(fnName + ": " + message, t);
	}
	public final void exit(String fnName) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName);
	}	

	/**
	 * No separator is added, so ("close", 5) logs "close5".
	 */
	public final void exit(String fnName, Object message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName + message);
	}
	public final void exit(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(TRACE_level, fnName + ": " + message, params);
	}	

	public final void fatal(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().fatal(fnName + ": " + message);
	}

	public final void fatal(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().fatal(fnName + ": " + message, params);
	}	
	public final void fatal(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().fatal(fnName + ": " + message, t);
	}	
	public final void info(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().info(fnName + ": " + message);
	}	
	public final void info(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().info(fnName + ": " + message, params);
	}

	public final void info(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().info(fnName + ": " + message, t);
	}	

	/**
	 * Returns false whenever there is no active logger, so guarded callers skip the work.
	 */
	public final boolean isDebugEnabled() {
		if(isLoggerEnabled && getActiveLogger() != null)
			return getActiveLogger().isDebugEnabled();
		else
			return false;
	}	
	/**
	 * Reads the logger field directly; when getActiveLogger returned non-null, that field is the
	 * same non-null logger.
	 */
	public final boolean isEnabled(Level level) {
		if(isLoggerEnabled && getActiveLogger() != null)
			return logger.isEnabled(level);
		else
			return false;
	}

	public final boolean isErrorEnabled() {
		if(isLoggerEnabled	&& getActiveLogger() != null)
			return getActiveLogger().isErrorEnabled();
		else
			return false;
	}	
	public final boolean isFatalEnabled() {
		if(isLoggerEnabled && getActiveLogger() != null)
			return getActiveLogger().isFatalEnabled();
		else 
			return false;
	}

	public final boolean isInfoEnabled() {
		if(isLoggerEnabled && getActiveLogger() != null)
			return getActiveLogger().isInfoEnabled();
		else 
			return false;
	}

	public final boolean isTraceEnabled() {
		if(isLoggerEnabled && getActiveLogger() != null)
			return getActiveLogger().isTraceEnabled();
		else
			return false;
	}	

	public final boolean isWarnEnabled() {
		if(isLoggerEnabled && getActiveLogger() != null)
			return getActiveLogger().isWarnEnabled();
		else
			return false;
	}
	/**
	 * The caller chooses the level; the message still gets the "fnName: " prefix.
	 */
	public final void log(String fnName, Level level, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(level, fnName + ": " + message);
	}	
	public final void log(String fnName, Level level, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(level, fnName + ": " + message, params);
	}

	public final void log(String fnName, Level level, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().log(level, fnName + ": " + message, t);
	}
	public final void trace(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().trace(fnName + ": " + message);
	}
	public final void trace(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().trace(fnName + ": " + message, params);
	}
	public final void trace(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().trace(fnName + ": " + message, t);
	}	

	public final void warn(String fnName, String message) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().warn(fnName + ": " + message);
	}
	public final void warn(String fnName, String message, Object... params) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().warn(fnName + ": " + message, params);
	}
	public final void warn(String fnName, String message, Throwable t) {
		if(isLoggerEnabled && getActiveLogger() != null)
			getActiveLogger().warn(fnName + ": " + message, t);
	}
}
