/*
 * Main screen of the app: it restores the stored user session from the default shared preferences,
 * builds a navigation drawer whose items depend on whether that user is logged in, and swaps a
 * fragment into the frame layout for each drawer position. onCreate has to restore the user before
 * building the drawer and build the drawer toggle before onPostCreate syncs it. A connectivity
 * receiver is registered in onResume and removed in onPause. Google sign-in is set up through an
 * auto-managed client, and Facebook and Google sign-out run together. Two data holders, Station
 * and Ticket, are nested here for other screens.
 */
package me.busticket4;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String METHOD_NAME = "doCitiesSearch";
    /**
     * Built from the shared root URL, the method name and a hash between them, so it changes
     * whenever GlobalnePromjenljive.ROOT_URL changes.
     */
    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + "#" + METHOD_NAME;
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    /**
     * The service description address is the root URL followed by the searches script path and the
     * wsdl query.
     */
    private static final String URL = GlobalnePromjenljive.ROOT_URL + "/bus_searches.php?wsdl";

    ArrayAdapter<String> adapter_leaving_from;
    ArrayAdapter<String> adapter_going_to;
    private DatePickerDialog.OnDateSetListener from_dateListener;
    private DatePickerDialog.OnDateSetListener to_dateListener;
    private Calendar selectedDate;
    private ProgressDialog progress;

    private TextView txt_hello;
    private EditText datumPolaska;
    private EditText datumPovratka;
    private AutoCompleteTextView auto_leaving_from;
    private AutoCompleteTextView auto_going_to;
    private Button search_btn;
    private Button btn_me;
    private Button btn_en;
    private Button btn_de;
    private Button btn_ru;
    private ImageButton ib;
    Switch onOffSwitch;

    /**
     * Runs while the activity is being constructed, before it is attached; onCreate assigns it
     * again from getIntent(), and the action checks there read that later value.
     */
    Intent intent = getIntent();
    /**
     * Pattern gives a two-digit day, a two-digit month and a four-digit year separated by dots;
     * the format uses the default locale because none is passed.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Calendar snapshot taken when the activity object is created; year, month and day below are
     * read from it once, and month follows Calendar's zero-based numbering.
     */
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    private String selected_departure_date;
    private String selected_comeback_date;
    private String response;

    private String leaving_from_selected_city_name;
    private int leaving_from_selected_city_id;
    private String going_to_selected_city_name;
    private int going_to_selected_city_id;
    private String leaving_from_selected_state_name;
    private int leaving_from_selected_state_id;
    private String going_to_selected_state_name;
    private int going_to_selected_state_id;
    private SplashActivity.CitiesList leaving_from_obj;
    private SplashActivity.CitiesList going_to_obj;

    private Locale myLocale;
    private List<SplashActivity.CitiesList> cities;
    private SplashActivity.CitiesList citiesList;
    private List<SplashActivity.CarriersList> carriers;
    private SplashActivity.CitiesList temp_obj;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayAdapter<String> mAdapter;

    private String mActivityTitle;
    private ArrayAdapter<SplashActivity.CitiesList> citiesAdapter;
    private String return_ticket="DA";
    /**
     * Today's date as text in the dd.MM.yyyy pattern, fixed at construction time and not refreshed
     * if the activity stays alive past midnight.
     */
    private String currdate = datumFormat.format(calendar.getTime());
    private static final int RC_SIGN_IN = 9001;
    public GoogleApiClient mGoogleApiClient;
    FrameLayout container;
    Fragment fragment;
    Toolbar toolbar;
    public static final String PREFS_NAME = "LOGIN_PARAM";

    private GlobalnePromjenljive globalne_promjenljive;
    /**
     * One receiver instance per activity, so the register in onResume and the unregister in
     * onPause act on the same object.
     */
    NetworkChangeReceiver mReceiver= new NetworkChangeReceiver();

    @Override
    protected void onResume() {
        // Each return to the foreground reports a "Home Screen" view before the connectivity
        // receiver is registered.
        super.onResume();
        GlobalnePromjenljive.getInstance().trackScreenView("Home Screen");
        // Registration is limited to the resumed period so it pairs with onPause; without that
        // pairing the receiver would outlive the visible activity.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume: unregistering a receiver that was never registered throws an
        // IllegalArgumentException.
        unregisterReceiver(mReceiver);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before the layout is inflated and before any fragment is
        // shown, so the first fragment already finds it ready.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        // Only works when the application object is a GlobalnePromjenljive; any other application
        // class makes this cast throw.
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mActivityTitle = getTitle().toString();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set on the toolbar before it becomes the support action bar, so the bar
        // starts with the app name.
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        globalne_promjenljive.setVerification("ne");
        // Enabling the home button lets the drawer toggle turn taps on it into opening and closing
        // the drawer in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The intent that started this activity; the action and extra checks below depend on this
        // value, not on the one from construction.
        intent = getIntent();

            // Restore the stored user session
            SplashActivity.user = new LoginSignup.User();
            // Missing keys fall back to a logged-out user with empty strings, a user id of 0,
            // language "me" and tracking ticket id 0, which is also what a fresh install or a
            // cleared store produces.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SplashActivity.user.setUser_logged_in(sharedPreferences.getBoolean("logged_in", false));
            SplashActivity.user.setUsername(sharedPreferences.getString("username", ""));
            SplashActivity.user.setUser_email(sharedPreferences.getString("email", ""));
            SplashActivity.user.setUser_id(sharedPreferences.getInt("user_id", 0));
            SplashActivity.user.setName(sharedPreferences.getString("name", ""));
            SplashActivity.user.setUser_phone(sharedPreferences.getString("phone", ""));
            globalne_promjenljive.setAppLanguage(sharedPreferences.getString("language", "me"));
            globalne_promjenljive.setTracking_ticket_id(sharedPreferences.getInt("tracking_ticket_id", 0));

        container = (FrameLayout) findViewById(R.id.relativeLayoutFrag);
        // With this action the city and carrier lists come from serializable extras and the alarm
        // service is stopped; a missing extra hands null to the setter because
        // getSerializableExtra returns null.
        if ("dismiss".equals(intent.getAction())) {
            SplashActivity.setList((List<SplashActivity.CitiesList>) intent.getSerializableExtra("cities"));
            SplashActivity.setCarriersList((List<SplashActivity.CarriersList>) intent.getSerializableExtra("carriers"));
            stopService(new Intent(this, MyAlarmService.class));
        }
        // Same list hand-over as the "dismiss" action, but the alarm service is left running.
        if ("cities globalne".equals(intent.getAction())) {
            SplashActivity.setList((List<SplashActivity.CitiesList>) intent.getSerializableExtra("cities"));
            SplashActivity.setCarriersList((List<SplashActivity.CarriersList>) intent.getSerializableExtra("carriers"));
        }

        if ("self_reset".equals(intent.getAction())) {
        }
        if (intent.hasExtra("cities_restart")) {
        }
        if (intent.hasExtra("backBtnAction")) {

        }

        // The drawer items read SplashActivity.user, so this has to follow the session restore
        // above or the drawer would show the wrong set.
        addDrawerItems();
        // mDrawerToggle is created here; onPostCreate and onConfigurationChanged call methods on
        // it, so skipping this call would make them throw a NullPointerException.
        setupDrawer();
        // Position 0 is home in both drawer layouts, so the first screen is always HomeFragment.
        displayView(0);
        // Asks for the email scope only; the options are passed to the client built next.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and reports
        // failures to onConnectionFailed; signOut only works while this client is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(this, 0 /* clientId */, this)
                .build();
    }


    /**
     * Reports by dialog rather than by return value: when there is no active network the dialog
     * appears, and its button starts the same check again, so the dialog keeps reopening until a
     * network exists.
     */
    public void isNetworkAvailable () {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is the only
        // case tested here.
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Check again until a connection is available
                            isNetworkAvailable();
                        }
                    })
                    .show();
        }
    }


    // Positions follow the drawer items built in addDrawerItems()
    void displayView(int i) {
        // Logged in, the six positions are home, user data, my tickets, sign out, languages and
        // terms; logged out, the four are home, login, languages and terms. For example, a
        // logged-out tap on the third item gives position 2 and shows LanguagesFragment.
        switch (i){
            case 0:
                    fragment = new HomeFragment();
                    break;
            case 1:
                    if (SplashActivity.user.isUser_logged_in()){
                        fragment = new UserDataFragment();
                    }
                    else {
                        fragment = new LoginSignup();
                    }
                    break;
            case 2:
                    if (SplashActivity.user.isUser_logged_in()){
                        fragment = new UserHomeFragment();
                    }
                    else {
                        fragment = new LanguagesFragment();
                    }
                    break;
            case 3:
                    if (SplashActivity.user.isUser_logged_in()){
                        // Order matters: both providers are signed out first, then the stored
                        // session is wiped, then the drawer is rebuilt from the fresh logged-out
                        // user.
                        signOut();
                        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreference.edit();
                        // clear() removes every key in the default preferences, including language
                        // and tracking ticket id, so the next onCreate falls back to "me" and 0;
                        // commit writes synchronously before the drawer is rebuilt.
                        editor.clear().commit();
                        // A new User reports not logged in, so the addDrawerItems call that
                        // follows builds the four-item logged-out list.
                        SplashActivity.user = new LoginSignup.User();
                        addDrawerItems();
                        fragment = new HomeFragment();
                    }
                    else {
                        // No new fragment is chosen here, so the field keeps the previously shown
                        // fragment and the replace below commits that same object again.
                        Intent termsIntent = new Intent(this, TermsAndConditionsActivity.class);
                        startActivity(termsIntent);
                    }
                break;
            case 4:
                    // Both branches show LanguagesFragment; when the user is logged out this
                    // position matches no drawer item, because that list has only four entries.
                    if (SplashActivity.user.isUser_logged_in()){
                fragment = new LanguagesFragment();
                    }
                    else {
                        fragment = new LanguagesFragment();
                    }
                break;
            case 5:
                    if (!SplashActivity.user.isUser_logged_in()){
                fragment = new LanguagesFragment();
                    }
                    else {
                        // With a user logged in, position 5 is the terms item; the fragment field
                        // is left as it was, as in case 3.
                        Intent termsIntent = new Intent(this, TermsAndConditionsActivity.class);
                        startActivity(termsIntent);
                    }

                break;


            default:
                // Reached only by a position outside 0 to 5, which the drawer lists here never
                // produce.
                fragment = new LoginSignup();
                break;
        }
        // These transactions are never added to the back stack, and the entries the sign-in
        // screen's forms left there are dropped first, so Back on a drawer screen asks to close.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.relativeLayoutFrag, fragment).commit();
        // Closes the drawer after each selection, including the startup call from onCreate.
        mDrawerLayout.closeDrawers();
    }

    /**
     * Facebook logout runs on every call, but Google sign-out and its toast happen only while the
     * client is connected; otherwise nothing is shown.
     */
    public void signOut() {
        LoginManager.getInstance().logOut();
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // The callback runs after the Google request completes, so the toast
                            // can come after the drawer has already been rebuilt.
                            if (status.getStatus().isSuccess()) {
                                showToastMessage(getResources().getString(R.string.signed_out));
                            } else {
                                showToastMessage(getResources().getString(R.string.error_try_again));
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds a new adapter on every call, so calling it after a login or logout change refreshes
     * the item count: six entries when logged in, four when not.
     */
    public void addDrawerItems() {

        ArrayList<String> navBarListArray = new ArrayList<String>();
        navBarListArray.add(getResources().getString(R.string.home));

        if (SplashActivity.user.isUser_logged_in()) {
            // The second item is the stored display name; if no name was saved the item shows an
            // empty string.
            navBarListArray.add(SplashActivity.user.getName());
            navBarListArray.add(getResources().getString(R.string.my_tickets));
            navBarListArray.add(getResources().getString(R.string.sign_out));
            // A fixed English suffix follows the localized word, so the item stays recognizable
            // whatever language is active.
            navBarListArray.add(getResources().getString(R.string.language) + " (languages)");
            navBarListArray.add(getResources().getString(R.string.title_activity_terms_and_conditions));
        }
        else {
            navBarListArray.add(getResources().getString(R.string.login));
            navBarListArray.add(getResources().getString(R.string.language) + " (languages)");
            navBarListArray.add(getResources().getString(R.string.title_activity_terms_and_conditions));
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, navBarListArray);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position goes to displayView unchanged, so the item order above
                // must match the switch cases there.
                displayView(position);
            }
        });
    }

    private void setupDrawer() {
        // The toggle links the drawer to the action bar's home button and animates its indicator
        // as the drawer moves.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Closing the drawer puts back the title captured in onCreate from getTitle().
                getSupportActionBar().setTitle(mActivityTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the drawer listener is what routes open and close events into
        // the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restore matches the indicator to the drawer's actual open or closed
        // state.
        mDrawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle can update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void showToastMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true shows the inflated menu.
        return true;
    }


    @Override
    public void onBackPressed() {
        // displayView empties the back stack on every drawer selection, so the count is 0 on each
        // drawer screen and Back there asks whether to close.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count==0) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.closing_app))
                    .setMessage(getResources().getString(R.string.app_closing_msg))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish closes only this activity; the No button has a null listener
                            // and just dismisses the dialog.
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        } else {
            // Otherwise one entry, such as a sign-in form step, is popped and the activity stays
            // open.
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle returns true for the home button, opening or closing the drawer; other
            // items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);

    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Plain holder for a stop's name, departure time and coordinates; latitude and longitude
     * default to 0.0 until set, and unlike Ticket it is not Serializable.
     */
    protected static class Station {
        private String departure_time;
        private double longitude;
        private double latitude;
        private String name;

        public Station(String name) {
            this.name = name;
        }

        public Station() {}

        public String getDeparture_time() {
            return departure_time;
        }

        public void setDeparture_time(String departure_time) {
            this.departure_time = departure_time;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Ticket data carried between screens; being Serializable lets it travel in intent extras and
     * bundles as long as every field stays serializable. Main-leg prices are text, while most
     * stopover amounts are boxed Doubles that stay null until set.
     */
    public static class Ticket implements Serializable  {
        private int ticket_id;
        private String ticket_number;
        private String departure_time;
        private String departure_date;
        private String arrival_time;
        private String trip_duration;
        private String trip_carrier;
        private String trip_price;
        private String station_fee;
        private String basic_price;
        private String discount;
        private String passenger_name;
        private String passenger_email;
        private String discount_percentage;
        private String going_to;
        private String leaving_from;
        private String seat_number;
        private String buyer_name;
        private String buyer_email;
        private String ticket_type;
        private String transaction;
        private String special_discount_percentage;
        private String transaction_created;
        private String canceled_ticket;
        private String stopover_station_name;
        /**
         * Public as well as behind its getter and setter, so it can be changed either way.
         */
        public Double stopover_total_price;
        private String stopover_waiting_time;
        private String stopover_arrival_time;
        private String stopover_departure_time;
        private String stopover_trip_duration;
        private String stopover_trip_carrier;
        private Double stopover_trip_price;
        private Double stopover_station_fee;
        private Double stopover_basic_price;
        private Double stopover_discount;
        private String stopover_departure_date;
        private String valid_until;
        private String arrival_date;
        private String arrival_stopover_date;
        private String stopover_arrival_date;

        /**
         * Returns null until setSeat_number is called, because neither constructor sets the seat.
         */
        public String getSeat_number() {return seat_number;}

        /**
         * A fixed id keeps the stream from being checked against one computed from the class
         * shape, so older serialized tickets still load after compatible field changes.
         */
        private static final long serialVersionUID = -1L;


        /**
         * Sets twelve fields and leaves the rest null. Parameter order differs from the field
         * order: going_to comes before leaving_from and buyer_email before buyer_name, so
         * positional callers must match this list.
         */
        public Ticket(int ticket_id, String ticket_number, String departure_time, String departure_date, String going_to,  String leaving_from, String transaction_created, String transaction,
                      String buyer_email, String buyer_name, String trip_price, String trip_carrier) {
            this.ticket_id = ticket_id;
            this.ticket_number = ticket_number;
            this.departure_time = departure_time;
            this.departure_date = departure_date;
            this.going_to = going_to;
            this.leaving_from = leaving_from;
            this.transaction_created = transaction_created;
            this.transaction = transaction;
            this.buyer_email = buyer_email;
            this.buyer_name = buyer_name;
            this.trip_price = trip_price;
            this.trip_carrier = trip_carrier;
        }

        /**
         * Everything stays null or 0; the setters fill in the fields.
         */
        public Ticket() {
        }

        public void setSeat_number(String seat_number) {
            this.seat_number = seat_number;
        }

        public String getArrival_date() {
            return arrival_date;
        }

        public void setArrival_date(String arrival_date) {
            this.arrival_date = arrival_date;
        }

        public int getTicket_id() {
            return ticket_id;
        }

        public void setTicket_id(int ticket_id) {
            this.ticket_id = ticket_id;
        }

        public String getCanceled_ticket() {
            return canceled_ticket;
        }

        public void setCanceled_ticket(String canceled_ticket) {
            this.canceled_ticket = canceled_ticket;
        }

        public String getSpecial_discount_percentage() {
            return special_discount_percentage;
        }

        public void setSpecial_discount_percentage(String special_discount_percentage) {
            this.special_discount_percentage = special_discount_percentage;
        }

        public String getDiscount_percentage() {
            return discount_percentage;
        }

        public void setDiscount_percentage(String discount_percentage) {
            this.discount_percentage = discount_percentage;
        }

        public String getTicket_type() {
            return ticket_type;
        }

        public void setTicket_type(String ticket_type) {
            this.ticket_type = ticket_type;
        }

        public String getPassenger_name() {
            return passenger_name;
        }

        public void setPassenger_name(String passenger_name) {
            this.passenger_name = passenger_name;
        }

        public String getPassenger_email() {
            return passenger_email;
        }

        public void setPassenger_email(String passenger_email) {
            this.passenger_email = passenger_email;
        }

        public String getArrival_time() {
            return arrival_time;
        }

        public void setArrival_time(String arrival_time) {
            this.arrival_time = arrival_time;
        }

        public String getDeparture_time() {
            return departure_time;
        }

        public void setDeparture_time(String departure_time) {
            this.departure_time = departure_time;
        }

        public String getDeparture_date() {
            return departure_date;
        }

        public void setDeparture_date(String departure_date) {
            this.departure_date = departure_date;
        }

        public String getTrip_duration() {
            return trip_duration;
        }

        public void setTrip_duration(String trip_duration) {
            this.trip_duration = trip_duration;
        }

        public String getTrip_carrier() {
            return trip_carrier;
        }

        public void setTrip_carrier(String trip_carrier) {
            this.trip_carrier = trip_carrier;
        }

        public String getTrip_price() {
            return trip_price;
        }

        public void setTrip_price(String trip_price) {
            this.trip_price = trip_price;
        }

        public String getStation_fee() {
            return station_fee;
        }

        public void setStation_fee(String station_fee) {
            this.station_fee = station_fee;
        }

        public String getBasic_price() {
            return basic_price;
        }

        public void setBasic_price(String basic_price) {
            this.basic_price = basic_price;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getValid_until() {
            return valid_until;
        }

        public void setValid_until(String valid_until) {
            this.valid_until = valid_until;
        }

        public String getArrival_stopover_date() {
            return arrival_stopover_date;
        }

        public void setArrival_stopover_date(String arrival_stopover_date) {
            this.arrival_stopover_date = arrival_stopover_date;
        }

        public String getBuyer_name() {
            return buyer_name;
        }

        public void setBuyer_name(String buyer_name) {
            this.buyer_name = buyer_name;
        }

        public String getBuyer_email() {
            return buyer_email;
        }

        public void setBuyer_email(String buyer_email) {
            this.buyer_email = buyer_email;
        }

        public String getTransaction() {
            return transaction;
        }

        public void setTransaction(String transaction) {
            this.transaction = transaction;
        }

        public String getTransaction_created() {
            return transaction_created;
        }

        public void setTransaction_created(String transaction_created) {
            this.transaction_created = transaction_created;
        }

        public String getLeaving_from() {
            return leaving_from;
        }

        public void setLeaving_from(String leaving_from) {
            this.leaving_from = leaving_from;
        }

        public String getGoing_to() {
            return going_to;
        }

        public void setGoing_to(String going_to) {
            this.going_to = going_to;
        }

        public String getStopover_station_name() {
            return stopover_station_name;
        }

        public void setStopover_station_name(String stopover_station_name) {
            this.stopover_station_name = stopover_station_name;
        }

        /**
         * Reads the same public field that other code may have written directly.
         */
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

        public String getStopover_arrival_time() {
            return stopover_arrival_time;
        }

        public void setStopover_arrival_time(String stopover_arrival_time) {
            this.stopover_arrival_time = stopover_arrival_time;
        }

        public String getStopover_departure_time() {
            return stopover_departure_time;
        }

        public void setStopover_departure_time(String stopover_departure_time) {
            this.stopover_departure_time = stopover_departure_time;
        }

        public String getStopover_trip_duration() {
            return stopover_trip_duration;
        }

        public void setStopover_trip_duration(String stopover_trip_duration) {
            this.stopover_trip_duration = stopover_trip_duration;
        }

        public String getStopover_trip_carrier() {
            return stopover_trip_carrier;
        }

        public void setStopover_trip_carrier(String stopover_trip_carrier) {
            this.stopover_trip_carrier = stopover_trip_carrier;
        }

        /**
         * Returns a boxed Double that is null until set; unboxing it into a double arithmetic
         * expression would then throw a NullPointerException.
         */
        public Double getStopover_trip_price() {
            return stopover_trip_price;
        }

        public void setStopover_trip_price(Double stopover_trip_price) {
            this.stopover_trip_price = stopover_trip_price;
        }

        /**
         * Same null rule as the other stopover amounts.
         */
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

        public Double getStopover_discount() {
            return stopover_discount;
        }

        public void setStopover_discount(Double stopover_discount) {
            this.stopover_discount = stopover_discount;
        }

        public String getStopover_arrival_date() {
            return stopover_arrival_date;
        }

        public void setStopover_arrival_date(String stopover_arrival_date) {
            this.stopover_arrival_date = stopover_arrival_date;
        }

        public String getStopover_departure_date() {
            return stopover_departure_date;
        }

        public void setStopover_departure_date(String stopover_departure_date) {
            this.stopover_departure_date = stopover_departure_date;
        }

        /**
         * Set through the constructor or this class's setter; both store the text exactly as
         * given.
         */
        public String getTicket_number() {
            return ticket_number;
        }

        public void setTicket_number(String ticket_number) {
            this.ticket_number = ticket_number;
        }


    }



}
