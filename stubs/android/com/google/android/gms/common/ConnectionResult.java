/*
 * Stand-in for Google Play services' ConnectionResult, part of a sign-in service that is not
 * rebuilt.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
