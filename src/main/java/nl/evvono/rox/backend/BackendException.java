/*
 * Describes a failed request for a ResponseHandler, holding the response if there was one and its
 * body text, which is read once when the object is built.
 */
package nl.evvono.rox.backend;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class BackendException {

    private final Response mResponse;
    private String mError;

    BackendException(Response response) {
        mResponse = response;
        // A null response means no HTTP answer was received. Reading the body consumes it, and a
        // read error leaves the error text null.
        if (mResponse != null) {
            ResponseBody body = mResponse.body();
            if (body != null) {
                try {
                    mError = body.string();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    public boolean isConnectionOk() {
        return mResponse != null;
    }

    public int getStatusCode() {
        if (mResponse != null) {
            return mResponse.code();
        }
        // Returns -1 when no response was received.
        return -1;
    }

    public String getError() {
        return mError;
    }
}
