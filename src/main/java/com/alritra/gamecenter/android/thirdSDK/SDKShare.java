/*
 * Share plugin contract: shareUrl and sharePic each take a ShareData and report a ShareResult
 * through an rx Observable.
 */
package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.alonesdk.internal.event.ShareData;
import com.alritra.alonesdk.internal.share.weChat.ShareResult;

import rx.Observable;

/**
 * 分享插件
 */
public interface SDKShare extends SDK {
    Observable<ShareResult> shareUrl(ShareData data);

    Observable<ShareResult> sharePic(ShareData data);
}
