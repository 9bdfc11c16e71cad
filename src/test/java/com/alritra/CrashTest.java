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
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: a crash is written to a file under the log dir before the app exits.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    @SuppressWarnings("removal")
    public void crashIsWrittenUnderTheLogDir() throws Exception {
        Device.start();
        HashMap<String, String> infos = new HashMap<>();
        infos.put("productId", "gold_60");
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            CrashHandler.get().uncaughtException(Thread.currentThread(), new RuntimeException("boom", new OrderError(Result.parseOrderInfo("{\"error\":{\"code\":7,\"info\":\"no order\"}}"), infos)));
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        File[] logs = new File(LogManager.get().getLogDir(), "crash").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("cloud_id=24\n"));
        assertTrue(log, log.contains("game_id=6001") && log.contains("boom") && log.contains("productId=gold_60"));
    }
}
