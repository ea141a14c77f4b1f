/*
 * Shows one bus ticket's details and timetable, follows the device's position along the route and
 * lets the user switch on arrival tracking. The ticket's stations come from a POST to the
 * timetable endpoint, which fills two shared station lists and then registers a GPS listener. On
 * each fix the listener finds the pair of consecutive positioned stations nearest the device and
 * stores that pair and the current row index in fields. The adapter reads those fields when it
 * rebuilds the list, and the current row starts a directions request and then a static map image
 * of the device on that leg. Ticking the header box posts to the tracking endpoint and, on
 * success, starts MyAlarmService with the last station's coordinates, so tracking can only start
 * once the timetable has loaded.
 */
package me.busticket4;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are filled in stages: onCreate sets the views, the ticket and the HTTP client, the
 * timetable response sets the station lists and the listener, and each location fix sets the
 * station pair that the adapter and both map tasks read.
 */
public class TicketDetailsActivity extends AppCompatActivity {

    /**
     * Entries with a non-null name, in response order; this is the list the adapter shows. Static,
     * so onCreate replaces it with a new list each time the activity is created.
     */
    public static ArrayList<MainActivity.Station> stationsData;
    /**
     * Every entry of the timetable response, positioned or not; the nearest-station search indexes
     * into this list.
     */
    public static ArrayList<MainActivity.Station> allStationsData;
    /**
     * True when the screen came from the "view app" action or from saved state; then any menu item
     * also restarts MainActivity with the "self_reset" action.
     */
    boolean reset_activity;
    /**
     * Index into allStationsData of the first station of the nearest pair, set on each fix; -1
     * until then, so no row is bold and no map is loaded.
     */
    int current_station_position = -1;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // The ticket and both SplashActivity lists are saved here so onCreate can restore them
        // into SplashActivity when the activity is recreated.
        outState.putSerializable("selected_ticket_obj", selected_ticket_obj);
        outState.putSerializable("cities",(Serializable) SplashActivity.getList());
        outState.putSerializable("carriers",(Serializable) SplashActivity.getCarriersList());
        // This also starts a new timetable request each time state is saved, unless the screen
        // was opened without a network and has no client.
        if (client != null) {
            getDataFromWebService();
        }

    }

    TextView departure; TextView departure_h;
    TextView leaving_from; TextView leaving_from_h;
    TextView going_to; TextView going_to_h;
    TextView latit;
    TextView longit;
    TextView carrier; TextView carrier_h;

    View headerView;
    CheckBox track_ticket; CheckBox track_ticket_h;
    TextView mapOpen;

    ListView stations;
    MainActivity.Station station; MainActivity.Station first_station; MainActivity.Station sec_station;
    MainActivity.Station laststation;
    private static final String METHOD_NAME = "getTicketTimeTable";
    private static final String METHOD_NAME_T = "getTrackingTicket";
    protected static final String STATIC_MAP_API_ENDPOINT = "http://maps.google.com/maps/api/staticmap?center=37.4223662,-122.0839445&zoom=15&size=200x200&sensor=false";
    private static final String URL = GlobalnePromjenljive.ROOT_URL+"/user_data.php";

    /**
     * Timetable endpoint; getDataFromWebService posts the ticket id to it under the form key
     * karta_id.
     */
    private static final String rest_table_url = GlobalnePromjenljive.ROOT_URL+"/rest_user_data.php?name=getTicketTimeTable";
    /**
     * Tracking endpoint; getTrackingFromWebService posts ticket_id and user_id to it.
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL+"/rest_user_data.php?name=getTrackingTicket";
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL+"#getTicketTimeTable";
    private static final String SOAP_ACTION_T = GlobalnePromjenljive.ROOT_URL+"#getTrackingTicket";
    private ProgressDialog progress;
    MainActivity.Ticket selected_ticket_obj;
    Intent alarmServiceIntent;
    Intent intent;
    /**
     * Parsed directions response, written by LoadRoutePathFromUrl in the background and read by
     * its onPostExecute; it stays null when the first request fails.
     */
    JSONObject jsonObjectLoc;
    JSONArray legs; JSONArray steps; JSONArray routes;
    private List<SplashActivity.CitiesList> cities;
    private List<SplashActivity.CarriersList> carriers;
    private String response;
    private String resultString;

    StationsAdapter adapter;
    Bundle bundle;

    /**
     * Reset to 1 at the start of each fix; 1 means the next positioned station forms the first
     * pair, and 2 means later stations slide the pair forward.
     */
    int flag = 1;
    /**
     * Scan index over allStationsData for the second station of a pair.
     */
    int j;
    /**
     * Index of the first station of the pair under test; after the search it holds the index of
     * the last accepted second station.
     */
    int k;


    Location location_station_first;
    Location location_station_sec;

    Location current_location;
    Location station_f;
    MainActivity.Station item_f;
    LocationManager locationManager;
    LocationListener locationListener;
    MainActivity.Station item_s;

    /**
     * Metres from the device to the first station of the pair, as Location.distanceTo returns.
     */
    float distance_f = 0;
    float distance_s = 0;
    float previous_distance = 0;
    float new_distance = 0;
    Location station_s;
    /**
     * Smallest sum of the two distances found so far on this fix; a pair only replaces the current
     * one if its sum is strictly lower.
     */
    float min_distance;

    /**
     * The ImageView in the current row; getView sets it and LoadImageFromURL draws the map into
     * it.
     */
    ImageView image_map; int flag_image = 1;
    /**
     * Encoded route polyline taken from the directions response and passed on to the static map
     * request.
     */
    String line_between_cities;

    private GoogleMap mMap;

    /**
     * Created only when a network is available, so onSaveInstanceState checks it for null before
     * starting a new request.
     */
    OkHttpClient client; RequestBody formBody; Request request;

    RequestBody formBodyTracking;
    /**
     * Default shared preferences; "tracking_ticket_id" is the only key written here, set to the
     * ticket id on start and to 0 on stop.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    private GlobalnePromjenljive globalne_promjenljive;

    @Override
    protected void onPause() {
        super.onPause();

        // removeUpdates is only called once the timetable has set the listener and when a location
        // permission is granted, the same condition used when updates were requested.
        if (locationListener != null && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Without a network it shows only a dialog, whose OK returns to MainActivity with the city and
     * carrier lists; the views, client and timetable request are set up only with a network. The
     * ticket comes from the intent, or from saved state when the activity is recreated, and it
     * must be non-null because the header reads it at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_details);

        intent = getIntent();
        // Fetched before the network check so that onPause can use it; onPause only calls it once
        // a listener exists.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        reset_activity = false;

        intent = getIntent();
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        if (!globalne_promjenljive.isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent mainIntent = new Intent(TicketDetailsActivity.this, MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            // The screen is finished before MainActivity starts, so Back from
                            // there does not return to this unusable screen.
                            finish();
                            startActivity(mainIntent);
                        }
                    })
                    .show();
        } else {


            // Opening with "view app" marks this ticket as tracked in the application object
            // before the check below, so the box starts ticked.
            if ("view app".equals(intent.getAction())) {
                reset_activity = true;
                selected_ticket_obj = (MainActivity.Ticket) intent.getSerializableExtra("selected_ticket_obj");
                globalne_promjenljive.setTracking_ticket_id(selected_ticket_obj.getTicket_id());
                globalne_promjenljive.setAlert_me(true);
            }
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            editor = settings.edit();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Saved state takes priority over the intent, and it restores the SplashActivity
            // lists, which may have been lost with the process.
            if (savedInstanceState != null) {
                reset_activity = true;
                selected_ticket_obj = (MainActivity.Ticket) savedInstanceState.getSerializable("selected_ticket_obj");
                SplashActivity.setList((List<SplashActivity.CitiesList>) savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List<SplashActivity.CarriersList>) savedInstanceState.getSerializable("carriers"));
            } else {
                selected_ticket_obj = (MainActivity.Ticket) intent.getSerializableExtra("selected_ticket_obj");
            }

            alarmServiceIntent = new Intent(this, MyAlarmService.class);

            progress = new ProgressDialog(this);
            stations = (ListView) findViewById(R.id.timetable);

            stations.setAdapter(null);

            globalne_promjenljive.setAlarm_time(true);


            // Fresh lists on every creation because the fields are static and shared with any
            // earlier instance.
            stationsData = new ArrayList<MainActivity.Station>();
            allStationsData = new ArrayList<MainActivity.Station>();

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The header holds the ticket's route, date, time and carrier, and it scrolls with the
            // timetable because it is added as a list header instead of a fixed view.
            headerView = inflater.inflate(R.layout.ticket_details_header, null, false);

            going_to_h = (TextView) headerView.findViewById(R.id.going_to);
            leaving_from_h = (TextView) headerView.findViewById(R.id.leaving_from);
            departure_h = (TextView) headerView.findViewById(R.id.departure);
            carrier_h = (TextView) headerView.findViewById(R.id.trip_carrier);
            track_ticket_h = (CheckBox) headerView.findViewById(R.id.trip_track);

            departure_h.setText(selected_ticket_obj.getDeparture_date() + "    " + selected_ticket_obj.getDeparture_time());
            leaving_from_h.setText(selected_ticket_obj.getLeaving_from());
            going_to_h.setText(selected_ticket_obj.getGoing_to());
            carrier_h.setText(selected_ticket_obj.getTrip_carrier());

            stations.addHeaderView(headerView);

            // check if tracking id is same as ticket id and set tracking_box checked
            if (globalne_promjenljive.getTracking_ticket_id() != 0) {
                if (selected_ticket_obj.getTicket_id() == globalne_promjenljive.getTracking_ticket_id()) {
                    track_ticket_h.setChecked(true);

                }
            }

            // Must exist before the first request below and before onSaveInstanceState can start
            // another one.
            client = new OkHttpClient();

            getDataFromWebService();

            track_ticket_h.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Listen for click on Tracking Ticket box to either tracking should be started or stopped
                    if (track_ticket_h.isChecked() == false && globalne_promjenljive.isAlert_me() == true) {
                        globalne_promjenljive.setAlert_me(false);
                        track_ticket_h.setChecked(false);
                        stopService(alarmServiceIntent);

                        editor.putInt("tracking_ticket_id", 0);
                        globalne_promjenljive.setTracking_ticket_id(0);
                        editor.commit();

                    } else {
                        getTrackingFromWebService();
                    }
                }
            });
        }
    }

    /**
     * Shows the progress dialog and posts the ticket id asynchronously. OkHttp calls back on a
     * background thread, so the body is read there and every view change is posted to the UI
     * thread; a network failure or a non-2xx status dismisses the dialog with an error toast.
     */
    private void getDataFromWebService() {
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();


        formBody = new FormEncodingBuilder()
                .add("karta_id", String.valueOf(selected_ticket_obj.getTicket_id()))
                .build();
        Request request = new Request.Builder()
                .url(rest_table_url)
                .post(formBody)
                .build();


        final Handler mHandler = new Handler(getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, final IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        showToastMessage(getResources().getString(R.string.error_try_again));
                    }
                });
            }
            @Override public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed without being read so that OkHttp can release the
                    // connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.dismiss();
                            showToastMessage(getResources().getString(R.string.error_try_again));
                        }
                    });
                } else {
                    // string() reads the whole body on the callback thread, so only the finished
                    // text reaches the UI thread.
                    final String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            displayResultsFromWebService(responseData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread with the raw response, which must be a JSON array of station objects.
     * A first element with an "error" key is treated as a failure. Otherwise every element becomes
     * a Station: each one goes into allStationsData, those with a name also go into stationsData,
     * and the last one whose latitude and longitude both differ from 1000 becomes laststation.
     * Example: [A(44,18), B(1000,1000)] puts A and B in both lists and sets laststation to A.
     */
    private void displayResultsFromWebService(String responseData) {
        stations.setAdapter(null);
        stationsData.clear();
        allStationsData.clear();
        JSONArray myListsAll = null;
        showToastMessage("displ ");
        Log.d("appx", "displ ");
        try {
            // Text that is not a JSON array ends the method here with an error toast.
            myListsAll = new JSONArray(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            showToastMessage(getResources().getString(R.string.error_try_again));
            progress.dismiss();
            return;
        }
        try {
            // An empty array makes get(0) throw; the catch at the end logs it, and the dialog is
            // dismissed below.
            JSONObject jsonobject = (JSONObject) myListsAll.get(0);
            if (jsonobject.has("error")) {
                showToastMessage(getResources().getString(R.string.error_try_again));
                progress.show();
            } else {

                for (int i = 0; i < myListsAll.length(); i++) {
                    jsonobject = null;
                    try {
                        jsonobject = (JSONObject) myListsAll.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    station = new MainActivity.Station();
                    station.setName(jsonobject.optString("station"));
                    station.setDeparture_time(jsonobject.optString("departure_time"));

                    station.setLatitude(jsonobject.optDouble("latitude"));
                    station.setLongitude(jsonobject.optDouble("longitude"));

                    // Entries with 1000 in either coordinate are skipped, both here and in the
                    // nearest-station search.
                    if (jsonobject.optDouble("latitude") != 1000 && jsonobject.optDouble("longitude") != 1000) {
                        laststation = new MainActivity.Station();
                        laststation = station;
                    }

                    if (station.getName() != null) {
                        stationsData.add(i, station);
                    }

                    allStationsData.add(station);

                }
                stations.setAdapter(null);
                // The list is shown as soon as it is parsed; the current row is highlighted only
                // after the first location fix rebuilds the adapter.
                adapter = new StationsAdapter(TicketDetailsActivity.this, stationsData);
                stations.setAdapter(adapter);


                // Built anew for each timetable response, so it always searches the lists just
                // filled above.
                locationListener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {

                        try {
                            // Per-fix state is reset so each fix searches from the start of the
                            // route.
                            flag = 1;
                            current_location = location;
                            location_station_first = new Location("first");
                            location_station_sec = new Location("second");

                            // current_station_position will hold current location
                            // top station - closes station that the tracker passed

                            try {
                                k = 0;
                                // Finds the first positioned entry, measures the device's distance
                                // to it and makes it the current station; if there is none, k ends
                                // at the list size and the pair search is skipped.
                                while (k < allStationsData.size()) {
                                    item_f = allStationsData.get(k);
                                    if (item_f.getLatitude() != 1000 && item_f.getLongitude() != 1000) {

                                        // get first station of the route
                                        station_f = new Location("first");
                                        station_f.setLatitude(item_f.getLatitude());
                                        station_f.setLongitude(item_f.getLongitude());

                                        // get current distance from first station
                                        distance_f = current_location.distanceTo(station_f);
                                        current_station_position = k;
                                        break;
                                    }
                                    k++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // Slides a window of two consecutive positioned stations along the
                            // route and keeps the pair whose summed distance to the device is
                            // lowest, stopping at the first pair whose sum does not drop. Example
                            // with distances 5, 3, 4 and 9 km to P0 to P3: (P0,P1) gives 8;
                            // (P1,P2) gives 7 and sets current_station_position to 1; (P2,P3)
                            // gives 13, so the search stops with P1 and P2.
                            if (k < (allStationsData.size() - 1)) {
                                // loop from the k track to take sec track item & next track item
                                j = k + 1;


                                while (j < allStationsData.size()) {
                                    item_s = allStationsData.get(j);
                                    if (item_s.getLatitude() != 1000 && item_s.getLongitude() != 1000) {
                                        if (flag == 1) {
                                            // get sec station in the route
                                            station_s = new Location("sec");
                                            station_s.setLatitude(item_s.getLatitude());
                                            station_s.setLongitude(item_s.getLongitude());

                                            // get distance from sec station to current
                                            distance_s = current_location.distanceTo(station_s);
                                            min_distance = distance_f + distance_s;

                                            first_station = item_f;
                                            sec_station = item_s;

                                            location_station_first.setLatitude( station_f.getLatitude());
                                            location_station_first.setLongitude(station_f.getLongitude());

                                            location_station_sec.setLatitude(station_s.getLatitude());
                                            location_station_sec.setLongitude(station_s.getLongitude());


                                            // The first pair does not change
                                            // current_station_position, which keeps the index of
                                            // the first positioned station set above.
                                            k = j;

                                        } else {
                                            // the previous second station becomes the first one
                                            station_f = station_s;
                                            distance_f = distance_s;
                                            item_f = sec_station;

                                            // get new sec station in the route
                                            station_s = new Location("sec");
                                            station_s.setLatitude(item_s.getLatitude());
                                            station_s.setLongitude(item_s.getLongitude());

                                            // get distance from sec station to current
                                            distance_s = current_location.distanceTo(station_s);

                                            // check if new station distance is lower than min distance
                                            if (distance_f + distance_s < min_distance) {
                                                min_distance = distance_f + distance_s;

                                                first_station = item_f;
                                                sec_station = item_s;

                                                location_station_first.setLatitude(station_f.getLatitude());
                                                location_station_first.setLongitude(station_f.getLongitude());

                                                location_station_sec.setLatitude(station_s.getLatitude());
                                                location_station_sec.setLongitude(station_s.getLongitude());

                                                current_station_position=k;
                                                k = j;
                                            } else {
                                                // Stops as soon as the sum rises or stays equal, so
                                                // a later pair with a lower sum is never reached.
                                                break;
                                            }

                                        }

                                        flag = 2;
                                    } else {
                                        // An entry without a position between stations does not
                                        // break the window; it only keeps first_station on the
                                        // current first station.
                                        first_station = item_f;
                                    }
                                    j++;
                                }
                            } else {
                                // this is the end of the loop (last but one and the last)
                                first_station = item_f;
                            }


                            try {
                                // A new adapter makes every row call getView again, so the bold
                                // row follows the new current_station_position and its getView
                                // starts a new map load.
                                adapter = new StationsAdapter(TicketDetailsActivity.this, stationsData);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {

                                stations.setAdapter(null);
                                stations.setAdapter(adapter);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };

                // Location updates are only requested when a location permission is granted.
                // Without one the method dismisses the progress dialog and returns.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    progress.dismiss();
                    return;
                }
                // Updates come only from the GPS provider, at least 5000 ms apart and with no
                // minimum distance; if GPS is off no listener is registered and no row ever
                // becomes current.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on every path after parsing, including the error-key path, so the dialog does
        // not stay open.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }


    /**
     * Same asynchronous pattern as the timetable request, but it posts the ticket id and the
     * logged-in user's id, so SplashActivity.user must already be set.
     */
    private void getTrackingFromWebService() {
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();


        formBodyTracking = new FormEncodingBuilder()
                .add("ticket_id", String.valueOf(selected_ticket_obj.getTicket_id()))
                .add("user_id", String.valueOf(SplashActivity.user.getUser_id()))
                .build();
        Request request = new Request.Builder()
                .url(rest_url)
                .post(formBodyTracking)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, final IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        showToastMessage(getResources().getString(R.string.error_try_again));
                    }
                });
            }
            @Override public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress.dismiss();
                            showToastMessage(getResources().getString(R.string.error_try_again));
                        }
                    });
                } else {
                    final String responseData = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            displayTrackingResultsFromWebService(responseData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread and expects a JSON object whose boolean "success" decides whether
     * tracking may start. Text that is not a JSON object ends it with an error toast; a false or
     * missing "success" unticks the box and clears the alert flag.
     */
    private void displayTrackingResultsFromWebService(String responseTrackingData) {

        JSONObject jsonobject=null;

        try {
             jsonobject = new JSONObject(responseTrackingData);
        } catch (JSONException e) {
            e.printStackTrace();
            showToastMessage(getResources().getString(R.string.error_try_again));
            progress.dismiss();
            return;
        }


            // optBoolean returns false when the key is missing or not a boolean, so such a reply
            // counts as a refusal.
            if (jsonobject.optBoolean("success")) {


                // laststation is the last timetable entry with coordinates. Its coordinates are
                // passed to the service as the last station. Tracking is refused when no entry has
                // them or that entry carries 1000 in either coordinate.
                if (laststation != null && laststation.getLatitude() != 1000 && laststation.getLongitude() != 1000) {
                    // When an alert is already active the user is asked before the service is
                    // started again; No leaves the tracked ticket as it is and this box unticked.
                    if (globalne_promjenljive.isAlert_me() == true) {
                        new android.app.AlertDialog.Builder(this)
                                .setMessage(getResources().getString(R.string.already_started_tracker))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        showToastMessage(getResources().getString(R.string.alarm_started));
                                        globalne_promjenljive.setAlert_me(true);
                                        Intent serviceIntent = new Intent(TicketDetailsActivity.this, MyAlarmService.class);

                                        serviceIntent.putExtra("last_station_latitude", laststation.getLatitude());
                                        serviceIntent.putExtra("last_station_longitude", laststation.getLongitude());
                                        serviceIntent.putExtra("selected_ticket_obj", selected_ticket_obj);
                                        startService(serviceIntent);
                                        trackingStarted();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()

                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        track_ticket_h.setChecked(false);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // The service receives the last station's coordinates and the whole ticket
                        // under these three keys; the Yes branch above sends the same extras.
                        globalne_promjenljive.setAlert_me(true);
                        Intent serviceIntent = new Intent(TicketDetailsActivity.this, MyAlarmService.class);
                        serviceIntent.putExtra("last_station_latitude", laststation.getLatitude());
                        serviceIntent.putExtra("last_station_longitude", laststation.getLongitude());
                        serviceIntent.putExtra("selected_ticket_obj", selected_ticket_obj);
                        startService(serviceIntent);
                        trackingStarted();
                    }
                } else {
                    showToastMessage(getResources().getString(R.string.track_error));
                    track_ticket_h.setChecked(false);
                    globalne_promjenljive.setAlert_me(false);


                }
            } else {
                // Refusal by the server: the box is unticked and the alert flag cleared, but a
                // previously stored tracking id is left as it is.
                showToastMessage(getResources().getString(R.string.karta_istekla));
                track_ticket_h.setChecked(false);
                globalne_promjenljive.setAlert_me(false);


            }
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /** Once the service is (re)started: the box is checked and this ticket's id stored. */
    private void trackingStarted() {
        // The id is stored under the same key that the untick path in onCreate resets to 0, and in
        // the application object that onCreate checks to pre-tick the box.
        track_ticket_h.setChecked(true);

        editor.putInt("tracking_ticket_id", selected_ticket_obj.getTicket_id());
        globalne_promjenljive.setTracking_ticket_id(selected_ticket_obj.getTicket_id());
        // commit writes the preferences synchronously, so the id is saved before this returns.
        editor.commit();
    }

    /**
     * Uses the activity as the context, so it must be called on the UI thread, as all callers here
     * are.
     */
    private void showToastMessage(String msg) {

        Toast.makeText(TicketDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();

    }


    /**
     * With reset_activity set, any menu item first starts MainActivity with the ticket and the
     * "self_reset" action; Up then also calls onBackPressed, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (reset_activity == true) {
            intent = new Intent(this, MainActivity.class);
            intent.setAction("self_reset");
            intent.putExtra("ticket_details", selected_ticket_obj);
            startActivity(intent);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Turns each station into a timetable row showing its name and departure time. The resource id
     * -1 is passed to the superclass because getView inflates its own layout, and each call
     * inflates a new row without reusing convertView.
     */
    public class StationsAdapter extends ArrayAdapter<MainActivity.Station> {

        private Context context;
        List<MainActivity.Station> items;
        LayoutInflater inflater;

        public StationsAdapter(Context context, List<MainActivity.Station> items) {

            super(context, -1, items);
            this.context = context;
            this.items = items;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            MainActivity.Station item = items.get(position);
            View vi = inflater.inflate(R.layout.timetable_row, parent, false);

            TextView station = (TextView) vi.findViewById(R.id.station_name);
            TextView arrival_time = (TextView) vi.findViewById(R.id.departure_time);


            station.setText(item.getName());
            arrival_time.setText(item.getDeparture_time());

            // Rows before the current one get no special styling; only the row at
            // current_station_position is bold, and it is also the one that gets the map.
            if (position <= current_station_position) {
                if (position == current_station_position){
                    station.setTypeface(null, Typeface.BOLD);
                    arrival_time.setTypeface(null, Typeface.BOLD);

                    // Keeps this row's ImageView in a field so that LoadImageFromURL, which
                    // finishes later, can draw into it; a later rebuild replaces the reference.
                    image_map=(ImageView) vi.findViewById(R.id.current_map);
                    image_map.setPadding(0, 30, 0, 0);

                    if(current_station_position != -1){
                        loadRouteMap();
                    }
                }
            } else {
                if (item == sec_station) {
                }
            }
            return vi;
        }
    }

    /**
     * Checks for an active network before loading; without one it shows a dialog with no action,
     * otherwise it starts the directions task, which in turn starts the image task.
     */
    public void loadRouteMap() {
        // Load the route map only when a network connection is available
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            new AlertDialog.Builder(TicketDetailsActivity.this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            new LoadRoutePathFromUrl().execute();
        }
    }

    /**
     * Asks the directions API for a driving route between the two stations of the nearest pair,
     * which the listener stored in location_station_first and location_station_sec. The body is
     * read line by line and joined without line breaks, which JSON parsing allows. onPostExecute
     * takes the encoded overview polyline of the first route and starts LoadImageFromURL with it.
     */
    public class LoadRoutePathFromUrl extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(GlobalnePromjenljive.MAPS_URL+"/maps/api/directions/json?origin="+location_station_first.getLatitude()+","+location_station_first.getLongitude()+"&destination="
                        +location_station_sec.getLatitude()+","+location_station_sec.getLongitude()+"&mode=driving&key=YOUR_GOOGLE_MAPS_API_KEY");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream is = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                streamReader.close();
                urlConnection.disconnect();
                // Stored in a field so that onPostExecute can read it; any failure above only
                // logs, and onPostExecute returns when the field or its "routes" array is missing.
                jsonObjectLoc = new JSONObject(responseStrBuilder.toString());
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            StringBuilder stringBuilder = new StringBuilder();
            if (jsonObjectLoc == null) {
                return;
            }
            routes = jsonObjectLoc.optJSONArray("routes");
            if (routes == null) {
                return;
            }

            try {
                // An empty routes array makes get(0) throw; the catch logs it and no image is
                // requested.
                JSONObject jsonobject = (JSONObject) routes.get(0);
                JSONObject overview_polyline = (JSONObject) jsonobject.get("overview_polyline");

                line_between_cities = (String) overview_polyline.get("points");
                // Every double slash in the polyline text is turned into a single one before the
                // polyline is put into the map URL.
                line_between_cities = line_between_cities.replace("//", "/");

                new LoadImageFromURL().execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches a 600x400 road map centred on the device's last fix, with a red marker labelled C at
     * that point and the route drawn as a blue line of weight 5 from line_between_cities.
     * onPostExecute puts the bitmap into the current row's ImageView and makes a tap open
     * MapsActivity for this ticket.
     */
    public class LoadImageFromURL extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                double current_latitude = current_location.getLatitude();
                double current_longitude = current_location.getLongitude();
                URL url = new URL(GlobalnePromjenljive.MAPS_URL+"/maps/api/staticmap?snapToRoads&center="+current_latitude+","+current_longitude+"&size=600x400&maptype=roadmap&markers=color:red%7Clabel:C%7C"+current_latitude+","+current_longitude+"&path=color:0x0000ff|weight:5|enc:"+line_between_cities+"&key=YOUR_GOOGLE_MAPS_API_KEY");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream is = urlConnection.getInputStream();
                // decodeStream returns null when the body is not an image, and a failure in the
                // request also returns null, so the view can end up with no image.
                Bitmap bmImg = BitmapFactory.decodeStream(is);
                is.close();
                urlConnection.disconnect();
                return bmImg;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // image_map is whichever current row was drawn last, so the bitmap goes to the most
            // recent row even if the list was rebuilt while the task ran.
            image_map.setImageBitmap(result);

            image_map.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    intent = new Intent(TicketDetailsActivity.this, MapsActivity.class);
                    intent.putExtra("selected_ticket_obj", selected_ticket_obj);
                    startActivity(intent);
                }
            });
        }

    }


}
