/*
 * Stand-in for Google Play services' ResultCallback, part of a sign-in service that is not
 * rebuilt.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
