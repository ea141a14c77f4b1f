/*
 * Stand-in for the Google Maps SDK's map, a renderer that is not rebuilt.
 */
package com.google.android.gms.maps;

public class GoogleMap {
}
