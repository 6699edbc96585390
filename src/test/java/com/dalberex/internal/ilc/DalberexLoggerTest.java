/*
 * Checks that DalberexLogger forwards each level to an external DalberexLogService installed with
 * Config.initExternalLogger, and that it uses its own configuration when none is installed.
 * Recorder captures each forwarded call as a level-prefixed line, so the exact text the logger
 * builds can be compared. The external service is static Config state, so the later tests pass
 * null to clear it before testing manual configuration and file output.
 */
package com.dalberex.internal.ilc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalberex.internal.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DalberexLoggerTest {

	/** Records every line the library logs, prefixed with its level. */
	static class Recorder implements DalberexLogService {
		/**
		 * Lines are kept in call order. The forms taking a Throwable append its message after a
		 * space.
		 */
		final List<String> lines = new ArrayList<>();

		public boolean isDebugEnabled() { return true; }
		public boolean isErrorEnabled() { return true; }
		public boolean isInfoEnabled() { return true; }
		/**
		 * Trace reports disabled, yet the first test still records a TRACE line, so logger.trace
		 * reaches the service without checking this flag.
		 */
		public boolean isTraceEnabled() { return false; }
		public boolean isWarnEnabled() { return true; }
		public void trace(String message) { lines.add("TRACE " + message); }
		public void debug(String message) { lines.add("DEBUG " + message); }
		public void debug(String message, Throwable t) { lines.add("DEBUG " + message + " " + t.getMessage()); }
		public void info(String message) { lines.add("INFO " + message); }
		public void warn(String message) { lines.add("WARN " + message); }
		public void warn(String message, Throwable t) { lines.add("WARN " + message + " " + t.getMessage()); }
		public void error(String message) { lines.add("ERROR " + message); }
		public void error(String message, Throwable t) { lines.add("ERROR " + message + " " + t.getMessage()); }
	}

	@Test
	public void everyLevelReachesTheExternalLogService() {
		Recorder recorder = new Recorder();
		Config.initExternalLogger(recorder);
		DalberexLogger logger = new DalberexLogger(DalberexLoggerTest.class);

		logger.error("open", "refused");
		logger.error("open", "failed", new RuntimeException("io"));
		logger.warn("open", "slow");
		logger.warn("open", "retry", new RuntimeException("timeout"));
		logger.info("open", "done");
		logger.debug("open", "bytes", new RuntimeException("42"));
		logger.trace("open", "step");
		logger.catching("open", new RuntimeException("caught"));

		// The expected text shows the format: method and message joined by ": ", an exception
		// message after a space, and catching logged at error level as the method name, a space
		// and the exception message.
		assertEquals(Arrays.asList("ERROR open: refused", "ERROR open: failed io", "WARN open: slow",
				"WARN open: retry timeout", "INFO open: done", "DEBUG open: bytes 42", "TRACE open: step",
				"ERROR open caught"), recorder.lines);
		assertTrue(logger.isWarnEnabled());
		assertEquals(false, logger.isTraceEnabled());
	}

	@Test
	public void traceLevelEnablesManuallyConfiguredLogging() {
		Config.initExternalLogger(null);
		// With the external service cleared, manualConfig makes the logger read its level from
		// Config.logLevel. With TRACE, error logging is enabled too.
		DalberexLogger.manualConfig = true;
		Config.logLevel = "TRACE";
		assertTrue(new DalberexLogger(DalberexLoggerTest.class).isErrorEnabled());
	}

	@Test
	public void rotationNoneWritesTheLogFile() throws Exception {
		Config.initExternalLogger(null);
		DalberexLogger logger = new DalberexLogger(DalberexLoggerTest.class);
		File log = File.createTempFile("dalberex", ".log");
		// With LOG_ROTATION_NONE the logger writes straight to the given path. The error line,
		// above the "info" threshold, must appear in the file.
		DalberexLogger.initLogging(log.getPath(), "info", DalberexLogger.LOG_ROTATION_NONE, "100k", "-1", null, null, false);
		logger.error("open", "written to the file");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("written to the file"));
	}
}
