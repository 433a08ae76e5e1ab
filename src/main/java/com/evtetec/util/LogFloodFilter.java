package com.evtetec.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * The Log4j2 side of {@link LogFloodGuard}: a filter on one logger that denies a line once its
 * flood slot is over the limit and stays neutral otherwise. Kept apart so that the guard itself
 * links without Log4j2 core.
 */
final class LogFloodFilter extends AbstractFilter
{
    /** Logger names that already carry the filter. */
    private static final Set<String> INSTALLED = new HashSet<>();

    private LogFloodFilter()
    {
        super(Filter.Result.NEUTRAL, Filter.Result.NEUTRAL);
    }

    /** Attaches the filter to {@code loggerName} once; false when Log4j2 core is not the logging backend. */
    static synchronized boolean installInto(String loggerName)
    {
        // A second call for the same name adds no second filter.
        if (INSTALLED.contains(loggerName)) return true;
        // Only a Log4j2 core logger has a context and configuration to attach to.
        if (!(LogManager.getLogger(loggerName) instanceof Logger logger)) return false;
        Configuration config = logger.getContext().getConfiguration();
        LoggerConfig lc = config.getLoggerConfig(loggerName);
        // getLoggerConfig hands back the nearest ancestor's config when the logger has none. A
        // filter added there would also catch the ancestor's other loggers.
        if (!lc.getName().equals(loggerName)) {
            // A config of its own, additive, so the lines still reach the parent's appenders.
            lc = new LoggerConfig(loggerName, lc.getLevel(), true);
            config.addLogger(loggerName, lc);
        }
        LogFloodFilter filter = new LogFloodFilter();
        // Started before it is attached, so it is never attached in a stopped state.
        filter.start();
        lc.addFilter(filter);
        // Without this, loggers keep the config they resolved before.
        logger.getContext().updateLoggers();
        INSTALLED.add(loggerName);
        return true;
    }

    @Override
    public Filter.Result filter(LogEvent event)
    {
        // While the guard is off, every line passes untouched.
        if (!LogFloodGuard.isEnabled()) return Filter.Result.NEUTRAL;
        Message m = event.getMessage();
        Object[] params = m == null ? null : m.getParameters();
        // Only the format and the first parameter go into the key. Lines that differ in later
        // parameters share a slot.
        String text = LogFloodGuard.keyText(m == null ? null : m.getFormat(),
                params == null || params.length == 0 ? null : params[0]);
        String key = LogFloodGuard.key(event.getLoggerName(), event.getLevel().name(), text);
        // DENY drops the line. NEUTRAL leaves the decision to the other filters.
        return LogFloodGuard.allow(key, System.currentTimeMillis()) ? Filter.Result.NEUTRAL : Filter.Result.DENY;
    }
}
