/*
 * Callback pair that receives either a parsed result or a BackendException.
 */
package nl.evvono.rox.backend;

public interface ResponseHandler<T> {
    void onSuccess(T object);
    void onFailure(BackendException exception);
}
