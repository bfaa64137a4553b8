/*
 * Sends account and day-report requests to the REST API asynchronously through one shared OkHttp
 * client, and hands each result to a ResponseHandler through ResponseParser. Callers get the
 * single instance from getInstance, optionally set a session id, then call login or
 * getDayReportsList. Each of those builds its URL with prepareRequest and passes the request to
 * executeRequest, which adds the common headers and the session token before queuing it.
 */
package nl.evvono.rox.backend;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.evvono.rox.model.Account;
import nl.evvono.rox.model.LocalDayReport;

import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class Backend {

    /**
     * The base URL is read once at class load from the rox.endpoint system property, with a
     * built-in fallback. Resource paths are appended as plain strings, so each path must begin
     * with a slash.
     */
    private static final String ENDPOINT = System.getProperty("rox.endpoint", "https://api.backend.example/api/v1");
    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes of on-disk HTTP cache, kept under the app's cache
     * directory.
     */
    private static final int CACHE_SIZE = 1024 * 1024 * 4;
    private static final int TIMEOUT_SEC = 60;
    private static final String CACHE_NAME = "api-cache";

    private final OkHttpClient mHttpClient;
    private String mSessionId;

    private static Backend INSTANCE;

    /**
     * Creates the instance on the first call only. Later calls ignore the context passed in and
     * return the same object, so a session id set through any caller applies to all of them.
     */
    public static Backend getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Backend(context);
        }
        return INSTANCE;
    }

    private Backend(Context context) {
        mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor())
                .cache(new Cache(new File(context.getCacheDir(), CACHE_NAME), CACHE_SIZE))
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();
    }

    private void executeRequest(Request request, Callback callback) {
        Request.Builder builder = request.newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "rox-android");
        // The Token header is sent only after setSessionId has been given a non-empty value.
        // Setting null or an empty string stops it being sent.
        if (mSessionId != null && !mSessionId.isEmpty()) {
            builder.addHeader("Token", mSessionId);
        }
        // enqueue runs the call on OkHttp's dispatcher threads, so the callback fires on a worker
        // thread, not on the caller's thread.
        mHttpClient.newCall(builder.build()).enqueue(callback);
    }

    private Request.Builder prepareRequest(String resourcePath) {
        return prepareRequest(resourcePath,null);
    }

    private Request.Builder prepareRequest(String resourcePath, Map<String, String> query) {
        HttpUrl url = HttpUrl.parse(ENDPOINT + resourcePath);
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (query != null && !query.isEmpty()) {
            // Query pairs are appended in the map's iteration order, and OkHttp encodes each key
            // and value.
            for (String key : query.keySet()) {
                urlBuilder.addQueryParameter(key, query.get(key));
            }
        }
        return new Request.Builder().url(urlBuilder.build());
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public void login(String email, String password, ResponseHandler<Account> callback)
    {
        FormBody form = new FormBody.Builder()
                .add("email", email)
                .add("pass", password)
                .build();

        Request request = prepareRequest("/account/token")
                .post(form)
                .build();

        // A successful JSON body is parsed into an Account and passed to onSuccess. Network,
        // status and parse failures go to onFailure.
        executeRequest(request, ResponseParser.withObjectParser(Account.class, callback));
    }

    public void getDayReportsList(ResponseHandler<List<LocalDayReport>> callback)
    {
        Request request = prepareRequest("/dayreports")
                .get()
                .build();

        // Gson reads the body as a LocalDayReport array, and ResponseParser wraps that array as a
        // List.
        executeRequest(request,
                ResponseParser.withListParser(LocalDayReport[].class, callback));
    }
}
