/*
 * Stand-in for Google sign-in (play-services-auth), a sign-in service that is not rebuilt. The
 * client never connects, so its sign-out is never reached; called, it reports success.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static class SignInApi {
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(true));
        }
    }
}
