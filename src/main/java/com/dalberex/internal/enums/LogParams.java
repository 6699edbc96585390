/*
 * Maps each enum constant to one string: a dotted Log4j2 or JDK class name, a bare Log4j2 method
 * name, or a static field name such as a level name. Callers pass a constant to getName, which
 * rejects null, scans values() and returns the string stored in that constant when it was
 * constructed. No state is shared beyond the constants themselves, and no call order is required.
 */
package com.dalberex.internal.enums;

import com.dalberex.security.nae.NAEException;

/**
 * Each constant holds a fully qualified class name, a method name or a field name as a plain
 * string, for lookup by name.
 */
public enum LogParams {
    // Log4j2 Library and Package Separation
    StatusLogger("org.apache.logging.log4j.status.StatusLogger"),
    /**
     * Class-name and method-name constants are mixed together. Nothing stored tells them apart
     * except that class names are dotted paths and method names are bare identifiers, so the
     * caller must know which kind it asked for.
     */
    GetLogger("getLogger"),
    SetLevel("setLevel"),
    GetLevel("getLevel"),
    Level("org.apache.logging.log4j.Level"),
    LogManager("org.apache.logging.log4j.LogManager"),
    Logger("org.apache.logging.log4j.Logger"),
    GetContext("getContext"),
    LoggerContext("org.apache.logging.log4j.core.LoggerContext"),
    GetConfiguration("getConfiguration"),
    GetAppenders("getAppenders"),
    PatternLayout("org.apache.logging.log4j.core.layout.PatternLayout"),
    NewBuilder("newBuilder"),
    WithConfiguration("withConfiguration"),
    WithPattern("withPattern"),
    Build("build"),
    Configuration("org.apache.logging.log4j.core.config.Configuration"),
    AddAppender("addAppender"),
    DefaultRolloverStrategy("org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy"),
    CreateStrategy("createStrategy"),
    SizeBasedTriggeringPolicy("org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy"),
    TimeBasedTriggeringPolicy("org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy"),
    NoOpTriggeringPolicy("org.apache.logging.log4j.core.appender.rolling.NoOpTriggeringPolicy"),
    CreatePolicy("createPolicy"),
    KeyStoreConfiguration("org.apache.logging.log4j.core.net.ssl.KeyStoreConfiguration"),
    CreateKeyStoreConfiguration("createKeyStoreConfiguration"),
    TrustStoreConfiguration("org.apache.logging.log4j.core.net.ssl.TrustStoreConfiguration"),
    SslConfiguration("org.apache.logging.log4j.core.net.ssl.SslConfiguration"),
    CreateSSLConfiguration("createSSLConfiguration"),
    SyslogAppender("org.apache.logging.log4j.core.appender.SyslogAppender"),
    Action("org.apache.logging.log4j.core.appender.rolling.action.Action"),
    RollingFileAppender("org.apache.logging.log4j.core.appender.RollingFileAppender"),
    RolloverStrategy("org.apache.logging.log4j.core.appender.rolling.RolloverStrategy"),
    TriggeringPolicy("org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy"),
    Property("org.apache.logging.log4j.core.config.Property"),
    Layout("org.apache.logging.log4j.core.Layout"),
    CreateAppender("createAppender"),
    Start("start"),
    Appender("org.apache.logging.log4j.core.Appender"),
    AppenderRef("org.apache.logging.log4j.core.config.AppenderRef"),
    CreateAppenderRef("createAppenderRef"),
    LoggerConfig("org.apache.logging.log4j.core.config.LoggerConfig"),
    LoggerFields("org.apache.logging.log4j.core.layout.LoggerFields"),
    NAEECIESUtils("com.obmerex.security.nae.NAEECIESUtils"),
    PBEParameterSpec("javax.crypto.spec.PBEParameterSpec"),
    CreateLogger("createLogger"),
    AddLogger("addLogger"),
    UpdateLoggers("updateLoggers"),
    RemoveLogger("removeLogger"),
    Facility("org.apache.logging.log4j.core.net.Facility"),
    Filter("org.apache.logging.log4j.core.Filter"),

    // Logger
    Log("log"),
    /**
     * Several constants map to the same string. For example, Log, LogCatch, LogEntry and LogParams
     * all give "log", so the string alone cannot show which constant produced it.
     */
    LogCatch("log"),
    LogEntry("log"),
    /**
     * This constant has the same name as the enum. Inside the enum body, a plain LogParams used as
     * an expression refers to this constant rather than the type.
     */
    LogParams("log"),
    Debug("debug"),
    DebugThrow("debug"),
    DebugParams("debug"),
    Error("error"),
    ErrorThrow("error"),
    ErrorParams("error"),
    Info("info"),
    InfoParams("info"),
    Trace("trace"),
    Warn("warn"),
    WarnThrow("warn"),
    isDebugEnabled("isDebugEnabled"),
    isErrorEnabled("isErrorEnabled"),
    isInfoEnabled("isInfoEnabled"),
    isTraceEnabled("isTraceEnabled"),
    isWarnEnabled("isWarnEnabled"),


    // Security Utilities
    getEcPrivateKey("getEcPrivateKey"),
    getEcPublicKey("getEcPublicKey"),

    // Log field names
    ROOTLOGGERNAME("ROOT_LOGGER_NAME"),
    /**
     * Each field-name string matches its constant's name, except ROOTLOGGERNAME, whose string
     * keeps the underscores.
     */
    LOCAL7("LOCAL7"),
    ALL("ALL"),
    /**
     * TRACE, DEBUG, INFO, WARN and ERROR differ from Trace, Debug, Info, Warn and Error only in
     * case. Java treats them as separate constants, and each holds a different string.
     */
    TRACE("TRACE"),
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR"),
    OFF("OFF");

    /**
     * The constructor sets this once, and nothing in this code reassigns it. Despite its name, it
     * may hold a method or field name rather than a class name.
     */
    private String className;

    private LogParams(String className) {
        this.className = className;
    }

    // Returns the class, method or field name mapped to the given constant
    public static String getName(LogParams name) {
        // A null argument is rejected with NAEException rather than failing on name.toString().
        if (name == null) {
            throw new NAEException("Value can't  be null..");
        }
        LogParams params = LogParams;
        // values() returns a new array on each call, so every lookup copies the constants and then
        // scans them in declaration order.
        for (LogParams val : values()) {
            // The result is always name.className, not val.className. getName(DEBUG) first matches
            // Debug ignoring case but still returns "DEBUG", so any non-null constant gets its own
            // string.
            if (name.toString().equalsIgnoreCase(val.toString())) {
                return name.className;
            }
        }
        return null;
    }
}
