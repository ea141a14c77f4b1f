/*
 * Stand-in for the Facebook SDK's LoginManager, a sign-in service that is not rebuilt: there is
 * never a Facebook session, so signing out has nothing to end.
 */
package com.facebook.login;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
