package me.busticket4;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView, which also keeps what postUrl posts (Robolectric's own drops it); set for
 * every test in robolectric.properties.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    String posted;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posted = new String(postData, StandardCharsets.UTF_8);
        loadUrl(url);
    }
}
