/*
 * Talks to the same REST API per account, with blocking calls for the account check and the
 * day-report list, and callback-based calls that fetch details and upload check-ins, expenses,
 * time logs, questionnaire answers, images and signatures. The account's AccountManager password
 * is sent as the token header on every request built through buildCall. Each request starts in one
 * of the prepareRequest overloads, which build the URL and can add a REQUEST-ID header.
 * Synchronous methods then use executeRequest, while asynchronous ones use executeRequestAsync,
 * which hands either a successful Response or null to a private handler that parses with Gson and
 * reports to the caller's AsyncResponse or BooleanResponse.
 */
package nl.evvono.rox.backend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import nl.evvono.rox.ContentUriRequestBody;
import nl.evvono.rox.backend.model.Questionnaire;
import nl.evvono.rox.backend.model.RemoteDayReport;
import nl.evvono.rox.backend.model.RemoteDayReportDetail;
import nl.evvono.rox.backend.model.RemoteExpense;
import nl.evvono.rox.backend.model.RemoteExpenseType;
import nl.evvono.rox.backend.model.RemoteSurvey;
import nl.evvono.rox.backend.model.TimeSheet;
import nl.evvono.rox.backend.model.V2Params;
import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.DayReportCheckOut;
import nl.evvono.rox.model.ExpenseDeclaration;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.LocationCheckOut;
import nl.evvono.rox.model.TimeDeclaration;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Backend2 {

    private static final String ENDPOINT = System.getProperty("rox.endpoint", "https://api.backend.example/api/v1");
    private static final int CACHE_SIZE = 1024 * 1024 * 4;
    private static final int TIMEOUT_SEC = 60;
    private static final String CACHE_NAME = "api-cache";
    /**
     * Date-only pattern, used only by parseDate.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Space-separated date and time followed by a numeric zone offset. buildDate writes every
     * timestamp this way, and parseDateTime reads this form when the text has no 'T' after index
     * 4.
     */
    private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Variant with a literal T between date and time and no space before the offset. parseDateTime
     * selects it by the position of the T.
     */
    private static final DateTimeFormatter DATETIME_FORMAT_ALT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final OkHttpClient mHttpClient;
    /**
     * Holds the account's AccountManager password, or null when no account was given. It is fixed
     * for the life of this instance.
     */
    private final String mToken;

    /**
     * Receives the parsed object, or null when the request failed, the status was not 2xx, or the
     * body could not be parsed.
     */
    public interface AsyncResponse<T> {
        void onResult(T result);
    }

    /**
     * Receives true only when the server answered with a 2xx status, and false on a network
     * failure or any other status.
     */
    public interface BooleanResponse {
        void onResult(boolean result);
    }

    /**
     * Bridges executeRequestAsync to the request methods: it gets a successful Response or null,
     * and it must read the body before returning because the response is closed right afterwards.
     */
    private interface ResponseHandler {
        void onResponse(Response response);
    }

    public Backend2(Context context, Account account) {
        mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor())
                .cache(new Cache(new File(context.getCacheDir(), CACHE_NAME), CACHE_SIZE))
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // getPassword is called only when an account is present. With a null account the token
        // stays null, and requests go out without the token header.
        if (account != null) {
            mToken = am.getPassword(account);
        }
        else {
            mToken = null;
        }

        // Sets OkHttp's dispatcher so that up to 50 queued calls can run at once, both overall and
        // against a single host. All requests here go to the one ENDPOINT host.
        mHttpClient.dispatcher().setMaxRequests(50);
        mHttpClient.dispatcher().setMaxRequestsPerHost(50);
    }

    private Call buildCall(Request request) {

        Request.Builder builder = request.newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "rox-android");
        // The header is skipped when the token is null or empty.
        if (mToken != null && !mToken.isEmpty()) {
            builder.addHeader("token", mToken);
        }

        Call call = mHttpClient.newCall(builder.build());

        // Logs the method and the full URL, including the query string, before the call is run or
        // queued.
        Log.i("NETWORK", "About to execute " + request.method() + " " + request.url().toString());

        return call;
    }

    private Response executeRequest(Request request) throws IOException {
        // Blocks the calling thread until a response arrives or a 60-second timeout expires. The
        // caller owns the returned Response and must close it.
        return buildCall(request).execute();
    }


    private void executeRequestAsync(Request request, ResponseHandler handler) {
        // Every outcome becomes exactly one handler call: the Response for a 2xx status, and null
        // for a network failure or any other status.
        buildCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("NETWORK", "Failed call to " + call.request().toString(), e);
                handler.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        handler.onResponse(response);
                    }
                    else {
                        // The error body is read in full for the log line before the handler
                        // receives null.
                        Log.e("NETWORK", "Got invalid status code " + response.code() + "; " +
                                "Body: " + (response.body() != null ? response.body().string() : "null"));
                        handler.onResponse(null);
                    }
                }
                finally {
                    // Closing in finally releases the connection even if the handler throws. A
                    // handler therefore cannot keep the Response or its body stream for later use.
                    response.close();
                }
            }
        });
    }

    private Request.Builder prepareRequest(String resourcePath) {
        // The cast picks the Map overload. A bare null would match both the Map and the String
        // overloads and would not compile.
        return prepareRequest(resourcePath,(Map<String, String>) null);
    }

    private Request.Builder prepareRequest(String resourcePath, String requestId) {
        // Same as the Map version with no query, but it also tags the request with a REQUEST-ID
        // header.
        return prepareRequest(resourcePath,null, requestId);
    }

    private Request.Builder prepareRequest(String resourcePath, Map<String, String> query) {
        HttpUrl url = HttpUrl.parse(ENDPOINT + resourcePath);
        HttpUrl.Builder urlBuilder = url.newBuilder();

        if (query != null && !query.isEmpty()) {
            for (String key : query.keySet()) {
                urlBuilder.addQueryParameter(key, query.get(key));
            }
        }
        return new Request.Builder().url(urlBuilder.build());
    }

    private Request.Builder prepareRequest(String resourcePath, Map<String, String> query, String requestId) {
        HttpUrl url = HttpUrl.parse(ENDPOINT + resourcePath);
        HttpUrl.Builder urlBuilder = url.newBuilder();

        if (query != null && !query.isEmpty()) {
            // Pairs are added in HashMap iteration order, so the order of query parameters is not
            // fixed from call to call.
            for (String key : query.keySet()) {
                urlBuilder.addQueryParameter(key, query.get(key));
            }
        }
        // REQUEST-ID carries the id the caller supplies, which the post and put methods below take
        // from the object's getUuid().
        return new Request.Builder().addHeader("REQUEST-ID", requestId).url(urlBuilder.build());
    }

    private static <T> List<T> parseListResponse(Response response, Class<T[]> clazz) throws IOException {

        // Every failure path throws IOException: a non-2xx status, a missing body, or any Gson
        // error, which is wrapped. A single catch in the caller therefore covers them all.
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected response code: " + response.code());
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Received an empty response body");
        }
        try {
            // Gson returns an array, and Arrays.asList wraps it as a fixed-size list, so callers
            // cannot add or remove elements.
            return Arrays.asList(new Gson().fromJson(body.charStream(), clazz));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static <T> List<T> parseListResponseSafe(Response response, Class<T[]> clazz) {

        // Lenient variant for async handlers: it returns null for a null response, a missing body
        // or a parse error, and it logs only the parse error.
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    return Arrays.asList(new Gson().fromJson(body.charStream(), clazz));
                } catch (Exception e) {
                    Log.e("GSON", "Failed to parse result of " + response.request().toString(), e);
                }
            }
        }

        return null;
    }

    /**
     * Same null-on-failure rules as parseListResponseSafe, for a single JSON object.
     */
    private static <T> T parseObjectResponseSafe(Response response, Class<T> clazz) {

        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    return new Gson().fromJson(body.charStream(), clazz);
                } catch (Exception e) {
                    Log.e("GSON", "Failed to parse result of " + response.request().toString(), e);
                }
            }
        }

        return null;
    }

    //
    // Requests
    //

    public boolean accountIsValid() {

        Request request = prepareRequest("/account/check")
                .get()
                .build();

        // Starts as true, so only a definite 401 makes the account invalid.
        boolean result = true;

        try (Response response = executeRequest(request)) {
            // Any status other than 401, including other errors, leaves the result true. An
            // IOException such as no network also leaves it true.
            if (response.code() == 401) {
                result = false;
            }
        } catch (IOException ex) {
            // ignored
        }

        return result;
    }

    /**
     * Blocking fetch of all day reports. It returns null when the request or parsing fails, so
     * callers must tell null apart from an empty list.
     */
    public List<RemoteDayReport> getDayReportsList() {

        Request request = prepareRequest("/dayreports")
                .get()
                .build();

        // try-with-resources closes the response after parsing, whether parsing succeeds or
        // throws.
        try (Response response = executeRequest(request)) {
            return parseListResponse(response, RemoteDayReport[].class);
        } catch (IOException ex) {
            Log.e("NETWORK", "Got error", ex);
        }
        return null;
    }

    public void getDayReportAsync(int dayReportId, AsyncResponse<RemoteDayReportDetail> cb) {
        // Locale.US keeps the digits ASCII whatever the device locale is; for example, id 42 gives
        // /dayreports/42/details.
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/details", dayReportId))
                .get()
                .build();

        // The handler runs on an OkHttp worker thread, and cb receives null on any failure.
        executeRequestAsync(request, (response) -> {
            RemoteDayReportDetail dayReport = parseObjectResponseSafe(response, RemoteDayReportDetail.class);
            cb.onResult(dayReport);
        });
    }

    public void getQuestionnaireAsync(int questionnaireId, AsyncResponse<Questionnaire> cb) {
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/questionnaires/%1$d", questionnaireId))
                .get()
                .build();

        // A network failure, a non-2xx status or an unparseable body all reach cb as null.
        executeRequestAsync(request, (response) -> {
            Questionnaire questionnaire = parseObjectResponseSafe(response, Questionnaire.class);
            cb.onResult(questionnaire);
        });
    }

    public void getExpenseTypesAsync(AsyncResponse<List<RemoteExpenseType>> cb) {
        Request request = prepareRequest("/dayreports/expenses/expense-types")
                .get()
                .build();

        executeRequestAsync(request, (response) -> {
            // A list on success, null otherwise. An empty JSON array gives an empty list, not
            // null.
            List<RemoteExpenseType> types = parseListResponseSafe(response, RemoteExpenseType[].class);
            cb.onResult(types);
        });
    }

    private static String buildDate(DateTime date) {
        // Prints in the DateTime's own zone using DATETIME_FORMAT. For example, an hour of 9 in a
        // zone one hour ahead of UTC prints as 09 with the offset +0100.
        String result = DATETIME_FORMAT.print(date);
        Log.i("NETWORK", "Built date " + result);
        return result;
    }

    public static DateTime parseDate(String date) {
        // Returns null instead of throwing for any text that does not parse as the date-only
        // pattern.
        try {
            return DATE_FORMAT.parseDateTime(date);
        } catch (Exception ex) {
            return null;
        }
    }

    public static DateTime parseDateTime(String date) {
        try {
            // Text in the T variant has its T at index 10, after the year and month. indexOf gives
            // -1 when there is no T, so such text and null fall through to DATETIME_FORMAT, and
            // null then throws and returns null.
            if (date != null && date.indexOf('T') > 4) {
                return DATETIME_FORMAT_ALT.parseDateTime(date);
            }
            else {
                return DATETIME_FORMAT.parseDateTime(date);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public void postExpenseAsync(ExpenseDeclaration declaration, @Nonnull AsyncResponse<RemoteExpense> cb) {

        Map<String, String> parameters = new HashMap<>();
        // All expense fields travel as query parameters, not in the body.
        parameters.put("amount_incl_vat", declaration.getAmount());
        parameters.put("description", declaration.getDescription());
        parameters.put("expense_type", declaration.getType());
        // location_id and project_id are sent only when they are set. Locale.US formatting renders
        // them as plain ASCII digits.
        if (declaration.getLocationId() != null) {
            parameters.put("location_id", String.format(Locale.US,"%1$d", declaration.getLocationId()));
        }
        if (declaration.getProjectId() != null) {
            parameters.put("project_id", String.format(Locale.US,"%1$d", declaration.getProjectId()));
        }

        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/expenses/declare", declaration.getDayReportId()), parameters, declaration.getUuid())
                .post(RequestBody.create(MediaType.get("text/plain"), ""))
                .build();

        executeRequestAsync(request, (response) -> {
            RemoteExpense result = parseObjectResponseSafe(response, RemoteExpense.class);
            cb.onResult(result);
        });
    }

    public void postTimeDeclarationAsync(TimeDeclaration declaration, BooleanResponse cb) {
        Map<String, String> parameters = new HashMap<>();
        // The value sent under hours is the declaration's minute count, formatted unchanged.
        parameters.put("hours", String.format(Locale.US,"%1$d", declaration.getMinutes()));
        parameters.put("day_report_item_id", String.format(Locale.US,"%1$d", declaration.getDayReportItemId()));
        parameters.put("comment", declaration.getDescription());

        // The day report id is not part of this path. The item id and comment travel in the query,
        // and the UUID goes in REQUEST-ID.
        Request request = prepareRequest("/dayreports/expenses/hours", parameters, declaration.getUuid())
                .post(RequestBody.create(MediaType.get("text/plain"), ""))
                .build();

        executeRequestAsync(request, (response) -> {
            // Success means a 2xx status only; the response body is not read.
            cb.onResult(response != null);
        });
    }

    public static RequestBody buildImageRequestBody(File file) {
        return RequestBody.create(file, MediaType.parse("image/jpg"));
    }

    public static RequestBody buildImageRequestBody(ContentResolver resolver, Uri imageUri) {
        return new ContentUriRequestBody(resolver, imageUri);
    }

    public void putExpenseImageAsync(int expenseId, String type, RequestBody body, @Nonnull BooleanResponse cb) {
        // A multipart form with one image part named from the expense id; for example, expense 7
        // uploads as decl_7.jpg.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", String.format(Locale.US,"decl_%1$d.jpg", expenseId), body)
                .build();

        Map<String, String> parameters = new HashMap<>();
        // The expense id and the image key go in the query string, and no REQUEST-ID header is
        // added.
        parameters.put("id", String.format(Locale.US,"%1$d", expenseId));
        parameters.put("key", type);

        Request request = prepareRequest("/dayreports/expenses/file", parameters)
                .put(multipartBody)
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void dayReportCheckInAsync(DayReportCheckIn checkIn, @Nonnull BooleanResponse cb) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("odometer", String.format(Locale.US,"%1$d", checkIn.getOdoMeter()));
        // The timestamp uses buildDate's space-separated format with an offset, and OkHttp encodes
        // it when it adds the value to the query.
        parameters.put("timestamp", buildDate(checkIn.getJodaDate()));

        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/start", checkIn.getReportId()), parameters, checkIn.getUuid())
                .put(RequestBody.create(MediaType.get("text/plain"), ""))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void dayReportCheckOutAsync(DayReportCheckOut checkOut, @Nonnull BooleanResponse cb) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("odometer", String.format(Locale.US,"%1$d", checkOut.getOdoMeter()));
        // The odometer and timestamp go in the query, while the notes, rental odometer and rest
        // time go in the JSON body built from V2Params.
        parameters.put("timestamp", buildDate(checkOut.getJodaDate()));

        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/stop", checkOut.getReportId()), parameters, checkOut.getUuid())
                .put(RequestBody.create(MediaType.get("application/json"),
                        new Gson().toJson(new V2Params(checkOut.getNotes(), checkOut.getRentalOdo(), checkOut.getRestTime()))))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void locationCheckInAsync(LocationCheckIn checkIn, @Nonnull BooleanResponse cb) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("odometer", String.format(Locale.US,"%1$d", checkIn.getOdoMeter()));
        parameters.put("checkin_time", buildDate(checkIn.getJodaDate()));
        // The break time is formatted as an integer, like the odometer.
        parameters.put("break", String.format(Locale.US,"%1$d", checkIn.getBreakTime()));

        // The path takes two ids, the report first and then the location. The rental kilometres go
        // in the JSON body.
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/locations/%2$d/checkin", checkIn.getReportId(), checkIn.getLocationId()), parameters, checkIn.getUuid())
                .put(RequestBody.create(MediaType.get("application/json"),
                        new Gson().toJson(new V2Params(checkIn.getRentalKm()))))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void locationCheckOutAsync(LocationCheckOut checkOut, @Nonnull BooleanResponse cb) {

        Map<String, String> parameters = new HashMap<>();
        // Check-out sends only the time in the query. The note travels in the JSON body.
        parameters.put("checkout_time", buildDate(checkOut.getJodaDate()));

        Request request = prepareRequest(String.format(Locale.US,"/dayreports/%1$d/locations/%2$d/checkout", checkOut.getReportId(), checkOut.getLocationId()), parameters, checkOut.getUuid())
                .put(RequestBody.create(MediaType.get("application/json"),
                        new Gson().toJson(new V2Params(checkOut.getNote()))))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void putTimeLogAsync(int reportId, int reportItemId, TimeSheet timeSheet, @Nonnull BooleanResponse cb) {

        // No REQUEST-ID header is added here, and Gson serializes the TimeSheet as it stands.
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/timelogs/%1$d/%2$d", reportId, reportItemId))
                .put(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(timeSheet)))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void putQuestionnaireAsync(int inputItemId, int questionnaireId, RemoteSurvey survey, String requestId, @Nonnull BooleanResponse cb) {

        // Uses the String overload, so only the REQUEST-ID is added and no query string is built.
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/questionnaires/%1$d/%2$d/answers", inputItemId, questionnaireId), requestId)
                .post(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(survey)))
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void putQuestionnaireImageAsync(int questionId, RequestBody imageFileBody, @Nonnull BooleanResponse cb) {

        // A null image body fails at once on the calling thread, without any network call.
        if (imageFileBody == null) {
            cb.onResult(false);
            return;
        }

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", "question.jpg", imageFileBody)
                .build();

        Request request = prepareRequest(String.format(Locale.US,"/dayreports/questionnaires/image/%1$d", questionId))
                .post(body)
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }

    public void putSignatureAsync(int itemId, String filePath, @Nonnull BooleanResponse cb) {

        // The file is read only when OkHttp writes the request on a worker thread. A file that
        // cannot be read makes the call fail, so cb receives false.
        File signFile = new File(filePath);

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("signature", "sign.png", RequestBody.create(MediaType.parse("image/png"), signFile))
                .build();

        // Uses the same image path as putQuestionnaireImageAsync, but the form part is named
        // signature and carries a PNG.
        Request request = prepareRequest(String.format(Locale.US,"/dayreports/questionnaires/image/%1$d", itemId))
                .post(body)
                .build();

        executeRequestAsync(request, (response) -> {
            cb.onResult(response != null);
        });
    }
}
