/*
 * Forwards backend results to a fragment through a weak reference, so a pending request does not
 * keep the fragment alive, and a result is dropped once the fragment has been collected. Failures
 * reach the fragment only as the error's status code turned into a string.
 */
package nl.evvono.rox.fragments;

import java.lang.ref.WeakReference;

import nl.evvono.rox.backend.BackendException;
import nl.evvono.rox.backend.ResponseHandler;

class FragmentResponseHandler<T> implements ResponseHandler<T> {
    private final WeakReference<Fragment<T>> mFragment;

    FragmentResponseHandler(Fragment<T> fragment) {
        mFragment = new WeakReference<>(fragment);
    }

    @Override
    public void onSuccess(T data) {
        Fragment<T> fragment = mFragment.get();
        if (fragment != null) {
            fragment.onDataSuccess(data);
        }
    }

    @Override
    public void onFailure(BackendException error) {
        Fragment<T> fragment = mFragment.get();
        if (fragment != null) {
            fragment.onDataFailure(String.valueOf(error.getStatusCode()));
        }
    }

    interface Fragment<T> {
        void onDataSuccess(T data);
        void onDataFailure(String error);
    }
}
