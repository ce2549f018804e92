/*
 * Static helpers that send GET, form POST, raw file upload, multipart and download requests
 * through one shared OkHttp client. Each operation has an asynchronous form and a blocking form.
 * The asynchronous form reports through OnResponse via UICallback, on the UI thread of a passed
 * activity when one is given. The blocking form returns the body text or throws IOException. The
 * shared client adds fixed headers to every request, keeps cookies in memory per host, and allows
 * 120 seconds each for connect, read and write. The request methods choose a request kind by
 * counting which non-null map values are files and which are not.
 */
package com.meltavan.ahjbt.http;

import android.app.Activity;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.cmp.ProgressResponseBody;
import com.meltavan.ahjbt.cmp.dialog.listener.ProgressListener;
import com.meltavan.ahjbt.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Http {

    private Http() {
    }

    /**
     * Content type used for every file body, whether a raw upload or a multipart part.
     */
    private static final MediaType MEDIA_TYPE_OCTET = MediaType.parse("application/octet-stream");

    /**
     * One client serves all helpers, so the connection pool, cookies and headers are shared;
     * downloadFile derives its client from this one with newBuilder.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Every request gets a fixed Referer and the app's version code as a header,
                    // which is read from the application instance on each request.
                    Request request = chain.request()
                            .newBuilder()
                            .addHeader("Referer","Mobile-Android")
                            .addHeader("versionCode",AppUtil.getVersionCode(MyApplication.getInstance())+"")
                            .build();
                    return chain.proceed(request);
                }
            })
            .cookieJar(new CookieJar() {
                // Cookies are keyed by host only. A response's cookies replace those of the same
                // name and keep the host's others, and nothing outlives the process.
                private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

                @Override
                public synchronized void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                    // A LinkedHashMap keeps stored cookies first and lets response cookies
                    // overwrite them by name: stored a=1, b=2 plus response b=3 gives a=1, b=3.
                    Map<String, Cookie> cookies = new LinkedHashMap<>();
                    // Calling loadForRequest here re-enters the same monitor, which Java's
                    // reentrant locks allow.
                    for (Cookie cookie : loadForRequest(httpUrl)) {
                        cookies.put(cookie.name(), cookie);
                    }
                    for (Cookie cookie : list) {
                        cookies.put(cookie.name(), cookie);
                    }
                    cookieStore.put(httpUrl.host(), new ArrayList<>(cookies.values()));
                }

                @Override
                public synchronized List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    List<Cookie> cookies = cookieStore.get(httpUrl.host());
                    // Unknown hosts get a fresh empty list, so callers never see null.
                    return cookies != null ? cookies : new ArrayList<Cookie>();
                }
            })
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(120, TimeUnit.SECONDS)
            .build();

    /**
     * 请求地址和参数，回调结果在UI线程中执行（要求在Activity中调用）
     */
    public static void request(String url, Map<String, Object> request, OnResponse rep, Activity... activity) {
        // The counts drive the choice. {name="x"} gives POST, and {name="x", photo=File} gives
        // multipart. A null map, an empty map, or a map with only null values gives GET.
        int fileNum = 0;
        int paramNum = 0;

        if (request != null && request.size() > 0) {
            Collection<Object> values = request.values();

            for (Object value : values) {
                if (value == null) {
                    continue;
                }

                if (value instanceof File) {
                    fileNum++;
                } else {
                    paramNum++;
                }

                // A List counts once as a parameter and also adds its size to fileNum, so a
                // two-element list alone yields paramNum 1 and fileNum 2 and goes multipart.
                if (value instanceof List) {
                    fileNum += ((List) value).size();
                }
            }
        }

        // Unlike the blocking form, this has no raw upload branch, so a lone file goes multipart.
        if (fileNum == 0 && paramNum == 0) {
            get(url, rep, activity);
        } else if (fileNum == 0 && paramNum > 0) {
            post(url, request, rep, activity);
        } else {
            multipart(url, request, rep, activity);
        }
    }

    /**
     * 请求地址和参数，阻塞式
     */
    public static String request(String url, Map<String, Object> request) throws IOException {
        // A List value counts only as a parameter here.
        int fileNum = 0;
        int paramNum = 0;
        File file = null;

        if (request != null && request.size() > 0) {
            Collection<Object> values = request.values();

            for (Object value : values) {
                if (value == null) {
                    continue;
                }

                if (value instanceof File) {
                    fileNum++;
                    // Only the last file seen is kept. That is enough, because upload is chosen
                    // only when exactly one file is counted.
                    file = (File) value;
                } else {
                    paramNum++;
                }
            }
        }

        if (fileNum == 0 && paramNum == 0) {
            return get(url);
        } else if (fileNum == 0 && paramNum > 0) {
            return post(url, request);
        } else if (1 == fileNum && paramNum == 0) {
            return upload(url, file);
        } else {
            return multipart(url, request);
        }
    }

    public static void get(String url, OnResponse rep, Activity... activity) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Only the first activity argument is used. With none, or a null array, the listener runs
        // on OkHttp's callback thread rather than the UI thread.
        httpClient.newCall(request).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0]));
    }

    public static String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // execute() throws only on transport failure, so an HTTP error status still returns its
        // body text, read fully into memory.
        return httpClient.newCall(request).execute().body().string();
    }

    public static void post(String url, String key, String value, OnResponse rep, Activity... activity) {
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add(key, value)
                        .build())
                .build();
        httpClient.newCall(request).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0]));
    }

    public static void post(String url, Map<String, Object> request, OnResponse rep, Activity... activity) {
        Request.Builder builder = new Request.Builder().url(url);

        // With a null or empty map no body is attached and the request goes out as a GET. A map of
        // only null values still POSTs an empty form.
        if (request != null && request.size() > 0) {
            FormBody.Builder b = new FormBody.Builder();

            Set<String> keys = request.keySet();
            for (String key : keys) {
                if (request.get(key) == null) {
                    continue;
                }

                // Values are sent as their toString text, so Integer 5 becomes "5".
                b.add(key, request.get(key).toString());
            }

            builder.post(b.build());
        }

        httpClient.newCall(builder.build()).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0]));
    }

    public static String post(String url, String key, String value) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add(key, value)
                        .build())
                .build();
        return httpClient.newCall(request).execute().body().string();
    }

    public static String post(String url, Map<String, Object> request) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);

        // Same body rules as the asynchronous map post.
        if (request != null && request.size() > 0) {
            FormBody.Builder b = new FormBody.Builder();

            Set<String> keys = request.keySet();
            for (String key : keys) {
                if (request.get(key) == null) {
                    continue;
                }
                b.add(key, request.get(key).toString());
            }

            builder.post(b.build());
        }

        return httpClient.newCall(builder.build()).execute().body().string();
    }

    public static void upload(String url, File file, OnResponse rep, Activity... activity) {
        // A missing file returns without sending, so the listener is never called.
        if (file == null || !file.exists()) {
            return;
        }

        // The whole file is the body, with no form field name or filename.
        RequestBody body = RequestBody.create(MEDIA_TYPE_OCTET, file);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0]));
    }

    public static String upload(String url, File file) throws IOException {
        if (file == null || !file.exists()) {
            // Null, not an empty string, signals a missing file.
            return null;
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE_OCTET, file);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return httpClient.newCall(request).execute().body().string();
    }

    /**
     * Form values are built as in post. The response body is copied into out, and out is closed
     * afterwards.
     */
    public static void download(String url, Map<String, Object> request, OutputStream out, OnResponse rep, Activity... activity) {
        Request.Builder builder = new Request.Builder().url(url);

        if (request != null && request.size() > 0) {
            FormBody.Builder b = new FormBody.Builder();

            Set<String> keys = request.keySet();
            for (String key : keys) {
                if (request.get(key) == null) {
                    continue;
                }

                b.add(key, request.get(key).toString());
            }

            builder.post(b.build());
        }

        // Download mode keeps UICallback from reading the body as text, so the listener receives
        // null once the copy finishes.
        httpClient.newCall(builder.build()).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0], true) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The copy runs on OkHttp's callback thread, before anything is posted to the
                    // UI.
                    doDownload(response.body().byteStream(), out);
                } catch (IOException e) {
                    // A copy error goes through the same failure path, and return skips the
                    // success report.
                    onFailure(call, e);
                    return;
                }
                super.onResponse(call, response);
            }
        });
    }

    public static void download(String url, String key, String value, OutputStream out, OnResponse rep, Activity... activity) {
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add(key, value)
                        .build())
                .build();
        // Same flow as the map download, with a single form field.
        httpClient.newCall(request).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0], true) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    doDownload(response.body().byteStream(), out);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Copies whatever body comes back, without looking at the status, then closes both streams.
     */
    public static void download(String url, Map<String, Object> request, OutputStream out) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);

        if (request != null && request.size() > 0) {
            FormBody.Builder b = new FormBody.Builder();

            Set<String> keys = request.keySet();
            for (String key : keys) {
                if (request.get(key) == null) {
                    continue;
                }

                b.add(key, request.get(key).toString());
            }

            builder.post(b.build());
        }

        Response response = httpClient.newCall(builder.build()).execute();
        // doDownload closes the response stream, which releases the connection.
        doDownload(response.body().byteStream(), out);
    }

    public static void downloadFile(String url,final ProgressListener listener, final Callback callback){
        // The derived client keeps the base client's pool, headers and cookies. It adds a network
        // interceptor that wraps each body so that reads report progress to listener.
        OkHttpClient client = httpClient.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder()
                        .body(new ProgressResponseBody(response.body(),listener))
                        .build();
            }
        }).build();
        Request request = new Request.Builder().url(url).build();

        Call call = client.newCall(request);
        // The callback goes straight to OkHttp, not wrapped in UICallback, so it runs off the UI
        // thread and must read the body itself.
        call.enqueue(callback);
    }

    /**
     * Same as the blocking map download, with one form field; out is closed when done.
     */
    public static void download(String url, String key, String value, OutputStream out) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add(key, value)
                        .build())
                .build();
        Response response = httpClient.newCall(request).execute();
        doDownload(response.body().byteStream(), out);
    }

    public static void multipart(String url, Map<String, Object> request, OnResponse rep, Activity... activity) {
        Request.Builder builder = new Request.Builder().url(url);

        if (request != null && request.size() > 0) {
            // The FORM type makes this a multipart/form-data body.
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);

            Set<String> keys = request.keySet();
            for (String key : keys) {
                Object value = request.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof File) {
                    File file = (File) value;
                    // Each file part uses the map key as its field name and the file's own name as
                    // its filename.
                    b.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_TYPE_OCTET, file));
                } else {
                    b.addFormDataPart(key, value.toString());
                }

                if (value instanceof List) {
                    for (File file : (List<File>) value) {
                        b.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_TYPE_OCTET, file));
                    }
                }
            }

            builder.post(b.build());
        }

        httpClient.newCall(builder.build()).enqueue(new UICallback(rep, activity == null || activity.length <= 0 ? null : activity[0]));
    }

    public static String multipart(String url, Map<String, Object> request) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);

        if (request != null && request.size() > 0) {
            // A List is sent only as its toString text.
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);

            Set<String> keys = request.keySet();
            for (String key : keys) {
                Object value = request.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof File) {
                    File file = (File) value;
                    b.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_TYPE_OCTET, file));
                } else {
                    b.addFormDataPart(key, value.toString());
                }
            }

            builder.post(b.build());
        }

        return httpClient.newCall(builder.build()).execute().body().string();
    }

    /**
     * Copies in 2 KB chunks, flushes, and always closes both streams. Close errors are swallowed,
     * so a copy error is the one that propagates.
     */
    private static void doDownload(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        int len = -1;

        try {
            // read returns -1 only at end of stream, and len limits each write to the bytes
            // actually read.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

}
