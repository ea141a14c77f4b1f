/*
 * Posts a purchase id and total, read from the application object GlobalnePromjenljive, as a form
 * body to the site's "/payment/init.php" page and shows the reply in a WebView, with a progress
 * bar until a page finishes loading. On a fresh start onCreate builds the URL-encoded body and
 * calls postUrl. On recreation it instead puts the city and carrier lists saved by
 * onSaveInstanceState back into SplashActivity and starts MainActivity. MyBrowser keeps followed
 * links inside the same WebView, and the toolbar's home arrow acts as back.
 */
package me.busticket4;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class InitPHPActivity extends AppCompatActivity {
    private WebView webView;
    private GlobalnePromjenljive globalne_promjenljive;
    private ProgressBar progress;
    Toolbar toolbar;
    /**
     * The two lists live statically in SplashActivity; the casts need whatever List objects it
     * returns to implement Serializable, or a ClassCastException is thrown here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
        // save the instance variables
        savedInstanceState.putSerializable("cities", (Serializable) SplashActivity.getList());
        savedInstanceState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_php);
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_init_php));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A non-null bundle means recreation. The page is not reloaded; the lists are restored and
        // MainActivity is restarted with action "self_reset", so webView stays null on this path.
        if(savedInstanceState!=null){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("self_reset");
            SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);
        } else {
            webView = (WebView) findViewById(R.id.webview);

            // The anonymous subclass keeps MyBrowser's in-view link loading and adds SSL and
            // page-finished handling.
            webView.setWebViewClient(new MyBrowser() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling drops the load of any page whose certificate check fails, so that
                    // page is never shown.
                    handler.cancel();
                }


                @Override
                public void onPageFinished(WebView view, String url) {

                    // Runs for every finished page, including links followed later; after the
                    // first call the bar simply stays hidden.
                    progress.setVisibility(View.GONE);
                }
            });
            // Stays empty if encoding fails, in which case an empty body is posted.
            String postData = "";
            try {
                // Each value is turned into a string with + "" and then URL-encoded; an id of 42
                // and a total of 12.5 give "kupovina_id=42&ukupna_vrijednost=12.5".
                postData = "kupovina_id=" + URLEncoder.encode(globalne_promjenljive.getKupovina_id() + "", "UTF-8") + "&" +
                        "ukupna_vrijednost=" + URLEncoder.encode(globalne_promjenljive.getUkupno_za_placanje() + "", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] data = new byte[0];
            try {
                data = postData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Base64.encodeToString(data, Base64.DEFAULT);

            // JavaScript is enabled so scripts on the payment page can run.
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);


            // postUrl sends the bytes as a form POST; getBytes() uses the default charset, which
            // gives the same bytes as UTF-8 here because URL encoding leaves only ASCII
            // characters.
            webView.postUrl(GlobalnePromjenljive.SITE_URL + "/payment/init.php",
                    postData.getBytes());

        }
    }
    /**
     * The home arrow returns true after onBackPressed so the event goes no further; other items
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                success = true;
                onBackPressed();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Loading the URL in the same view and returning true keeps navigation inside this WebView
     * rather than handing the link to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }

    }
}
