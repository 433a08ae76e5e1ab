/*
 * Checks the Fabric entrypoint by recording everything the logger writes. A static block attaches
 * an appender to the root logger, and every formatted message goes into LINES, which all tests in
 * this class share. The test initialises twice and then counts the log lines. It expects exactly
 * one init line and the guard notice, and then checks that a burst of 100 messages with the same
 * pattern is cut down to the guard's per-second limit.
 */
package com.evtetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.fabric.EvteTecFabric;
import com.evtetec.platform.Platform;
import com.evtetec.util.LogFloodGuard;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class StartTest {

    /** Every line the mod logger writes, as formatted text. */
    static final List<String> LINES = new CopyOnWriteArrayList<>();

    static {
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LINES.add(event.getMessage().getFormattedMessage());
            }
        };
        // An appender drops events until it is started, so it must be started before it is
        // attached.
        capture.start();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ctx.getConfiguration().getRootLogger().addAppender(capture, null, null);
        // Loggers that already exist keep their old configuration until updateLoggers is called.
        // Without this call the appender would see nothing.
        ctx.updateLoggers();
    }

    @Test
    void fabricEntrypointInitialisesOnceAndGuardsTheLog() {
        // The loaded mod set includes c2me, which is why the expected init line reads c2me=true.
        FabricLoader.start(Set.of("structure_omg_optimization", "c2me"));
        new EvteTecFabric().onInitialize();
        new EvteTecFabric().onInitialize();

        assertEquals(Platform.Loader.FABRIC, Platform.loader());
        assertEquals(1, LINES.stream().filter(l -> l.contains("Initialised on FABRIC - c2me=true")).count());
        assertTrue(LogFloodGuard.installed());
        assertTrue(LINES.stream().anyMatch(l -> l.contains("flood guard on")));

        // The 100 calls are expected to run within one second, so only LIMIT_PER_SECOND of them
        // should reach the appender.
        for (int i = 0; i < 100; i++) {
            EvteTecOptimization.LOGGER.info("the same line again and again, {}", i);
        }
        assertEquals(LogFloodGuard.LIMIT_PER_SECOND,
                LINES.stream().filter(l -> l.startsWith("the same line again and again")).count());
    }
}
