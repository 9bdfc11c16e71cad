/*
 * A Subscriber that carries the event name it listens to. RxBus.subscribe reads that name to pick
 * the Subject, and errors are only logged together with the name.
 */
package com.alritra.alonesdk.internal.event;

import com.alritra.gamesdk.util.SDKLog;

import rx.Subscriber;

public abstract class UnSafeEvent<T> extends Subscriber<T> {
    private String mEvent;

    public UnSafeEvent(String event){
        this.mEvent = event;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        SDKLog.e("Event error : [" + mEvent + "] : " + e.getMessage(), e);
    }

    public String getEvent() {
        return mEvent;
    }

    /**
     * RxBus reads the name only when subscribing, so changing it afterwards does not move an
     * existing subscription.
     */
    public void setEvent(String event) {
        this.mEvent = event;
    }
}
