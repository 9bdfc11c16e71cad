/*
 * Routes values between publishers and subscribers by event name: each name maps to one Rx
 * Subject, created on first use by either publish or subscribe and reused by every later call with
 * that name. The first call for a name fixes the kind of Subject. A ReplaySubject handed to
 * publish therefore takes effect only if nothing registered that name earlier. Otherwise the name
 * already holds a PublishSubject, the argument is ignored, and late subscribers miss earlier
 * values.
 */
package com.alritra.alonesdk.internal.event;

import android.support.annotation.NonNull;

import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;

import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class RxBus {
    /**
     * Holder class: BUS is built the first time get() touches CREATOR, so the shared instance is
     * created lazily and once by class initialization.
     */
    private static final class CREATOR{
        private static final RxBus BUS = new RxBus();
    }

    /**
     * Event name to its Subject. Entries are only added, never removed, and every access goes
     * through getPublishSubject under a lock on this map.
     */
    private final HashMap<String, Subject> mMap;

    public RxBus(){
        this.mMap = new HashMap<>();
    }

    public static RxBus get(){
        return CREATOR.BUS;
    }

    /**
     * subject is used only when event has no entry yet. Otherwise data goes to the Subject already
     * registered under that name.
     */
    public <T> void publish(@NonNull String event, T data, Subject<T,T> subject){
        Subject<T, T> s = this.getPublishSubject(event, subject);
        SDKLog.i("publish event " + event);
        s.onNext(data);
    }

    public <T> void publish(@NonNull String event, T data){
        Subject<T, T> subject = getPublishSubject(event, null);
        SDKLog.i("publish event " + event);
        subject.onNext(data);
    }

    /**
     * If the name is new, a PublishSubject is registered here, so only values published after this
     * call reach the subscriber.
     */
    public <T> void subscribe(@NonNull String event, Subscriber<T> subscriber){
        Subject<T, T> subject = getPublishSubject(event, null);
        subject.subscribe(subscriber);
    }

    public <T> void subscribe(@NonNull UnSafeEvent<T> unSafeEvent){
        Subject<T, T> subject = getPublishSubject(unSafeEvent.getEvent(), null);
        subject.subscribe(unSafeEvent);
    }

    public <T> void subscribe(@NonNull UnSafeEvent<T> unSafeEvent, Subject<T, T> s){
        Subject<T, T> sub = getPublishSubject(unSafeEvent.getEvent(), s);
        sub.subscribe(unSafeEvent);
    }

    // Returns the subject registered for the event, registering the given one (or a new PublishSubject) if absent
    @NonNull
    private <T> Subject<T, T> getPublishSubject(@NonNull String event, Subject<T, T> s){
        Subject<T, T> subject;
        // Check and insert happen under one lock, so two threads asking for the same new name get
        // the same Subject.
        synchronized (mMap){
            if(mMap.containsKey(event)){
                subject = mMap.get(event);
            }else{
                if(s == null)
                    s = PublishSubject.create();
                mMap.put(event, s);
                subject = s;
            }
        }
        return subject;
    }
}
