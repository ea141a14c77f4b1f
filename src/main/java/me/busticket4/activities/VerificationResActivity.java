/*
 * Shows bus departures for one route, carrier and day, fetched by a form POST to the search
 * endpoint, and lets the user step the day, search a server-suggested day or open seat selection.
 * onCreate reads the two endpoint cities and the carrier from the Intent and the day from the
 * shared application object, wires the arrows and buttons, then calls getDataFromWebService. Its
 * OkHttp callback moves to the UI thread and hands the body to displayResultsFromWebService, which
 * fills either the message area or the result list and its banner footer. Every search reads the
 * departure date from the shared application object, so each date change writes it there before
 * searching. The progress dialog and the HTTP client are created only on a fresh, online start,
 * and each search depends on both.
 */
package me.busticket4.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.busticket4.CustomViewFlipper;
import me.busticket4.GlobalnePromjenljive;
import me.busticket4.MainActivity;
import me.busticket4.PickSeatActivity;
import me.busticket4.R;
import me.busticket4.SearchResultsActivity;
import me.busticket4.SplashActivity;
import me.busticket4.adapters.ResultsAdapter;
import me.busticket4.helpers.ErrorTryAgain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search state that outlives this screen, such as the departure date, the suggested date and the
 * verification flag, lives in the shared application object; the fields here hold the views, the
 * current route and the in-flight request pieces.
 */
public class VerificationResActivity extends AppCompatActivity {
    private ListView search_results_list;
    /**
     * Endpoint for every search; the search name travels in the query string while the route,
     * carrier and date go in the POST form.
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=doVerificationSearch";
    Intent intent;
    Toolbar toolbar;
    private RelativeLayout noResultLayout;
    private TextView arrow_left;
    private TextView arrow_right;
    private TextView sel_date;
    /**
     * Date searched by the button under a suggestion: it starts as the shared departure date and
     * is replaced by the server's suggested date whenever a response carries a non-empty one.
     */
    private String selected_departure_date;
    private GlobalnePromjenljive globalne_promjenljive;
    private ProgressDialog progress;
    SplashActivity.CitiesList leaving_from_obj;
    SplashActivity.CitiesList going_to_obj;
    SplashActivity.CarriersList carrier_obj;
    SearchResultsActivity.SearchResults selected_route_obj;
    /**
     * dd.MM.yyyy is the shape of the date label and of the date sent to the server; the arrows
     * parse the label and re-format through it.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    Calendar calendar = Calendar.getInstance();
    /**
     * Today at midnight, set once in onCreate; the left arrow refuses to step to any day before
     * it.
     */
    private Date currdate;
    private List<SearchResultsActivity.Banner> bannerList;
    /**
     * Footer view holding the banner flipper; it is attached to the list only when a response
     * carries banners.
     */
    View footerView;
    CustomViewFlipper viewflipper;
    ImageLoader imageLoader;
    RequestBody formBody;
    private static final int DELAY_MSG = 42;
    private static final int DELAY = 3000;
    private Button new_search;
    private View.OnClickListener new_search_listener;
    private String resultString;
    DecimalFormat decimalFormat;
    private TextView infoTV1;
    private TextView infoTV2;
    private TextView infoTV3;
    private TextView infoTV4;
    OkHttpClient client;
    Request request;
    SearchResultsActivity.SearchResults searchResults;
    private int preLast = 0;
    private boolean isStarted = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("departure_date", globalne_promjenljive.getDeparture_date());
        outState.putString("comeback_date", globalne_promjenljive.getComeback_date());
        outState.putString("povratna", globalne_promjenljive.getReturn_ticket());

        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
        outState.putSerializable("leaving_from_obj", leaving_from_obj);
        outState.putSerializable("going_to_obj", going_to_obj);
    }

    /**
     * Reports a connection whenever the system has any active network entry, without checking its
     * connected state; onCreate and the listeners call the shared application object's check
     * instead.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) return false;
        return true;
    }

    /**
     * Sets up the screen in one of three ways. Offline shows a dialog whose OK returns to
     * MainActivity. A restore after recreation puts the saved city and carrier lists back and
     * starts MainActivity with the reset action. A fresh start wires the views and runs the first
     * search, and only this path creates the HTTP client and reads the route that
     * getDataFromWebService needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_res);
        intent = getIntent();
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        selected_departure_date = globalne_promjenljive.getDeparture_date();
        // The verification flag is written before the network check, so it is set even when the
        // offline dialog is shown.
        globalne_promjenljive.setVerification("da");

        if (!globalne_promjenljive.isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OK finishes this screen and reopens MainActivity, passing the city and
                        // carrier lists held by SplashActivity as extras.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mainIntent = new Intent(VerificationResActivity.this, MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            finish();
                            startActivity(mainIntent);
                        }
                    })
                    .show();
        } else {
            // Only this online branch creates the dialog; every later search shows and dismisses
            // this one instance.
            progress = new ProgressDialog(this);

            // Clearing the time fields makes currdate today at 00:00:00.000, the same time of day
            // that parsing a dd.MM.yyyy label yields, so the left arrow compares whole days.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Captured before the calendar is moved two months ahead below; getTime returns a new
            // Date, so that later add leaves currdate unchanged.
            currdate = calendar.getTime();

            RelativeLayout dates = (RelativeLayout) findViewById(R.id.date_selection);
            arrow_left = (TextView) dates.findViewById(R.id.arrow_left);
            arrow_right = (TextView) dates.findViewById(R.id.arrow_right);
            sel_date = (TextView) dates.findViewById(R.id.selected_date);

            // After recreation the saved city and carrier lists are pushed back into
            // SplashActivity and MainActivity is started with the reset action; none of the fields
            // the search uses are set on this path.
            if (savedInstanceState != null) {
                intent = new Intent(this, MainActivity.class);
                intent.setAction("app_reset");
                SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
                startActivity(intent);
            } else {
                client = new OkHttpClient();
                leaving_from_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("leaving_from_obj");
                going_to_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("going_to_obj");
                // The caller must pass all three extras; the toolbar title and every search
                // dereference them.
                carrier_obj = (SplashActivity.CarriersList) intent.getSerializableExtra("carrier_obj");

                sel_date.setText(globalne_promjenljive.getDeparture_date());
                // Clears the shared suggested date; it is written again only when a response
                // suggests a different day.
                globalne_promjenljive.setNew_trip_date("");

                String trenutni_datum = datumFormat.format(calendar.getTime());
                // Moves the shared calendar two months ahead to build max_datum; currdate was
                // taken earlier, so the lower bound stays today.
                calendar.add(Calendar.MONTH, 2);
                String max_datum = datumFormat.format(calendar.getTime());

                search_results_list = (ListView) findViewById(R.id.searchResultsView);
                // The list and the message area start empty; only a response fills them.
                search_results_list.setAdapter(null);

                selected_departure_date = globalne_promjenljive.getDeparture_date();
                noResultLayout = (RelativeLayout) findViewById(R.id.no_result);
                noResultLayout.removeAllViews();

                // A fixed '.' decimal separator keeps output independent of the device locale, so
                // 12.5 formats as "12.50" even where the locale would write a comma.
                decimalFormat = new DecimalFormat("0.00");
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);

                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footerView = inflater.inflate(R.layout.listview_footer, null, false);
                viewflipper = (CustomViewFlipper) footerView.findViewById(R.id.viewflipper);
                imageLoader = ImageLoader.getInstance();

                // Opens the displayed banner's click-through address with ACTION_VIEW. Each banner
                // ImageView gets its index as view id and its onclick URL as tag, so the displayed
                // child's index finds the view: the second banner shown gives index 1, the view
                // with id 1, and that view's tag.
                viewflipper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int image_id = viewflipper.getDisplayedChild();
                        ImageView imageView = (ImageView) footerView.findViewById(image_id);
                        String link = String.valueOf(imageView.getTag());
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
                        startActivity(intent);
                    }
                });

                // Moves the search one day back, but never before today; offline it shows the
                // internet error dialog and keeps the current date.
                arrow_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            String dt = sel_date.getText().toString();
                            Calendar c = Calendar.getInstance();
                            try {
                                // If the label does not parse, the stack trace is printed and c
                                // keeps the current moment, so the step is taken from now.
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, -1);
                            // Proceeds only when the new day is not before currdate. With both at
                            // midnight, stepping back from tomorrow gives today, which passes;
                            // stepping back from today gives yesterday, which currdate is after,
                            // so nothing happens.
                            if (!currdate.after(c.getTime())) {
                                dt = datumFormat.format(c.getTime());
                                globalne_promjenljive.setDeparture_date(dt);
                                sel_date.setText(globalne_promjenljive.getDeparture_date());
                                // Banners, footer, list and messages are cleared before the
                                // request, so the previous day's results are gone while the new
                                // one runs.
                                viewflipper.removeAllViews();
                                search_results_list.removeFooterView(footerView);
                                search_results_list.setAdapter(null);
                                noResultLayout.removeAllViews();
                                getDataFromWebService();
                            }
                        } else {
                            new AlertDialog.Builder(VerificationResActivity.this)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                });

                // Moves the search one day forward with no upper limit; unlike the left arrow it
                // also stops the banner flipper before clearing it.
                arrow_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            String dt = sel_date.getText().toString();
                            Calendar c = Calendar.getInstance();
                            try {
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Calendar.add rolls month and year, so the last day of a month steps
                            // to the first day of the next.
                            c.add(Calendar.DATE, 1);
                            dt = datumFormat.format(c.getTime());
                            globalne_promjenljive.setDeparture_date(dt);
                            sel_date.setText(globalne_promjenljive.getDeparture_date());
                            viewflipper.stopFlipping();
                            viewflipper.removeAllViews();
                            search_results_list.removeFooterView(footerView);
                            search_results_list.setAdapter(null);
                            noResultLayout.removeAllViews();
                            getDataFromWebService();
                        } else {
                            new AlertDialog.Builder(VerificationResActivity.this)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                });

                // This sets the global departure date and the label to selected_departure_date,
                // which holds the server's suggested date after a suggestion, and searches it.
                new_search_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            // Only the message area, which holds this button, is cleared before
                            // the search.
                            noResultLayout.removeAllViews();
                            globalne_promjenljive.setDeparture_date(selected_departure_date);
                            sel_date.setText(globalne_promjenljive.getDeparture_date());
                            getDataFromWebService();
                        } else {
                            new AlertDialog.Builder(VerificationResActivity.this)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                };

                toolbar = (Toolbar) findViewById(R.id.toolbar);
                // Title is "origin - destination", built from the two city extras.
                toolbar.setTitle(leaving_from_obj.getCity_name() + " - " + going_to_obj.getCity_name());
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);

                // First search, for the shared departure date, run after every view and listener
                // it touches is ready.
                getDataFromWebService();

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Shows the progress dialog and posts the route, the shared departure date and the carrier as
     * form fields. The answer arrives on an OkHttp worker thread, so each UI change is posted back
     * with runOnUiThread. Needs client, progress and the three route objects from a fresh
     * onCreate. Each call starts a separate request and none cancels an earlier one.
     */
    private void getDataFromWebService() {
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();

        formBody = new FormEncodingBuilder()
                .add("pocetno_mjesto_id", String.valueOf(leaving_from_obj.getCity_id()))
                .add("drzava_id_pocetnog_mjesta", String.valueOf(leaving_from_obj.getState_id()))
                .add("krajnje_mjesto_id", String.valueOf(going_to_obj.getCity_id()))
                .add("drzava_id_krajnjeg_mjesta", String.valueOf(going_to_obj.getState_id()))
                .add("datum_polaska", String.valueOf(globalne_promjenljive.getDeparture_date()))
                .add("prevoznik_id", String.valueOf(carrier_obj.getId()))
                .build();

        final Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();

        // enqueue returns at once; the outcome arrives only through the callback below.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                // Network or I/O failure: the dialog is dismissed and ErrorTryAgain fills the
                // message area.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        new ErrorTryAgain(VerificationResActivity.this).getErrorInfo(VerificationResActivity.this, noResultLayout);
                    }
                });
            }

            // A non-2xx status shows the retry text and dismisses the progress dialog. A 2xx body
            // goes to displayResultsFromWebService, which also dismisses the progress dialog.
            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed to release the connection, since this path never reads
                    // it.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            infoTV1 = new TextView(VerificationResActivity.this);
                            RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                            tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                            infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            infoTV1.setId(R.id.infoTV1);
                            infoTV1.setLayoutParams(tv_param);
                            infoTV1.setText(getResources().getString(R.string.error_try_again));
                            infoTV1.setLayoutParams(tv_param);
                            noResultLayout.addView(infoTV1);
                        }
                    });
                } else {
                    // string() reads the whole body here on the worker thread, and only the
                    // finished string is handed to the UI thread.
                    final String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The raw body is logged under the "appx" tag before it is parsed.
                            Log.d("appx", responseData);
                            displayResultsFromWebService(responseData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the search response and fills either the message area or the results list. A body
     * that is not JSON shows the retry text. The progress dialog is dismissed whichever branch runs.
     */
    private void displayResultsFromWebService(String responseData) {

        String departure_time, arrival_time, arrival_date, trip_duration, trip_carrier, trip_currency,
                departarture_arrival, validation_date, info_putnika_obavezan;
        int available_seats_num, route_id;
        JSONArray JA;
        JSONObject jsonobject = null, jsonobject2;
        List<SearchResultsActivity.SearchResults> search_results_item = new ArrayList<SearchResultsActivity.SearchResults>();
        Double trip_price, trip_discount;
        boolean purchase_allowed;
        float carrier_rating;

        try {
            jsonobject = new JSONObject(responseData);
        } catch (JSONException e1) {
            e1.printStackTrace();
            new ErrorTryAgain(this).getErrorInfo(this, noResultLayout);
            progress.dismiss();
            // The early return skips every branch below, so the dialog is dismissed here instead
            // of at the end.
            return;
        }
        try {
            // Four outcomes follow: a missing or false "success" (optBoolean gives false for a
            // missing key) shows the retry text; a non-empty "new_trip_date" offers that day; an
            // empty one reports no routes; with no such key the "search_res" array fills the list.
            if (jsonobject.optBoolean("success")) {
                // The server offered another departure date. It is stored as
                // selected_departure_date and in the global state, so the button added below can
                // search it.
                if (jsonobject.has("new_trip_date") && !jsonobject.optString("new_trip_date").isEmpty()) {
                    // The toast and the first label show the same suggested date.
                    showToastMessage(getResources().getString(R.string.next_trip_date) + " " + jsonobject.optString("new_trip_date"));
                    selected_departure_date = jsonobject.optString("new_trip_date");
                    globalne_promjenljive.setNew_trip_date(selected_departure_date);
                    infoTV1 = new TextView(this);
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                    tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                    infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    infoTV1.setId(R.id.infoTV1);
                    infoTV1.setLayoutParams(tv_param);
                    infoTV1.setText(getResources().getString(R.string.next_trip_date) + " " + jsonobject.optString("new_trip_date"));
                    infoTV1.setLayoutParams(tv_param);

                    infoTV2 = new TextView(this);
                    RelativeLayout.LayoutParams tv_param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param1.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                    tv_param1.addRule(RelativeLayout.BELOW, R.id.infoTV1);
                    infoTV2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    infoTV2.setId(R.id.infoTV2);
                    infoTV2.setLayoutParams(tv_param1);
                    infoTV2.setText(getResources().getString(R.string.next_trip_date_click));

                    new_search = new Button(this);
                    RelativeLayout.LayoutParams tv_param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param2.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                    tv_param2.addRule(RelativeLayout.BELOW, R.id.infoTV2);
                    new_search.setText(getResources().getString(R.string.search));
                    new_search.setBackgroundResource(R.drawable.button_style);
                    new_search.setTextColor(Color.WHITE);
                    // The button's id anchors the no-routes text in the next branch, while the
                    // infoTV1 and infoTV2 ids chain the three views below R.id.msg.
                    new_search.setId(R.id.new_date_btn);
                    new_search.setLayoutParams(tv_param2);
                    new_search.setOnClickListener(new_search_listener);
                    noResultLayout.addView(infoTV1);
                    noResultLayout.addView(infoTV2);
                    noResultLayout.addView(new_search);
                } else if (jsonobject.has("new_trip_date") && jsonobject.optString("new_trip_date").isEmpty()) {
                    showToastMessage(getResources().getString(R.string.no_routes));
                    infoTV3 = new TextView(this);
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                    tv_param.addRule(RelativeLayout.BELOW, R.id.new_date_btn);
                    infoTV3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    infoTV3.setId(R.id.infoTV3);
                    infoTV3.setLayoutParams(tv_param);
                    infoTV3.setText(getResources().getString(R.string.no_routes));
                    infoTV3.setLayoutParams(tv_param);
                    noResultLayout.addView(infoTV3);
                } else {
                    // Each array element becomes one SearchResults, in the order received, which
                    // is the order the list shows.
                    JA = jsonobject.optJSONArray("search_res");

                    for (int i = 0; i < JA.length(); i++) {
                        jsonobject2 = null;
                        try {
                            jsonobject2 = (JSONObject) JA.get(i);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // opt getters never throw for a missing key: they give an empty string, 0,
                        // false, or NaN for doubles.
                        departure_time = jsonobject2.optString("departure_time");
                        arrival_time = jsonobject2.optString("arrival_time");
                        arrival_date = jsonobject2.optString("arrival_date");
                        trip_duration = jsonobject2.optString("trip_duration");
                        trip_carrier = jsonobject2.optString("trip_carrier");
                        trip_price = jsonobject2.optDouble("trip_price");
                        trip_currency = jsonobject2.optString("trip_currency").trim();
                        available_seats_num = jsonobject2.optInt("available_seats_num");
                        route_id = jsonobject2.optInt("route_id");
                        purchase_allowed = jsonobject2.optBoolean("purchase_allowed");
                        departarture_arrival = jsonobject2.optString("departarture_arrival");
                        trip_discount = jsonobject2.optDouble("special_discount");
                        validation_date = jsonobject2.optString("valid_until");
                        // A missing "ocjena" gives NaN, and the float cast keeps it NaN.
                        carrier_rating = (float) jsonobject2.optDouble("ocjena");
                        info_putnika_obavezan = jsonobject2.optString("info_putnika_obavezan");

                        searchResults = new SearchResultsActivity.SearchResults(departure_time, arrival_time,
                                trip_duration, trip_carrier, trip_price, trip_currency, route_id, purchase_allowed,
                                available_seats_num, departarture_arrival, trip_discount, validation_date, arrival_date);
                        // Carrier id, currency id, rating and info_putnika_obavezan are set
                        // through setters rather than the constructor.
                        searchResults.setTrip_carrier_id(jsonobject2.optInt("trip_carrier_id"));
                        searchResults.setTrip_currency_id(jsonobject2.optInt("valuta_id"));
                        searchResults.setCarrier_rating(carrier_rating);
                        searchResults.setInfo_putnika_obavezan(info_putnika_obavezan);

                        // Bus features are collected only for purchasable trips, taking each
                        // entry's "k" string. getJSONArray throws if the value is not an array,
                        // which ends the whole parse at the outer catch before the adapter is set.
                        if (jsonobject2.has("bus_characteristics") && purchase_allowed == true) {
                            ArrayList<String> bus_char = new ArrayList<String>();
                            JSONArray bus_characteristics = jsonobject2.getJSONArray("bus_characteristics");
                            for (int j = 0; j < bus_characteristics.length(); j++) {
                                bus_char.add(((JSONObject) bus_characteristics.get(j)).optString("k"));
                            }
                            searchResults.setBus_characteristics(bus_char);
                        }
                        search_results_item.add(searchResults);

                        // Runs inside the result loop, so banners are rebuilt once per result and
                        // only when at least one result exists. The check skips a missing or empty
                        // "baneri" array and one whose first element is an empty string.
                        if (jsonobject.has("baneri") && jsonobject.optJSONArray("baneri").length() > 0 && !"".equals(jsonobject.optJSONArray("baneri").get(0))) {
                            ArrayList<SearchResultsActivity.Banner> baneri = new ArrayList<SearchResultsActivity.Banner>();
                            JSONArray banners_array = jsonobject.optJSONArray("baneri");
                            // Clearing the flipper and removing the footer before re-adding keeps
                            // exactly one footer and one set of banner images however many times
                            // this block runs.
                            viewflipper.removeAllViews();
                            search_results_list.removeFooterView(footerView);
                            for (int jj = 0; jj < banners_array.length(); jj++) {
                                JSONObject banner_obj = (JSONObject) banners_array.get(jj);
                                String link = banner_obj.optString("link");
                                String onlink = banner_obj.optString("onclick");
                                baneri.add(new SearchResultsActivity.Banner(link, onlink));
                                ImageView imageView = new ImageView(this);
                                // The index as id and the onclick URL as tag are exactly what the
                                // flipper's click listener looks up.
                                imageView.setId(jj);
                                imageView.setTag(banner_obj.optString("onclick"));
                                // The image is loaded asynchronously from the banner's "link" into
                                // the view.
                                imageLoader.displayImage(banner_obj.optString("link"), imageView);

                                viewflipper.addView(imageView);
                            }
                            search_results_list.addFooterView(footerView);
                        }
                    }
                    // The adapter is set even with zero results, which leaves an empty list.
                    ResultsAdapter adapter = new ResultsAdapter(this, search_results_item);
                    search_results_list.setAdapter(adapter);
                    search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            selected_route_obj = (SearchResultsActivity.SearchResults) parent.getAdapter().getItem(position);
                            selected_route_obj.getRoute_id();

                            // Sold-out is checked before the purchase flag, so a trip with 0 seats
                            // shows the closed-sale toast even when purchase is also not allowed.
                            if (selected_route_obj.getAvailable_seats_num() == 0) {
                                showToastMessage(getResources().getString(R.string.zakljucena_prodaja));
                            } else if (!selected_route_obj.isPurchase_allowed()) {
                                showToastMessage(getResources().getString(R.string.nije_u_sistemu));
                            } else {
                                // PickSeatActivity receives the chosen trip and both endpoint
                                // cities; the carrier object is not passed on.
                                intent = new Intent(VerificationResActivity.this, PickSeatActivity.class);
                                if (globalne_promjenljive.isNetworkAvailable()) {
                                    intent.putExtra("selected_route_obj", selected_route_obj);
                                    intent.putExtra("leaving_from_obj", leaving_from_obj);
                                    intent.putExtra("going_to_obj", going_to_obj);
                                    startActivity(intent);
                                } else {
                                    new AlertDialog.Builder(VerificationResActivity.this)
                                            .setTitle(getResources().getString(R.string.app_name))
                                            .setMessage(getResources().getString(R.string.internet_error))
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    });
                }
            } else {
                // A missing or false "success" shows only the retry text; this branch leaves the
                // list as it is.
                infoTV1 = new TextView(this);
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                infoTV1.setId(R.id.infoTV1);
                infoTV1.setLayoutParams(tv_param);
                infoTV1.setText(getResources().getString(R.string.error_try_again));
                infoTV1.setLayoutParams(tv_param);
                noResultLayout.addView(infoTV1);
            }
        } catch (JSONException e1) {
            // A JSONException inside a branch stops it part way; views already added stay on
            // screen and the dialog is still dismissed below.
            e1.printStackTrace();
        }

        // Reached after every branch except the early return for a body that is not JSON.
        if (progress.isShowing())
            progress.dismiss();
    }

    /**
     * The toolbar's home arrow acts like the back button and returns true; every other item goes
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Short toast on this activity, called on the UI thread from displayResultsFromWebService and
     * from the result click listener.
     */
    private void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
