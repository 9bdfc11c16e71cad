/*
 * Singleton entry point for HTTP requests. Every postString, postJSON, getJSON and getString
 * overload picks one of two cached Retrofit instances by the encryption flag and creates an Api
 * proxy from it. It hands the proxy, url, parameters and either a backup list or a retry count to
 * an ApiAdapter, and returns that adapter's Observable. Overloads without backups or a count use
 * zero retries, and the two-argument ones also turn encryption on. upload calls the proxy
 * directly, and refreshApi clears both caches so the next request rebuilds them.
 */
package com.alritra.alonesdk.internal.data.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ApiHelper {

    /**
     * Retrofit whose client appends the code query parameter; built on the first encrypted
     * request.
     */
    private static Retrofit encrptRetrofit = null;
    /**
     * Retrofit whose client sends the query unchanged; built on the first unencrypted request.
     */
    private static Retrofit retrofit = null;

    private ApiHelper() {

    }

    /**
     * The instance is created when CREATOR is first loaded, which the JVM does on this first call.
     */
    public static ApiHelper get() {
        return CREATOR.instance;
    }

    /**
     * @param queryUrl
     * @param parameters
     * @param isEncrty
     * @param backup
     * @return Observable<String>
     * @log POST请求
     * @log isEncrty 为true时请求参数会附加code校验码，backup是备选地址
     */
    public Observable<String> postString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, ArrayList<String> backup) {
        // No retry count is set here, so the Builder default of 3 retries still applies once the
        // backup urls are used up. Each call creates a new proxy and adapter, so each request has
        // its own backup and retry state.
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withBackup(backup)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .post();
    }

    /**
     * With no backups, every retry goes to queryUrl; a count of 0 means exactly one attempt.
     */
    public Observable<String> postString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, int retryTimes) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withRetryTimes(retryTimes)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .post();
    }

    /**
     * Zero retries: the first failure reaches the subscriber.
     */
    public Observable<String> postString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty) {
        return postString(queryUrl,parameters,isEncrty,0);
    }

    public Observable<String> postString(String queryUrl, HashMap<String, String> parameters) {
        // Encryption defaults to true here, so a code parameter is added to the query.
        return postString(queryUrl,parameters,true,0);
    }

    /**
     * @param queryUrl
     * @param parameters
     * @param isEncrty
     * @return Observable<JSONObject>
     * @log POST请求
     * @参看postString
     */
    public Observable<JSONObject> postJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, ArrayList<String> backup) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withBackup(backup)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .postJSON();
    }


    public Observable<JSONObject> postJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, int retryTimes) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withRetryTimes(retryTimes)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .postJSON();
    }

    public Observable<JSONObject> postJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty) {
        return postJSON(queryUrl, parameters, isEncrty, 0);
    }

    public Observable<JSONObject> postJSON(String queryUrl, HashMap<String, String> parameters) {
        return postJSON(queryUrl, parameters, true, 0);
    }

    public Observable<JSONObject> getJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, ArrayList<String> backup) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withBackup(backup)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .getJSON();
    }

    public Observable<JSONObject> getJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, int retryTimes) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withRetryTimes(retryTimes)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .getJSON();
    }

    public Observable<JSONObject> getJSON(String queryUrl, HashMap<String, String> parameters, boolean isEncrty) {
        return getJSON(queryUrl, parameters, isEncrty, 0);
    }

    public Observable<JSONObject> getJSON(String queryUrl, HashMap<String, String> parameters) {
        return getJSON(queryUrl, parameters, true, 0);
    }


    public Observable<String> getString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, ArrayList<String> backup) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withBackup(backup)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .get();
    }

    public Observable<String> getString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty, int retryTimes) {
        return ApiAdapter.Builder.anApiAdapter()
                .withApi(getRetrofit(isEncrty, queryUrl).create(Api.class))
                .withRetryTimes(retryTimes)
                .withMap(parameters)
                .withUrl(queryUrl)
                .build()
                .get();
    }

    public Observable<String> getString(String queryUrl, HashMap<String, String> parameters, boolean isEncrty) {
        return getString(queryUrl, parameters, isEncrty, 0);
    }

    public Observable<String> getString(String queryUrl, HashMap<String, String> parameters) {
        return getString(queryUrl, parameters, true, 0);
    }


    /**
     * @log 上传文件：参数与其他请求一样附加在地址上并带code校验码，文件以multipart的file字段发送，不重试
     */
    public Observable<String> upload(String queryUrl, HashMap<String, String> parameters, File file) {
        // RequestBody.create with a File reads the file when the request is written, so the file
        // must still exist when the Observable is subscribed.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // With no filter, an empty body is emitted as an empty string; a read failure becomes a
        // RuntimeException.
        return getRetrofit(true, queryUrl).create(Api.class)
                .upload(queryUrl, parameters, MultipartBody.Part.createFormData("file", file.getName(), body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<ResponseBody, String>() {
                    @Override
                    public String call(ResponseBody responseBody) {
                        try {
                            return responseBody.string();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * @log 用于刷新Retrofit
     */
    public void refreshApi() {
        // The rebuild happens lazily in getRetrofit. Observables already created keep the proxy
        // they were built with.
        encrptRetrofit = null;
        retrofit = null;
    }

    private static Retrofit getRetrofit(boolean isEncrty, String queryUrl) {
        Retrofit r;
        if (isEncrty) {
            if (encrptRetrofit == null) {
                encrptRetrofit = ApiUtil.getRetrofit(isEncrty, queryUrl);
            }
            r = encrptRetrofit;
        } else {
            if (retrofit == null) {
                retrofit = ApiUtil.getRetrofit(isEncrty, queryUrl);
            }
            r = retrofit;
        }
        return r;
    }

    interface Api {
        @POST
        Observable<ResponseBody> post(@Url String url, @QueryMap HashMap<String, String> map);


        @GET
        Observable<ResponseBody> get(@Url String url, @QueryMap HashMap<String, String> map);

        /**
         * Parameters still travel in the query; only the file part goes in the multipart body.
         */
        @Multipart
        @POST
        Observable<ResponseBody> upload(@Url String url, @QueryMap HashMap<String, String> map, @Part MultipartBody.Part file);
    }

    private static class CREATOR {
        private static ApiHelper instance = new ApiHelper();
    }

}
