/*
 * Central lifecycle hub for plug-in SDKs. It reads the comma-separated "allSdks" string resource
 * and maps each type to a class name in this package. Each class is instantiated by reflection
 * once, and attach, application-create, activity-create and configuration calls are forwarded to
 * every instance created. The expected order is onAttachBaseContext (which init triggers if
 * nothing is loaded yet), then init, then onActCreate for each activity.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.alritra.alonesdk.internal.event.invoker.SdkInvoker;
import com.alritra.alonesdk.internal.log.LogManager;
import com.alritra.gamecenter.android.thirdSDK.SDK;
import com.alritra.gamesdk.util.ResourceUtil;
import com.alritra.gamesdk.util.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThirdSDKManager {
    @SuppressLint("StaticFieldLeak") private Application   app        = null;
    private                                     Activity                 mActivity;
    private                                     Context                  mContext;
    /**
     * Type key to simple class name, filled once by initSDKMap in the constructor.
     */
    private                                     HashMap<String, String>  mapSDK    = null;
    private                                     HashMap<String, String>  sdkLabelMap = null;
    /**
     * Each created instance appears once, in creation order, and this list drives every forwarded
     * lifecycle call.
     */
    private                                     List<SDK>                sdks         = null;
    /**
     * Records every requested type, including unknown ones and repeats.
     */
    private                                     List<String>             sdkNames     = null;
    /**
     * Class name to instance, so two types mapping to the same class share one object.
     */
    private                                     HashMap<String, SDK>     sdkObjectMap = null;
    private final                               SdkInvoker               sdkInvoker;

    /**
     * Holder class: the JVM initializes it, and so creates the instance, only on the first call to
     * get(), and does so exactly once.
     */
    private static final class CREATOR {
        @SuppressLint("StaticFieldLeak") private static final ThirdSDKManager ins = new ThirdSDKManager();
    }

    private ThirdSDKManager() {
        mapSDK = new HashMap<>();
        sdkLabelMap = new HashMap<>();
        sdkObjectMap = new HashMap<>();
        sdks = new ArrayList<>();
        sdkNames = new ArrayList<>();
        // Must follow the creation of mapSDK, which it fills.
        initSDKMap();
        sdkInvoker = new SdkInvoker();
    }

    public static ThirdSDKManager get() {
        return CREATOR.ins;
    }

    public SdkInvoker getInvoker() {
        return sdkInvoker;
    }

    public Context getContext() {
        // Prefers the current activity, then the application set by init, then the attach context;
        // it is null if none of these has been set.
        return mActivity != null ? mActivity : app != null ? app : mContext;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void onAttachBaseContext(Context context, Application application) {
        mContext = context;

        //log start
        LogManager.get().init();

        sdkInvoker.init();

        // For example "alipay_1,wechat" yields the types "alipay" and "wechat", since only the
        // part before the first underscore is kept.
        String sdk = getString(context, "allSdks");
        if (!TextUtils.isEmpty(sdk)) {
            String[] arr = sdk.split(",");
            if (arr.length > 0) {
                for (String path : arr) {
                    String type = path;
                    if (type.contains("_")) {
                        type = path.split("_")[0];
                    }
                    attachSdk(context, application, type);
                }
            }
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        //横竖屏切换
        if (sdks != null && sdks.size() > 0) {
            for (SDK sdk : sdks) {
                sdk.onConfigurationChanged(newConfig);
            }
        } else {
            SDKLog.i("perform onConfigurationChanged: failed cause no sdk initialized yet");
        }
    }

    public void attachSdk(Context context, Application application, String type) {

        // Unknown types or failed instantiation return null, and nothing is attached for them.
        SDK sdk = createSdk(type);
        if (sdk != null) {
            sdk.onAttachBaseContext(context, application);
        }
    }

    private SDK createSdk(String type) {

        // Added before validation, so sdkNames also lists types that produce no instance.
        sdkNames.add(type);
        String sdkName = mapSDK.get(type);
        if (TextUtils.isEmpty(sdkName)) {
            SDKLog.e("can not find sdk by type =>" + type);
            return null;
        }

        SDK sdk = sdkObjectMap.get(sdkName);
        if (sdk == null) {
            String sdkClassName = "com.alritra.gamecenter.android.thirdSDK.";
            try {
                // Needs a public no-arg constructor; any exception is logged and then treated as a
                // missing class.
                sdk = (SDK) Class.forName(sdkClassName + sdkName).newInstance();
            } catch (Exception e) {
                SDKLog.e(e.toString());
            }
            if (sdk == null) {
                SDKLog.e("can not find sdk =>" + sdkName);
                return null;
            }
            // Only new instances are added, so a class reached through two types gets each
            // lifecycle call once.
            sdks.add(sdk);
            sdkObjectMap.put(sdkName, sdk);
            SDKLog.i("create sdk ==>type:[" + type + "]\tname:[" + sdkName + "]");
        }
        return sdk;
    }

    public void init(Application application) {
        this.app = application;

        // If no instance exists yet, for example because attach was never called, attach runs here
        // with the application context so the loop below has instances to notify.
        if (sdks == null || sdks.size() == 0) {
            onAttachBaseContext(application.getApplicationContext(), application);
        }
        for (SDK sdk : sdks) {
            sdk.onApplicationCreate(application);
        }

        PushSDKWrapper.get().init();
    }

    public void onActCreate(Activity activity) {
        // Stored even when null, so passing null clears the activity and getContext falls back to
        // the application.
        mActivity = activity;
        if (activity == null) {
            return;
        }

        if (sdks.size() > 0) {
            for (SDK sdk : sdks) {
                SDKLog.i("sdk:[" + sdk.getClass().getSimpleName() + "] init on ActivityCreate");
                // Each failure is caught and logged, so one bad plug-in does not stop the rest
                // from receiving the activity.
                try {
                    sdk.onActivityCreate(activity);
                } catch (Exception e) {
                    SDKLog.e(e.toString(), e);
                }
            }
        }
    }

    public static String getString(Context context, String name) {
        // Stays "" if the lookup throws.
        String value = "";
        try {
            value = ResourceUtil.getString(context, name);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getString(String name) {
        String value = "";
        try {
            value = ResourceUtil.getString(ThirdSDKManager.get().getContext(), name);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getString(int id) {
        // Has no catch, so it needs getContext to be non-null and the id to exist.
        return ThirdSDKManager.get().getContext().getString(id);
    }

    public List<String> getSdkNames() {
        return sdkNames;
    }

    private void initSDKMap() {
        // Keys are the types named in "allSdks"; values must match simple class names in this
        // package for reflection to find them.
        mapSDK.put("alipay", "AlipaySDK");//支付宝客户端支付
        mapSDK.put("tyGuest", "TyGuestSDK");//游客登录
        mapSDK.put("tyMobile", "TyMobileSDK");//手机登录
        mapSDK.put("tyAccount", "TyAccountSDK");//厅登录
        mapSDK.put("wechat", "WeChatSDK");//微信
        mapSDK.put("GETUI", "GetuiPushSDK");//推送
        mapSDK.put("unionpay", "UnionPaySDK");//银联
        mapSDK.put("alipayweb", "AlipayWebSDK");//支付宝网页支付
        mapSDK.put("weixinWap", "WeixinWapSDK");//微信

        //支付宝快捷支付
        mapSDK.put("alipayFree", "AliPayFreeSDK");

        //应用宝
        mapSDK.put("ysdk", "YsdkSDK");

        //华为
        mapSDK.put("huawei", "HuaweiSDK");

        //今日头条
        mapSDK.put("jinritoutiao","TouTiaoSDK");
    }

    public void onDestory() {
        // Clears only the application reference; the activity and all created instances are kept.
        app = null;
    }
}
