/*
 * Shows bus connections that reach the destination through one stopover station for a chosen
 * departure day. The user can step that day back or forward, and tapping a row opens seat picking.
 * onCreate reads the two cities from the launching intent, sets up the date bar and list, then
 * calls getDataFromWebService, which posts the search asynchronously and hands the reply text to
 * displayResultsFromWebService on the UI thread. That method turns each result into one
 * SearchResults object in commonTripData and binds it through StopoverResultsAdapter, whose rows
 * combine both legs. The departure date lives in the shared application object
 * GlobalnePromjenljive: the arrows write it, and both the request and every row read it.
 */
package me.busticket4;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import me.busticket4.helpers.ErrorTryAgain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopoverRoutesActivity extends AppCompatActivity {

    /**
     * Rows of the current result, one combined two-leg object per stopover connection;
     * displayResultsFromWebService replaces it with a new list on every load, and the adapter is
     * given that list.
     */
    public static ArrayList<SearchResultsActivity.SearchResults> commonTripData;
    public static List<SearchResultsActivity.SearchResults> firstTripPart, secTripPart;
    /**
     * selected_route_obj holds the row last tapped; common is the object being filled while one
     * stopover entry is parsed, shared by the three inner loops of displayResultsFromWebService.
     */
    SearchResultsActivity.SearchResults selected_route_obj, common;
    public String response, resultString;
    /**
     * Created in onCreate and shown at the start of each request; every outcome of the call
     * dismisses it.
     */
    private ProgressDialog progress;
    private JSONArray myListsAll, common_trip_data, first_trip_part, sec_trip_part;
    private JSONObject jsonobject;
    /**
     * Last parsed purchase flag, overwritten for each common entry; rows read their own copy from
     * SearchResults.
     */
    Boolean purchase_allowed;
    DecimalFormat decimalFormat;
    CharSequence[] cs;
    private String responsePrices;
    private GlobalnePromjenljive globalne_promjenljive;
    private ListView search_results_list;
    /**
     * Pattern of the dates shown in sel_date and stored as the global departure date; both arrows
     * parse and reformat with it, so a stepped day is written as two-digit day, two-digit month
     * and four-digit year separated by dots.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Reset to midnight in onCreate to give currdate, the earliest day the left arrow may reach.
     */
    Calendar calendar = Calendar.getInstance();
    private Date endDate, startDate, currdate;
    private TextView arrow_left, arrow_right, sel_date, infoTV1;
    /**
     * Holds error or no-result text; each arrow clears it before reloading so messages from the
     * previous day disappear.
     */
    private RelativeLayout noResultLayout;
    private List<String> dates_list;
    private String selected_departure_date, selected_comeback_date;
    private final static String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + "#doStopoverRouteSearch";
    private final static String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private final static String URL = GlobalnePromjenljive.ROOT_URL + "/bus_searches.php";
    private final static String METHOD_NAME = "doStopoverRouteSearch";
    private int selected_trip_route_id;
    /**
     * The two searched cities, read from the launching intent and saved across recreation in
     * onSaveInstanceState.
     */
    SplashActivity.CitiesList leaving_from_obj, going_to_obj;
    private View.OnClickListener stopover_search_listener;
    String trip_currency;
    Intent intent;
    OkHttpClient client;
    Request request;
    RequestBody formBody;
    public int retryCount;
    public int loopCount;
    /**
     * Endpoint the search form is posted to; the method name travels as the name query parameter.
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=" + METHOD_NAME;

    /**
     * Stores the two cities, the global dates, the return-ticket flag and SplashActivity's cities
     * and carriers lists, because onCreate does not rebuild this screen from saved state but
     * forwards these values to MainActivity. Both lists are cast to Serializable, so a list type
     * that is not serializable fails with ClassCastException here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("leaving_from_obj",leaving_from_obj);
        savedInstanceState.putSerializable("going_to_obj",going_to_obj);
        savedInstanceState.putString("departure_date", globalne_promjenljive.getDeparture_date());
        savedInstanceState.putString("comeback_date", globalne_promjenljive.getComeback_date());
        savedInstanceState.putString("povratna", globalne_promjenljive.getReturn_ticket());
        savedInstanceState.putSerializable("cities", (Serializable) SplashActivity.getList());
        savedInstanceState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    /**
     * Asks ConnectivityManager for the active network and, when there is none, shows the internet
     * error dialog whose OK opens MainActivity with SplashActivity's cities and carriers lists;
     * unlike the dialog in onCreate, it does not finish this activity.
     */
    public void isNetworkAvailable(){
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null){
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mainIntent = new Intent(StopoverRoutesActivity.this,MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            StopoverRoutesActivity.this.startActivity(mainIntent);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopover_routes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        // Without a network nothing else is set up, neither list, date bar nor request, only the
        // dialog, whose OK finishes this screen before starting MainActivity.
        if (!globalne_promjenljive.isNetworkAvailable()){
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mainIntent = new Intent(StopoverRoutesActivity.this,MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            finish();
                            StopoverRoutesActivity.this.startActivity(mainIntent);
                        }
                    })
                    .show();
        }else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            noResultLayout = (RelativeLayout) findViewById(R.id.no_result);
            noResultLayout.removeAllViews();
            Intent intent = getIntent();
            progress = new ProgressDialog(this);
            Calendar.getInstance().getTime();
            // Both cities come from the launching intent as SplashActivity.CitiesList objects; the
            // toolbar title, the request form and the row titles all call into them without a null
            // check.
            leaving_from_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("leaving_from_obj");
            going_to_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("going_to_obj");
            client = new OkHttpClient();

            // When the activity is recreated with saved state the screen is not rebuilt and no
            // request is made: the saved lists are put back into SplashActivity, and MainActivity
            // is started with action "app_reset" and the saved dates and cities.
            if (savedInstanceState != null) {
                Intent mainIntent = new Intent(this,MainActivity.class);
                mainIntent.setAction("app_reset");
                SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
                mainIntent.putExtra("departure_date", savedInstanceState.getString("departure_date"));
                mainIntent.putExtra("povratna", savedInstanceState.getString("povratna"));
                mainIntent.putExtra("comeback_date", savedInstanceState.getString("comeback_date"));
                mainIntent.putExtra("leaving_from_obj", savedInstanceState.getSerializable("leaving_from_obj"));
                mainIntent.putExtra("going_to_obj", savedInstanceState.getSerializable("going_to_obj"));
                startActivity(mainIntent);
            } else {
                // Truncating to midnight makes currdate the start of today, so the left-arrow test
                // compares whole days: a candidate day equal to today passes and any earlier day
                // fails.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                currdate = calendar.getTime();

                globalne_promjenljive = ((GlobalnePromjenljive) this.getApplicationContext());

                RelativeLayout dates = (RelativeLayout) findViewById(R.id.date_selection);
                arrow_left = (TextView) dates.findViewById(R.id.arrow_left);
                arrow_right = (TextView) dates.findViewById(R.id.arrow_right);
                sel_date = (TextView) dates.findViewById(R.id.selected_date);
                // The date bar starts at the departure date already held in the shared object;
                // from then on the arrows parse this text, not the shared value.
                sel_date.setText(globalne_promjenljive.getDeparture_date());

                // Clears the comeback date and sets the return-ticket flag to "NE" in the shared
                // object before the first request, so these are the values onSaveInstanceState
                // later stores.
                globalne_promjenljive.setComeback_date("");
                globalne_promjenljive.setReturn_ticket("NE");

                search_results_list = (ListView) findViewById(R.id.searchResultsView);

                // Prices print with two decimals and a dot separator whatever the device locale,
                // so 12.5 shows as 12.50 and 7 as 7.00.
                decimalFormat = new DecimalFormat("0.00");
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);

                // Steps the shown day back by one and reloads, but only when the result is not
                // before today, so on today's date a tap does nothing; with no network, only an
                // error dialog with a no-op OK appears.
                arrow_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globalne_promjenljive.isNetworkAvailable()) {
                            String dt = sel_date.getText().toString();
                            Calendar c = Calendar.getInstance();
                            // If the text does not parse, c keeps the current moment, so one day
                            // back lands before midnight today and the tap is ignored.
                            try {
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, -1);
                            // Example: with today starting at day T, a shown T+1 steps to T,
                            // currdate.after(T) is false and the load runs; a shown T steps to
                            // T-1, which currdate is after, so nothing happens.
                            if (!currdate.after(c.getTime())) {
                                dt = datumFormat.format(c.getTime());
                                globalne_promjenljive.setDeparture_date(dt);
                                sel_date.setText(globalne_promjenljive.getDeparture_date());
                                // Old error or no-result text is removed before the new request
                                // can add its own.
                                noResultLayout.removeAllViews();
                                getDataFromWebService();
                            }
                        }else {
                            new AlertDialog.Builder(StopoverRoutesActivity.this)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }

                });

                // Steps the shown day forward by one with no upper limit and stores it as the
                // global departure date before deciding whether to reload here or leave this
                // screen.
                arrow_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(globalne_promjenljive.isNetworkAvailable()) {
                            String dt = sel_date.getText().toString();
                            Calendar c = Calendar.getInstance();
                            try {
                                // On a parse failure c keeps the current moment, so the step lands
                                // on tomorrow.
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, 1);
                            dt = datumFormat.format(c.getTime());
                            globalne_promjenljive.setDeparture_date(dt);
                            try {
                                // When the shared new-trip date is non-empty and parses to the
                                // same day as the new departure date, SearchResultsActivity opens
                                // with that date instead of reloading stopover routes; otherwise
                                // the date bar is updated and the list reloaded. A parse failure
                                // inside this test skips both branches, leaving only the stored
                                // departure date changed.
                                if (!globalne_promjenljive.getNew_trip_date().isEmpty() && !(globalne_promjenljive.getNew_trip_date() == null) && datumFormat.parse(globalne_promjenljive.getNew_trip_date()).equals(datumFormat.parse(globalne_promjenljive.getDeparture_date()))) {
                                    Intent intent = new Intent(StopoverRoutesActivity.this, SearchResultsActivity.class);
                                    globalne_promjenljive.setDeparture_date(globalne_promjenljive.getNew_trip_date());
                                    intent.putExtra("leaving_from_obj", leaving_from_obj);
                                    intent.putExtra("going_to_obj", going_to_obj);
                                    startActivity(intent);
                                } else {
                                    sel_date.setText(globalne_promjenljive.getDeparture_date());
                                    noResultLayout.removeAllViews();
                                    getDataFromWebService();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }else {
                            new AlertDialog.Builder(StopoverRoutesActivity.this)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }
                });

                // The title joins both city names with a dash; the toolbar is set again with up
                // navigation, and the first load then runs with the stored departure date.
                Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
                toolbar1.setTitle(leaving_from_obj.getCity_name() + " - " + going_to_obj.getCity_name());
                setSupportActionBar(toolbar1);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getDataFromWebService();
            }
        }
    }

    /**
     * Shows the progress dialog, posts the search form and returns at once; OkHttp runs the call
     * on its own thread, so each callback switches to the UI thread with runOnUiThread before
     * touching views.
     */
    private void getDataFromWebService() {
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();
        // The form carries a fixed language code, the two city ids and the departure date as text,
        // exactly as stored in the shared object.
        formBody = new FormEncodingBuilder()
                .add("jezik", "MNE")
                .add("pocetna_stanica", String.valueOf(leaving_from_obj.getCity_id()))
                .add("krajnja_stanica", String.valueOf(going_to_obj.getCity_id()))
                .add("datum_polaska", String.valueOf(globalne_promjenljive.getDeparture_date()))
                .build();
        Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                StopoverRoutesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // On a network failure the dialog is closed first, then ErrorTryAgain is
                        // given this activity and noResultLayout to show its error there.
                        new ErrorTryAgain(StopoverRoutesActivity.this).getErrorInfo(StopoverRoutesActivity.this, noResultLayout);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed without being read, which releases the connection; an
                    // HTTP error status then shows the error_try_again text instead of a list.
                    response.body().close();
                    StopoverRoutesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            infoTV1 = new TextView(StopoverRoutesActivity.this);
                            RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The text sits below the view with id msg, with the horizontal
                            // activity margins at both sides and a 20 pixel top margin.
                            tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                            tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20,(int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                            infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            infoTV1.setId(R.id.infoTV1);
                            infoTV1.setLayoutParams(tv_param);
                            infoTV1.setText(getResources().getString(R.string.error_try_again));
                            infoTV1.setLayoutParams(tv_param);
                            noResultLayout.addView(infoTV1);
                        }
                    });
                } else {
                    // The body is read to a string here on the background thread, since reading
                    // blocks and can happen only once; only the finished text is handed to the UI
                    // thread.
                    final String responseData = response.body().string();
                    StopoverRoutesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayResultsFromWebService(responseData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses the reply and binds the list. If the first element of the JSON array has an "error"
     * key, a toast and the no_stopover_routes text appear and an empty list is bound; otherwise
     * each element holds a "stopover" object with the arrays common_trip_data, stopover_data_first
     * and stopover_data_sec and yields exactly one row. A reply that is not an array, or an empty
     * array, only prints a stack trace and binds nothing.
     */
    private void displayResultsFromWebService(String responseData) {
        first_trip_part = null;
        sec_trip_part = null;
        common_trip_data = null;
        // Fresh lists on every call, so a reload never shows rows from the previous day.
        firstTripPart = new ArrayList<SearchResultsActivity.SearchResults>();
        secTripPart = new ArrayList<SearchResultsActivity.SearchResults>();
        commonTripData = new ArrayList<SearchResultsActivity.SearchResults>();
        try {
            JSONArray myListsAll = new JSONArray(responseData);
            try {
                JSONObject jsonobject = (JSONObject) myListsAll.get(0);
                if (jsonobject.has("error")) {
                    showToastMessage(getResources().getString(R.string.no_stopover_routes));
                    infoTV1 = new TextView(StopoverRoutesActivity.this);
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                    tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                    infoTV1.setId(R.id.infoTV1);
                    infoTV1.setLayoutParams(tv_param);
                    infoTV1.setText(getResources().getString(R.string.no_stopover_routes));
                    infoTV1.setLayoutParams(tv_param);
                    noResultLayout.addView(infoTV1);
                } else {
                    for (int i = 0; i < myListsAll.length(); i++) {
                        jsonobject = null;
                        try {
                            jsonobject = (JSONObject) myListsAll.get(i);
                        } catch (JSONException e22) {
                            e22.printStackTrace();
                        }
                        JSONObject jsonobject_help = jsonobject.optJSONObject("stopover");

                        // For each entry of common_trip_data a new SearchResults is made with the
                        // stopover station, waiting time, total price, currency and purchase flag;
                        // with several entries, only the last object stays in common for the leg
                        // loops and the list.
                        common_trip_data = jsonobject_help.optJSONArray("common_trip_data");
                        for (int j = 0; j < common_trip_data.length(); j++) {
                            JSONObject jsonObjcommon = (JSONObject) common_trip_data.get(j);
                            purchase_allowed = jsonObjcommon.optBoolean("purchase_allowed");
                            trip_currency = jsonObjcommon.optString("trip_currency").trim();

                            common = new SearchResultsActivity.SearchResults();

                            common.setStopover_station_id(jsonObjcommon.optInt("stopover_station_id"));
                            common.setStopover_station_name(jsonObjcommon.optString("stopover_station"));
                            common.setStopover_total_price(jsonObjcommon.optDouble("total_price"));
                            common.setStopover_waiting_time(jsonObjcommon.optString("waiting_time"));
                            common.setPurchase_allowed(jsonObjcommon.optBoolean("purchase_allowed"));
                            common.setTrip_currency(jsonObjcommon.optString("trip_currency").trim());
                            common.setTrip_currency_id(jsonObjcommon.optInt("trip_currency_id"));
                            common.setInfo_putnika_obavezan(jsonObjcommon.optString("info_putnika_obavezan"));
                        }

                        // The first leg's fields are written onto that same common object; with
                        // several entries each overwrites the previous, so the last wins. Its
                        // route id and seat count are what the item click checks.
                        first_trip_part = jsonobject_help.optJSONArray("stopover_data_first");
                        for (int j = 0; j < first_trip_part.length(); j++) {
                            JSONObject jsonObjfirst = (JSONObject) first_trip_part.get(j);
                            common.setRoute_id(jsonObjfirst.optInt("route_id"));
                            common.setDeparture_time(jsonObjfirst.optString("departure_time"));
                            common.setArrival_time(jsonObjfirst.optString("arrival_time"));
                            common.setArrival_stopover_date(jsonObjfirst.optString("arrival_date"));
                            common.setTrip_duration(jsonObjfirst.optString("trip_duration"));
                            common.setTrip_carrier(jsonObjfirst.optString("trip_carrier"));
                            common.setTrip_carrier_id(jsonObjfirst.optInt("trip_carrier_id"));
                            common.setDiscount(jsonObjfirst.optDouble("discount"));
                            common.setTrip_price(jsonObjfirst.optDouble("trip_price"));
                            common.setAvailable_seats_num(jsonObjfirst.optInt("available_seats_num"));
                            common.setDepart_arriv(jsonObjfirst.optString("departure_arrival"));
                            // Ratings arrive as doubles and are narrowed to float for the
                            // RatingBar; optDouble gives NaN when the key is missing.
                            common.setCarrier_rating((float) jsonObjfirst.optDouble("ocjena"));
                        }

                        // The second leg fills the stopover-prefixed fields of the same object, so
                        // one row carries the common data and both legs.
                        sec_trip_part = jsonobject_help.optJSONArray("stopover_data_sec");
                        for (int j = 0; j < sec_trip_part.length(); j++) {
                            JSONObject jsonObjsec = (JSONObject) sec_trip_part.get(j);
                            common.setStopover_route_id(jsonObjsec.optInt("route_id"));
                            common.setStopover_arrival_time(jsonObjsec.optString("arrival_time"));
                            common.setStopover_arrival_date(jsonObjsec.optString("arrival_date"));
                            common.setStopover_departure_date(jsonObjsec.optString("departure_date"));
                            common.setStopover_departure_time(jsonObjsec.optString("departure_time"));
                            common.setStopover_trip_duration(jsonObjsec.optString("trip_duration"));
                            common.setStopover_trip_carrier(jsonObjsec.optString("trip_carrier"));
                            common.setStopover_trip_carrier_id(jsonObjsec.optInt("trip_carrier_id"));
                            common.setStopover_discount(jsonObjsec.optDouble("discount"));
                            common.setStopover_trip_price(jsonObjsec.optDouble("trip_price"));
                            common.setStopover_available_seats_num(jsonObjsec.optInt("available_seats_num"));
                            common.setStopover_depart_arriv(jsonObjsec.optString("departure_arrival"));
                            common.setStopover_carrier_rating((float) jsonObjsec.optDouble("ocjena"));
                        }
                        // Added once per response element, after all three arrays have been
                        // applied.
                        commonTripData.add(common);
                    }
                }

                // The adapter is set in both branches, so an error reply replaces any earlier rows
                // with an empty list.
                search_results_list.setAdapter(new StopoverResultsAdapter( this, commonTripData));
                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        selected_route_obj = (SearchResultsActivity.SearchResults) parent.getAdapter().getItem(
                                position);

                        // The route id kept here is the first leg's; the whole object goes to
                        // PickSeatActivity.
                        selected_trip_route_id = selected_route_obj.getRoute_id();

                        // Only the first leg's seat count is tested: zero shows the
                        // zakljucena_prodaja toast, a disallowed purchase shows nije_u_sistemu,
                        // and only otherwise, with a network, does PickSeatActivity open with the
                        // route and both cities.
                        if (selected_route_obj.getAvailable_seats_num() == 0)
                            showToastMessage(getResources().getString(R.string.zakljucena_prodaja));
                        else if (!selected_route_obj.isPurchase_allowed())
                            showToastMessage(getResources().getString(R.string.nije_u_sistemu));
                        else {
                            intent = new Intent(StopoverRoutesActivity.this, PickSeatActivity.class);

                            if(globalne_promjenljive.isNetworkAvailable()) {
                                {
                                    intent.putExtra("selected_route_obj", selected_route_obj);
                                    intent.putExtra("leaving_from_obj", leaving_from_obj);
                                    intent.putExtra("going_to_obj", going_to_obj);
                                    startActivity(intent);
                                }
                            }else {
                                new AlertDialog.Builder(StopoverRoutesActivity.this)
                                        .setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getString(R.string.internet_error))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }

                        }
                    }
                });


            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The progress dialog is dismissed here, after the results are shown or the parse fails;
        // a failed call or an error status dismisses it in the callback.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    private void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, behaves like the back button; any other item
     * goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds one row view per stopover connection; it reads the activity's decimalFormat, the
     * shared departure date and both searched cities, which it reaches as an inner class of this
     * activity.
     */
    public class StopoverResultsAdapter  extends ArrayAdapter<SearchResultsActivity.SearchResults> {

        private Context context;
        List<SearchResultsActivity.SearchResults> items;
        LayoutInflater inflater;

        public StopoverResultsAdapter(Context context, List<SearchResultsActivity.SearchResults> common_obj) {
            // The resource id -1 is not used by getView, which inflates stopover_row itself.
            super(context,-1, common_obj);
            this.context = context;
            this.items = common_obj;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // convertView is ignored, so each call inflates a new row, and icons added below never
            // pile up on a reused view.
            SearchResultsActivity.SearchResults item = items.get(position);

            View vi = inflater.inflate(R.layout.stopover_row, parent, false);

            RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.search_result_row);
            TextView route_name_first = (TextView) vi.findViewById(R.id.route_name_first);
            TextView departure_time = (TextView) vi.findViewById(R.id.departure_time);
            TextView arrival_time_stopover = (TextView) vi.findViewById(R.id.arrival_time_stopover);
            TextView departure_date = (TextView) vi.findViewById(R.id.departure_date);
            TextView arrival_date_stopover = (TextView) vi.findViewById(R.id.arrival_date_stopover);
            TextView trip_price = (TextView) vi.findViewById(R.id.trip_price);
            TextView trip_currency = (TextView) vi.findViewById(R.id.trip_currency);
            TextView trip_carrier = (TextView) vi.findViewById(R.id.trip_carrier);
            TextView trip_duration = (TextView) vi.findViewById(R.id.trip_duration);
            RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.setRating);
            TextView available_seats_num = (TextView) vi.findViewById(R.id.available_seats_num);
            TextView discount = (TextView) vi.findViewById(R.id.discount);
            TextView route_name_sec = (TextView) vi.findViewById(R.id.route_name_sec);
            TextView stopover_departure_time = (TextView) vi.findViewById(R.id.stopover_departure_time);
            TextView arrival_time = (TextView) vi.findViewById(R.id.arrival_time);
            TextView stopover_arrival_date = (TextView) vi.findViewById(R.id.stopover_arrival_date);
            TextView stopover_departure_date = (TextView) vi.findViewById(R.id.stopover_departure_date);
            TextView stopover_trip_price = (TextView) vi.findViewById(R.id.stopover_trip_price);
            TextView stopover_trip_currency = (TextView) vi.findViewById(R.id.stopover_trip_currency);
            TextView stopover_trip_carrier = (TextView) vi.findViewById(R.id.stopover_trip_carrier);
            TextView stopover_trip_duration = (TextView) vi.findViewById(R.id.stopover_trip_duration);
            RatingBar stopover_setRating = (RatingBar) vi.findViewById(R.id.stopover_setRating);
            TextView stopover_available_seats_num = (TextView) vi.findViewById(R.id.stopover_available_seats_num);
            TextView stopover_discount = (TextView) vi.findViewById(R.id.stopover_discount);
            TextView stopover_station = (TextView) vi.findViewById(R.id.stopover_station);
            TextView waiting_time = (TextView) vi.findViewById(R.id.waiting_time);
            TextView amount = (TextView) vi.findViewById(R.id.amount);


            // Each rating bar gets its leg's rating and tints the three layers of its progress
            // drawable; the casts expect a LayerDrawable with at least three layers.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            ratingBar.setRating(item.getCarrier_rating());
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
            stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

            LayerDrawable stopover_stars = (LayerDrawable) stopover_setRating.getProgressDrawable();
            stopover_setRating.setRating(item.getStopover_carrier_rating());
            stopover_stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
            stopover_stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
            stopover_stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

            // Each known feature code becomes a small icon or text label; an unknown code still
            // adds an empty TextView that takes a slot in the row.
            if (item.getBus_characteristics() != null) {
                for (int i = 0; i < item.getBus_characteristics().size(); i++) {
                    String characteristic = item.getBus_characteristics().get(i);
                    TextView tv = new TextView(StopoverRoutesActivity.this);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(5);
                    gd.setStroke(1, Color.BLACK);
                    switch (characteristic) {
                        case "ac":
                            tv.setBackgroundResource(R.drawable.air_conditioner);
                            break;
                        case "tv":
                            tv.setBackgroundResource(R.drawable.tv);
                            break;
                        case "wc":
                            tv.setText("WC");
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tv.setPadding(5, 0, 5, 0);
                            break;
                        case "wi_fi":
                            tv.setBackgroundResource(R.drawable.wifi);
                            break;
                        case "abs":
                            tv.setText("ABS");
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tv.setPadding(5, 0, 5, 0);
                            break;
                        case "airbag":
                            tv.setText("AirBag");
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tv.setPadding(5, 0, 5, 0);
                            break;
                        case "bar":
                            tv.setBackgroundResource(R.drawable.bar);
                            break;
                    }
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param.addRule(RelativeLayout.BELOW, R.id.discount);
                    tv_param.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                    // the first icon sits at the right edge, each next one left of the previous
                    if (i == 0)
                        tv_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    else
                        tv_param.addRule(RelativeLayout.LEFT_OF, i);
                    // Ids start at 1 so that LEFT_OF i names the previous icon: the third icon, i
                    // = 2, gets id 3 and sits left of id 2, the second icon.
                    tv.setId(i + 1);
                    tv.setLayoutParams(tv_param);
                    rl.addView(tv);
                }
            }
            // When purchase is not allowed, both legs' prices show "-", seats, discounts and
            // currencies are blanked, and the total shows "-".
            if (!item.isPurchase_allowed()) {
                trip_price.setText("-");
                trip_currency.setText("");
                stopover_trip_price.setText("-");
                stopover_trip_currency.setText("");
                available_seats_num.setText("");
                discount.setText("");
                stopover_available_seats_num.setText("");
                stopover_discount.setText("");
                amount.setText("-");
            } else {
                // Otherwise both legs show formatted prices in the item's one trip currency, seat
                // counts after the seats text, and a discount line only when it is nonzero: 10.0
                // reads as the special_discount text followed by " -10.0%", while 0 hides the view
                // with GONE.
                trip_price.setText(decimalFormat.format(item.getTrip_price()));
                trip_currency.setText(item.getTrip_currency());
                available_seats_num.setText(getResources().getString(R.string.seats)
                        + " " + item.getAvailable_seats_num());
                discount.setText((item.getDiscount() == 0) ? "" : getResources().getString(R.string.special_discount) + " " + "-"
                        + Double.toString(item.getDiscount()) + "%");
                discount.setVisibility(item.getDiscount() == 0 ? View.GONE : View.VISIBLE);
                stopover_trip_price.setText(decimalFormat.format(item.getStopover_trip_price()));
                stopover_trip_currency.setText(item.getTrip_currency());
                stopover_available_seats_num.setText(getResources().getString(R.string.seats)
                        + " " + item.getStopover_available_seats_num());
                stopover_discount.setText((item.getStopover_discount() == 0) ? "" : getResources().getString(R.string.special_discount) + " " + "-"
                        + Double.toString(item.getStopover_discount()) + "%");
                stopover_discount.setVisibility(item.getStopover_discount() == 0 ? View.GONE : View.VISIBLE);
                // The total is formatted and the currency text appended with no space, so 25.5
                // becomes 25.50 directly followed by the currency.
                amount.setText(decimalFormat.format(item.getStopover_total_price()) + item.getTrip_currency());
            }

            // The first leg's date is the shared departure date, not one from the item; every
            // other date and time comes from the parsed legs.
            departure_date.setText(globalne_promjenljive.getDeparture_date());
            arrival_date_stopover.setText(item.getArrival_stopover_date());
            departure_time.setText(item.getDeparture_time());
            arrival_time_stopover.setText(item.getArrival_time());
            stopover_departure_date.setText(item.getStopover_departure_date());
            stopover_arrival_date.setText(item.getStopover_arrival_date());
            stopover_departure_time.setText(item.getStopover_departure_time());
            arrival_time.setText(item.getStopover_arrival_time());
            trip_carrier.setText(item.getTrip_carrier());
            trip_duration.setText(item.getTrip_duration());
            stopover_trip_carrier.setText(item.getStopover_trip_carrier());
            stopover_trip_duration.setText(item.getStopover_trip_duration());
            stopover_station.setText(item.getStopover_station_name());
            // Row titles join the searched cities with the stopover name: the first leg runs from
            // the departure city to the stopover, the second from the stopover to the destination.
            route_name_first.setText(leaving_from_obj.getCity_name() + " - " + item.getStopover_station_name());
            route_name_sec.setText(item.getStopover_station_name() + " - " + going_to_obj.getCity_name());
            waiting_time.setText(item.getStopover_waiting_time());

            return vi;
        }
    }
}
