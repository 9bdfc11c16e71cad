/*
 * Runs one HTTP call through a Retrofit ApiHelper.Api proxy and turns it into an RxJava Observable
 * of the body, as a String or a JSONObject. The Builder gathers the parameters, url, backup urls,
 * retry count and proxy. Each of the four public entry methods defers the call, subscribes on the
 * io scheduler, observes on the main thread, converts the body, drops empty results and retries on
 * any error. The retry predicate rewrites url, backup and retryTimes, and the deferred call reads
 * url again on each subscription. These fields therefore act as a shared budget that later
 * subscriptions to the same adapter do not get back.
 */
package com.alritra.alonesdk.internal.data.server;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alritra.gamesdk.util.SDKLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * @log Api的模板
 */
public class ApiAdapter {

    /**
     * Query parameters sent with every attempt; after setMap no value is null.
     */
    private HashMap<String, String> map = null;
    private String url = null;
    /**
     * The adapter's own copy of the backup urls, used up from the end by the retry predicate.
     */
    private List<String> backup = null;
    /**
     * Retries left once the backups run out; the retry predicate decrements it in place.
     */
    private int retryTimes;
    private ApiHelper.Api api = null;

    private ApiAdapter() {
    }

    public void setBackup(List<String> backup) {
        // Copied so that removing tried urls leaves the caller's list alone; null means there are
        // no backups.
        this.backup = backup == null ? null : new ArrayList<>(backup);
    }

    /**
     * Null values are replaced by empty strings in the caller's map itself, not in a copy. A put
     * on an existing key is not a structural change to a HashMap, so doing it while iterating
     * keySet does not throw.
     */
    public void setMap(HashMap<String, String> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                if (map.get(key) == null) {
                    map.put(key, "");
                }
            }
        }
        this.map = map;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApi(ApiHelper.Api api) {
        this.api = api;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Throws at once, before any Observable exists, if no proxy was set. Otherwise it returns a
     * cold Observable, so nothing is sent until something subscribes. It emits one string, or
     * completes without emitting when the body is empty.
     */
    public Observable<String> post() {
        if (api == null) {
            throw new NullPointerException("create GameUtilService failed");
        }
        return request("post")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseToString())
                .filter(getStringPredicate())
                .retry(getRetry());
    }

    public Observable<String> get() {
        if (api == null) {
            throw new NullPointerException("create GameUtilService failed");
        }
        return request("get")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseToString())
                .filter(getStringPredicate())
                .retry(getRetry());
    }

    /**
     * Works like post, but the body must parse as JSON. A parse failure becomes a RuntimeException
     * that the retry predicate also sees, so malformed replies are retried the same way as network
     * failures.
     */
    public Observable<JSONObject> postJSON() {
        if (api == null) {
            throw new NullPointerException("create GameUtilService failed");
        }
        return request("post")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseToJson())
                .filter(getJsonPredicate())
                .retry(getRetry());
    }

    public Observable<JSONObject> getJSON() {
        if (api == null) {
            throw new NullPointerException("create GameUtilService failed");
        }
        return request("get")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseToJson())
                .filter(getJsonPredicate())
                .retry(getRetry());
    }

    /**
     * Builds the request again on each subscription, so a retry goes to the url the retry set.
     */
    private Observable<ResponseBody> request(final String method) {
        return Observable.defer(new Func0<Observable<ResponseBody>>() {
            @Override
            public Observable<ResponseBody> call() {
                // Any method string other than "post" becomes a GET.
                return "post".equals(method) ? api.post(url, map) : api.get(url, map);
            }
        });
    }

    /**
     * @log 先依次尝试备选地址，用完后再按剩余次数重试
     */
    @NonNull
    private Func2<Integer, Throwable, Boolean> getRetry() {
        // Example with backups [A, B] and retryTimes 3: failure 1 switches to B and failure 2 to
        // A. Failures 3 to 5 each use one retry on A, and failure 6 reaches the subscriber, so
        // there are at most 1 + 2 + 3 attempts.
        return new Func2<Integer, Throwable, Boolean>() {
            @Override
            public Boolean call(Integer integer, Throwable throwable) {
                boolean retry = false;
                if (backup != null && backup.size() > 0) {
                    // Takes backups from the end of the list, last one first, and removes them
                    // from the adapter's copy of it.
                    url = backup.remove(backup.size() - 1);
                    retry = true;
                    SDKLog.e("retry backup urls:[" + url + "]");
                } else if (retryTimes > 0) {
                    retryTimes--;
                    retry = true;
                }
                return retry;
            }
        };
    }

    @NonNull
    private Func1<ResponseBody, String> responseToString() {
        return new Func1<ResponseBody, String>() {
            @Override
            public String call(ResponseBody body) {
                try {
                    // ResponseBody.string reads the whole body and closes it, so the body can be
                    // read only once.
                    String response = body.string();
                    SDKLog.i("[RESPONSE]", response);
                    return response;
                } catch (IOException e) {
                    // IOException is checked, so it is wrapped to get out of Func1; the retry
                    // predicate then sees the wrapper.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @NonNull
    private Func1<ResponseBody, JSONObject> responseToJson() {
        return new Func1<ResponseBody, JSONObject>() {
            @Override
            public JSONObject call(ResponseBody body) {
                try {
                    String response = body.string();
                    SDKLog.i("[RESPONSE]", response);
                    // Empty text, or text that is not a JSON object, throws JSONException, which
                    // the catch below handles as an Exception.
                    return new JSONObject(response);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @NonNull
    private Func1<String, Boolean> getStringPredicate() {
        return new Func1<String, Boolean>() {
            @Override
            public Boolean call(String string) {
                // A null or empty body is dropped, so the Observable completes with no value
                // instead of emitting "".
                return !TextUtils.isEmpty(string);
            }
        };
    }

    @NonNull
    private Func1<JSONObject, Boolean> getJsonPredicate() {
        return new Func1<JSONObject, Boolean>() {
            @Override
            public Boolean call(JSONObject json) {
                return json != null;
            }
        };
    }

    public static final class Builder {
        private HashMap<String, String> map = null;
        private String url = null;
        private List<String> backup = null;
        private ApiHelper.Api api = null;
        /**
         * This default of 3 holds unless withRetryTimes is called, so a builder given only backups
         * still retries three times after them.
         */
        private int retryTimes = 3;

        private Builder() {
        }

        public static Builder anApiAdapter() {
            return new Builder();
        }

        public Builder withMap(HashMap<String, String> map) {
            this.map = map;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withBackup(List<String> backup) {
            this.backup = backup;
            return this;
        }

        public Builder withApi(ApiHelper.Api api) {
            this.api = api;
            return this;
        }

        /**
         * Fields go through the setters, so the map gets its null values replaced and the backup
         * list is copied at this point. One Builder can build several adapters, each with its own
         * backup copy and retry count but all sharing the same map.
         */
        public ApiAdapter build() {
            ApiAdapter apiAdapter = new ApiAdapter();
            apiAdapter.setMap(map);
            apiAdapter.setUrl(url);
            apiAdapter.setBackup(backup);
            apiAdapter.setRetryTimes(retryTimes);
            apiAdapter.setApi(api);
            return apiAdapter;
        }

        public Builder withRetryTimes(int retryTimes) {
            this.retryTimes = retryTimes;
            return this;
        }
    }
}
