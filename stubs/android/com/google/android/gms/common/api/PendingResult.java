/*
 * Stand-in for Google Play services' PendingResult, part of a sign-in service that is not
 * rebuilt: the result is known at once and handed to the callback.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
