/*
 * Process-wide crash catcher: init remembers the current default uncaught-exception handler and
 * installs this singleton in its place. On a crash, handleException writes a log file under the
 * LogManager log directory in a "crash" subfolder, named by the current millisecond time. The file
 * holds key=value lines about config, user, device and network, then the stack trace and then each
 * cause in turn. If the file was written, or if there is no earlier handler, the process exits
 * with status 0; only when writing fails and an earlier handler exists does the crash go to that
 * handler.
 */
package com.alritra.alonesdk.internal.exception;

import android.text.TextUtils;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.log.LogManager;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.gamesdk.R;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * SDK 异常统一处理类
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Log tag used for the first crash line in handleException.
     */
    private static final String TAG = "crash";

    /**
     * Handler that was the default when init ran; may be null, and it is called only when this
     * class fails to write a log.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * Lazy holder idiom: the instance is created once, when CREATOR is first loaded, and the JVM's
     * class initialization makes this thread-safe.
     */
    public static CrashHandler get(){
        return CREATOR.HANDLER;
    }

    /**
     * Must run before crashes can reach this handler; the saved value is whatever default handler
     * is installed at that moment.
     */
    public void init(){
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Trace: log written, so exit; log failed and an earlier handler exists, so delegate; log
        // failed and no earlier handler, so exit as well.
        if (!handleException(e) && defaultUncaughtExceptionHandler != null) {
            SDKLog.i("crash handled by default handler " + defaultUncaughtExceptionHandler.getClass().getName());
            defaultUncaughtExceptionHandler.uncaughtException(t, e);
        } else {
            exit();
        }
    }

    /**
     * 处理异常
     * @param e 异常
     * @return 返回是否处理这种异常 true 处理，false 不处理
     */
    private boolean handleException(Throwable e){
        // A null throwable is never treated as handled.
        boolean handle = false;
        if(e != null){
            SDKLog.e(TAG, " uncaughtException");
            SDKLog.e(e.getMessage(), e);
            String logFile = writeFileLog(e);
            SDKLog.e("crash log : " + logFile);
            // Handled means a non-empty file path came back; writeFileLog returns null on any
            // failure.
            handle = !TextUtils.isEmpty(logFile);
        }
        return handle;
    }

    /**
     * 记录异常到文件
     * @param throwable 异常
     * @return 返回日志文件 路径 名称， 失败返回 null
     */
    private String writeFileLog(Throwable throwable){
        String logDir = LogManager.get().getLogDir();
        File dir = new File(logDir);
        // Returns null, meaning not handled, when the base log directory is missing and cannot be
        // created, or when the log cannot be written.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File writeFile = new File(logDir + File.separator +  "crash", System.currentTimeMillis() + ".log");
        // The mkdirs result is only logged; if the crash folder still does not exist, new
        // FileWriter throws and the catch below returns null.
        if(!writeFile.getParentFile().exists() && writeFile.getParentFile().mkdirs()) {
            SDKLog.i("create crash log files dir");
        }
        // try-with-resources closes both writers even when writing throws.
        try(FileWriter fileWriter = new FileWriter(writeFile);
            PrintWriter printWriter = new PrintWriter(fileWriter)){
            gatherInfos(printWriter);
            throwable.printStackTrace(printWriter);
            printWriter.println();
            // Walks the cause chain to its end, writing each cause's trace followed by a blank
            // line.
            Throwable cause = throwable.getCause();
            while (cause != null){
                cause.printStackTrace(printWriter);
                printWriter.println();
                cause = cause.getCause();
            }
            printWriter.flush();
            fileWriter.flush();
        }catch(Exception e){
            SDKLog.e("write crash log failed !", e);
            return null;
        }
        return writeFile.getAbsolutePath();
    }

    /**
     * Writes one key=value line per field; values come straight from the config, login-status and
     * device helpers, so a null value prints as "null".
     */
    private void gatherInfos(PrintWriter writer){
        writer.println("cloud_id=" + Configs.string().getCloudId());
        writer.println("event_time=" + System.currentTimeMillis());
        writer.println("user_id=" + AloneLoginStatus.get().getUid());

        writer.println("game_id=" + Configs.string().getGameId());
        writer.println("client_id_init=" + Configs.pkg().getClientId());
        writer.println("client_id_pkg=" + Configs.str(R.string.ty_clientId));
        writer.println("device_id=" + Configs.device().getUUID());
        writer.println("network_type=" + Util.getNetworkType4BiLog(Configs.ctx()));
        writer.println("phone_maker=" + Configs.device().getPhoneMaker());
        writer.println("phone_model=" + Configs.device().getDeviceName());
        writer.println("phone_carrier=" + Configs.device().getPhoneType());
    }

    /**
     * Ends the whole process with status 0, so the earlier default handler never runs on this
     * path.
     */
    private void exit(){
        SDKLog.i("crash exit");
        System.exit(0);
    }

    /**
     * Holder class whose static field gives the single CrashHandler instance.
     */
    private static final class CREATOR{
        private static final CrashHandler HANDLER = new CrashHandler();
    }
}
