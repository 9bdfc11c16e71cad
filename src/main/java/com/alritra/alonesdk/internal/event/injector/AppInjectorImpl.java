/*
 * Runs the SDK's application-level setup and announces each application callback on RxBus.
 * attachBaseContext installs the crash handler and notifies the third-party manager. onCreate then
 * initializes, in order, the configuration, the DataManager and the ThirdSDKManager before
 * publishing ON_APP_CREATE and logging the configured client id and server. Configuration changes
 * go to the third-party manager first and then onto the bus. As elsewhere, the ReplaySubject
 * offered with each publish is used only if the event name is not yet registered.
 */
package com.alritra.alonesdk.internal.event.injector;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.alonesdk.Injector;
import com.alritra.alonesdk.internal.config.AloneConfigImpl;
import com.alritra.alonesdk.internal.data.local.legacy.DataManager;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.exception.CrashHandler;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.util.SDKLog;

import java.util.List;

import rx.subjects.ReplaySubject;

public class AppInjectorImpl implements Injector.App {
    /**
     * Holder class: INS is created once, on the first get().
     */
    private static final class CREATOR{
        private static final AppInjectorImpl INS = new AppInjectorImpl();
    }

    public static AppInjectorImpl get(){
        return CREATOR.INS;
    }

    private AppInjectorImpl(){
    }

    @Override
    public void onCreate(Application app) {
        SDKLog.i("init Configuration");
        // Configuration is initialized first, ahead of the data and third-party managers and ahead
        // of the config values logged at the end of this method.
        AloneConfigImpl.get().init(app);

        SDKLog.i("init DataManager");
        DataManager.get().init(app);

        SDKLog.i("init ThirdSDKManager");
        ThirdSDKManager.get().init(app);

        // Published only after all three init steps, so subscribers receive an application whose
        // managers are already set up.
        RxBus.get().publish("ON_APP_CREATE", app, ReplaySubject.<Application>create());

        // Logged after every init step above has run.
        SDKLog.i("clientId==============>"+ AloneSdk.getConfigs().getClientId());
        SDKLog.i("server==============>"+AloneSdk.getConfigs().getServer());
    }

    @Override
    public void attachBaseContext(Context base, Application app) {
        SDKLog.i("init CrashHandler");
        // When this is called from Application.attachBaseContext, which Android runs before
        // onCreate, the crash handler is active before any of the init work in onCreate.
        CrashHandler.get().init();
        SDKLog.i("ThirdSDKManager attachBaseContext");
        ThirdSDKManager.get().onAttachBaseContext(base, app);
        // The base Context, not the Application, is the value published.
        RxBus.get().publish("ON_ATTACH_BASE_CONTEXT", base, ReplaySubject.<Context>create());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ThirdSDKManager.get().onConfigurationChanged(newConfig);
        RxBus.get().publish("ON_APP_CONFIGURATION_CHANGED", newConfig, ReplaySubject.<Configuration>create());
    }

    // True when running in the app's main process
    private boolean shouldInit(Application application) {
        ActivityManager am = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = application.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
