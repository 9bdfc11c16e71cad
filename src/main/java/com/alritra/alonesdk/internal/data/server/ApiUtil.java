/*
 * Builds Retrofit instances for the server API and holds helpers for network errors. getRetrofit
 * takes the base url from its argument, then the package config, then a string resource. It
 * attaches an OkHttp client whose interceptor adds two app headers, can append a code parameter
 * hashed from the sorted query parameters, and logs the url, parameters and elapsed time. The
 * other static methods report connectivity, decide whether a throwable is a network error and show
 * a message for it, and clear the Retrofit caches held by ApiHelper and LogManager.
 */
package com.alritra.alonesdk.internal.data.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.alonesdk.internal.log.LogManager;
import com.alritra.gamesdk.R;
import com.alritra.gamesdk.util.MD5Util;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.SDKToast;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A util that create a retrofit.
 */
public class ApiUtil {


    public static final String ERROR_MSG_NO_NETWORK = "网络异常，请检查您的网络设置。";
    public static final String ERROR_MSG_NO_SERVICE = "服务器开小差了，请稍后再试。";
    public static final String ERROR_MSG_NO_DEFAULT = "网络异常，请稍后再试。";


    public static Retrofit getRetrofit() {
        return getRetrofit(true, null);
    }

    public static Retrofit getRetrofit(String url) {
        return getRetrofit(true, url);
    }

    public static Retrofit getRetrofit(boolean needEncrypt) {
        return getRetrofit(needEncrypt, null);
    }

    /**
     * Each call builds a new Retrofit and OkHttpClient; caching is left to callers such as
     * ApiHelper. Throws IllegalArgumentException when none of the three sources gives a non-empty
     * url.
     */
    public static Retrofit getRetrofit(boolean needEncrypt, String server) {
        if (TextUtils.isEmpty(server)){
            server = Configs.pkg().getServer();
        }
        if (TextUtils.isEmpty(server)){
            server = Configs.str(R.string.ty_server_url);
        }
        if (TextUtils.isEmpty(server)){
            throw new IllegalArgumentException("server empty");
        }

        if (!server.endsWith("/")) {
            server = server.concat("/");
        }
        return new Retrofit.Builder()
                .baseUrl(server)
                .client(getOkHttpClient(needEncrypt))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Each call makes a new client with its own connection pool. Connect, write and read timeouts
     * are 20 seconds each, and OkHttp may retry a failed connection itself before any Rx retry
     * runs.
     */
    private static OkHttpClient getOkHttpClient(boolean needEncrypt) {
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Header values are read from Configs on every request, not once per client.
                HashMap<String, String> headers = getReqHeader();
                Request request = chain.request();
                request = addHeaders(headers, request);
                HttpUrl url = request.url();
                if (needEncrypt) {
                    // The hash covers the query parameters present before code is appended; code
                    // itself is not part of it.
                    url = encode(request, url);
                } else {
                    url = request.url().newBuilder().build();
                }
                Request req = request.newBuilder().url(url).build();
                String homeUrl = url.toString();
                int length = homeUrl.length();
                int MAX_LOG_SIZE = 3000;
                // long URLs are logged in chunks
                if (length > 4000) {
                    for (int i = 0; i * MAX_LOG_SIZE < length; i++) {
                        int start = i * MAX_LOG_SIZE;
                        int end = (i + 1) * MAX_LOG_SIZE > length ? length : (i + 1) * MAX_LOG_SIZE;
                        SDKLog.i("[REQUEST].[URL]", homeUrl.substring(start, end));
                    }
                } else {
                    SDKLog.i("[REQUEST].[URL]", homeUrl);
                }

                if (!TextUtils.isEmpty(url.query()))
                    SDKLog.i("[REQUEST].[QUERY]", url.query());
                SDKLog.i("[REQUEST].[BEGIN]", "\n============REQUEST BEGIN============\n");
                int size = url.querySize();
                for (int i = 0; i < size; i++) {
                    SDKLog.i("[REQUEST].[PARAMS]", url.queryParameterName(i) + " = " + url.queryParameterValue(i) + "\n");
                }
                long start = System.currentTimeMillis();
                // The elapsed time covers only chain.proceed, which is the network and any later
                // interceptors, not the header and code work above.
                Response response = chain.proceed(req);
                long end = System.currentTimeMillis();
                long costTime = end - start;
                SDKLog.i("[REQUEST].[END]", "============REQUEST END============== \ncost : [" + costTime + " ms]  \n");

                return response;
            }
        };


        return new OkHttpClient
                .Builder()
                .addInterceptor(interceptor)
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * addHeader appends rather than replaces, so a header the request already has under the same
     * name is sent twice.
     */
    private static Request addHeaders(HashMap<String, String> headers, Request request) {
        Request.Builder reqBuilder = request.newBuilder();
        Set<String> headerNames = headers.keySet();
        for (String key : headerNames) {
            String val = headers.get(key);
            reqBuilder.addHeader(key, val);
        }
        return reqBuilder.build();
    }

    @NonNull
    private static HttpUrl encode(Request request, HttpUrl old) {
        // queryParameter returns the first value for a name, so a name repeated in the query adds
        // only one value to the hash.
        Set<String> ns = old.queryParameterNames();
        HashMap<String, String> bundle = new HashMap<>();
        for (String n : ns) {
            bundle.put(n, old.queryParameter(n));
        }
        String code = createUrlEncryptCode(bundle);
        HttpUrl httpUrl = request.url()
                .newBuilder()
                .addQueryParameter("code", code)
                .build();
        return httpUrl;
    }


    /**
     * @param map
     * @return
     * @log 创建URL加密码
     */
    private static String createUrlEncryptCode(HashMap<String, String> map) {
        if (map == null) {
            return "";
        }
        // Keys are sorted, joined as key=value with "&", and the values are unencoded. For
        // example, {b=2, a=1} gives "a=1&b=2". That string is passed through AlriTraUtil.encode,
        // then MD5.
        StringBuilder sb1 = new StringBuilder();
        boolean first = true;
        Set<String> set = map.keySet();
        String[] tempArr = new String[set.size()];
        int i = 0;
        for (String key : set) {
            tempArr[i] = key;
            i++;
        }
        Arrays.sort(tempArr);
        for (String key : tempArr) {
            String value = map.get(key);
            if (!first) {
                sb1.append("&");
            } else {
                first = false;
            }
            sb1.append(key).append("=").append(value);
        }
        String paramterStr = sb1.toString();
        String encoded = AlriTraUtil.encode(paramterStr);
        String md5 = MD5Util.MD5(encoded);
        return md5;
    }


    @NonNull
    private static HashMap<String, String> getReqHeader() {
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("appPkg", Configs.ctx().getPackageName());
        requestHeader.put("appVerName", Configs.device().getVersionName());
        return requestHeader;
    }

    /**
     * Clears ApiHelper's Retrofit caches and also calls LogManager's refreshApi, so the next
     * ApiHelper request rebuilds from the current server config.
     */
    public static void refresh() {
        ApiHelper.get().refreshApi();
        LogManager.get().refreshApi();
    }

    public static boolean isForCP(){
        // appId is parsed as an int: "10000" gives true, "9999" gives false, and non-numeric text
        // throws NumberFormatException.
        return !TextUtils.isEmpty(Configs.pkg().getAppId()) && Integer.parseInt(Configs.pkg().getAppId()) > 9999;
    }


    public static boolean isNetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) Configs.ctx().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable; a connection still in progress counts as available.
        NetworkInfo ni = manager.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * 是否是网络错误
     *
     * @log 判断是否是网络错误
     */

    public static boolean isNetWorkError(Throwable throwable) {
        boolean isNetWorkError = false;
        // Only the throwable's own type is tested, not its cause. SocketTimeoutException counts
        // through InterruptedIOException, and ConnectException through SocketException.
        if (throwable instanceof InterruptedIOException
                || throwable instanceof SocketException
                || throwable instanceof URISyntaxException
                || throwable instanceof MalformedURLException
                || throwable instanceof UnknownHostException) {
            isNetWorkError = true;
        }
        return isNetWorkError;
    }

    /**
     * @log 处理网络请求错误
     */
    public static boolean handledNetworkError(Throwable throwable) {
        boolean handled = false;
        if (ApiUtil.isNetWorkError(throwable)) {
            String msg;
            // With no active network the message is ERROR_MSG_NO_NETWORK; with a network present
            // but a failed call it is ERROR_MSG_NO_SERVICE.
            if (!isNetAvailable()) {
                msg = ERROR_MSG_NO_NETWORK;
            } else {
                msg = ERROR_MSG_NO_SERVICE;
            }
            SDKLog.e(msg);
            SDKToast.Toast(msg);
            // A return of true tells the caller the message has already been logged and shown as a
            // toast.
            handled = true;
        } else {
            SDKLog.i("not network error" + throwable.getClass().getSimpleName() + "\t" + throwable.toString());
        }
        return handled;
    }
}
