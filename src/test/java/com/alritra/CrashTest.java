/*
 * Runs CrashHandler directly under Robolectric after Device.start, without the shared harness. The
 * crash helper swaps in a SecurityManager that turns System.exit into a SecurityException carrying
 * "exit <status>", so a test can see whether the handler exited and with which status; the old
 * manager is restored afterwards. One test expects a written crash file under the log dir and exit
 * 0. The other blocks that write and expects the crash to reach the earlier default handler with
 * no exit.
 */
package com.alritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.alonesdk.internal.exception.CrashHandler;
import com.alritra.alonesdk.internal.exception.OrderError;
import com.alritra.alonesdk.internal.log.LogManager;
import com.alritra.host.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: a crash is written to a file under the log dir before the app exits.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void crashIsWrittenUnderTheLogDir() throws Exception {
        Device.start();
        HashMap<String, String> infos = new HashMap<>();
        infos.put("productId", "gold_60");
        // The cause is an OrderError built from a parsed error body plus infos, so the log must
        // also carry the cause's infos, such as productId=gold_60.
        assertEquals("exit 0", crash(new RuntimeException("boom", new OrderError(Result.parseOrderInfo("{\"error\":{\"code\":7,\"info\":\"no order\"}}"), infos))));
        File[] logs = new File(LogManager.get().getLogDir(), "crash").listFiles();
        // Exactly one file must be written in the crash folder.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The file must begin with the cloud_id line and also carry game_id, the message and the
        // infos as key=value text.
        assertTrue(log, log.startsWith("cloud_id=24\n"));
        assertTrue(log, log.contains("game_id=6001") && log.contains("boom") && log.contains("productId=gold_60"));
    }

    @Test
    public void crashThatCannotBeWrittenGoesToTheEarlierHandler() throws Exception {
        Device.start();
        File crashDir = new File(LogManager.get().getLogDir(), "crash");
        // A plain file named crash takes the folder's place, so the handler cannot write there.
        crashDir.getParentFile().mkdirs();
        assertTrue(crashDir.createNewFile());
        List<Throwable> earlier = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler must be installed before CrashHandler.init, so that init sees it
        // as the handler to pass unwritten crashes to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlier.add(e));
        try {
            CrashHandler.get().init();
            RuntimeException boom = new RuntimeException("boom");
            assertEquals("no exit", crash(boom));
            // The same Throwable instance must reach the earlier handler.
            assertEquals(Arrays.asList(boom), earlier);
        } finally {
            // Restoring the old handler keeps later tests from inheriting the recording one.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Hands the crash to the handler; answers how it ended ("exit <status>" or "no exit"). */
    @SuppressWarnings("removal")
    private static String crash(Throwable e) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exit status becomes the exception message, e.g. System.exit(0) yields "exit
                // 0".
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            CrashHandler.get().uncaughtException(Thread.currentThread(), e);
            // Reached only when the handler returns without calling System.exit.
            return "no exit";
        } catch (SecurityException exited) {
            return exited.getMessage();
        } finally {
            // Restores the previous manager even when the handler throws something else.
            System.setSecurityManager(before);
        }
    }
}
