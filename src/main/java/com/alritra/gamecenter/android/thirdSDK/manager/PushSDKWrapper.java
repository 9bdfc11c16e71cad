/*
 * Connects a bus event to the push plug-ins. init subscribes to the "PUSH_START" event, and each
 * Context that event carries is handed to startPush on every handler in the push registry at that
 * moment. Handlers registered after init are still reached, because the list is read when the
 * event arrives, not at subscribe time.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import android.content.Context;

import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.event.UnSafeEvent;
import com.alritra.gamecenter.android.thirdSDK.SDKPush;

import java.util.List;

public class PushSDKWrapper {

    private static PushSDKWrapper instance = null;

    public static PushSDKWrapper get() {
        if (instance == null) {
            instance = new PushSDKWrapper();
        }
        return instance;
    }

    private PushSDKWrapper() {

    }

    public void init() {
        RxBus.get().subscribe(new UnSafeEvent<Context>("PUSH_START") {
            @Override
            public void onNext(Context context) {
                startPushAll(context);
            }
        });
    }

    private void startPushAll(Context context) {
        List<SDKPush> list = PushSDKs.get().getAll();
        // Guards against a null list as well as an empty one; the shared registry base returns
        // null when nothing is registered.
        if (list != null && list.size() > 0) {
            for (SDKPush push : list) {
                push.startPush(context);
            }
        }
    }


}
