/*
 * Exercises the module that UtilsPackage registers as NativeLogger, using a Robolectric
 * application. One test checks that the static write appends a formatted line to logs/native.log
 * under the files directory. The other drives the startup-failure count through beginEffectStart,
 * checkStartupFailures, finishEffectStart and clearFailureCount. Each begin is paired with a later
 * checkStartupFailures that stands for a restart, and the assertions depend on that order of
 * calls.
 */
package com.albetro.music.mobile.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albetro.music.mobile.RecordingPromise;
import com.albetro.music.mobile.utils.UtilsPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoggerTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private NativeLoggerModule logger;

    @Before
    public void createModule() {
        // The module is picked out by its bridge name from everything UtilsPackage creates; if no
        // name matches, logger stays null and each test fails on its first call.
        for (Object module : new UtilsPackage().createNativeModules(context)) {
            if ("NativeLogger".equals(((NativeModule) module).getName())) logger = (NativeLoggerModule) module;
        }
    }

    private boolean begin(String token) {
        RecordingPromise promise = new RecordingPromise();
        logger.beginEffectStart("player", "aurora", token, promise);
        // The value is read straight after the call, so this relies on beginEffectStart resolving
        // before it returns; the Boolean is the module's answer on whether the effect may start.
        return (Boolean) promise.value;
    }

    @Test
    public void writeReachesTheLogFile() throws Exception {
        NativeLoggerModule.write("player", "WARN", "frame dropped");
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/native.log").toPath()), StandardCharsets.UTF_8);
        // Only the end of the line is compared, so whatever the write puts before the level is
        // left unchecked.
        assertTrue(log, log.endsWith(" WARN player: frame dropped\n"));
    }

    @Test
    public void anEffectThatCrashedTwiceIsRefusedAndAFinishedOneClearsItsCount() throws Exception {
        // Each start is followed by a restart within 20 s that finds it unfinished.
        assertTrue(begin("t1"));
        logger.checkStartupFailures();
        assertTrue(begin("t2"));
        logger.checkStartupFailures();
        // After two unfinished starts the third is refused, and the log records the count of 2.
        assertEquals(false, begin("t3"));
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/native.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("player effect=aurora startup failures=2"));

        // Clearing the count lets t4 start again; t5 is then finished successfully before its
        // restart check runs.
        logger.clearFailureCount("player", "aurora");
        assertTrue(begin("t4"));
        logger.checkStartupFailures();
        assertTrue(begin("t5"));
        logger.finishEffectStart("player", "t5", true);
        logger.checkStartupFailures();
        // The finished start cleared the earlier failure, so two more crashes are allowed.
        assertTrue(begin("t6"));
        logger.checkStartupFailures();
        assertTrue(begin("t7"));
    }
}
