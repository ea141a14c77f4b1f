/*
 * Runs the seat-picking step for a chosen bus route. onCreate reads the route, the two city
 * objects and an optional comeback route from the intent, fills the bottom drawer with route
 * details and sets the passenger bounds, then net_check posts a request for boarding points.
 * displayBoardingPointsFromWebService fills the pickup and dropoff spinners. Once both spinners
 * hold a station whose id is not 0, getPricesFromWebService posts again, and
 * displayPricesFromWebService writes prices, fees, discounts and per-direction dates into
 * selected_route_obj and selected_comeback_route_obj. The passenger controls clamp the count and
 * recompute totals, and the next button forwards the updated objects to FillPassengerDataActivity.
 */
package me.busticket4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickSeatActivity extends AppCompatActivity implements View.OnClickListener  {

    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL+"#doBoardingPointsSearch";
    private static final String SOAP_ACTION_P = GlobalnePromjenljive.ROOT_URL+"#doBoardingPointsPriceSearch";
    /**
     * Both REST URLs point at the same script and choose the operation with the name query
     * parameter. getPointsFromWebService posts its form to the first, and getPricesFromWebService
     * posts to the second.
     */
    private static final String points_rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=doBoardingPointsSearch";
    private static final String prices_rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=doBoardingPointsPriceSearch";
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String URL = GlobalnePromjenljive.ROOT_URL+"/bus_searches.php?wsdl" ;
    private static final String METHOD_NAME = "doBoardingPointsSearch";
    private static final String METHOD_NAME_P = "doBoardingPointsPriceSearch";
    /**
     * These lists are public and static, so they hold the last loaded points beyond this instance.
     * displayBoardingPointsFromWebService replaces them with fresh lists on every response and
     * wraps them in the spinner adapters.
     */
    public static List<BoardingPoint> boardingPointsPickUps;
    public static List<BoardingPoint> boardingPointsDropOffs;
    public static List<String> boardingPointsPrice;
    /**
     * City objects taken from the intent. The spinner listeners write the chosen station id and
     * name into them, the price request sends those ids, and the next button forwards both
     * objects.
     */
    SplashActivity.CitiesList leaving_from_obj;
    SplashActivity.CitiesList going_to_obj;
    /**
     * Forms of the last points and price requests, rebuilt on every call; the request methods
     * build their own local Request objects.
     */
    Request request;
    RequestBody formBody, formPriceBody;
    OkHttpClient client;
    /**
     * Dialog for typing a passenger count, built once in onCreate and shown again on each tap of
     * the passenger field.
     */
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;
    TextView dropofferr, pickuperr, route, price, comeback, comeback_date, comeback_time, departure_time, departure_date,
            arrival_time, special_disc, special_disc_s,label_special_discount,label_special_discount_s,label_comeback_date,
            label_comeback_time,passenger_num;
    Button plus, minus;
    private Button btn_next;
    /**
     * Passenger bounds used by the plus and minus buttons and the dialog. min_seats is 1 when the
     * outbound route has free seats and 0 otherwise; max_seats is chosen in onCreate from the legs
     * that apply and stays 0 if no case there matches.
     */
    int max_seats, min_seats;
    /**
     * Holds the launching intent first, and is then reassigned to the outgoing intent in the
     * restore path and in the next button.
     */
    Intent intent;
    private JSONObject jsonobject;
    private JSONArray type_pickup, type_dropoff, myListsAll;
    /**
     * Date shown beside the arrival time. It is the stopover arrival date when that is non-empty,
     * otherwise the route's arrival date, and the same rule is applied in onCreate, the dropoff
     * listener and the price display.
     */
    String arrivaldate;

    private TextView new_price;

    private TextView fees;
    private TextView total;
    private TextView total_price_amount;
    private TextView total_price_amount_euro;
    private TextView label_total_price_euro;

    private Spinner pickup_spinner;
    private Spinner dropoff_spinner;
    private ArrayAdapter<BoardingPoint> adapterPickUp;
    private ArrayAdapter<BoardingPoint> adapterDropOff;

    /**
     * Each flag is true only while its spinner holds a station with a nonzero id. The price
     * request runs only when both are true, and the next button refuses to go on until both are
     * set.
     */
    boolean pickup = false;
    boolean dropoff = false;

    /**
     * Scratch value parsed from the passenger field on each plus or minus click.
     */
    int count_input;
    /**
     * Clamped passenger count last written by the passenger_num watcher. It starts at 1,
     * multiplies the trip price for every total, and is the value the next button checks for a
     * positive amount.
     */
    private int val_for_input_passenger_num = 1;
    /**
     * Raw number read from the passenger field before clamping, or min_seats when the text is
     * empty or not all digits.
     */
    private int val_from_input_passenger_num;
    EditText input;
    private GlobalnePromjenljive globalne_promjenljive;
    SearchResultsActivity.SearchResults selected_route_obj;
    private BoardingPoint boardingPointsPickUp;
    private BoardingPoint boardingPointsDropOff;
    /**
     * Discount lists parsed from the price reply. They start empty and are replaced only when the
     * reply holds the matching key, and the next button forwards only the non-empty ones.
     */
    List<Discount> popusti_presjedanje = new ArrayList<>();
    List<Discount> popusti_polazak = new ArrayList<>();
    List< Discount> popusti_povratak = new ArrayList<>();

    /**
     * Comeback route from the intent, or a new empty SearchResults when the intent has none. The
     * next button forwards it only when its route id is not 0.
     */
    SearchResultsActivity.SearchResults selected_comeback_route_obj;
    /**
     * Formats prices with two decimals and '.' as the decimal separator whatever the device locale
     * is; it is set up in onCreate.
     */
    DecimalFormat decimalFormat;
    /**
     * One loading dialog shared by both requests. Every success, failure and parse-error path
     * dismisses it, and so do back and menu handling.
     */
    private ProgressDialog progress;
    private String responsePrices;
    public String response;
    public String resultString;
    public int loopCount;
    public int retryCount;

    /**
     * Saves only what the "app_reset" path in onCreate reads back: the two city objects, the
     * departure and comeback dates, the return flag under the key "povratna", and the shared city
     * and carrier lists. The casts require those lists to be Serializable at run time.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        outState.putSerializable("leaving_from_obj", leaving_from_obj);
        outState.putSerializable("going_to_obj", going_to_obj);
        outState.putString("departure_date", globalne_promjenljive.getDeparture_date());
        outState.putString("comeback_date", globalne_promjenljive.getComeback_date());
        outState.putString("povratna", globalne_promjenljive.getReturn_ticket());
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    /**
     * Shown from onCreate when there is no connection, in place of all other setup. Its single OK
     * button finishes this screen and opens MainActivity with the action "cities globalne" and the
     * shared city and carrier lists, so a new search can start there.
     */
    public void networkCheck() {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.internet_error))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // if user clicks ok save  selected cities and redirect to main activity for new search
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(PickSeatActivity.this, MainActivity.class);
                        mainIntent.setAction("cities globalne");
                        // The lists are passed as extras, so the casts need them to be
                        // Serializable at run time.
                        mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                        mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                        PickSeatActivity.this.finish();
                        PickSeatActivity.this.startActivity(mainIntent);
                    }
                })
                .show();
    }

    /**
     * Starts the boarding-point load when the network is up. Otherwise it shows a dialog that
     * can't be cancelled, whose OK calls net_check again, so the dialog returns until a connection
     * exists and then the load runs.
     */
    private void net_check() {
        if (globalne_promjenljive.isNetworkAvailable()) {
            getPointsFromWebService();
        } else {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            net_check();
                        }
                    }).show();
        }
    }


    private String flag_first_call = "DA";
    /**
     * Takes one of three paths. With no network it shows networkCheck and sets up nothing else.
     * With a saved state it forwards the saved search to MainActivity with the action "app_reset"
     * and finishes. Otherwise it builds the screen, the passenger controls and the listeners, then
     * loads the boarding points. The later methods rely on the third path, since the client, the
     * format and most views are assigned only there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the network branch, so onBackPressed and onOptionsItemSelected can
        // dismiss it whichever path onCreate takes.
        progress = new ProgressDialog(this); //alert message while call is in progress
        setContentView(R.layout.activity_pick_seat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        intent = getIntent();

        // The Application object shared across screens. It holds the search dates, the return
        // flag, the language and the verification flag read below.
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        // Defaults verification to "ne", so the "da" check below has a value and the price request
        // sends "ne" instead of the text "null".
        if ( globalne_promjenljive.getVerification()==null) {globalne_promjenljive.setVerification("ne");}

        // check net connection
        if (!globalne_promjenljive.isNetworkAvailable()) {
            networkCheck();
        } else {

            // Read before the saved-state check. The normal path dereferences these extras without
            // null checks, so the intent must carry them.
            selected_route_obj = (SearchResultsActivity.SearchResults) intent.getSerializableExtra("selected_route_obj");
            leaving_from_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("leaving_from_obj");
            going_to_obj = (SplashActivity.CitiesList) intent.getSerializableExtra("going_to_obj");
            dropofferr =(TextView) findViewById(R.id.dropoff_error);
            pickuperr =(TextView) findViewById(R.id.pickup_error);

            /******* restore activity from saved instance state  *********/
            if (savedInstanceState != null) {
                // Rebuilds the search from the bundle written by onSaveInstanceState and restarts
                // at MainActivity, so a recreated screen goes back to the search step and does not
                // reload seats. The shared city and carrier lists are restored first.
                intent = new Intent(this, MainActivity.class);
                intent.setAction("app_reset");
                SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
                intent.putExtra("departure_date", savedInstanceState.getString("departure_date"));
                intent.putExtra("povratna", savedInstanceState.getString("povratna"));
                intent.putExtra("comeback_date", savedInstanceState.getString("comeback_date"));
                intent.putExtra("leaving_from_obj", (SplashActivity.CitiesList) savedInstanceState.getSerializable("leaving_from_obj"));
                intent.putExtra("going_to_obj", (SplashActivity.CitiesList) savedInstanceState.getSerializable("going_to_obj"));
                startActivity(intent);
                finish();
            } else {

                // A single client serves both the points request and the price request.
                client = new OkHttpClient();
                decimalFormat = new DecimalFormat("0.00");
                // For example 12.5 formats as "12.50" and 1234.5 as "1234.50". The pattern "0.00"
                // has no grouping, so the grouping separator never appears.
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);

                //check if is return ticket and if it is save comeback ticket
                if (intent.hasExtra("selected_comeback_route_obj")) {
                    selected_comeback_route_obj = (SearchResultsActivity.SearchResults) intent.getSerializableExtra("selected_comeback_route_obj");
                } else {
                    selected_comeback_route_obj = new SearchResultsActivity.SearchResults();
                }

                //initialise UI elements
                pickup_spinner = (Spinner) findViewById(R.id.pickup_points);
                dropoff_spinner = (Spinner) findViewById(R.id.dropoff_points);
                // The text of this view is the single store of the count. Plus, minus and the
                // dialog write it; the watcher and the next button read it.
                passenger_num = (TextView) findViewById(R.id.passenger_number);
                new_price = (TextView) findViewById(R.id.new_price);
                fees = (TextView) findViewById(R.id.fees);
                total = (TextView) findViewById(R.id.total);
                plus = (Button) findViewById(R.id.plus);
                minus = (Button) findViewById(R.id.minus);
                btn_next = (Button) findViewById(R.id.next);
                plus.setOnClickListener(this);
                minus.setOnClickListener(this);

                /******************************************************************************
                 * minimum seats number is 1 if there are available seats, otherwise 0
                **/
                if (selected_route_obj.getAvailable_seats_num() > 0){
                    min_seats=1;
                }else{ min_seats = 0;}
                // The field starts at min_seats. Its TextWatcher is attached later, so this first
                // text does not recompute any total.
                passenger_num.setText("" + min_seats); //set number in passenger filed

                // init UI elements for bottom sliding drawer
                RelativeLayout bottom_drawer = (RelativeLayout) findViewById(R.id.bottom_drawer);
                total_price_amount = (TextView) bottom_drawer.findViewById(R.id.total_price);
                total_price_amount_euro = (TextView) bottom_drawer.findViewById(R.id.total_price_euro);
                label_total_price_euro = (TextView) bottom_drawer.findViewById(R.id.label_total_price_euro);
                route = (TextView) bottom_drawer.findViewById(R.id.info_route);
                departure_date = (TextView) bottom_drawer.findViewById(R.id.departure_date);
                departure_time = (TextView) bottom_drawer.findViewById(R.id.departure_time);
                arrival_time = (TextView) bottom_drawer.findViewById(R.id.arrival_time);
                // Same view as total_price_amount, found by the same id.
                price = (TextView) bottom_drawer.findViewById(R.id.total_price);
                comeback = (TextView) bottom_drawer.findViewById(R.id.comeback);
                comeback_date = (TextView) bottom_drawer.findViewById(R.id.comeback_date);
                comeback_time = (TextView) bottom_drawer.findViewById(R.id.comeback_time);
                special_disc = (TextView) bottom_drawer.findViewById(R.id.special_discount);
                special_disc_s = (TextView) bottom_drawer.findViewById(R.id.special_discount_s);
                label_special_discount = (TextView) bottom_drawer.findViewById(R.id.label_special_discount);
                label_special_discount_s = (TextView) bottom_drawer.findViewById(R.id.label_special_discount_s);
                label_comeback_date = (TextView) bottom_drawer.findViewById(R.id.label_comeback_date);
                label_comeback_time = (TextView) bottom_drawer.findViewById(R.id.label_comeback_time);


                // passenger number alert dialog
                alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.alertDialog));
                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.passenger_number));
                alertDialogBuilder.setPositiveButton("OK", null);

                input = new EditText(this);
                // The signed flag lets a minus sign be typed; the watcher and the OK handler then
                // treat any text that is not all digits as invalid.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                input.setHint(getResources().getString(R.string.passenger_number));
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                input.setId(R.id.first_name);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                input.setLayoutParams(lp);
                alertDialogBuilder.setView(input);
                alertDialog = alertDialogBuilder.create();
                /*********** set price field to 0.00 for selected currency *******************/
                setPricesToZero();

                /*************** passenger number click method ********************/
                passenger_num.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        /***** show alert dialog and wait for user's input ******/
                        alertDialog.show();
                        /**** write number of already selected seats in EditText on alert dialog ****/
                        input.setText(passenger_num.getText().toString());

                        /***** method to override onClick event *********/
                        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        // Accepts only all-digit text. Empty or signed text resets the field to
                        // min_seats. The passenger_num watcher then clamps again, so "0" with
                        // min_seats = 1 ends up as "1".
                        theButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (input.getText().toString() != "" && !input.getText().toString().isEmpty()) {

                                    // when user clicks on OK button validation if his input is number or not is made
                                    if (input.getText().toString().matches("^[0-9]*$")) {
                                        passenger_num.setText(input.getText().toString());
                                    } else {
                                        passenger_num.setText("" + min_seats);
                                    }
                                } else {
                                    passenger_num.setText("" + min_seats);
                                }
                                alertDialog.dismiss();
                            }
                        });

                        /*******************************************************************
                         * add listener to EditText of alert dialog to catch and validate
                         * user's input and response, number can't go above max seats
                         *******************************************************************/
                        input.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                if (s.toString() != "" && !s.toString().isEmpty() && s.toString().matches("^[0-9]+$")) { //check if EditText is empty or not a number
                                    // Keeps the dialog value at or below max_seats, so typing 9
                                    // (or a number too long for an int) with max_seats = 4 turns
                                    // the text into "4". The watcher is removed around each
                                    // setText so its own change does not re-enter afterTextChanged.
                                    if (s.length() > 9 || Integer.parseInt(s.toString()) > max_seats) { //check if inserted number is more then max
                                        input.removeTextChangedListener(this);
                                        input.setText("" + max_seats);
                                        input.addTextChangedListener(this);
                                    } else if (Integer.parseInt(s.toString()) <= max_seats) { // if insert number correct
                                        input.removeTextChangedListener(this);
                                        input.setText("" + s.toString());
                                        input.setSelection(input.getText().length());
                                        input.addTextChangedListener(this);
                                    }
                                } else { // if edittext is empty or holds a sign, remove listener to avoid recursion; OK then sets min_seats
                                    input.removeTextChangedListener(this);
                                    input.setText("" + s.toString());
                                    input.setSelection(input.getText().length());
                                    input.addTextChangedListener(this);
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {

                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });

                    }
                });


                // Starts with city names; displayPricesFromWebService replaces them with the
                // chosen station names.
                route.setText(leaving_from_obj.getCity_name() + " - " + going_to_obj.getCity_name());
                departure_date.setText(globalne_promjenljive.getDeparture_date());
                departure_time.setText(selected_route_obj.getDeparture_time());
                if(selected_route_obj.getStopover_arrival_date()!=null && !selected_route_obj.getStopover_arrival_date().isEmpty()){
                    arrivaldate= selected_route_obj.getStopover_arrival_date();
                }else{arrivaldate=selected_route_obj.getArrival_date();}
                arrival_time.setText(arrivaldate + "   " + selected_route_obj.getArrival_time());
                // A discount of 0 hides both the value and its label. Otherwise 10.0 shows as
                // "10.0%".
                special_disc.setText(selected_route_obj.getDiscount() == 0 ? "-" : Double.toString(selected_route_obj.getDiscount()) + "%");
                special_disc.setVisibility(selected_route_obj.getDiscount() == 0 ?View.GONE :View.VISIBLE);
                label_special_discount.setVisibility(selected_route_obj.getDiscount() == 0 ?View.GONE :View.VISIBLE);
                // Picks the ticket-type label from the return flag. "DA" gives the return label.
                // "NE" gives the stopover label when the route has a nonzero stopover route id,
                // else the one-way label. Any other value gives the one-way label. Switching on a
                // String requires the flag to be non-null.
                switch (globalne_promjenljive.getReturn_ticket()) {
                    case "DA":
                        comeback.setText(getResources().getString(R.string.povratna));
                        break;
                    case "NE":
                        if (selected_route_obj.getStopover_route_id()!=0){
                            comeback.setText(getResources().getString(R.string.stopover_ticket));
                        }else {
                            comeback.setText(getResources().getString(R.string.jedan_smjer));
                        }
                        break;
                    default:
                        comeback.setText(getResources().getString(R.string.jedan_smjer));
                        break;
                }

                //*********** if it is "ovjera"; set text ************//
                if ("da".equals(globalne_promjenljive.getVerification()))
                {comeback.setText(getResources().getString(R.string.ovjera));}

                //******** if stopover add stopover info ***************//
                if (selected_route_obj.getStopover_station_name()!=null){

                    // A stopover reuses the comeback rows for the stopover station name and the
                    // waiting time.
                    label_comeback_date.setText(getResources().getString(R.string.stopover_station));
                    comeback_date.setText(selected_route_obj.getStopover_station_name());

                    label_comeback_time.setText(getResources().getString(R.string.waiting_time));
                    comeback_time.setText(selected_route_obj.getStopover_waiting_time());

                    // The cap is the smaller free-seat count of the two legs, so for example 5 and
                    // 3 gives 3 and one booking never exceeds either leg.
                    max_seats = selected_route_obj.getAvailable_seats_num() > selected_route_obj.getStopover_available_seats_num() ? selected_route_obj.getStopover_available_seats_num() : selected_route_obj.getAvailable_seats_num();

                    special_disc_s.setText(selected_route_obj.getStopover_discount() == 0 ? "" : Double.toString(selected_route_obj.getStopover_discount()) + "%");
                    special_disc_s.setVisibility(selected_route_obj.getStopover_discount() == 0 ?View.GONE :View.VISIBLE);
                    label_special_discount_s.setVisibility(selected_route_obj.getStopover_discount() == 0 ?View.GONE :View.VISIBLE);

                }else if ("NE".equals(globalne_promjenljive.getReturn_ticket())){

                    // With no second leg, both rows show "-" and only the outbound seats cap the
                    // count.
                    comeback_date.setText("-");
                    comeback_time.setText("-");
                    max_seats = selected_route_obj.getAvailable_seats_num();
                    special_disc_s.setVisibility(View.GONE);
                    label_special_discount_s.setVisibility(View.GONE);
                }else if ("DA".equals(globalne_promjenljive.getReturn_ticket()) && globalne_promjenljive.getComeback_date() != null && globalne_promjenljive.getComeback_date().isEmpty()){

                    // For "DA" with an empty comeback date, the date row is relabeled to show the
                    // route's valid-until value, and only the outbound seats cap the count.
                    label_comeback_date.setText(getResources().getString(R.string.label_valid_until));
                    comeback_date.setText(selected_route_obj.getValid_until());
                    comeback_time.setText("-");
                    max_seats = selected_route_obj.getAvailable_seats_num();
                    special_disc_s.setVisibility(View.GONE);
                    label_special_discount_s.setVisibility(View.GONE);

                }else if ("DA".equals(globalne_promjenljive.getReturn_ticket()) && globalne_promjenljive.getComeback_date() != null && !globalne_promjenljive.getComeback_date().isEmpty()){

                    // For a dated comeback, the rows show the comeback leg's time and date, and
                    // the cap is the smaller seat count of the two routes. For example 6 outbound
                    // and 2 comeback gives 2.
                    comeback_time.setText(selected_comeback_route_obj.getDeparture_time());
                    comeback_date.setText(globalne_promjenljive.getComeback_date());
                    max_seats = selected_route_obj.getAvailable_seats_num() > selected_comeback_route_obj.getAvailable_seats_num() ? selected_comeback_route_obj.getAvailable_seats_num() : selected_route_obj.getAvailable_seats_num();
                    special_disc_s.setText(selected_comeback_route_obj.getDiscount() == 0 ? "-" : Double.toString(selected_comeback_route_obj.getDiscount()) + "%");
                    special_disc_s.setVisibility(selected_comeback_route_obj.getDiscount() == 0 ?View.GONE :View.VISIBLE);
                    label_special_discount_s.setVisibility(selected_comeback_route_obj.getDiscount() == 0 ?View.GONE :View.VISIBLE);

                }

                // Starts the first request. The spinners get adapters and listeners only after its
                // reply is displayed.
                net_check(); //initialise boardingPointsDropOffs listener

                /***********************************************************
                 * passenger number listener, keeps the number between the minimum
                 * and the available seats and updates the total price
                 ***********************************************************/
                passenger_num.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    // Clamps the count to the range from min_seats up to the outbound route's
                    // available seats. For example "7" with 4 available becomes 4 and a total of 4
                    // × the trip price. Empty or non-digit text falls back to min_seats.
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                        if (s.toString().matches("^[0-9]*$") && !s.toString().equals("")) {
                            val_from_input_passenger_num = Integer.parseInt(s.toString());
                        } else {
                            val_from_input_passenger_num = min_seats;
                        }

                        //upper limit
                        if (val_from_input_passenger_num > selected_route_obj.getAvailable_seats_num()) {
                            val_for_input_passenger_num = selected_route_obj.getAvailable_seats_num();

                            //lower limit
                        } else if (val_from_input_passenger_num < min_seats) {
                            val_for_input_passenger_num = min_seats;

                        } else { //for numbers between upper and lower limit
                            val_for_input_passenger_num = val_from_input_passenger_num;
                        }

                        // Uses the per-passenger trip price last stored by
                        // displayPricesFromWebService, or the one carried in the intent.
                        Double total_price_amount_d = val_for_input_passenger_num * selected_route_obj.getTrip_price();
                        total_price_amount.setText(decimalFormat.format(total_price_amount_d) + selected_route_obj.getTrip_currency());

                        /***** remove listener before setting text beacause of recursion ****/
                        passenger_num.removeTextChangedListener(this);
                        passenger_num.setText("" + val_for_input_passenger_num);
                        passenger_num.addTextChangedListener(this);
                        // The euro total shows only when kurs is non-null and nonzero. The null
                        // check comes first, so unboxing does not fail.
                        if (selected_route_obj.getKurs()!=null && selected_route_obj.getKurs() != 0 ){
                            total_price_amount_euro.setVisibility(View.VISIBLE);
                            label_total_price_euro.setVisibility(View.VISIBLE);
                            total_price_amount_euro.setText(((total_price_amount_d * selected_route_obj.getKurs() )) + " €");
                        }

                    }
                });

                // Checks run in order and stop at the first failure: a dropoff must be chosen,
                // then a pickup, then the count × trip price must be positive, for example not 0
                // passengers on a full route. The last failure is shown on the pickup field. On
                // success the count is stored in selected_route_obj and the objects go to
                // FillPassengerDataActivity, while this screen stays open behind it.
                btn_next.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (globalne_promjenljive.isNetworkAvailable()) {
                            if (!dropoff){
                                dropofferr.setError(getResources().getString(R.string.field_required));
                            }else if (!pickup) {
                                pickuperr.setError(getResources().getString(R.string.field_required));
                            } else if (Double.compare(val_for_input_passenger_num * selected_route_obj.getTrip_price(), 0) <=0) {
                                pickuperr.setError(getResources().getString(R.string.field_required));
                            } else {
                            intent = new Intent(PickSeatActivity.this, FillPassengerDataActivity.class);

                                // The count is stored on the route object, so the next screen
                                // reads it with the route rather than as a separate extra.
                                selected_route_obj.setPassenger_number(Integer.parseInt(passenger_num.getText().toString()));
                                if (selected_comeback_route_obj.getRoute_id() != 0) {
                                    intent.putExtra("selected_comeback_route_obj", selected_comeback_route_obj);
                                }
                                // The discount lists go in one bundle, each under its own key. An
                                // empty list is left out, so the next screen finds that key
                                // missing.
                                Bundle bundleObject = new Bundle();
                                if (!popusti_polazak.isEmpty()){
                                    bundleObject.putSerializable("popusti_polazak", (Serializable) popusti_polazak);
                                }
                                if (!popusti_povratak.isEmpty()){
                                    bundleObject.putSerializable("popusti_povratak", (Serializable) popusti_povratak);
                                }
                                if (!popusti_presjedanje.isEmpty()){
                                    bundleObject.putSerializable("popusti_presjedanje",(Serializable)  popusti_presjedanje);
                                }

                                intent.putExtras(bundleObject);
                                intent.putExtra("selected_route_obj", selected_route_obj);
                                intent.putExtra("leaving_from_obj", leaving_from_obj);
                                intent.putExtra("going_to_obj", going_to_obj);
                                startActivity(intent);
                            }

                        }else{
                            // Without a connection only a message appears. Its OK does nothing,
                            // and the screen stays as it is.
                            new android.support.v7.app.AlertDialog.Builder(PickSeatActivity.this)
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

                // Assigned only on the normal path. onKeyDown checks it for null, because the
                // other two paths leave it unset.
                mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);

            } // ****** END else if no saved instance
        } // ****** END else if network connection is up
    }

    // EVENT HANDLER FOR MENU ITEMS
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the loading dialog before any menu action; the home button then acts like back.
        progress.dismiss();
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // GET POINTS

    private void getPointsFromWebService() {
        // Create request for remote method

        // set loading dialog
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();

        // The form fields come from the intent objects and the shared search state. String.valueOf
        // turns a null date into the text "null" instead of failing. The language and company
        // fields are fixed values.
        formBody = new FormEncodingBuilder()
                .add("jezik", "MNE")
                .add("preduzece_id", "132")
                .add("mjesto_ulaska_id", String.valueOf(leaving_from_obj.getCity_id()))
                .add("mjesto_izlaska_id", String.valueOf(going_to_obj.getCity_id()))
                .add("datum_polaska", String.valueOf(globalne_promjenljive.getDeparture_date()))
                .add("datum_povratka", String.valueOf(globalne_promjenljive.getComeback_date()))
                .add("datum_presijedanja", String.valueOf(selected_route_obj.getStopover_departure_date()))
                .add("linija_id", String.valueOf(selected_route_obj.getRoute_id()))
                .add("povratna_linija_id", String.valueOf(selected_comeback_route_obj.getRoute_id()))
                .add("presijedanje_linija_id", String.valueOf(selected_route_obj.getStopover_route_id()))
                .add("smjer", String.valueOf(selected_route_obj.getDepart_arriv()))
                .add("smjer_povratne_linije", String.valueOf(selected_comeback_route_obj.getDepart_arriv()))
                .add("smjer_linije_presijedanja", String.valueOf(selected_route_obj.getStopover_depart_arriv()))
                .add("stanica_presijedanja_id", String.valueOf(selected_route_obj.getStopover_station_id()))
                .build();

        Request request = new Request.Builder()
                .url(points_rest_url)
                .post(formBody)
                .build();

        // OkHttp calls back on a background thread. The body is read there, and all view updates
        // are posted with runOnUiThread. A failure closes the loading dialog and shows the same
        // message as an error status.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        showToastMessage(getResources().getString(R.string.error_try_again));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A reply that is not successful has its body closed, which frees the connection,
                // and then shows the same error as a network failure.
                if (!response.isSuccessful()) {
                    response.body().close();

                    // Do something when response wasn't successful
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            showToastMessage(getResources().getString(R.string.error_try_again));
                        }
                    });

                } else {
                    // string() reads the whole body and blocks, so it runs on the callback thread.
                    // Only the parsing and display move to the UI thread.
                    final String responseData = response.body().string();

                    // Display data on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayBoardingPointsFromWebService(responseData);
                        }
                    });
                }
            }
        });

    }

    /**
     * Expects a JSON array of objects, each with "pickup_points" and "dropoff_points" arrays of
     * station_name, station_id and time. Every object's points are appended to the two lists.
     * Adapters and listeners are set inside the loop over the same lists, so the spinners show
     * every point collected. Text that is not a JSON array shows an error, closes the dialog and
     * returns early.
     */
    private void displayBoardingPointsFromWebService(String responseData) {

        jsonobject = null;
        type_pickup = null;
        type_dropoff = null;
        // New lists on every reply, so a reload does not append to the previous points.
        boardingPointsPickUps = new ArrayList<>();
        boardingPointsDropOffs = new ArrayList<>();
        myListsAll = null;
        try {
            myListsAll = new JSONArray(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            showToastMessage(getResources().getString(R.string.error_try_again));
            progress.dismiss();
            return;
        }

        try {
            for (int i = 0; i < myListsAll.length(); i++) {
                jsonobject = null;

                try {
                    jsonobject = (JSONObject) myListsAll.get(i); // get boarding points
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // optJSONArray returns null for a missing key, so each object must carry both
                // arrays.
                type_pickup = jsonobject.optJSONArray("pickup_points");

                // if has more then one point add label "select point"
                if (type_pickup.length() > 1) {
                    boardingPointsPickUps.add(new BoardingPoint("", getResources().getString(R.string.select_pickup), 0));
                }

                for (int j = 0; j < type_pickup.length(); j++) {
                    JSONObject jsonObjPickup = (JSONObject) type_pickup.get(j);
                    String station_name = jsonObjPickup.optString("station_name");
                    int station_id = jsonObjPickup.optInt("station_id");
                    String time = jsonObjPickup.optString("time");
                    boardingPointsPickUps.add(new BoardingPoint(time, station_name, station_id));
                }

                type_dropoff = jsonobject.optJSONArray("dropoff_points");

                // if has more then one point add label "select point"
                if (type_dropoff.length() > 1) {
                    boardingPointsDropOffs.add(new BoardingPoint("", getResources().getString(R.string.select_dropoff), 0));
                }
                for (int j = 0; j < type_dropoff.length(); j++) {
                    JSONObject jsonObjDropoff = (JSONObject) type_dropoff.get(j);
                    String station_name = jsonObjDropoff.optString("station_name");
                    int station_id = jsonObjDropoff.optInt("station_id");
                    String time = jsonObjDropoff.optString("time");
                    boardingPointsDropOffs.add(new BoardingPoint(time, station_name, station_id));
                }

                // Creating adapter to display in Spinner
                adapterPickUp = new ArrayAdapter<BoardingPoint>(this, android.R.layout.simple_dropdown_item_1line, boardingPointsPickUps);
                adapterDropOff = new ArrayAdapter<BoardingPoint>(this, android.R.layout.simple_dropdown_item_1line, boardingPointsDropOffs);


                // spinner item select listener
                pickup_spinner.setAdapter(adapterPickUp);

                // A spinner also fires onItemSelected for its first selection. A list with one
                // point therefore marks that side as chosen without any user action.
                pickup_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Get selected item object from adapter
                        BoardingPoint selected_pickup_point = (BoardingPoint) parent.getAdapter().getItem(position);

                        //if select point, station id equals 0, prevent call to web service;
                        if (selected_pickup_point.getStation_id() !=0 && globalne_promjenljive.isNetworkAvailable()) {

                            pickuperr.setError(null); //if user has selected point remove alert message
                            // These writes feed the station ids of the price request and, after
                            // its reply, the route text.
                            leaving_from_obj.setStation_id(selected_pickup_point.getStation_id());
                            leaving_from_obj.setStation_name(selected_pickup_point.getStation_name());
                            // The chosen point's time replaces the route's departure time and
                            // shows in the drawer at once.
                            selected_route_obj.setDeparture_time(selected_pickup_point.getTime());
                            departure_time.setText(selected_route_obj.getDeparture_time());
                            pickup = true;
                            if (dropoff && globalne_promjenljive.isNetworkAvailable()){
                                getPricesFromWebService();
                            }
                        }else {
                            pickup = false;
                            setPricesToZero();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // spinner item select listener
                dropoff_spinner.setAdapter(adapterDropOff);
                dropoff_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Get selected item object from adapter
                        BoardingPoint selected_dropoff_point = (BoardingPoint) parent.getAdapter().getItem(position);

                        //if select point, station id equals 0, prevent call to web service
                        if (selected_dropoff_point.getStation_id() !=0 && globalne_promjenljive.isNetworkAvailable()) {

                            dropofferr.setError(null); //if user has selected point remove alert message
                            going_to_obj.setStation_id(selected_dropoff_point.getStation_id());
                            going_to_obj.setStation_name(selected_dropoff_point.getStation_name());
                            selected_route_obj.setArrival_time(selected_dropoff_point.getTime());
                            if(selected_route_obj.getStopover_arrival_date()!=null && !selected_route_obj.getStopover_arrival_date().isEmpty()){
                                arrivaldate= selected_route_obj.getStopover_arrival_date();
                            }else{arrivaldate=selected_route_obj.getArrival_date();}
                            arrival_time.setText(arrivaldate + "   " + selected_route_obj.getArrival_time());

                            dropoff = true;
                            if (pickup && globalne_promjenljive.isNetworkAvailable()){
                                getPricesFromWebService();
                            }
                        }else {
                            dropoff = false;
                            setPricesToZero();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //close loading dialog on end
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }


    // FOR PRICE

    private void getPricesFromWebService(){
        //set loading dialog
        progress.setTitle(getResources().getString(R.string.loading_prices));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();


        // Unlike the points request, this sends the chosen station ids, the return flag, the
        // language from GlobalnePromjenljive, both carrier ids and the verification flag. The
        // route, date and direction fields match the points request.
        formPriceBody = new FormEncodingBuilder()
                .add("jezik", String.valueOf(globalne_promjenljive.getLang()))
                .add("preduzece_id", "132")
                .add("povratna", String.valueOf(globalne_promjenljive.getReturn_ticket()))
                .add("pocetna_stanica_id", String.valueOf(leaving_from_obj.getStation_id()))
                .add("krajnja_stanica_id", String.valueOf(going_to_obj.getStation_id()))
                .add("datum_polaska", String.valueOf(globalne_promjenljive.getDeparture_date()))
                .add("datum_povratka", String.valueOf(globalne_promjenljive.getComeback_date()))
                .add("datum_presijedanja", String.valueOf(selected_route_obj.getStopover_departure_date()))
                .add("linija_id", String.valueOf(selected_route_obj.getRoute_id()))
                .add("povratna_linija_id", String.valueOf(selected_comeback_route_obj.getRoute_id()))
                .add("presijedanje_linija_id", String.valueOf(selected_route_obj.getStopover_route_id()))
                .add("smjer", String.valueOf(selected_route_obj.getDepart_arriv()))
                .add("smjer_povratne_linije", String.valueOf(selected_comeback_route_obj.getDepart_arriv()))
                .add("smjer_linije_presijedanja", String.valueOf(selected_route_obj.getStopover_depart_arriv()))
                .add("stanica_presijedanja_id", String.valueOf(selected_route_obj.getStopover_station_id()))
                .add("prevoznik", String.valueOf(selected_route_obj.getTrip_carrier_id()))
                .add("prevoznik_povratka", String.valueOf(selected_comeback_route_obj.getTrip_carrier_id()))
                .add("verification", String.valueOf(globalne_promjenljive.getVerification()))
                .build();

        Request request = new Request.Builder()
                .url(prices_rest_url)
                .post(formPriceBody)
                .build();

        // Uses the same callback pattern as the points request. A failure or an unsuccessful reply
        // dismisses the dialog and shows a toast; on success the body is read here and parsed on
        // the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        showToastMessage(getResources().getString(R.string.error_try_again));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();

                    // Do something when response wasn't successful
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            showToastMessage(getResources().getString(R.string.error_try_again));
                        }
                    });

                } else {
                    final String responsePrices =response.body().string();

                    // Display data on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Logs the raw reply at debug level under the tag "appx".
                            Log.d("appx", responsePrices);
                            displayPricesFromWebService(responsePrices);
                        }
                    });
                }
            }
        });
    }
    /**
     * Expects one JSON object. The top-level prices and kurs go onto selected_route_obj and
     * refresh the three price rows, the drawer totals, the route text and the times. Optional
     * arrays then fill the per-direction station fees, the three discount lists and the
     * per-direction dates. Each optional section is skipped when its key is absent, so values from
     * an earlier reply stay. Text that can't be parsed shows an error and returns before anything
     * changes.
     */
    private void displayPricesFromWebService(String responsePrices){
        JSONObject jsonobject = null;
        try {
            jsonobject = new JSONObject(responsePrices);
        } catch (JSONException e) {
            e.printStackTrace();
            showToastMessage(getResources().getString(R.string.error_try_again));
            progress.dismiss();
            return;
        }

        // optDouble without a fallback gives NaN for a missing key, and DecimalFormat prints that
        // as its NaN symbol. Only kurs falls back to 0.
        selected_route_obj.setBasic_price(jsonobject.optDouble("osnovna_cijena"));
        selected_route_obj.setStation_fee(jsonobject.optDouble("ukupne_stanicne_takse"));
        selected_route_obj.setTrip_price(jsonobject.optDouble("ukupno_za_placanje"));
        selected_route_obj.setKurs(jsonobject.optDouble("kurs", 0));

        new_price.setText(decimalFormat.format(selected_route_obj.getBasic_price()) + selected_route_obj.getTrip_currency());
        fees.setText(decimalFormat.format(selected_route_obj.getStation_fee()) + selected_route_obj.getTrip_currency());
        total.setText(decimalFormat.format(selected_route_obj.getTrip_price()) + selected_route_obj.getTrip_currency());
        // The total uses the count last clamped by the passenger watcher, so 3 passengers × 12.50
        // shows "37.50" followed by the currency.
        total_price_amount.setText(decimalFormat.format(val_for_input_passenger_num * selected_route_obj.getTrip_price()) + selected_route_obj.getTrip_currency());
        route.setText(leaving_from_obj.getStation_name() + " - " + going_to_obj.getStation_name());

        if (selected_route_obj.getKurs() !=0 && selected_route_obj.getKurs()!=null) {
            total_price_amount_euro.setVisibility(View.VISIBLE);
            label_total_price_euro.setVisibility(View.VISIBLE);
            // The euro total is count × trip price × kurs, so 2 × 10.00 × 0.5 shows "10.00€".
            total_price_amount_euro.setText(decimalFormat.format(val_for_input_passenger_num * selected_route_obj.getTrip_price() * selected_route_obj.getKurs()) + "€");
        }

        departure_time.setText(selected_route_obj.getDeparture_time());

        if(selected_route_obj.getStopover_arrival_date()!=null && !selected_route_obj.getStopover_arrival_date().isEmpty()){
            arrivaldate= selected_route_obj.getStopover_arrival_date();
        }else{arrivaldate=selected_route_obj.getArrival_date();}
        arrival_time.setText(arrivaldate + "   " + selected_route_obj.getArrival_time());

        //GET Stanicne takse
        JSONObject jsonobject_help;
        // Each entry may hold any of "polazak", "povratak" and "presjedanje". "povratak" goes to
        // the comeback route and the other two to the outbound route. A later entry overwrites an
        // earlier one for the same key.
        if (jsonobject.has("station_fees")) {

            try {
                JSONArray fees_array = jsonobject.getJSONArray("station_fees");
                for (int j = 0; j < fees_array.length(); j++) {

                    jsonobject_help = (JSONObject) fees_array.get(j);
                    if (jsonobject_help.has("polazak")){
                    selected_route_obj.setStation_fee_one_direction(jsonobject_help.optDouble("polazak"));}
                    if (jsonobject_help.has("povratak")){
                    selected_comeback_route_obj.setStation_fee_one_direction(jsonobject_help.optDouble("povratak"));}
                    if (jsonobject_help.has("presjedanje")){
                    selected_route_obj.setStopover_station_fee_one_direction(jsonobject_help.optDouble("presjedanje"));}

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // GET DISCOUNTS
        if (jsonobject.has("popusti_polazak")){
            // The list is replaced, not appended to, whenever its key is present. Each entry takes
            // id, title, amount and percentage: a missing id becomes 0, a missing title "", and a
            // missing number NaN.
            popusti_polazak = new ArrayList<Discount>();
            try {
                JSONArray popusti_array = jsonobject.getJSONArray("popusti_polazak");
                for (int j = 0; j < popusti_array.length(); j++) {
                    jsonobject_help = (JSONObject) popusti_array.get(j);
                    Discount popusti_obj = new Discount(jsonobject_help.optInt("discount_id"),jsonobject_help.optString("discount_title"));
                    popusti_obj.setDiscount(jsonobject_help.optDouble("discount"));
                    popusti_obj.setDiscount_percentage(jsonobject_help.optDouble("discount_percentage"));
                    popusti_polazak.add(popusti_obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonobject.has("popusti_povratak")){
            // Parsed the same way as the departure discounts, into the list the next button sends
            // as "popusti_povratak".
            popusti_povratak = new ArrayList<Discount>();
            try {
                JSONArray popusti_array = jsonobject.getJSONArray("popusti_povratak");
                for (int j = 0; j < popusti_array.length(); j++) {
                    jsonobject_help = (JSONObject) popusti_array.get(j);
                    Discount popusti_obj = new Discount(jsonobject_help.optInt("discount_id"),jsonobject_help.optString("discount_title"));
                    popusti_obj.setDiscount(jsonobject_help.optDouble("discount"));
                    popusti_obj.setDiscount_percentage(jsonobject_help.optDouble("discount_percentage"));
                    popusti_povratak.add(popusti_obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonobject.has("popusti_presjedanje")){
            // Parsed the same way, into the list the next button sends as "popusti_presjedanje".
            popusti_presjedanje = new ArrayList<Discount>();
            try {
                JSONArray popusti_array = jsonobject.getJSONArray("popusti_presjedanje");
                for (int j = 0; j < popusti_array.length(); j++) {
                    jsonobject_help = (JSONObject) popusti_array.get(j);
                    Discount popusti_obj = new Discount(jsonobject_help.optInt("discount_id"),jsonobject_help.optString("discount_title"));
                    popusti_obj.setDiscount(jsonobject_help.optDouble("discount"));
                    popusti_obj.setDiscount_percentage(jsonobject_help.optDouble("discount_percentage"));
                    popusti_presjedanje.add(popusti_obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // GET Datum putnog naloga
        if (jsonobject.has("datum_putnog_naloga")) {

            try {
                // Uses the same key-to-route mapping as the station fees, but stores the values as
                // strings.
                JSONArray fees_array = jsonobject.getJSONArray("datum_putnog_naloga");
                for (int j = 0; j < fees_array.length(); j++) {

                    jsonobject_help = (JSONObject) fees_array.get(j);
                    if (jsonobject_help.has("polazak")){
                        selected_route_obj.setDatumputnognaloga(jsonobject_help.optString("polazak"));}
                    if (jsonobject_help.has("povratak")){
                        selected_comeback_route_obj.setDatumputnognaloga(jsonobject_help.optString("povratak"));}
                    if (jsonobject_help.has("presjedanje")){
                        selected_route_obj.setStopover_datumputnognaloga(jsonobject_help.optString("presjedanje"));}

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        //close loading dialog on end
        if (progress.isShowing()) {
            // Closes the dialog once parsing is done; the earlier error return has already closed
            // it.
            progress.dismiss();
        }
    }

    // FOR PRICE END

    public static class BoardingPoint {

        /**
         * Time string copied onto the route when this point is chosen; empty for the prompt entry.
         */
        private String time;
        private String station_name;
        /**
         * 0 marks the prompt entry, which both spinner listeners treat as no choice.
         */
        private int station_id;

        public BoardingPoint(String time, String station_name, int station_id) {
            this.time = time;
            this.station_name = station_name;
            this.station_id = station_id;
        }

        /**
         * ArrayAdapter shows this text in the spinners, so the prompt entry shows its select
         * label.
         */
        public String toString() {
            return station_name;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getStation_name() {
            return station_name;
        }

        public void setStation_name(String station_name) {
            this.station_name = station_name;
        }

        public int getStation_id() {
            return station_id;
        }

        public void setStation_id(int station_id) {
            this.station_id = station_id;
        }
    }

    public static class Discount implements Serializable  {

        /**
         * A fixed version id, so serialized copies passed between screens match this class.
         */
        private static final long serialVersionUID = -1L;
        int discount_id;
        String discount_title;
        double discount, discount_percentage;

        public Discount() {
        }

        public Discount(int discount_id, String discount_title) {
            this.discount_id = discount_id;
            this.discount_title = discount_title;

        }

        /**
         * Returns the title as the text form of the object.
         */
        public String toString() {
            return discount_title;
        }

        public int getDiscount_id() { return discount_id; }

        public void setDiscount_id(int discount_id) { this.discount_id = discount_id;}

        public String getDiscount_title() {return discount_title; }

        public void setDiscount_title(String discount_title) {this.discount_title = discount_title;}

        public double getDiscount() {return discount; }

        public void setDiscount(double discount) {this.discount = discount;}

        public double getDiscount_percentage() {
            return discount_percentage;
        }

        public void setDiscount_percentage(double discount_percentage) {
            this.discount_percentage = discount_percentage;
        }
    }

    public static class DiscountInfo implements Serializable {

        private static final long serialVersionUID = -1L;
        int id;
        String  title, desc;
        double price, fees;

        public DiscountInfo() {
        }

        /**
         * Sets only id and title; price and fees stay 0 and desc stays null.
         */
        public DiscountInfo(int id, String title) {
            this.id = id;
            this.title = title;

        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getFees() {
            return fees;
        }

        public void setFees(double fees) {
            this.fees = fees;
        }


        /**
         * Sets fees, price, title and desc; id stays 0.
         */
        public DiscountInfo(double fees, double price, String title, String desc) {
            this.fees = fees;
            this.price = price;
            this.title = title;
            this.desc = desc;
        }

    }

    public static class SpecialDiscount implements Serializable {

        private static final long serialVersionUID = -1L;
        int id;
        int  broj_karti_za_gratis, prvih_n_karti;
        double    procenat ,nova_cijena;
        String vrijednost;

        public SpecialDiscount() {
        }

        /**
         * Sets every field except id, which stays 0 until setId is called.
         */
        public SpecialDiscount(int broj_karti_za_gratis, int prvih_n_karti, double procenat,String vrijednost,double nova_cijena) {

            this.broj_karti_za_gratis = broj_karti_za_gratis;
            this.prvih_n_karti = prvih_n_karti;
            this.procenat = procenat;
            this.vrijednost=vrijednost;
            this.nova_cijena=nova_cijena;

        }

        public double getNova_cijena() {
            return nova_cijena;
        }

        public void setNova_cijena(double nova_cijena) {
            this.nova_cijena = nova_cijena;
        }

        public double getProcenat() {
            return procenat;
        }

        public void setProcenat(double procenat) {
            this.procenat = procenat;
        }

        public String getVrijednost() {
            return vrijednost;
        }

        public void setVrijednost(String vrijednost) {
            this.vrijednost= vrijednost;
        }

        public int getBroj_karti_za_gratis() {
            return broj_karti_za_gratis;
        }

        public void setBroj_karti_za_gratis(int broj_karti_za_gratis) {
            this.broj_karti_za_gratis = broj_karti_za_gratis;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getPrvih_n_karti() {
            return prvih_n_karti;
        }

        public void setPrvih_n_karti(int prvih_n_karti) {
            this.prvih_n_karti = prvih_n_karti;
        }
    }


    //      show popup message
    private void showToastMessage(String s) {

        // show popup toast
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();

    }

    /**
     * Handles plus and minus. Both parse the shown count and step it by one within min_seats and
     * max_seats. A count already outside the range is set to the bound, and a count at the bound
     * stays. For example count 3 with max_seats 3 stays 3 on plus, while 5 becomes 3. Each setText
     * runs the passenger_num watcher, which updates the totals.
     */
    @Override
    public void onClick(View v) {

        count_input = Integer.parseInt(passenger_num.getText().toString().trim());

        switch (v.getId()) {

            case R.id.minus:
                if (count_input > min_seats) {
                    count_input--;
                    passenger_num.setText("" + count_input);
                } else if (count_input < min_seats) {
                    passenger_num.setText("" + min_seats);
                }
                break;
            case R.id.plus:

                if (count_input < max_seats) {
                    count_input++;
                    passenger_num.setText("" + count_input);
                } else if (count_input > max_seats) {
                    passenger_num.setText("" + max_seats);
                }
                break;

        }
    }

    /**
     * Writes 0.00 in the trip currency to the three price rows and the drawer total; the euro
     * total is left as it is.
     */
    private void setPricesToZero(){
        new_price.setText( "0.00"+ selected_route_obj.getTrip_currency());
        fees.setText("0.00"+selected_route_obj.getTrip_currency());
        total.setText("0.00"+selected_route_obj.getTrip_currency());
        total_price_amount.setText("0.00"+selected_route_obj.getTrip_currency());

    }

    /**
     * Assigned at the end of the normal path in onCreate, and null on the other two paths.
     */
    private SlidingLayer mSlidingLayer;

    /**
     * Called when a hardware key is pressed. Used to close the sliding layer
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open or previewing layer and consumes the key; otherwise back goes on to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (mSlidingLayer != null && (mSlidingLayer.isOpened() || mSlidingLayer.isInPreviewMode())) {
                    mSlidingLayer.closeLayer(true);
                    return true;
                }

                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Closes the loading dialog if it is still showing when the user leaves this screen.
        super.onBackPressed();
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

}
