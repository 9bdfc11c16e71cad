/*
 * Static entry point through which game code reaches the SDK: each getter returns the object from
 * its implementation class's static get(), covering the API, configuration, BI logger, push
 * service and activity and app injectors. setAppId, logEnable and isLogEnable all go through
 * getConfigs, so they write and read the same configuration object.
 */
package com.alritra.alonesdk;

import com.alritra.alonesdk.internal.AloneApiImpl;
import com.alritra.alonesdk.internal.config.AloneConfigImpl;
import com.alritra.alonesdk.internal.event.injector.ActivityInjectorImpl;
import com.alritra.alonesdk.internal.event.injector.AppInjectorImpl;
import com.alritra.alonesdk.internal.log.LogManager;
import com.alritra.alonesdk.internal.notify.TYPushManager;
import com.alritra.alonesdk.log.BiLogger;
import com.alritra.alonesdk.push.PushService;

/**
 * 游戏内部访问单机sdk功能的入口类。
 * 游戏代码统一通过此类获取sdk功能，而不是直接访问各个实现类。
 */
public class AloneSdk {

    /**
     * 设置游戏设定的APPID
     */
    public static void setAppId(String appId){
        // The value is kept on the configuration object from getConfigs, not in this class.
        getConfigs().setAppId(appId);
    }

    /**
     * 开启平台log日志
     */
    public static void logEnable(boolean enable) {
        // The flag set here is what isLogEnable later reads back from the same configuration
        // object.
        getConfigs().setLogEnable(enable);
    }

    public static boolean isLogEnable() {
        return getConfigs().isLogEnable();
    }

    /**
     * 获取SDK功能接口。可参考 {@link AloneApi}
     */
    public static AloneApi getAloneApi() {
        // Callers should use this interface type rather than the implementation class.
        return AloneApiImpl.get();
    }

    public static AloneConfig getConfigs() {
        return AloneConfigImpl.get();
    }

    public static BiLogger getBiLogger() {
        return LogManager.get();
    }

    /**
     * 获取推送功能接口。可参考 {@link PushService}。
     */
    public static PushService getPushService() {
        return TYPushManager.get();
    }

    /**
     * 获取Activity指定事件触发的注入实例。可参考 {@link com.alritra.alonesdk.Injector.Act}
     */
    public static Injector.Act getActInjector() {
        return ActivityInjectorImpl.get();
    }

    /**
     * 获取App指定事件触发的注入实例。可参考 {@link com.alritra.alonesdk.Injector.App}
     */
    public static Injector.App getAppInjector() {
        return AppInjectorImpl.get();
    }
}
