/*
 * Supplies SNSDelegate with device functions: a WeChat install check, drawable lookup by name, and
 * picking an avatar from the gallery. The avatar path runs setUserCustomAvatar, which takes the
 * activity from ThirdSDKManager, makes sure one RxBus subscriber for "ON_ACT_RESULT" exists, and
 * starts the picker. The matching activity result reaches onPicked, which decodes the image and
 * hands it to SNSDelegate.setUserAvatarByFile. The sPickSubscribed flag is the only shared state,
 * and it is guarded by the synchronized subscribePick.
 */
package com.alritra.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.event.RxBus;
import com.alritra.alonesdk.internal.event.UnSafeEvent;
import com.alritra.framework.util.Log;
import com.alritra.gamecenter.android.thirdSDK.SDKLife;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.wechat.R;
import com.alritra.libs.sdk.SNSDelegate;

import java.io.InputStream;

/**
 * 框架层提供给 SNSDelegate 的系统功能
 */
public class FrameworkHelper {
    private static final String TAG = "FrameworkHelper";
    /**
     * Every activity result reaches the one subscriber, so this code must differ from any other
     * request code the activity uses.
     */
    public static final int REQUEST_PICK_AVATAR = 0x6a01;
    private static boolean sPickSubscribed = false;

    public static boolean isWXAppInstalled() {
        // The app id comes from the R.string.WXAPPID resource, and a new API object is made on
        // each call.
        return WXAPIFactory.createWXAPI(Configs.ctx(), Configs.str(R.string.WXAPPID), false).isWXAppInstalled();
    }

    /**
     * 应用包内的图片资源id，没有时为0
     */
    public static int getPackageInnerRes(String name) {
        Context ctx = Configs.ctx();
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /**
     * 从相册选一张图片作为头像，选中后由 SNSDelegate.setUserAvatarByFile 上传。
     */
    public static void setUserCustomAvatar() {
        Activity activity = ThirdSDKManager.get().getActivity();
        if (activity == null) {
            Log.e(TAG, "no activity to pick avatar");
            return;
        }
        // Subscribing before startActivityForResult makes sure the result event already has a
        // listener when it arrives.
        subscribePick();
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        activity.startActivityForResult(pick, REQUEST_PICK_AVATAR);
    }

    public static void postLifePic() {
        Log.d(TAG, "postLifePic");
    }

    private static synchronized void subscribePick() {
        // Later picks reuse the first subscription, so each result is handled once rather than
        // once per pick.
        if (sPickSubscribed) {
            return;
        }
        sPickSubscribed = true;
        RxBus.get().subscribe(new UnSafeEvent<SDKLife.ActivityResult>("ON_ACT_RESULT") {
            @Override
            public void onNext(SDKLife.ActivityResult result) {
                // Results for any other request code are ignored.
                if (result.requestCode == REQUEST_PICK_AVATAR) {
                    onPicked(result);
                }
            }
        });
    }

    private static void onPicked(SDKLife.ActivityResult result) {
        // A cancelled pick, or one without a Uri, ends here without calling SNSDelegate, so
        // nothing reaches the script.
        if (result.resultCode != Activity.RESULT_OK || result.data == null || result.data.getData() == null) {
            Log.d(TAG, "pick avatar cancelled");
            return;
        }
        Bitmap bm = null;
        try (InputStream in = result.activity.getContentResolver().openInputStream(result.data.getData())) {
            bm = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "read picked avatar failed : " + e);
        }
        SNSDelegate.getInstance().setUserAvatarByFile(bm);
    }
}
