/*
 * Declares the hooks a game forwards from its own lifecycle callbacks. Act receives each Activity
 * event together with the Activity itself. App receives the Application's creation, base-context
 * attachment and configuration changes.
 */
package com.alritra.alonesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * 游戏的Application和Activity需要在对应的生命周期中调用的注入接口。
 */
public interface Injector {

    interface Act {
        void onCreate(Activity activity, Bundle savedInstanceState);

        void onStart(Activity activity);

        void onNewIntent(Activity activity, Intent newIntent);

        void onRestart(Activity activity);

        void onResume(Activity activity);

        void onResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onDestroy(Activity activity);

        void onBackPressed(Activity activity);
    }

    interface App {
        void onCreate(Application app);

        /**
         * Takes both the base Context and the Application because it runs while the Application is
         * still attaching its base context.
         */
        void attachBaseContext(Context base, Application app);

        void onConfigurationChanged(Configuration newConfig);
    }
}
