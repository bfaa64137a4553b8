/*
 * Turns an OkHttp callback into ResponseHandler calls by parsing successful JSON bodies with Gson,
 * either into one object or into a list. withObjectParser sets the object class and withListParser
 * sets the array class, and onResponse checks which one is set to decide how to parse. A network
 * error, a non-2xx status, a missing body or a parse error is logged and delivered to onFailure as
 * a BackendException.
 */
package nl.evvono.rox.backend;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * T is the result type given to the handler. T1 is the list element type and is used only by the
 * list form.
 */
class ResponseParser<T, T1> implements Callback {

    private final ResponseHandler<T> mResponseHandler;
    private final Gson mGson = new Gson();
    /**
     * The factory methods set exactly one of these two fields. A non-null mResponseObjClass
     * selects object parsing, and otherwise list parsing is used.
     */
    private Class<T> mResponseObjClass;
    private Class<T1[]> mResponseListClass;

    static <T> ResponseParser<List<T>, T> withListParser(Class<T[]> responseClass, ResponseHandler<List<T>> responseHandler) {
        ResponseParser<List<T>, T> parser = new ResponseParser<>(responseHandler);
        parser.mResponseListClass = responseClass;
        return parser;
    }

    static <T> ResponseParser<T, T> withObjectParser(Class<T> responseClass, ResponseHandler<T> responseHandler) {
        ResponseParser<T, T> parser = new ResponseParser<>(responseHandler);
        parser.mResponseObjClass = responseClass;
        return parser;
    }

    private ResponseParser(ResponseHandler<T> responseHandler) {
        mResponseHandler = responseHandler;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        try {
            reportError(e, null);
        }
        catch (IOException ex) {
            // ignore
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                T result;
                try {
                    // The choice rests only on mResponseObjClass; a parser from withListParser
                    // leaves it null.
                    if (mResponseObjClass != null) {
                        result = parseObject(body.charStream());
                    }
                    else {
                        result = parseList(body.charStream());
                    }
                }
                catch (Exception e) {
                    // The return skips onSuccess after a parse failure, so the handler sees
                    // exactly one outcome.
                    reportError(new IOException(e), response);
                    return;
                }
                finally {
                    // The body is closed after parsing whether parsing succeeded or not.
                    body.close();
                }
                // onSuccess runs after the body is closed, on OkHttp's callback thread.
                mResponseHandler.onSuccess(result);
            }
            else {
                reportError(new IOException("Received an empty response body"), response);
            }
        } else {
            reportError(new IOException("Unexpected response code: " + response.code()), response);
        }
    }

    private void reportError(IOException e, Response response) throws IOException {
        Log.e("NETWORK", "Got error", e);

        // The BackendException exposes the status and body text. A null response, as passed from
        // onFailure, makes isConnectionOk return false.
        mResponseHandler.onFailure(new BackendException(response));
        throw e;
    }

    private T parseList(Reader body) {
        // Unchecked cast: the list of T1 elements is returned as T, which is List<T1> for parsers
        // built by withListParser.
        return (T) Arrays.asList(mGson.fromJson(body, mResponseListClass));
    }

    private T parseObject(Reader body) {
        return mGson.fromJson(body, mResponseObjClass);
    }
}
