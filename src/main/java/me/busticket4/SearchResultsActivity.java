/*
 * Runs a bus search for one origin and destination and lists the trips the server returns.
 * getDataFromWebService posts the route, departure date, return flag and comeback date from the
 * application object to rest_url with OkHttp. The reply comes back on the UI thread and goes to
 * displayResultsFromWebService. That method either offers a suggested date and a stopover search,
 * or parses the trips into SearchResults, shown by SearchResultsAdapter with banner images in a
 * list footer. The date arrows and the two buttons change the shared values and search again or
 * move on, and tapping a trip opens PickSeatActivity or SelectComebackActivity. onCreate must
 * build the progress dialog, the client and the route objects before the first search, and
 * onResume and onPause start and stop the Handler loop that turns the banners.
 */
package me.busticket4;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;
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
import me.busticket4.helpers.OnSwipeTouchListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity needs two serializable city objects in the extras leaving_from_obj and
 * going_to_obj; without them neither the toolbar title nor the request body can be built. client,
 * viewflipper and search_results_list are set only in onCreate's fresh-start branch and stay null
 * after the no-network and recreated branches.
 */
public class SearchResultsActivity extends AppCompatActivity {

    /**
     * The application object, cast from getApplicationContext. It carries the departure date,
     * comeback date, return flag, flag and scroll position between this screen, its adapter and
     * the screens it opens, so values written here outlive the activity.
     */
    private GlobalnePromjenljive globalne_promjenljive;
    /**
     * selected_route_obj is the trip last tapped or swiped, read back from the list adapter.
     * searchResults is reassigned for each trip parsed in displayResultsFromWebService and then
     * added to the list being built.
     */
    SearchResults selected_route_obj,searchResults;
    private int selected_trip_route_id;
    private static final String METHOD_NAME = "doBusesSearch";
    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL+"#doBusesSearch";
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String URL =  GlobalnePromjenljive.ROOT_URL+"/bus_searches.php";
    /**
     * The address getDataFromWebService posts its form to, with METHOD_NAME passed as the name
     * query parameter.
     */
    private static final String rest_url =  GlobalnePromjenljive.ROOT_URL+"/rest_bus_search.php?name="+METHOD_NAME;
    private String selected_comeback_date;
    CharSequence[] cs;
    ImageView delete;
    private GridView calendarView;
    private TextView infoTV1,infoTV2,infoTV3,infoTV4;
    private Button new_search,new_stopover_search;
    Dialog dialog;
    private RelativeLayout noResultLayout;
    private TextView currentMonth,arrow_left,arrow_right,sel_date;
    private ImageView prevMonth;
    private ImageView nextMonth;
    private List<String> dates_list;
    private String selected_departure_date;
    private Date currdate, endDate, startDate;
    int pos = 0;
    private List<SplashActivity.CitiesList> cities;
    private List<SplashActivity.CarriersList> carriers;
    private int leaving_from_selected_city_id,leaving_from_selected_state_id;
    private String leaving_from_selected_city_name,leaving_from_selected_state_name;
    private int going_to_selected_city_id,going_to_selected_state_id;
    private String going_to_selected_city_name,going_to_selected_state_name;
    private Button selectedDayMonthYearButton;
    private ProgressDialog progress;
    private Calendar _calendar;
    private String response,resultString;
    private ListView search_results_list;
    private ArrayAdapter<String> pickerAdapter;
    SearchResultsAdapter adapter;
    private LinearLayout.LayoutParams params;
    private View.OnClickListener new_search_listener,popup_listener,stopover_search_listener;
    private RatingBar ratingBar;
    DecimalFormat decimalFormat;
    Toolbar toolbar;
    View footerView;
    CustomViewFlipper viewflipper;
    ImageLoader imageLoader;
    private List<Banner> bannerList;
    private String return_ticket;
    /**
     * Last row index handed to showDeleteButton by a swipe.
     */
    int position = 0;
    private int preLast = 0;
    // shows the next banner every DELAY ms while the flipper is running
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        // Each DELAY_MSG moves the flipper one image forward and posts another DELAY_MSG after
        // DELAY ms. A single message therefore keeps the loop alive until stopFlipper removes the
        // pending one, and messages with any other what value are ignored. The Handler is created
        // with the activity on the main thread, so showNext runs on the UI thread.
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == DELAY_MSG)
            {
                Log.d("ImageFlipper", "Next picture...");
                viewflipper.showNext();
                sendMessageDelayed(obtainMessage(DELAY_MSG), DELAY);
            }
        }
    };
    /**
     * Guards runFlipper so it never starts a second DELAY_MSG chain. Two chains would each post
     * every 3000 ms and advance the banners twice per period.
     */
    private boolean isStarted = false;
    /**
     * Milliseconds between banner changes. With four banners the flipper comes back to the first
     * one after 12 seconds.
     */
    private static final int DELAY = 3000;
    /**
     * Message code shared by handleMessage, runFlipper and stopFlipper. All three must use the
     * same value, or removeMessages will not cancel the loop.
     */
    private static final int DELAY_MSG = 42;
    Intent intent;
    SplashActivity.CitiesList leaving_from_obj,going_to_obj;

    /**
     * Day.month.year with two-digit day and month. The arrow handlers parse sel_date with it and
     * write the shifted date back in the same form, so what they write they can parse again.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Starts at the current moment. onCreate clears its time fields to take currdate as today at
     * midnight, then moves it two months ahead.
     */
    Calendar calendar = Calendar.getInstance();
    Date convertedDate = new Date();
    Date two_months_ahead = new Date();
    /**
     * Created only in onCreate's fresh-start branch, before the first getDataFromWebService call
     * that needs it. This one client serves every later search started by the arrows and buttons.
     */
    OkHttpClient client;
    RequestBody formBody;
    Request request;
    GradientDrawable gd;


    /**
     * Saves what onCreate's recreated branch forwards to MainActivity: the three shared date and
     * flag values, the two static lists from SplashActivity and both route endpoints. The casts to
     * Serializable throw ClassCastException unless the runtime list classes implement
     * Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("departure_date", globalne_promjenljive.getDeparture_date());
        outState.putString("comeback_date", globalne_promjenljive.getComeback_date());
        outState.putString("povratna", globalne_promjenljive.getReturn_ticket());
        outState.putSerializable("cities",(Serializable) SplashActivity.getList());
        outState.putSerializable("carriers",(Serializable) SplashActivity.getCarriersList());
        outState.putSerializable("leaving_from_obj",leaving_from_obj);
        outState.putSerializable("going_to_obj",going_to_obj);
    }

    /**
     * Returns false only when the system reports no active network; any active network counts,
     * whatever its connection state. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE
     * permission.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Takes one of three paths. With no network it only shows an alert whose OK button returns to
     * MainActivity. When recreated from saved state, it starts MainActivity with the app_reset
     * action and the saved values instead of rebuilding this screen. Otherwise it reads the route
     * from the intent, wires the date arrows, the two search-button listeners and the banner
     * click, sets up the toolbar and starts the first search. In the first two paths viewflipper
     * stays null, which runFlipper checks for.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        intent = getIntent();
        dialog = new Dialog(this,R.style.DialogTheme);
        gd = new GradientDrawable();
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        // getView stores the first discounted row as the scroll position only while the flag is 1,
        // then drops the flag to 0. Setting it to 1 here, and again in both arrow handlers, lets
        // the next result list record a position afresh.
        globalne_promjenljive.setFlag(1);

        // Checked before any view is looked up, so with no network the layout is shown but nothing
        // is wired or fetched.
        if(!globalne_promjenljive.isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes this screen and reopens MainActivity with the cities
                            // globalne action, passing the two static lists from SplashActivity as
                            // extras.
                            Intent mainIntent = new Intent(SearchResultsActivity.this, MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities",(Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers",(Serializable) SplashActivity.getCarriersList());
                            SearchResultsActivity.this.finish();
                            SearchResultsActivity.this.startActivity(mainIntent);
                        }
                    })
                    .show();
        }
        else {
            // Built in both the recreated and the fresh-start paths. getDataFromWebService shows
            // it and the reply paths dismiss it, so it must exist before the first search.
            progress = new ProgressDialog(this);
            //set time in calendar to 0
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Today at 00:00:00.000. arrow_left compares against it so the departure date cannot
            // be moved before today.
            currdate = calendar.getTime();
            RelativeLayout dates = (RelativeLayout) findViewById(R.id.date_selection);
            arrow_left = (TextView) dates.findViewById(R.id.arrow_left); //arrow_left prev day
            arrow_right = (TextView) dates.findViewById(R.id.arrow_right); //arrow_right next day
            sel_date = (TextView) dates.findViewById(R.id.selected_date); //selected departure_date

            // A recreated activity restores the static SplashActivity lists from the bundle and
            // hands the saved dates, return flag and endpoints to a new MainActivity. This
            // instance wires no listeners and starts no search.
            if (savedInstanceState != null) {

                intent = new Intent(this, MainActivity.class);
                intent.setAction("app_reset");
                SplashActivity.setList((List<SplashActivity.CitiesList>)savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List<SplashActivity.CarriersList>)savedInstanceState.getSerializable("carriers"));
                intent.putExtra("departure_date", savedInstanceState.getString("departure_date"));
                intent.putExtra("povratna", savedInstanceState.getString("povratna"));
                intent.putExtra("comeback_date", savedInstanceState.getString("comeback_date"));
                intent.putExtra("leaving_from_obj", savedInstanceState.getSerializable("leaving_from_obj"));
                intent.putExtra("going_to_obj", savedInstanceState.getSerializable("going_to_obj"));
                startActivity(intent);

            } else {

                // The client and the route objects are set up first because getDataFromWebService,
                // called at the end of this branch, reads both.
                client = new OkHttpClient();
                leaving_from_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("leaving_from_obj");
                going_to_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("going_to_obj");
                // sel_date becomes the working date: the arrow handlers parse it, the stopover
                // listener copies it into the application object, and every list row prints it as
                // the departure date.
                sel_date.setText(globalne_promjenljive.getDeparture_date());
                // Clears any date suggested by an earlier search before this screen's first reply
                // can set a new one.
                globalne_promjenljive.setNew_trip_date("");
                datumFormat.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 2);
                datumFormat.format(calendar.getTime());
                search_results_list = (ListView) findViewById(R.id.searchResultsView);
                // Starting with no adapter keeps the list empty until the first reply arrives.
                search_results_list.setAdapter(null);
                // Snapshot of the shared values at start. selected_departure_date is overwritten
                // when the server suggests another date, and new_search_listener then copies it
                // back into the application object.
                selected_departure_date = globalne_promjenljive.getDeparture_date();
                selected_comeback_date = globalne_promjenljive.getComeback_date();
                return_ticket = globalne_promjenljive.getReturn_ticket();
                noResultLayout = (RelativeLayout) findViewById(R.id.no_result);
                // Removes anything left in the no-result area, so only the messages of the current
                // reply appear.
                noResultLayout.removeAllViews();
                // Prices print with exactly two decimals and a dot, whatever the device locale:
                // 7.5 gives 7.50 and 1234 gives 1234.00. The pattern has no grouping, so the comma
                // set as grouping separator does not appear.
                decimalFormat = new DecimalFormat("0.00");
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated once and reused for every result list. displayResultsFromWebService
                // detaches it before adding it again, so one add never leaves a second copy in the
                // list.
                footerView = inflater.inflate(R.layout.listview_footer, null, false);
                viewflipper = (CustomViewFlipper) footerView.findViewById(R.id.viewflipper);
                imageLoader = ImageLoader.getInstance();

                // Opens the link of the banner currently showing. It finds the ImageView by using
                // the displayed child index as a view id. This works because
                // displayResultsFromWebService gives each banner an id equal to its index: with
                // three banners and the third one showing, getDisplayedChild returns 2 and
                // findViewById(2) finds it.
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

                // Moves the search one day back, but not before today. If sel_date cannot be
                // parsed, c keeps the current time, so one day back is yesterday; that is before
                // currdate, and the search is skipped.
                arrow_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            globalne_promjenljive.setFlag(1);
                            String dt = sel_date.getText().toString();  // Start departure_date
                            Calendar c = Calendar.getInstance();
                            try {
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, -1);  // number of days to add
                            // Accepts today or later. When sel_date holds tomorrow, parsing gives
                            // tomorrow at 00:00 and one day back equals currdate. after is then
                            // false, so the search runs.
                            if (!currdate.after(c.getTime())) {
                                dt = datumFormat.format(c.getTime());  // dt is now the new departure_date
                                globalne_promjenljive.setDeparture_date(dt);
                                sel_date.setText(globalne_promjenljive.getDeparture_date());
                                // Empties the banners, footer, list and no-result views before
                                // fetching, so the previous day's trips are not shown under the
                                // new date while the request runs.
                                viewflipper.removeAllViews();
                                search_results_list.removeFooterView(footerView);
                                search_results_list.setAdapter(null);
                                noResultLayout.removeAllViews();
                                getDataFromWebService();
                            }
                        } else {
                            new AlertDialog.Builder(SearchResultsActivity.this)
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

                // Moves the search one day forward with no upper limit. Calendar.add carries into
                // the month and year, so the last day of a month is followed by the first day of
                // the next.
                arrow_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            globalne_promjenljive.setFlag(1);
                            String dt = sel_date.getText().toString();  // Start departure_date
                            Calendar c = Calendar.getInstance();
                            try {
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, 1);  // number of days to add
                            dt = datumFormat.format(c.getTime());  // dt is now the new departure_date
                            globalne_promjenljive.setDeparture_date(dt);
                            sel_date.setText(globalne_promjenljive.getDeparture_date());
                            viewflipper.stopFlipping();
                            viewflipper.removeAllViews();
                            search_results_list.removeFooterView(footerView);
                            search_results_list.setAdapter(null);
                            noResultLayout.removeAllViews();
                            getDataFromWebService();
                        } else {
                            new AlertDialog.Builder(SearchResultsActivity.this)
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

                // Used by the button shown when the server suggests another date. It writes
                // selected_departure_date, which displayResultsFromWebService set to the
                // suggestion, into the application object and sel_date. It then clears the
                // no-result area and searches again.
                new_search_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            noResultLayout.removeAllViews();
                            globalne_promjenljive.setDeparture_date(selected_departure_date);
                            sel_date.setText(globalne_promjenljive.getDeparture_date());
                            getDataFromWebService();
                        } else {
                            new AlertDialog.Builder(SearchResultsActivity.this)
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

                };

                // Used by both stopover buttons. It sets the shared return flag to NE, copies the
                // date shown in sel_date into the application object and opens
                // StopoverRoutesActivity with both endpoints. This screen is not finished, so it
                // stays behind the new one.
                stopover_search_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            globalne_promjenljive.setReturn_ticket("NE");
                            globalne_promjenljive.setDeparture_date(sel_date.getText().toString());
                            intent = new Intent(SearchResultsActivity.this, StopoverRoutesActivity.class);
                            intent.putExtra("leaving_from_obj", leaving_from_obj);
                            intent.putExtra("going_to_obj", going_to_obj);
                            startActivity(intent);
                        } else {
                            new AlertDialog.Builder(SearchResultsActivity.this)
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


                };

                //for action bar
                toolbar = (Toolbar) findViewById(R.id.toolbar);
                // The title is the origin and destination city names joined with a dash, so both
                // route objects must be non-null here.
                toolbar.setTitle(leaving_from_obj.getCity_name() + " - " + going_to_obj.getCity_name());
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                // First search for the route. The banners, list rows and no-result messages all
                // come from its reply.
                getDataFromWebService();
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
    /**
     * Cancels the pending banner message so the loop does not run while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopFlipper();
    }

    /**
     * Restarts the banner loop. onResume follows onCreate, so on a fresh start the loop begins
     * before the first reply has filled the flipper.
     */
    @Override
    protected void onResume() {
        super.onResume();
        runFlipper();
    }

    private void runFlipper()
    {
        // Without a network, or when recreated, onCreate builds no flipper and nothing flips.
        if (!isStarted && viewflipper != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(DELAY_MSG), DELAY);
            isStarted = true;
        }
    }

    /**
     * Drops the pending DELAY_MSG, which ends the loop because handleMessage posts the next one
     * only when it runs. It also clears isStarted so the next runFlipper call can start the loop
     * again.
     */
    private void stopFlipper()
    {
        mHandler.removeMessages(DELAY_MSG);
        isStarted = false;
    }

    /**
     * Shows the progress dialog and posts seven form fields: the two city-and-state id pairs, plus
     * the departure date, return flag and comeback date from the application object.
     * String.valueOf turns a null date or flag into the text null. enqueue returns at once and
     * OkHttp calls back on a background thread, so every UI change in the callbacks goes through
     * runOnUiThread.
     */
    private void getDataFromWebService(){

        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();
        formBody = new FormEncodingBuilder()
                .add("pocetno_mjesto_id",String.valueOf(leaving_from_obj.getCity_id()))
                .add("drzava_id_pocetnog_mjesta",String.valueOf(leaving_from_obj.getState_id()))
                .add("krajnje_mjesto_id",String.valueOf(going_to_obj.getCity_id()))
                .add("drzava_id_krajnjeg_mjesta", String.valueOf(going_to_obj.getState_id()))
                .add("datum_polaska",String.valueOf(globalne_promjenljive.getDeparture_date()))
                .add("povratna", String.valueOf(globalne_promjenljive.getReturn_ticket()))
                .add("datum_povratka", String.valueOf(globalne_promjenljive.getComeback_date()))
                .build();

        Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            // A connection or I/O failure: the dialog closes, ErrorTryAgain fills the no-result
            // area, and the list is left as it was.
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        new ErrorTryAgain(SearchResultsActivity.this).getErrorInfo(SearchResultsActivity.this, noResultLayout);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx status, like a failed call, closes the progress dialog and shows a
                // retry message in the no-result area, and the list stays empty.
                if (!response.isSuccessful()) {
                    // The body is not read on this path, so it is closed to release the
                    // connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            infoTV1 = new TextView(SearchResultsActivity.this);
                            RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param.addRule(RelativeLayout.BELOW,R.id.msg);
                            tv_param.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int) getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                            infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                            infoTV1.setId(R.id.infoTV1);
                            infoTV1.setLayoutParams(tv_param);
                            infoTV1.setText(getResources().getString(R.string.error_try_again));
                            infoTV1.setLayoutParams(tv_param);
                            noResultLayout.addView(infoTV1);
                        }
                    });
                } else {
                    // The body is read into a String here, on the background thread, because it
                    // can be consumed only once. Only the finished text crosses to the UI thread.
                    final String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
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
     * The response is expected to be a JSON array. If its first object has "new_trip_date", there
     * is no trip on the chosen date. A non-empty value is the next date the server offers; an
     * empty value means no direct trip is found; both cases offer a stopover search. Otherwise
     * every element carries a "search_res" array of trips and may carry "baneri". A reply that is
     * not a JSON array shows the retry message. A JSONException anywhere else abandons the whole
     * list, but the progress dialog is still dismissed at the end.
     */
    private void displayResultsFromWebService(String responseData) {
        // jsonobject is reused in turn for the first element, each trip, each bus characteristic
        // and each banner. jsonobject2 holds the current array element.
        JSONObject jsonobject=null,jsonobject2=null;
        List<SearchResults> search_results_item = new ArrayList<>();
        JSONArray myListsAll=null;
        try {
            myListsAll = new JSONArray(responseData);
        } catch (JSONException e1) {
            e1.printStackTrace();
            new ErrorTryAgain(this).getErrorInfo(this, noResultLayout);
            progress.dismiss();
            return;
        }
        try {
            // get(0) on an empty array throws JSONException, which the outer catch handles. An
            // empty reply therefore shows nothing, but the dialog still closes.
            jsonobject = (JSONObject) myListsAll.get(0);
            // A present, non-empty new_trip_date: the suggested date is shown in a toast and in
            // text. Two buttons are offered, one to search that date and one to look for stopover
            // routes.
            if(jsonobject.has("new_trip_date")&&!jsonobject.optString("new_trip_date").isEmpty()){
                showToastMessage(getResources().getString(R.string.next_trip_date)+" "+jsonobject.optString("new_trip_date"));
                // Kept for new_search_listener to use, and also stored in the application object.
                selected_departure_date = jsonobject.optString("new_trip_date");
                globalne_promjenljive.setNew_trip_date(selected_departure_date);

                // The views are chained by RelativeLayout BELOW rules: infoTV1 under msg, infoTV2
                // under infoTV1, the search button under infoTV2, infoTV3 under that button and
                // the stopover button under infoTV3. Each view gets the id that the next one
                // refers to, so changing an id breaks the chain.
                infoTV1 = new TextView(this);
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param.addRule(RelativeLayout.BELOW,R.id.msg);
                tv_param.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                infoTV1.setId(R.id.infoTV1);
                infoTV1.setLayoutParams(tv_param);
                infoTV1.setText(getResources().getString(R.string.next_trip_date)+" "+jsonobject.optString("new_trip_date"));
                infoTV1.setLayoutParams(tv_param);


                infoTV2 = new TextView(this);
                RelativeLayout.LayoutParams tv_param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param1.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),0,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param1.addRule(RelativeLayout.BELOW,R.id.infoTV1);
                infoTV2.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                infoTV2.setId(R.id.infoTV2);
                infoTV2.setLayoutParams(tv_param1);
                infoTV2.setText(getResources().getString(R.string.next_trip_date_click));
                new_search = new Button(this);
                RelativeLayout.LayoutParams tv_param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param2.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param2.addRule(RelativeLayout.BELOW,R.id.infoTV2);
                new_search.setText(getResources().getString(R.string.search));
                new_search.setBackgroundResource(R.drawable.button_style);
                new_search.setTextColor(Color.WHITE);
                new_search.setId(R.id.new_date_btn);
                new_search.setLayoutParams(tv_param2);
                new_search.setOnClickListener(new_search_listener);

                noResultLayout.addView(infoTV1);
                noResultLayout.addView(infoTV2);
                noResultLayout.addView(new_search);

                infoTV3 = new TextView(this);
                RelativeLayout.LayoutParams tv_param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param3.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),100,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param3.addRule(RelativeLayout.BELOW,R.id.new_date_btn);
                infoTV3.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                infoTV3.setId(R.id.infoTV3);
                infoTV3.setLayoutParams(tv_param3);
                infoTV3.setText(getResources().getString(R.string.find_stopover_routes));
                infoTV3.setLayoutParams(tv_param3);
                new_stopover_search = new Button(this);
                RelativeLayout.LayoutParams tv_param4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param4.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param4.addRule(RelativeLayout.BELOW,R.id.infoTV3);
                new_stopover_search.setText(getResources().getString(R.string.search));
                new_stopover_search.setLayoutParams(tv_param4);
                new_stopover_search.setOnClickListener(stopover_search_listener);
                new_stopover_search.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                new_stopover_search.setTextColor(Color.WHITE);
                noResultLayout.addView(infoTV3);
                noResultLayout.addView(new_stopover_search);
            }
            else if(jsonobject.has("new_trip_date")&&jsonobject.optString("new_trip_date").isEmpty()){
                // new_trip_date is present but empty: a toast reports no routes, and only the
                // stopover search is offered.
                showToastMessage(getResources().getString(R.string.no_routes));

                infoTV3 = new TextView(this);
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param.addRule(RelativeLayout.BELOW,R.id.new_date_btn);
                infoTV3.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                infoTV3.setId(R.id.infoTV3);
                infoTV3.setLayoutParams(tv_param);
                infoTV3.setText(getResources().getString(R.string.find_stopover_routes));
                infoTV3.setLayoutParams(tv_param);
                new_stopover_search = new Button(this);
                RelativeLayout.LayoutParams tv_param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param1.setMargins((int)getResources().getDimension(R.dimen.activity_horizontal_margin),20,(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                tv_param1.addRule(RelativeLayout.BELOW,R.id.infoTV3);
                new_stopover_search.setBackgroundResource(R.drawable.button_style);
                new_stopover_search.setTextColor(Color.WHITE);
                new_stopover_search.setText(getResources().getString(R.string.search));
                new_stopover_search.setLayoutParams(tv_param1);
                new_stopover_search.setOnClickListener(stopover_search_listener);

                noResultLayout.addView(infoTV3);
                noResultLayout.addView(new_stopover_search);

            }
            else {
                // Any element of the reply may carry trips. All of them go into one list, in reply
                // order.
                for(int i=0;i<myListsAll.length();i++) {
                    try {
                        jsonobject2 = (JSONObject) myListsAll.get(i);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    JSONArray search_res_array = jsonobject2.optJSONArray("search_res");

                    // Each trip object becomes one SearchResults. Missing keys fall back to
                    // org.json defaults: optString gives an empty string, optInt 0, optBoolean
                    // false and optDouble NaN. A trip without purchase_allowed is therefore drawn
                    // with a dash for its price, and tapping it only shows a toast.
                    for (int j = 0; j < search_res_array.length(); j++) {
                        jsonobject = (JSONObject) search_res_array.get(j);
                        String departure_time = jsonobject.optString("departure_time");
                        String arrival_time = jsonobject.optString("arrival_time");
                        String arrival_date = jsonobject.optString("arrival_date");
                        String trip_duration = jsonobject.optString("trip_duration");
                        String trip_carrier = jsonobject.optString("trip_carrier");
                        Double trip_price = jsonobject.optDouble("trip_price");
                        // Trimmed so surrounding spaces do not reach the currency label next to
                        // the price.
                        String trip_currency = jsonobject.optString("trip_currency").trim();
                        int available_seats_num = jsonobject.optInt("available_seats_num");
                        int route_id = jsonobject.optInt("route_id");
                        boolean purchase_allowed = jsonobject.optBoolean("purchase_allowed");
                        String depart_arriv = jsonobject.optString("departarture_arrival");
                        Double trip_discount = jsonobject.optDouble("special_discount");
                        String validation_date = jsonobject.optString("valid_until");

                        // ocjena is read as a double and narrowed to float, then feeds the row's
                        // RatingBar.
                        float rating = (float)jsonobject.optDouble("ocjena");
                        String info_putnika_obavezan = jsonobject.optString("info_putnika_obavezan");

                        searchResults = new SearchResults(departure_time, arrival_time, trip_duration, trip_carrier, trip_price, trip_currency, route_id, purchase_allowed, available_seats_num, depart_arriv, trip_discount, validation_date, arrival_date);
                        searchResults.setTrip_carrier_id(jsonobject.optInt("trip_carrier_id"));
                        searchResults.setTrip_currency_id(jsonobject.optInt("valuta_id"));
                        searchResults.setCarrier_rating(rating);
                        searchResults.setInfo_putnika_obavezan(info_putnika_obavezan);

                        ArrayList<PickSeatActivity.DiscountInfo> discounts_array=new ArrayList<PickSeatActivity.DiscountInfo>();
                        JSONObject jsonobject_pom;
                        // Fare discounts are read only for purchasable trips. getDouble and
                        // getString throw JSONException when a field is missing, and that
                        // exception abandons the whole list, not just this trip. discountInfos
                        // stays null when the key is absent, which showDeleteButton tests for.
                        if(jsonobject.has("popusti")&&purchase_allowed) {
                            JSONArray popusti = jsonobject.getJSONArray("popusti");
                            for (int r = 0; r < popusti.length(); r++) {
                                jsonobject_pom = (JSONObject) popusti.get(r);
                                discounts_array.add(new PickSeatActivity.DiscountInfo(jsonobject_pom.getDouble("stanicne_takse"),jsonobject_pom.getDouble("cijena_karte"),jsonobject_pom.getString("naziv"),jsonobject_pom.getString("opis")));
                            }
                            searchResults.setDiscountInfos(discounts_array);
                        }
                        ArrayList<PickSeatActivity.SpecialDiscount> special_discount_array = new ArrayList<>();
                        // Special discounts use opt getters, so missing fields become 0, NaN or an
                        // empty string instead of failing. The popup leaves a zero count, a zero
                        // percentage, a zero new price and a NaN new price blank.
                        if(jsonobject.has("akcijski_popusti")&&purchase_allowed) {
                            JSONArray akcijski_popusti = jsonobject.getJSONArray("akcijski_popusti");
                            for (int t = 0; t < akcijski_popusti.length(); t++) {
                                jsonobject_pom = (JSONObject) akcijski_popusti.get(t);
                                special_discount_array.add(new PickSeatActivity.SpecialDiscount(jsonobject_pom.optInt("broj_karti_za_gratis"),jsonobject_pom.optInt("prvih_n_karti"),jsonobject_pom.optDouble("procenat"),jsonobject_pom.optString("vrijednost"),jsonobject_pom.optDouble("nova_cijena")));
                            }
                            searchResults.setSpecialDiscounts(special_discount_array);
                        }
                        // Bus feature codes are read from each entry's k field. jsonobject is
                        // reassigned inside this loop; nothing after the loop reads the trip's
                        // fields from it.
                        if(jsonobject.has("bus_characteristics")&&purchase_allowed){
                            ArrayList<String> bus_char = new ArrayList<>();
                            JSONArray bus_characteristics = jsonobject.getJSONArray("bus_characteristics");
                            for(int k = 0;k<bus_characteristics.length();k++){
                                jsonobject = (JSONObject) bus_characteristics.get(k);
                                bus_char.add(jsonobject.optString("k"));
                            }
                            searchResults.setBus_characteristics(bus_char);
                        }
                        search_results_item.add(searchResults);
                    }
                    // Banners are used only when baneri is a non-empty array whose first element
                    // is not an empty string.
                    if(jsonobject2.has("baneri")&&jsonobject2.optJSONArray("baneri").length()>0&&!"".equals(jsonobject2.optJSONArray("baneri").get(0))) {
                        ArrayList<Banner> baneri = new ArrayList<>();
                        JSONArray banners_array = jsonobject2.optJSONArray("baneri");
                        // Each element with banners first clears the flipper and detaches the
                        // footer. When several elements carry banners, only the last element's
                        // images remain.
                        viewflipper.removeAllViews();
                        search_results_list.removeFooterView(footerView);
                        for (int m = 0; m < banners_array.length(); m++) {
                            jsonobject = (JSONObject) banners_array.get(m);
                            String link = jsonobject.optString("link");
                            String onlink = jsonobject.optString("onclick");
                            baneri.add(new Banner(link, onlink));
                            ImageView imageView = new ImageView(this);
                            // The id equals the index m, which the banner click listener relies on
                            // to find the displayed child. The tag holds the onclick link that the
                            // listener opens.
                            imageView.setId(m);
                            imageView.setTag(jsonobject.optString("onclick"));
                            // ImageLoader fetches the image from the link and sets it on the view
                            // when it arrives; meanwhile the flipper already holds the view.
                            imageLoader.displayImage(jsonobject.optString("link"), imageView);
                            viewflipper.addView(imageView);
                        }
                        // Attaching the footer again after the images are added puts it once at
                        // the end of the list.
                        search_results_list.addFooterView(footerView);

                    }
                }

                // A new adapter is built for each reply. If no element had trips, the list is
                // simply empty and nothing is put in the no-result area.
                adapter = new SearchResultsAdapter(this, search_results_item);
                search_results_list.setAdapter(adapter);

                // Swipes in either direction toggle the discount icon of the swiped row through
                // showDeleteButton.
                search_results_list.setOnTouchListener(new OnSwipeTouchListener(this,search_results_list){
                    @Override
                    public void onSwipeRight(int pos) {
                        showDeleteButton(pos);
                    }
                    @Override
                    public void onSwipeLeft(int pos) {

                        showDeleteButton(pos);
                    }
                });

                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getItem is taken from the parent's adapter, which for a trip row returns
                        // its SearchResults.
                        selected_route_obj = (SearchResults)parent.getAdapter().getItem(position);
                        selected_trip_route_id = selected_route_obj.getRoute_id();

                        // Zero seats and no purchase each end in a toast, and seats are checked
                        // first, so a trip with both shows the seats message. Only a purchasable
                        // trip with seats goes on.
                        if (selected_route_obj.getAvailable_seats_num() == 0) {
                            showToastMessage(getResources().getString(R.string.zakljucena_prodaja));
                        }
                        else if(!selected_route_obj.isPurchase_allowed()){
                            showToastMessage(getResources().getString(R.string.nije_u_sistemu));
                        } else {
                            // A single-shot tutorial aimed at hidden_btn is built on every
                            // qualifying tap; singleShot(42) tells the library to show it only
                            // once.
                            Target viewTarget = new ViewTarget(R.id.hidden_btn, SearchResultsActivity.this);
                            ShowcaseView showcaseView = new ShowcaseView.Builder(SearchResultsActivity.this).setTarget(viewTarget)
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setContentTitle(R.string.tutorial)
                                    .setContentText(R.string.swipe_right)
                                    .singleShot(42)
                                    .build();

                            // Reads the showcase_internal preference that goes with
                            // singleShot(42). While it is not set, the list scrolls to the
                            // position getView stored, which is the first discounted row it drew
                            // while the flag was 1.
                            if(!getSharedPreferences("showcase_internal",Context.MODE_PRIVATE).getBoolean("hasShot42",false))
                                search_results_list.setSelection(globalne_promjenljive.getScrollToPosition());
                            // A return flag of DA with a non-empty comeback date leads to
                            // SelectComebackActivity; any other combination leads straight to
                            // PickSeatActivity.
                            if("DA".equals(globalne_promjenljive.getReturn_ticket())&&globalne_promjenljive.getComeback_date()!=null&&!globalne_promjenljive.getComeback_date().isEmpty()) {
                                intent = new Intent(SearchResultsActivity.this, SelectComebackActivity.class);
                            }
                            else{
                                intent = new Intent(SearchResultsActivity.this, PickSeatActivity.class);
                            }
                            // While the tutorial overlay is showing, the tap goes no further.
                            // Otherwise, if a network is available, the trip and both endpoints
                            // are passed to the chosen screen.
                            if(!showcaseView.isShowing()) {
                                if (globalne_promjenljive.isNetworkAvailable()) {
                                    intent.putExtra("selected_route_obj", selected_route_obj);
                                    intent.putExtra("leaving_from_obj", leaving_from_obj);
                                    intent.putExtra("going_to_obj", going_to_obj);

                                    startActivity(intent);
                                } else {
                                    new AlertDialog.Builder(SearchResultsActivity.this)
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
                    }
                });

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after every branch, and after a JSONException thrown in any of them, so the
        // dialog closes even when the list was abandoned.
        if(progress.isShowing())
            progress.dismiss();
    }

    /**
     * Pairs a banner image link with the link its click opens. displayResultsFromWebService builds
     * these as it adds the matching ImageViews.
     */
    public static class Banner{
        String pic_link;
        String onclick_link;
        public Banner(String pic_link,String onclick_link){
            this.pic_link=pic_link;
            this.onclick_link=onclick_link;
        }
        public String getPic_link(){
            return pic_link;
        }
        public String getOnclick_link(){
            return onclick_link;
        }

    }

    /**
     * Draws one trip per row. Rows read the sel_date text, the comeback date and flag from the
     * application object and the activity's decimalFormat, so the adapter works only inside this
     * activity.
     */
    public class SearchResultsAdapter extends ArrayAdapter<SearchResults> {
        List<SearchResults> items;
        private Context context;
        LayoutInflater inflater;

        public SearchResultsAdapter(Context context,
                                    List<SearchResults> items) {
            // Resource id -1, because getView is overridden and inflates its own row layout.
            super(context, -1, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Inflates a new row on every call and ignores convertView, so the feature views added
         * with rl.addView never pile up on a reused row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SearchResults item = items.get(position);

            // Inflate the row layout to get the views
            View vi = inflater.inflate(R.layout.search_results_row, parent, false);

            RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.search_result_row);
            TextView departure_time = (TextView) vi.findViewById(R.id.departure_time);
            TextView departure_date = (TextView) vi.findViewById(R.id.departure_date);
            TextView arrival_time = (TextView) vi.findViewById(R.id.arrival_time);
            TextView arrival_date = (TextView) vi.findViewById(R.id.arrival_date);
            TextView trip_price = (TextView) vi.findViewById(R.id.trip_price);
            TextView trip_carrier = (TextView) vi.findViewById(R.id.trip_carrier);
            TextView trip_duration = (TextView) vi.findViewById(R.id.trip_duration);
            TextView trip_currency = (TextView) vi.findViewById(R.id.trip_currency);
            TextView available_seats_num = (TextView) vi.findViewById(R.id.available_seats_num);
            TextView discount = (TextView) vi.findViewById(R.id.discount);
            TextView arr_next = (TextView) vi.findViewById(R.id.arr_next);

            RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.setRating);
            // set item into layout
            departure_time.setText(item.getDeparture_time());
            arrival_time.setText(item.getArrival_time());
            // The RatingBar's progress drawable is cast to a LayerDrawable, and its layers 0, 1
            // and 2 are tinted with the not-selected, partially selected and fully selected star
            // colors. The cast and getDrawable(2) assume a LayerDrawable with at least three
            // layers.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            ratingBar.setRating(item.getCarrier_rating());
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
            // Feature views run from right to left: the first sits left of arr_next, and each
            // later one sits left of the view before it. Ids are i+1, so the view at index i,
            // placed LEFT_OF i, lands left of the previous view. With three codes the ids are 1, 2
            // and 3: view 2 is left of view 1 and view 3 is left of view 2.
            if(item.getBus_characteristics()!=null){
                for (int i=0;i<item.getBus_characteristics().size();i++){
                    String characteristic = item.getBus_characteristics().get(i);
                    TextView tv = new TextView(SearchResultsActivity.this);
                    switch (characteristic){
                        case "ac": tv.setBackgroundResource(R.drawable.air_conditioner); break;
                        case "wi_fi": tv.setBackgroundResource(R.drawable.wifi); break;
                        case "tv": tv.setBackgroundResource(R.drawable.tv); break;
                        case "bar": tv.setBackgroundResource(R.drawable.bar); break;
                        case "wc": tv.setText("WC"); tv.setTextSize(12); tv.setPadding(5,0,5,0); break;
                        case "abs": tv.setText("ABS"); tv.setTextSize(12); tv.setPadding(5,0,5,0); break;
                        case "airbag": tv.setText("AirBag"); tv.setTextSize(12); tv.setPadding(5,0,5,0); break;
                        // An unknown code still gets an empty TextView, which takes a slot in the
                        // chain.
                        default:break;
                    }
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param.addRule(RelativeLayout.BELOW,R.id.discount);
                    tv_param.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin),0,0,0);
                    if(i==0)
                        tv_param.addRule(RelativeLayout.LEFT_OF,R.id.arr_next);
                    else
                        tv_param.addRule(RelativeLayout.LEFT_OF,i);
                    tv.setId(i+1);
                    tv.setLayoutParams(tv_param);
                    rl.addView(tv);
                }
            }
            // The price column is filled only for a purchasable trip with a non-zero price. With a
            // comeback date set, the price and currency are cleared and an arrow drawable appears
            // in the currency view. Otherwise the formatted price and the currency appear and
            // arr_next is made visible.
            if(item.getTrip_price()!=0&&item.isPurchase_allowed()){
                if(globalne_promjenljive.getComeback_date()!=null&&!globalne_promjenljive.getComeback_date().isEmpty()){
                    trip_price.setText("");
                    trip_currency.setText("");
                    trip_currency.setBackgroundResource(R.drawable.ic_arrow_forward_24dp);
                }
                else {
                    trip_price.setText(decimalFormat.format(item.getTrip_price()));
                    trip_currency.setText(item.getTrip_currency());
                    arr_next.setVisibility(View.VISIBLE);
                }
                available_seats_num.setText(getResources().getString(R.string.seats)+" " + item.getAvailable_seats_num());
                // The discount is printed with Double.toString, so 10 shows as -10.0%. A zero
                // discount hides the label.
                discount.setText(item.getDiscount()==0?"":
                    getResources().getString(R.string.special_discount)+" -" +Double.toString(item.getDiscount())+"%"
                );
                discount.setVisibility(item.getDiscount()==0?View.GONE:View.VISIBLE);
            }
            else{
                // A trip without a price, or one that is not purchasable, shows a dash and hides
                // arr_next.
                trip_price.setText("-");
                trip_currency.setText("");
                available_seats_num.setText("");
                discount.setText("");
                arr_next.setVisibility(View.INVISIBLE);

            }

            trip_carrier.setText(item.getTrip_carrier());
            trip_duration.setText(item.getTrip_duration());
            arrival_date.setText(item.getArrival_date());
            // The departure date comes from sel_date, not from the trip itself.
            departure_date.setText(sel_date.getText().toString());
            // The first row drawn with fare or special discounts while the shared flag is 1 stores
            // its position and drops the flag to 0, so later rows do not overwrite it. Rows are
            // drawn as they come on screen, so this is the first row drawn, not necessarily the
            // lowest index. With rows 0 to 5 visible and only row 3 discounted, 3 is stored.
            if(((item.getDiscountInfos()!=null&&item.getDiscountInfos().size()>0)||
                (item.getSpecialDiscounts()!=null&&item.getSpecialDiscounts().size()>0))&&
                globalne_promjenljive.getFlag()==1){
                globalne_promjenljive.setFlag(0);
                globalne_promjenljive.setScrollToPosition(position);
            }
            // This icon is revealed by a swipe and opens the discount popup for this row's trip.
            ImageView delete = (ImageView)vi.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // setContentView on the shared dialog inflates discount_popup again, so both
                    // tables start empty on each open instead of keeping rows from an earlier
                    // trip.
                    dialog.setContentView(R.layout.discount_popup);

                    // Fare discount table: a bold header row, a 1 dp black rule, then one row per
                    // discount with its name, description, price and fees, each followed by
                    // another rule. The column widths 210, 170, 130 and 130 are the same for the
                    // header and the rows.
                    if(item.getDiscountInfos()!=null&&item.getDiscountInfos().size()>0){

                        int currentId = 1;
                        TableLayout ll = (TableLayout) dialog.findViewById(R.id.popusti);

                        TableRow row = new TableRow(SearchResultsActivity.this);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                        row.setLayoutParams(lp);
                        row.setPadding(5,0,5,0);

                        TextView lab_naziv = new TextView(SearchResultsActivity.this);
                        lab_naziv.setText("Naziv");
                        lab_naziv.setTypeface(null, Typeface.BOLD);
                        TextView lab_napomena = new TextView(SearchResultsActivity.this);
                        lab_napomena.setText("Napomena");
                        lab_napomena.setTypeface(null, Typeface.BOLD);
                        TextView lab_cijena = new TextView(SearchResultsActivity.this);
                        lab_cijena.setText("Cijena");
                        lab_cijena.setTypeface(null, Typeface.BOLD);
                        TextView lab_stan = new TextView(SearchResultsActivity.this);
                        lab_stan.setText("Takse");
                        lab_stan.setTypeface(null, Typeface.BOLD);
                        lab_naziv.setWidth(210);
                        lab_napomena.setWidth(170);
                        lab_cijena.setWidth(130);
                        lab_stan.setWidth(130);
                        row.addView(lab_naziv);
                        row.addView(lab_napomena);
                        row.addView(lab_cijena);
                        row.addView(lab_stan);

                        ll.addView(row);

                        RelativeLayout.LayoutParams v_param_horizontal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        View v_horizontal = new View(SearchResultsActivity.this);
                        v_param_horizontal.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                        v_horizontal.setBackgroundColor(Color.BLACK);
                        v_horizontal.setLayoutParams(v_param_horizontal);
                        ll.addView(v_horizontal);

                        for(PickSeatActivity.DiscountInfo discount : item.getDiscountInfos()){

                            TableRow row1 = new TableRow(SearchResultsActivity.this);
                            final RelativeLayout.LayoutParams v_param_horizontal1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                            final View v_horizontal1 = new View(SearchResultsActivity.this);
                            TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                            row1.setId(currentId);
                            row1.setLayoutParams(lp1);
                            row1.setPadding(5,0,0,0);
                            TextView naziv = new TextView(SearchResultsActivity.this);
                            naziv.setWidth(210);

                            TextView napomena = new TextView(SearchResultsActivity.this);
                            napomena.setWidth(170);;

                            TextView cijena = new TextView(SearchResultsActivity.this);
                            cijena.setWidth(130);;

                            TextView taksa = new TextView(SearchResultsActivity.this);
                            taksa.setWidth(130);;


                            naziv.setText(discount.getTitle());
                            // A JSON null read with getString arrives as the text null, so such a
                            // description is left blank.
                            if(!"null".equals(discount.getDesc()))
                                napomena.setText(discount.getDesc());
                            cijena.setText(decimalFormat.format(discount.getPrice()));
                            taksa.setText(decimalFormat.format(discount.getFees()));

                            row1.addView(naziv);
                            row1.addView(napomena);
                            row1.addView(cijena);
                            row1.addView(taksa);
                            ll.addView(row1);
                            v_param_horizontal1.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                            if(currentId>1)
                                v_param_horizontal1.addRule(RelativeLayout.BELOW,0);
                            v_param_horizontal1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                            v_param_horizontal1.setMargins(0,20,0,10);
                            v_horizontal1.setId(R.id.label_view2);
                            v_horizontal1.setBackgroundColor(Color.BLACK);
                            v_horizontal1.setLayoutParams(v_param_horizontal1);
                            ll.addView(v_horizontal1);
                        }
                    }

                    // Special discount table: header and rules as in the fare table, five columns
                    // with widths of 140 and then 120, and one row per discount.
                    if(item.getSpecialDiscounts()!=null&&item.getSpecialDiscounts().size()>0){

                        int currentId = 1;
                        TableLayout ll = (TableLayout) dialog.findViewById(R.id.akcijski_popusti);

                        TableRow row = new TableRow(SearchResultsActivity.this);
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        row.setLayoutParams(lp);
                        row.setPadding(5,0,5,0);

                        TextView lab_naziv = new TextView(SearchResultsActivity.this);
                        lab_naziv.setText("Popust");
                        lab_naziv.setTypeface(null, Typeface.BOLD);
                        TextView lab_svakax = new TextView(SearchResultsActivity.this);
                        lab_svakax.setText("Svaka X karta");
                        lab_svakax.setTypeface(null, Typeface.BOLD);
                        TextView lab_prvihx = new TextView(SearchResultsActivity.this);
                        lab_prvihx.setText("Prvih X karata");
                        lab_prvihx.setTypeface(null, Typeface.BOLD);
                        TextView lab_proc = new TextView(SearchResultsActivity.this);
                        lab_proc.setText("%");
                        lab_proc.setTypeface(null, Typeface.BOLD);
                        TextView lab_nc = new TextView(SearchResultsActivity.this);
                        lab_nc.setText("Nova cijena");
                        lab_nc.setTypeface(null, Typeface.BOLD);
                        lab_naziv.setWidth(140);
                        lab_svakax.setWidth(120);
                        lab_prvihx.setWidth(120);
                        lab_proc.setWidth(120);
                        lab_nc.setWidth(120);
                        row.addView(lab_naziv);
                        row.addView(lab_svakax);
                        row.addView(lab_prvihx);
                        row.addView(lab_proc);
                        row.addView(lab_nc);

                        ll.addView(row);

                        final RelativeLayout.LayoutParams v_param_horizontal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        final View v_horizontal = new View(SearchResultsActivity.this);
                        v_param_horizontal.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                        v_horizontal.setBackgroundColor(Color.BLACK);
                        v_horizontal.setLayoutParams(v_param_horizontal);
                        ll.addView(v_horizontal);

                        for(PickSeatActivity.SpecialDiscount discount : item.getSpecialDiscounts()){

                            TableRow row1 = new TableRow(SearchResultsActivity.this);
                            final RelativeLayout.LayoutParams v_param_horizontal1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                            final View v_horizontal1 = new View(SearchResultsActivity.this);
                            TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            row1.setId(currentId);
                            row1.setLayoutParams(lp1);
                            row1.setPadding(5,0,0,0);
                            TextView naziv = new TextView(SearchResultsActivity.this);
                            TextView svakax = new TextView(SearchResultsActivity.this);
                            TextView prvihx = new TextView(SearchResultsActivity.this);
                            TextView proc = new TextView(SearchResultsActivity.this);
                            TextView nc = new TextView(SearchResultsActivity.this);
                            naziv.setWidth(140);
                            svakax.setWidth(120);
                            prvihx.setWidth(120);
                            proc.setWidth(120);
                            nc.setWidth(120);

                            naziv.setText(discount.getVrijednost());
                            // A zero count, percentage or price leaves its cell blank, and so does
                            // a NaN new price from a missing field. The name column always shows
                            // vrijednost.
                            if(discount.getBroj_karti_za_gratis()!=0)
                                svakax.setText(discount.getBroj_karti_za_gratis()+"");
                            if(discount.getNova_cijena()!=0&&!Double.isNaN(discount.getNova_cijena()))
                                nc.setText(decimalFormat.format(discount.getNova_cijena()));
                            if(discount.getProcenat()!=0&&!String.valueOf(discount.getProcenat()).isEmpty()){
                                proc.setText(decimalFormat.format(discount.getProcenat()));
                            }
                            if(discount.getPrvih_n_karti()!=0&&!String.valueOf(discount.getPrvih_n_karti()).isEmpty())
                                prvihx.setText(discount.getPrvih_n_karti()+"");

                            row1.addView(naziv);
                            row1.addView(svakax);
                            row1.addView(prvihx);
                            row1.addView(proc);
                            row1.addView(nc);
                            ll.addView(row1);
                            v_param_horizontal1.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                            if(currentId>1)
                                v_param_horizontal1.addRule(RelativeLayout.BELOW,0);
                            v_param_horizontal1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                            v_param_horizontal1.setMargins(0,20,0,10);
                            v_horizontal1.setId(R.id.label_view2);
                            v_horizontal1.setBackgroundColor(Color.BLACK);
                            v_horizontal1.setLayoutParams(v_param_horizontal1);
                            ll.addView(v_horizontal1);
                        }
                    }

                    // Shown after both tables are built. A trip whose lists are both empty opens
                    // the popup with both tables empty.
                    dialog.show();
                }
            });
            return vi;
        }
    }

    /**
     * The toolbar's home arrow acts like the back button; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home : onBackPressed(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    private void showToastMessage(String msg){
        Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles the discount icon of the row at adapter position pos and returns whether it could.
     * The row's child index is pos minus the first visible position: pos 7 with row 5 at the top
     * gives child 2. A row scrolled off screen has no child and returns false. So does a trip with
     * neither discount list, since those lists are set only for purchasable trips that carried
     * them.
     */
    private boolean showDeleteButton(int pos){
        position = pos;
        View child = search_results_list.getChildAt(pos - search_results_list.getFirstVisiblePosition());
        selected_route_obj = (SearchResults)search_results_list.getAdapter().getItem(pos);
        if(child!=null&&(selected_route_obj.getDiscountInfos()!=null||selected_route_obj.getSpecialDiscounts()!=null)) {
            delete = (ImageView) child.findViewById(R.id.delete);
            if (delete != null) {
                // Each swipe plays a slide animation and flips the icon between visible and
                // invisible, so two swipes on the same row bring it back to how it was.
                if (delete.getVisibility() == View.INVISIBLE) {
                    delete.startAnimation(AnimationUtils.loadAnimation(SearchResultsActivity.this, R.anim.slide_out_left));
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.startAnimation(AnimationUtils.loadAnimation(SearchResultsActivity.this, R.anim.slide_in_right));
                    delete.setVisibility(View.INVISIBLE);
                }
            }
        }
        else{
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Serializable trip record passed between screens as an intent extra. The direct search fills
     * the first-leg fields through the 13-argument constructor and setters; the stopover fields
     * are filled only through their setters. Boxed Double fields stay null until set.
     */
    public static class SearchResults implements Serializable{

        private String arrival_time;
        private String departure_time;
        private String trip_duration;
        private Double trip_price;
        private String trip_carrier;
        private boolean purchase_allowed;
        private String trip_currency;
        private String depart_arriv;
        private int available_seats_num;
        private int route_id;
        private int trip_carrier_id,trip_currency_id;
        private Double discount;
        private String valid_until;
        private Double basic_price;
        private Double station_fee;
        private String arrival_date,arrival_stopover_date;
        private int passenger_number;
        private String stopover_departure_date;
        private String stopover_arrival_date;
        private String stopover_departure_time;
        private String stopover_arrival_time;
        private String stopover_trip_duration;
        private String stopover_trip_carrier;
        private int stopover_route_id;
        private Double stopover_trip_price;
        private Double stopover_station_fee;
        private Double stopover_basic_price;
        private String stopover_depart_arriv;
        private int stopover_passenger_number;
        private Double stopover_discount;
        private int stopover_available_seats_num;
        public Double stopover_total_price;
        private String stopover_waiting_time;
        private int stopover_station_id;
        private String stopover_station_name;
        private int stopover_trip_carrier_id;
        private Double station_fee_one_direction,stopover_station_fee_one_direction;
        public ArrayList<String> bus_characteristics;
        /**
         * A fixed id, so serialized objects still load after fields are added or removed, instead
         * of failing with InvalidClassException on a recomputed id.
         */
        private static final long serialVersionUID = -1L;
        private ArrayList<PickSeatActivity.DiscountInfo> discountInfos;
        private ArrayList<PickSeatActivity.SpecialDiscount> specialDiscounts;
        private String info_putnika_obavezan;
        private String stopover_info_putnika_obavezan;
        private float stopover_carrier_rating,carrier_rating;
        private Double kurs;
        private String datumputnognaloga;
        private String stopover_datumputnognaloga;

        /**
         * Constructor used by displayResultsFromWebService. Departure time comes before arrival
         * time in the argument list, the reverse of the field order, so callers must pass them in
         * this order.
         */
        public SearchResults(String departure_time, String arrival_time, String trip_duration, String trip_carrier,Double trip_price,String trip_currency,int route_id,boolean purchase_allowed,int available_seats_num,String depart_arriv,Double discount,String valid_until,String arrival_date)
        {
            this.arrival_time = arrival_time;
            this.departure_time = departure_time;
            this.trip_duration = trip_duration;
            this.trip_price = trip_price;
            this.trip_carrier = trip_carrier;
            this.route_id = route_id;
            this.purchase_allowed = purchase_allowed;
            this.trip_currency = trip_currency;
            this.available_seats_num = available_seats_num;
            this.depart_arriv = depart_arriv;
            this.discount = discount;
            this.valid_until = valid_until;
            this.arrival_date=arrival_date;
        }
        public SearchResults(){
        }
        /**
         * Sets the core first-leg fields. purchase_allowed is a Boolean unboxed into a boolean
         * field, so a null argument throws NullPointerException.
         */
        public SearchResults(String departure_time, String arrival_time, String trip_duration, String trip_carrier,Double trip_price,String trip_currency,int route_id,Boolean purchase_allowed,int i,Double trip_discount){

            this.arrival_time = arrival_time;
            this.departure_time = departure_time;
            this.trip_duration = trip_duration;
            this.trip_price = trip_price;
            this.trip_carrier = trip_carrier;
            this.route_id = route_id;
            this.purchase_allowed = purchase_allowed;
            this.trip_currency = trip_currency;


        }
        /**
         * Null when the trip had no popusti or was not purchasable; showDeleteButton and the popup
         * test for null before using it.
         */
        public ArrayList<PickSeatActivity.DiscountInfo> getDiscountInfos() {
            return discountInfos;
        }

        public void setDiscountInfos(ArrayList<PickSeatActivity.DiscountInfo> discountInfos) {
            this.discountInfos = discountInfos;
        }

        /**
         * Null when the trip had no akcijski_popusti or was not purchasable; checked for null the
         * same way as discountInfos.
         */
        public ArrayList<PickSeatActivity.SpecialDiscount> getSpecialDiscounts() {
            return specialDiscounts;
        }

        public void setSpecialDiscounts(ArrayList<PickSeatActivity.SpecialDiscount> specialDiscounts) {
            this.specialDiscounts = specialDiscounts;
        }

        /**
         * Returns null until setKurs is called; setKurs boxes its double argument.
         */
        public Double getKurs() {
            return kurs;
        }

        public void setKurs(double kurs) {
            this.kurs = kurs;
        }

        public String getInfo_putnika_obavezan() {
            return info_putnika_obavezan;
        }

        public void setInfo_putnika_obavezan(String info_putnika_obavezan) {
            this.info_putnika_obavezan = info_putnika_obavezan;
        }

        public String getStopover_info_putnika_obavezan() {
            return stopover_info_putnika_obavezan;
        }

        public void setStopover_info_putnika_obavezan(String stopover_info_putnika_obavezan) {
            this.stopover_info_putnika_obavezan = stopover_info_putnika_obavezan;
        }

        public float getStopover_carrier_rating() {
            return stopover_carrier_rating;
        }

        public void setStopover_carrier_rating(float stopover_carrier_rating) {
            this.stopover_carrier_rating = stopover_carrier_rating;
        }

        public float getCarrier_rating() {
            return carrier_rating;
        }

        public void setCarrier_rating(float carrier_rating) {
            this.carrier_rating = carrier_rating;
        }

        public String getStopover_datumputnognaloga() {
            return stopover_datumputnognaloga;
        }

        public void setStopover_datumputnognaloga(String stopover_datumputnognaloga) {
            this.stopover_datumputnognaloga = stopover_datumputnognaloga;
        }

        public String getDatumputnognaloga() {
            return datumputnognaloga;
        }

        public void setDatumputnognaloga(String datumputnognaloga) {
            this.datumputnognaloga = datumputnognaloga;
        }

        public int getTrip_currency_id() {
            return trip_currency_id;
        }

        public void setTrip_currency_id(int trip_currency_id) {
            this.trip_currency_id = trip_currency_id;
        }

        public int getTrip_carrier_id() {
            return trip_carrier_id;
        }

        public void setTrip_carrier_id(int trip_carrier_id) {
            this.trip_carrier_id = trip_carrier_id;
        }

        public int getStopover_trip_carrier_id() {
            return stopover_trip_carrier_id;
        }

        public void setStopover_trip_carrier_id(int stopover_trip_carrier_id) {
            this.stopover_trip_carrier_id = stopover_trip_carrier_id;
        }

        public Double getStopover_station_fee_one_direction() {
            return stopover_station_fee_one_direction;
        }

        public void setStopover_station_fee_one_direction(Double stopover_station_fee_one_direction) {
            this.stopover_station_fee_one_direction = stopover_station_fee_one_direction;
        }

        public Double getStation_fee_one_direction() {
            return station_fee_one_direction;
        }

        public void setStation_fee_one_direction(Double station_fee_one_direction) {
            this.station_fee_one_direction = station_fee_one_direction;
        }

        /**
         * Null unless the trip was purchasable and carried bus_characteristics; getView checks for
         * null before drawing the features.
         */
        public ArrayList<String> getBus_characteristics() {
            return bus_characteristics;
        }

        public void setBus_characteristics(ArrayList<String> bus_characteristics) {
            this.bus_characteristics = bus_characteristics;
        }

        public String getArrival_date() {
            return arrival_date;
        }

        public void setArrival_date(String arrival_date) {
            this.arrival_date = arrival_date;
        }

        public String getStopover_departure_date() {
            return stopover_departure_date;
        }

        public void setStopover_departure_date(String stopover_departure_date) {
            this.stopover_departure_date = stopover_departure_date;
        }

        public String getStopover_arrival_date() {
            return stopover_arrival_date;
        }

        public void setStopover_arrival_date(String stopover_arrival_date) {
            this.stopover_arrival_date = stopover_arrival_date;
        }

        public String getArrival_stopover_date() {
            return arrival_stopover_date;
        }

        public void setArrival_stopover_date(String arrival_stopover_date) {
            this.arrival_stopover_date = arrival_stopover_date;
        }

        public String getStopover_arrival_time() {
            return stopover_arrival_time;
        }

        public void setStopover_arrival_time(String stopover_arrival_time) {
            this.stopover_arrival_time = stopover_arrival_time;
        }

        public String getStopover_trip_duration() {
            return stopover_trip_duration;
        }

        public void setStopover_trip_duration(String stopover_trip_duration) {
            this.stopover_trip_duration = stopover_trip_duration;
        }

        public String getStopover_departure_time() {
            return stopover_departure_time;
        }

        public void setStopover_departure_time(String stopover_departure_time) {
            this.stopover_departure_time = stopover_departure_time;
        }

        public String getStopover_trip_carrier() {
            return stopover_trip_carrier;
        }

        public void setStopover_trip_carrier(String stopover_trip_carrier) {
            this.stopover_trip_carrier = stopover_trip_carrier;
        }

        public int getStopover_route_id() {
            return stopover_route_id;
        }

        public void setStopover_route_id(int stopover_route_id) {
            this.stopover_route_id = stopover_route_id;
        }

        public Double getStopover_trip_price() {
            return stopover_trip_price;
        }

        public void setStopover_trip_price(Double stopover_trip_price) {
            this.stopover_trip_price = stopover_trip_price;
        }

        public String getStopover_depart_arriv() {
            return stopover_depart_arriv;
        }

        public void setStopover_depart_arriv(String stopover_depart_arriv) {
            this.stopover_depart_arriv = stopover_depart_arriv;
        }

        public Double getStopover_station_fee() {
            return stopover_station_fee;
        }

        public void setStopover_station_fee(Double stopover_station_fee) {
            this.stopover_station_fee = stopover_station_fee;
        }

        public Double getStopover_basic_price() {
            return stopover_basic_price;
        }

        public void setStopover_basic_price(Double stopover_basic_price) {
            this.stopover_basic_price = stopover_basic_price;
        }

        public int getStopover_passenger_number() {
            return stopover_passenger_number;
        }

        public void setStopover_passenger_number(int stopover_passenger_number) {
            this.stopover_passenger_number = stopover_passenger_number;
        }

        public Double getStopover_discount() {
            return stopover_discount;
        }

        public void setStopover_discount(Double stopover_discount) {
            this.stopover_discount = stopover_discount;
        }

        public int getStopover_available_seats_num() {
            return stopover_available_seats_num;
        }

        public void setStopover_available_seats_num(int stopover_available_seats_num) {
            this.stopover_available_seats_num = stopover_available_seats_num;
        }

        public Double getStopover_total_price() {
            return stopover_total_price;
        }

        public void setStopover_total_price(Double stopover_total_price) {
            this.stopover_total_price = stopover_total_price;
        }

        public String getStopover_waiting_time() {
            return stopover_waiting_time;
        }

        public void setStopover_waiting_time(String stopover_waiting_time) {
            this.stopover_waiting_time = stopover_waiting_time;
        }

        public int getStopover_station_id() {
            return stopover_station_id;
        }

        public void setStopover_station_id(int stopover_station_id) {
            this.stopover_station_id = stopover_station_id;
        }

        public String getStopover_station_name() {
            return stopover_station_name;
        }

        public void setStopover_station_name(String stopover_station_name) {
            this.stopover_station_name = stopover_station_name;
        }

        public String getValid_until() {
            return valid_until;
        }

        public void setValid_until(String valid_until) {
            this.valid_until = valid_until;
        }

        /**
         * Boxed. getView compares it with 0, which unboxes it and needs a non-null value; the
         * parser always passes a non-null Double from optDouble.
         */
        public Double getDiscount() {
            return discount;
        }

        public void setDiscount(Double discount) {
            this.discount = discount;
        }

        public int getPassenger_number() {
            return passenger_number;
        }

        public void setPassenger_number(int passenger_number) {
            this.passenger_number = passenger_number;
        }

        public Double getBasic_price() {
            return basic_price;
        }

        public void setBasic_price(Double basic_price) {
            this.basic_price = basic_price;
        }

        public Double getStation_fee() {
            return station_fee;
        }

        public void setStation_fee(Double station_fee) {
            this.station_fee = station_fee;
        }

        public String getDepart_arriv() {
            return depart_arriv;
        }

        public void setDepart_arriv(String depart_arriv) {
            this.depart_arriv = depart_arriv;
        }

        public int getAvailable_seats_num() {
            return available_seats_num;
        }

        public void setAvailable_seats_num(int available_seats_num) {
            this.available_seats_num = available_seats_num;
        }

        public String getArrival_time() {
            return arrival_time;
        }

        public String getDeparture_time() {
            return departure_time;
        }

        public String getTrip_duration() {
            return trip_duration;
        }

        public String getTrip_carrier() {
            return trip_carrier;
        }

        /**
         * getView compares it with 0 after unboxing. The parser sets it from optDouble, so it is
         * not null there, though a missing price arrives as NaN.
         */
        public Double getTrip_price() {
            return trip_price;
        }

        public boolean isPurchase_allowed() {
            return purchase_allowed;
        }

        public String getTrip_currency() {
            return trip_currency;
        }

        public void setTrip_currency(String trip_currency) {
            this.trip_currency = trip_currency;
        }

        public void setTrip_duration(String trip_duration) {
            this.trip_duration = trip_duration;
        }

        public void setArrival_time(String arrival_time) {
            this.arrival_time = arrival_time;
        }

        public void setDeparture_time(String departure_time) {
            this.departure_time = departure_time;
        }

        public void setTrip_carrier(String trip_carrier) {
            this.trip_carrier = trip_carrier;
        }

        public void setTrip_price(Double trip_price) {
            this.trip_price = trip_price;
        }

        public void setRoute_id(int route_id) {
            this.route_id = route_id;
        }

        public void setPurchase_allowed(boolean purchase_allowed) {
            this.purchase_allowed = purchase_allowed;
        }

        public int getRoute_id(){
            return route_id;
        }

    }
}
