/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: the app only initialises
 * it and signs out of it, and no Facebook sign-in exists here.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
