/*
 * Keeps one shared instance that reads and edits saved login records stored in Realm, and exposes
 * the reads as RxJava 1 Observables. Each read opens a Realm when subscribed, copies the matching
 * AloneLoginData or LocalLoginData rows into wrapper objects, closes the Realm, and emits one
 * value before completing. A missing record gives an EMPTY constant or an empty list, not an
 * error. Writes that clear a token or password or remove records run inside Realm transactions on
 * the calling thread. getLoginData builds on getAll and turns the list into JSON with the Gson
 * type held by the instance, and getLoginDataSync blocks on that result.
 */
package com.alritra.alonesdk.internal.login;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alritra.alonesdk.internal.config.AloneConfigImpl;
import com.alritra.alonesdk.internal.data.local.AloneLoginData;
import com.alritra.alonesdk.internal.data.local.AloneLoginDataWrapper;
import com.alritra.alonesdk.internal.data.local.legacy.DataManager;
import com.alritra.alonesdk.internal.data.local.legacy.LocalLoginData;
import com.alritra.alonesdk.internal.data.local.legacy.SharedLoginDataWrapper;
import com.alritra.alonesdk.internal.data.server.Result;
import com.alritra.gamesdk.util.SDKLog;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class AloneLoginDataManager {

    /**
     * Gson target type for List<AloneLoginDataWrapper>, taken from an anonymous TypeToken subclass
     * because generic arguments are erased at runtime; getLoginData passes it to toJson.
     */
    private Type mType;
    private Gson mGson;

    /**
     * Private, so the only instance is the one held by CREATOR.INS.
     */
    private AloneLoginDataManager() {
        mType = new TypeToken<List<AloneLoginDataWrapper>>() {
        }.getType();
        mGson = new Gson();
    }

    /**
     * The holder class is first initialised on the first call, and JVM class initialisation
     * creates the instance once even when several threads call this at the same time.
     */
    public static AloneLoginDataManager get() {
        return CREATOR.INS;
    }

    /**
     * Emits exactly one wrapper for the record whose id equals userId, then completes. No match,
     * or any exception, emits AloneLoginDataWrapper.EMPTY instead of calling onError, so
     * subscribers must compare the result with EMPTY.
     */
    public Observable<AloneLoginDataWrapper> findById(final String userId) {
        return Observable.create(new Observable.OnSubscribe<AloneLoginDataWrapper>() {
            @Override
            public void call(Subscriber<? super AloneLoginDataWrapper> subscriber) {
                Realm realm = null;
                try {
                    realm = Realm.getDefaultInstance();
                    AloneLoginData loginData = realm.where(AloneLoginData.class).equalTo("id", userId).findFirst();
                    if (loginData != null) {
                        loginData.load();
                        AloneLoginDataWrapper aloneLoginDataWrapper = new AloneLoginDataWrapper();
                        // The fields are copied into a plain wrapper before the finally block
                        // closes the Realm, so the emitted object is not tied to the closed
                        // instance.
                        aloneLoginDataWrapper.read(loginData);
                        subscriber.onNext(aloneLoginDataWrapper);
                    } else {
                        subscriber.onNext(AloneLoginDataWrapper.EMPTY);
                    }
                } catch (Exception e) {
                    SDKLog.e(e.getMessage(), e);
                    subscriber.onNext(AloneLoginDataWrapper.EMPTY);
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                    // Placed in finally so the stream ends on both the success path and the
                    // failure path, after the Realm is closed.
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Runs the given transaction and blocks until it finishes. Returns true only when it threw
     * nothing; returns false if it threw or the wait was interrupted. Its exception is passed on to
     * the outer transaction, so Realm rolls its writes back; the failure is only logged here.
     */
    public boolean execTransactionBlocking(final Realm.Transaction transaction) {
        Realm realm = Realm.getDefaultInstance();
        final AtomicReference<Exception> reference = new AtomicReference<>();
        final CountDownLatch countDown = new CountDownLatch(1);
        try {
            // executeTransaction runs the block synchronously on this thread, so the latch has
            // normally reached zero by the time it returns and the await below is skipped.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    try {
                        transaction.execute(realm);
                    } catch (Exception e) {
                        reference.set(e);
                        // Rethrown so Realm cancels the transaction and discards its writes; the
                        // outer catch swallows it, and the failure is reported from reference.
                        throw e;
                    } finally {
                        // Counted down in finally whether the inner transaction succeeds or
                        // throws, so the await below cannot wait forever on either outcome.
                        countDown.countDown();
                    }
                }
            });
        } catch (RuntimeException rolledBack) {
            // reported below from reference
        }
        try {
            if (countDown.getCount() > 0) {
                countDown.await();
            }
            Exception exception = reference.get();
            if (exception == null) {
                return true;
            } else {
                SDKLog.e(exception.getMessage(), exception);
            }
        } catch (InterruptedException e) {
            SDKLog.e(e.getMessage(), e);
        } finally {
            realm.close();
        }
        return false;
    }

    /**
     * Finds the first record whose token equals the given value and sets its token to "" inside a
     * transaction. When nothing matches, only a warning is logged.
     */
    public void cleanToken(final String token) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AloneLoginData loginData = realm.where(AloneLoginData.class).equalTo("token", token).findFirst();
                if (loginData != null) {
                    loginData.load();
                    loginData.setToken("");
                    realm.copyToRealmOrUpdate(loginData);
                    SDKLog.i("clean token for " + loginData.getId());
                } else {
                    SDKLog.w("clean token [" + token + "] failed because there has no login record in db about this token");
                }
            }
        });
        realm.close();
    }

    /**
     * Same pattern as cleanToken, but the record is matched by id and its password is blanked.
     */
    public void cleanPwd(final String uid) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AloneLoginData loginData = realm.where(AloneLoginData.class).equalTo("id", uid).findFirst();
                if (loginData != null) {
                    loginData.load();
                    loginData.setPwd("");
                    realm.copyToRealmOrUpdate(loginData);
                    SDKLog.i("clean pwd for " + uid);
                } else {
                    SDKLog.w("clean pwd for " + uid + " failed because there has no login record in db about this uid");
                }
            }
        });
        realm.close();
    }

    /**
     * 得到全部账号信息
     *
     * @param currentPkg true 只取当前包下账号，false 取全部账号
     * @return JSON array of the login records, or "" when there are none
     */
    @NonNull
    public Observable<String> getLoginData(final boolean currentPkg) {
        return getAll()
                .map(new Func1<List<AloneLoginDataWrapper>, String>() {
                    @Override
                    public String call(List<AloneLoginDataWrapper> datas) {
                        String res = "";
                        if (datas != null && datas.size() > 0) {
                            // With currentPkg set, only records whose pkName equals the configured
                            // package name are kept. For example, three stored records, two of
                            // them from this package, give a JSON array of two. An empty filtered
                            // list still serialises to "[]", so "" is returned only when the store
                            // has no records at all.
                            if (currentPkg) {
                                List<AloneLoginDataWrapper> filter = new ArrayList<>();
                                for (AloneLoginDataWrapper dataWrapper : datas) {
                                    if (AloneConfigImpl.get().getPackageName().equals(dataWrapper.getPkName())) {
                                        filter.add(dataWrapper);
                                    }
                                }
                                res = mGson.toJson(filter, mType);
                            } else {
                                res = mGson.toJson(datas, mType);
                            }
                        }
                        return res;
                    }
                });
    }

    @NonNull
    public Observable<AloneLoginDataWrapper> getLast() {

        return Observable.create(new Observable.OnSubscribe<AloneLoginDataWrapper>() {
            @Override
            public void call(Subscriber<? super AloneLoginDataWrapper> subscriber) {

                Realm realm = Realm.getDefaultInstance();

                RealmResults<AloneLoginData> data = realm.where(AloneLoginData.class).findAllSorted("time", Sort.DESCENDING);
                data.load();
                if (data.size() > 0) {
                    AloneLoginData loginData = data.get(0);
                    AloneLoginDataWrapper dataWrapper = new AloneLoginDataWrapper();
                    // Copied into a wrapper before realm.close below, because the emitted value
                    // must stay readable after the Realm is closed.
                    dataWrapper.read(loginData);
                    subscriber.onNext(dataWrapper);
                } else {
                    subscriber.onNext(AloneLoginDataWrapper.EMPTY);
                }

                realm.close();
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Same as getLast, but reads LocalLoginData from the Realm built from DataManager's shared
     * config. Any exception emits SharedLoginDataWrapper.EMPTY without being logged.
     */
    public Observable<SharedLoginDataWrapper> getSharedLast() {
        return Observable.create(new Observable.OnSubscribe<SharedLoginDataWrapper>() {
            @Override
            public void call(Subscriber<? super SharedLoginDataWrapper> subscriber) {

                Realm realm = null;
                try {
                    realm = Realm.getInstance(DataManager.get().getSharedConfig());
                    RealmResults<LocalLoginData> data = realm.where(LocalLoginData.class).findAllSorted("time", Sort.DESCENDING);
                    data.load();
                    if (data.size() > 0) {
                        LocalLoginData loginData = data.get(0);
                        SharedLoginDataWrapper dataWrapper = new SharedLoginDataWrapper();
                        dataWrapper.read(loginData);
                        subscriber.onNext(dataWrapper);
                    } else {
                        subscriber.onNext(SharedLoginDataWrapper.EMPTY);
                    }
                } catch (Exception e) {
                    subscriber.onNext(SharedLoginDataWrapper.EMPTY);
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                    subscriber.onCompleted();
                }
            }
        });
    }

    @NonNull
    public Observable<List<AloneLoginDataWrapper>> getAll() {

        return Observable.create(new Observable.OnSubscribe<List<AloneLoginDataWrapper>>() {
            @Override
            public void call(Subscriber<? super List<AloneLoginDataWrapper>> subscriber) {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<AloneLoginData> realmResults = realm.where(AloneLoginData.class).findAllSorted("time", Sort.DESCENDING);
                realmResults.load();
                ArrayList<AloneLoginDataWrapper> pureData = new ArrayList<>();
                for (AloneLoginData data : realmResults) {
                    AloneLoginDataWrapper wrapper = new AloneLoginDataWrapper();
                    wrapper.read(data);
                    pureData.add(wrapper);
                }
                // Closed only after every row has been copied into a wrapper, so the emitted list
                // holds plain objects that stay usable.
                realm.close();
                subscriber.onNext(pureData);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * toBlocking().first() subscribes and waits for the one value. No scheduler is applied in
     * these methods, so the Realm query runs on the caller's thread.
     */
    public String getLoginDataSync(boolean currentPkg) {
        return getLoginData(currentPkg).toBlocking().first();
    }

    /**
     * Deletes every record whose phone equals mobile in one transaction. It returns code 0 when at
     * least one record matched and code 1 with a message when none did. For example, two records
     * with that phone and ids a and b are both deleted and give code 0.
     */
    public Observable<Result<Void>> removeLoginData(final String mobile) {
        return Observable.create(new Observable.OnSubscribe<Result<Void>>() {
            @Override
            public void call(Subscriber<? super Result<Void>> subscriber) {
                Realm realm = Realm.getDefaultInstance();
                RealmResults<AloneLoginData> realmResults = realm.where(AloneLoginData.class).equalTo("phone", mobile)
                        .findAll();
                realmResults.load();
                Result<Void> result;
                if (realmResults.size() > 0) {
                    // The transaction is opened only when there is something to delete, so the
                    // no-match path never begins a write.
                    realm.beginTransaction();
                    // collect the ids first so deletion does not disturb the live results
                    SparseArray<String> array = new SparseArray<>(realmResults.size());
                    AloneLoginData data;
                    for (int i = 0, len = realmResults.size(); i < len; i++) {
                        data = realmResults.get(i);
                        // The ids are keyed by position 0..n-1, so the second loop reads them back
                        // in the same order; with ids a and b this gives {0: a, 1: b}.
                        array.put(i, data.getId());
                    }
                    for (int i = 0, len = array.size(); i < len; i++) {
                        String next = array.get(i);
                        // Each id is queried again, so every deletion works on a freshly fetched
                        // object rather than on an element of the results being changed.
                        data = realm.where(AloneLoginData.class).equalTo("id", next).findFirst();
                        if (data != null) {
                            data.load();
                            data.removeFromRealm();
                        }
                    }
                    realm.commitTransaction();
                    result = Result.fromVoid(0, "remove success");
                } else {
                    result = Result.fromVoid(1, "data not exist with mobile : " + mobile);
                }

                realm.close();
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Holder class for the lazy, once-only creation used by get().
     */
    private static final class CREATOR {
        private static final AloneLoginDataManager INS = new AloneLoginDataManager();
    }
}
