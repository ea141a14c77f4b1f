/*
 * Collects buyer details and one form block per passenger for a chosen bus route, optionally with
 * a return or stopover leg, and books the tickets by posting JSON to a PHP endpoint. onCreate
 * reads the routes, stations and discount lists from the launching Intent, fills the price drawer
 * and builds each passenger block in code, adding discount spinners only for legs whose list is
 * non-empty. Spinner selections drive UpdateTotalPrice, which stores the total in the shared
 * application object. The next button validates the form, turns each passenger into
 * PassengerTicket JSON plus one common-data object, and getDataFromWebService posts them; a
 * successful reply opens InitPHPActivity.
 */
package me.busticket4;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Most views and data live in instance fields because the anonymous listeners built in onCreate
 * read and reassign them after onCreate returns. Several view fields are scratch references that
 * are overwritten as each passenger block is built or each listener runs, so outside that moment
 * they refer to whatever was touched last.
 */
public class FillPassengerDataActivity extends AppCompatActivity {

    /**
     * Built by getDataFromWebService from jsonArrayPassenger and common_data just before each
     * request; the client used for it is created once in onCreate's normal path and stays null on
     * the offline and restored paths.
     */
    RequestBody formBody;
    OkHttpClient client;
    Request request;
    private ProgressDialog progress;
    RelativeLayout content_view;              // Master container
    private TextView label_total_price_euro;
    TextView special_disc;
    TextView special_disc_s;
    TextView label_special_discount;
    TextView label_special_discount_s;
    /**
     * Controls whether the outbound and return spinner listeners recompute the total. onCreate
     * sets it to 1 when a block has only outbound discounts and to 0 when return or stopover
     * discounts also exist; the return and stopover listeners set it to 1 after each selection. So
     * with a return leg, the first return selection after onCreate only raises the flag, and later
     * selections on either leg recompute.
     */
    int flag = 0;
    /**
     * Reassigned for every passenger block, so after onCreate these hold the spinners created for
     * the last block. Per-block values are read by looking the spinner up inside its block;
     * UpdateTotalPrice only uses the outbound field's visibility, which is the same for all
     * blocks.
     */
    Spinner spinner_discount_polazak;
    Spinner spinner_discount_povratak;
    Spinner spinner_discount_presjedanje;
    Intent intent;
    /**
     * Set up in onCreate to print exactly two decimals with '.' as separator whatever the device
     * locale, e.g. 12.5 becomes "12.50"; used for the drawer total and the fee and price fields.
     */
    DecimalFormat decimalFormat;
    /**
     * Dotted IPv4 text of the Wi-Fi connection, taken once in onCreate and sent to the server as
     * the "ip" field of common_data.
     */
    String ip;
    String buyer_name;
    String buyer_email;
    String buyer_phone;
    /**
     * Filled by the next button with one JSON object per PassengerTicket and then read by
     * getDataFromWebService, so it is rebuilt before every request.
     */
    JSONArray jsonArrayPassenger;
    JSONObject jo;
    /**
     * Booking data shared by all tickets (stations, dates, routes, carriers and buyer fields),
     * built by the next button and posted as commonDataArray.
     */
    JSONObject common_data;
    JSONObject common_data_buyer;
    EditText first_name_f;
    EditText last_name_f;
    EditText et_buyer_name;
    EditText et_buyer_email;
    EditText et_buyer_phone;
    EditText ed;
    /**
     * Rebuilt on each press of the next button: per passenger, one outbound ticket, followed by a
     * return or stopover ticket when that leg has discounts.
     */
    ArrayList<PassengerTicket> passengerArray;
    /**
     * Discount choices per leg from the launching Intent; a missing extra becomes an empty list.
     * Whether each list is empty decides which spinner sections exist in every passenger block and
     * whether a second ticket is created per passenger.
     */
    List<PickSeatActivity.Discount> popusti_polazak;
    List<PickSeatActivity.Discount> popusti_povratak;
    List<PickSeatActivity.Discount> popusti_presjedanje;
    RelativeLayout.LayoutParams relativeLayoutParams;
    GradientDrawable gd;                            // used for dashed_line.xml config
    RelativeLayout relative_layout;
    RelativeLayout rl;
    TextView tv;
    EditText email;
    EditText phone;
    TextView passenger_number;
    View v;
    CheckBox terms;
    TextView comeback_date;
    TextView comeback;
    TextView departure_date;
    TextView departure_time;
    TextView arrival_time;
    TextView pickup_point;
    TextView dropoff_point;
    TextView date;
    TextView price;
    TextView price_return;
    TextView comeback_time;
    TextView fee;
    TextView fee_return;
    TextView label_comeback_date;
    TextView label_comeback_time;
    ScrollView scrollView;
    /**
     * Application object cast in onCreate and shared across screens. This activity reads dates,
     * the return and verification flags and the language from it, and writes the total price, the
     * amount to pay and the purchase id into it.
     */
    private GlobalnePromjenljive globalne_promjenljive;
    RelativeLayout ll;
    SearchResultsActivity.SearchResults selected_route_obj;
    /**
     * Return leg. When the Intent carries no return route this is a fresh SearchResults, so
     * getters can be called without null checks; code here treats a route id of 0 as no return
     * leg.
     */
    SearchResultsActivity.SearchResults selected_comeback_route_obj;
    SplashActivity.CitiesList leaving_from_obj;
    SplashActivity.CitiesList going_to_obj;
    private Button btn_next;
    //VARIJBALE IZ BOTTOM DRAWERA
    private TextView total_price_amount;
    private TextView total_price_amount_euro;
    boolean flag_first_time = true;
    /**
     * Last discount chosen in any spinner of any block; each listener overwrites it before
     * formatting the price it shows.
     */
    PickSeatActivity.Discount selected_discount;
    private String response;
    private String resultString;
    /**
     * Drawer holding the price summary; onKeyDown closes it on back instead of leaving the screen.
     */
    private SlidingLayer mSlidingLayer;

    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + "#doInsertTicketData";
    private static final String METHOD_NAME = "doInsertTicketData";
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String URL = GlobalnePromjenljive.ROOT_URL + "/user_data.php";
    /**
     * The only endpoint this activity calls: getDataFromWebService posts the form here, with the
     * query string naming the server operation.
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_user_data.php?name=doInsertTicketData";

    /**
     * Saves the search inputs and the static city and carrier lists so that a recreated instance
     * can hand them back to MainActivity; the passenger form itself is not saved, because onCreate
     * never rebuilds it from a saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("leaving_from_obj", leaving_from_obj);
        outState.putSerializable("going_to_obj", going_to_obj);
        outState.putString("departure_date", globalne_promjenljive.getDeparture_date());
        outState.putString("comeback_date", globalne_promjenljive.getComeback_date());
        outState.putString("povratna", globalne_promjenljive.getReturn_ticket());
        // The casts succeed only if the lists returned by SplashActivity are Serializable
        // implementations; otherwise saving throws ClassCastException.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_passenger_data);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // ProgressDialog when sending or geting data from DB via WebService
        progress = new ProgressDialog(FillPassengerDataActivity.this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        intent = getIntent();
        // The cast requires the app's Application class to be GlobalnePromjenljive; every later
        // read of dates, flags and totals goes through this object.
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();

        // Offline start: only the dialog is shown. No view is looked up and no listener is set,
        // and pressing OK closes this screen and opens MainActivity with the static lists as
        // extras.
        if (!globalne_promjenljive.isNetworkAvailable()) {

            new AlertDialog.Builder(FillPassengerDataActivity.this).setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            Intent mainIntent = new Intent(FillPassengerDataActivity.this, MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            finish();
                            startActivity(mainIntent);
                        }
                    }).show();

        } else {
            /*
                Dodaje underline text u termsi and conditions opciji
             */
            TextView terms_and_conditions = (TextView) findViewById(R.id.terms_and_conditions);
            // The underline span covers the whole label, from index 0 to its length, so the entire
            // terms text reads as a link.
            SpannableString content = new SpannableString(terms_and_conditions.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            terms_and_conditions.setText(content);
            terms_and_conditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(FillPassengerDataActivity.this, TermsAndConditionsActivity.class);
                    startActivity(intent);
                }
            });
            // Get the IP address
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            // Formatter.formatIpAddress turns the int from WifiInfo into dotted IPv4 text; only
            // the Wi-Fi interface is read, so the address of any other connection is not used.
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

            // A restored instance does not rebuild the passenger form. The static city and carrier
            // lists are put back first. MainActivity is then started with action "app_reset" and
            // the saved search values, and this screen finishes. None of the form fields used later
            // in this class are set on this path.
            if (savedInstanceState != null) {
                /* Restored instance (ex. after flipping the device): restart from MainActivity with the saved search data */
                intent = new Intent(FillPassengerDataActivity.this, MainActivity.class);
                SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
                intent.setAction("app_reset");
                intent.putExtra("departure_date", savedInstanceState.getString("departure_date"));
                intent.putExtra("povratna", savedInstanceState.getString("povratna"));
                intent.putExtra("comeback_date", savedInstanceState.getString("comeback_date"));
                intent.putExtra("leaving_from_obj", (SplashActivity.CitiesList) savedInstanceState.getSerializable("leaving_from_obj"));
                intent.putExtra("going_to_obj", (SplashActivity.CitiesList) savedInstanceState.getSerializable("going_to_obj"));
                startActivity(intent);
                finish();
            } else {
                // These three extras are required: the drawer setup below dereferences all of them
                // without null checks.
                selected_route_obj = (SearchResultsActivity.SearchResults) this.intent.getSerializableExtra("selected_route_obj");
                leaving_from_obj = (SplashActivity.CitiesList) this.intent.getSerializableExtra("leaving_from_obj");
                going_to_obj = (SplashActivity.CitiesList) this.intent.getSerializableExtra("going_to_obj");
                // create client for php resources
                client = new OkHttpClient();

                if (this.intent.hasExtra("selected_comeback_route_obj")) {
                    selected_comeback_route_obj = (SearchResultsActivity.SearchResults) this.intent.getSerializableExtra("selected_comeback_route_obj");
                    // If either leg requires passenger data ("DA"), the outbound route is marked
                    // "DA", because the name validation in the next button reads only
                    // selected_route_obj. E.g. outbound "NE" with return "DA" makes names required
                    // in every block.
                    if (selected_route_obj.getInfo_putnika_obavezan().equals("DA") || selected_comeback_route_obj.getInfo_putnika_obavezan().equals("DA")) {
                        selected_route_obj.setInfo_putnika_obavezan("DA");
                    }
                } else
                    selected_comeback_route_obj = new SearchResultsActivity.SearchResults();

                try {
                    // Extras are read again from the same Intent; an exception anywhere in this
                    // block is only printed, leaving any discount list not yet assigned as null.
                    Bundle bundleObject = getIntent().getExtras();

                    // A list key absent from the extras becomes an empty list, which later removes
                    // that leg's spinner section from every block.
                    if (bundleObject.containsKey("popusti_polazak")) {
                        popusti_polazak = (ArrayList<PickSeatActivity.Discount>) bundleObject.getSerializable("popusti_polazak");
                        for (int i = 0; i < popusti_polazak.size(); i++) {
                            PickSeatActivity.Discount discount = popusti_polazak.get(i);
                        }
                    } else popusti_polazak = new ArrayList<PickSeatActivity.Discount>();

                    if (bundleObject.containsKey("popusti_povratak")) {
                        popusti_povratak = (ArrayList<PickSeatActivity.Discount>) bundleObject.getSerializable("popusti_povratak");
                        for (int i = 0; i < popusti_povratak.size(); i++) {
                            PickSeatActivity.Discount discount = popusti_povratak.get(i);
                        }
                    } else popusti_povratak = new ArrayList<PickSeatActivity.Discount>();

                    if (bundleObject.containsKey("popusti_presjedanje")) {
                        popusti_presjedanje = (ArrayList<PickSeatActivity.Discount>) bundleObject.getSerializable("popusti_presjedanje");
                        for (int i = 0; i < popusti_presjedanje.size(); i++) {
                            PickSeatActivity.Discount discount = popusti_presjedanje.get(i);
                        }
                    } else popusti_presjedanje = new ArrayList<PickSeatActivity.Discount>();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scrollView = (ScrollView) findViewById(R.id.scrollView);
                btn_next = (Button) findViewById(R.id.btn_next);
                terms = (CheckBox) findViewById(R.id.terms);
                // The pattern "0.00" always prints two decimals, and the symbols force '.' as
                // decimal separator whatever the device locale, e.g. 12.5 is shown as "12.50".
                decimalFormat = new DecimalFormat("0.00");
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);
                mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
                RelativeLayout bottom_drawer = (RelativeLayout) findViewById(R.id.bottom_drawer);
                total_price_amount = (TextView) bottom_drawer.findViewById(R.id.total_price);
                total_price_amount_euro = (TextView) bottom_drawer.findViewById(R.id.total_price_euro);
                label_total_price_euro = (TextView) bottom_drawer.findViewById(R.id.label_total_price_euro);
                pickup_point = (TextView) bottom_drawer.findViewById(R.id.pickup_point);
                dropoff_point = (TextView) bottom_drawer.findViewById(R.id.dropoff_point);
                departure_date = (TextView) bottom_drawer.findViewById(R.id.departure_date);
                departure_time = (TextView) bottom_drawer.findViewById(R.id.departure_time);
                arrival_time = (TextView) bottom_drawer.findViewById(R.id.arrival_time);
                passenger_number = (TextView) bottom_drawer.findViewById(R.id.passenger_number);
                comeback = (TextView) bottom_drawer.findViewById(R.id.comeback);
                comeback_date = (TextView) bottom_drawer.findViewById(R.id.comeback_date);
                comeback_time = (TextView) bottom_drawer.findViewById(R.id.comeback_time);
                label_comeback_date = (TextView) bottom_drawer.findViewById(R.id.label_comeback_date);
                label_comeback_time = (TextView) bottom_drawer.findViewById(R.id.label_comeback_time);
                special_disc = (TextView) bottom_drawer.findViewById(R.id.special_discount);
                special_disc_s = (TextView) bottom_drawer.findViewById(R.id.special_discount_s);
                label_special_discount = (TextView) bottom_drawer.findViewById(R.id.label_special_discount);
                label_special_discount_s = (TextView) bottom_drawer.findViewById(R.id.label_special_discount_s);

                // Starting total before any discount is chosen: passenger count times trip price,
                // then the currency text. E.g. 3 passengers at 12.5 show "37.50" followed by the
                // currency; UpdateTotalPrice replaces this once a selection recomputes it.
                total_price_amount.setText(decimalFormat.format(selected_route_obj.getPassenger_number() * selected_route_obj.getTrip_price()) + selected_route_obj.getTrip_currency());
                pickup_point.setText(leaving_from_obj.getStation_name());
                dropoff_point.setText(going_to_obj.getStation_name());
                departure_date.setText(globalne_promjenljive.getDeparture_date());
                departure_time.setText(selected_route_obj.getDeparture_time());
                arrival_time.setText(selected_route_obj.getArrival_date() + "   " + selected_route_obj.getArrival_time());
                // A zero discount hides both the value and its label; otherwise Double.toString
                // gives e.g. "15.0" and a percent sign is appended, so the text reads "15.0%".
                special_disc.setText(selected_route_obj.getDiscount() == 0 ? "-" : (Double.toString(selected_route_obj.getDiscount()) + "%"));
                special_disc.setVisibility(selected_route_obj.getDiscount() == 0 ? View.GONE : View.VISIBLE);
                label_special_discount.setVisibility(selected_route_obj.getDiscount() == 0 ? View.GONE : View.VISIBLE);
                passenger_number.setText(selected_route_obj.getPassenger_number() + "");

                // The euro line appears only when getKurs is non-null and non-zero. It multiplies
                // the same starting total by that rate, e.g. 2 passengers × 20.0 × 0.51 gives
                // "20.40 €".
                if (selected_route_obj.getKurs() != null && selected_route_obj.getKurs() != 0) {
                    total_price_amount_euro.setVisibility(View.VISIBLE);
                    label_total_price_euro.setVisibility(View.VISIBLE);
                    total_price_amount_euro.setText(decimalFormat.format(selected_route_obj.getPassenger_number() * selected_route_obj.getTrip_price() * selected_route_obj.getKurs()) + " €");
                }

                // A null return_ticket throws NullPointerException here, since Java switches on a
                // String by calling its hashCode. "DA" labels a return ticket; "NE" labels a
                // stopover ticket when the stopover route id is non-zero and one way otherwise;
                // any other value is one way.
                switch (globalne_promjenljive.getReturn_ticket()) {
                    case "DA":
                        comeback.setText(getResources().getString(R.string.povratna));
                        break;
                    case "NE":
                        if (selected_route_obj.getStopover_route_id() != 0)
                            comeback.setText(getResources().getString(R.string.stopover_ticket));
                        else comeback.setText(getResources().getString(R.string.jedan_smjer));
                        break;
                    default:
                        comeback.setText(getResources().getString(R.string.jedan_smjer));
                        break;
                }

                // Lowercase "da" for verification overrides whatever label the switch set.
                if ("da".equals(globalne_promjenljive.getVerification()))
                    comeback.setText(getResources().getString(R.string.ovjera));


                // iznad je bottom SLIDE
                /*
                get values from primary passenger only(the one who is reserving the tickets, but don't have to be the one who uses tickets)
                 */
                RelativeLayout primary_passenger = (RelativeLayout) findViewById(R.id.primary_passenger);
                et_buyer_name = (EditText) primary_passenger.findViewById(R.id.name);
                et_buyer_email = (EditText) primary_passenger.findViewById(R.id.email);
                et_buyer_phone = (EditText) primary_passenger.findViewById(R.id.phone);

                // Keeps the keyboard hidden when the screen opens, even though the form starts
                // with editable fields.
                getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                /**
                 * U slucaju uspjesnog logovanja user-a, prikazati njegove podatke na ekranu.
                 */
                if (SplashActivity.user.isUser_logged_in()) {
                    et_buyer_name.setText(SplashActivity.user.getName());
                    et_buyer_email.setText(SplashActivity.user.getUser_email());
                    et_buyer_phone.setText(SplashActivity.user.getUser_phone());
                }


                // At most one branch fills the drawer's second row, in this priority: a stopover
                // station name shows the stopover station and waiting time; otherwise "NE" shows
                // dashes; otherwise "DA" with an empty comeback date shows valid-until; otherwise
                // "DA" with a date shows the return departure. When "DA" comes with a null
                // comeback date, no branch runs and the layout's defaults remain.
                if (selected_route_obj.getStopover_station_name() != null) {       //pretpostavlja se da je jedan smjer sa presjedanjem/stopover-om
                    label_comeback_date.setText(getResources().getString(R.string.stopover_station));
                    comeback_date.setText(selected_route_obj.getStopover_station_name());
                    label_comeback_time.setText(getResources().getString(R.string.waiting_time));
                    comeback_time.setText(selected_route_obj.getStopover_waiting_time());
                    special_disc_s.setText(selected_route_obj.getStopover_discount() == 0 ? "" : (Double.toString(selected_route_obj.getStopover_discount()) + "%"));
                    special_disc_s.setVisibility(selected_route_obj.getStopover_discount() == 0 ? View.GONE : View.VISIBLE);
                    label_special_discount_s.setVisibility(selected_route_obj.getStopover_discount() == 0 ? View.GONE : View.VISIBLE);
                } else if ("NE".equals(globalne_promjenljive.getReturn_ticket())) {
                    comeback_date.setText("-");
                    comeback_time.setText("-");
                    special_disc_s.setVisibility(View.GONE);
                    label_special_discount_s.setVisibility(View.GONE);
                } else if ("DA".equals(globalne_promjenljive.getReturn_ticket()) && globalne_promjenljive.getComeback_date() != null && globalne_promjenljive.getComeback_date().isEmpty()) {
                    label_comeback_date.setText(getResources().getString(R.string.label_valid_until));
                    comeback_date.setText(selected_route_obj.getValid_until());
                    comeback_time.setText("-");
                    special_disc_s.setVisibility(View.GONE);
                    label_special_discount_s.setVisibility(View.GONE);
                } else if (("DA".equals(globalne_promjenljive.getReturn_ticket())) && (globalne_promjenljive.getComeback_date() != null) && (!globalne_promjenljive.getComeback_date().isEmpty())) {
                    comeback_time.setText(selected_comeback_route_obj.getDeparture_time());
                    comeback_date.setText(globalne_promjenljive.getComeback_date());
                    special_disc_s.setText(selected_comeback_route_obj.getDiscount() == 0 ? "-" : (Double.toString(selected_comeback_route_obj.getDiscount()) + "%"));
                    special_disc_s.setVisibility(selected_comeback_route_obj.getDiscount() == 0 ? View.GONE : View.VISIBLE);
                    label_special_discount_s.setVisibility(selected_comeback_route_obj.getDiscount() == 0 ? View.GONE : View.VISIBLE);
                }

                LayoutInflater systemService = (LayoutInflater)
                        getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                // Parent of all passenger blocks; UpdateTotalPrice looks blocks up by their
                // numeric id inside it.
                content_view = (RelativeLayout) findViewById(R.id.fill_data);

                /*
                 * Parent Layout for every passenger
                 * its id is the passenger's ordinal number (1..passenger_number)
                 */
                for (int i = 1; i <= selected_route_obj.getPassenger_number(); i++) {
                    final int currentId = i;
                    RelativeLayout relativeLayout = new RelativeLayout(this);
                    relativeLayout.setId(currentId);

                    relativeLayoutParams = new
                            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    relativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shadow_102142));
                    // Blocks stack vertically: block 1 sits below the buyer section and each later
                    // block below the block whose id is one less, e.g. block 3 below block 2. The
                    // numeric ids 1..n are therefore needed both for layout and for the later
                    // lookups.
                    if (currentId == 1)
                        relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.primary_passenger);
                    else
                        relativeLayoutParams.addRule(RelativeLayout.BELOW, currentId - 1);
                    relativeLayout.setLayoutParams(relativeLayoutParams);
                    content_view.addView(relativeLayout);
                    rl = (RelativeLayout) findViewById(currentId);

                    tv = new TextView(this);
                    tv.setText(R.string.passenger_info);
                    RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv.setPadding(getResources().getDimensionPixelOffset(R.dimen.txt_top_padding),
                            getResources().getDimensionPixelOffset(R.dimen.txt_top_padding), 0,
                            getResources().getDimensionPixelOffset(R.dimen.txt_bottom_padding));

                    tv_param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    tv_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    // Every block gives its children the same resource ids (info_pass, view,
                    // first_name, last_name, rb_group, the spinners and the fee fields). That is
                    // unambiguous only because later code searches inside one block with its own
                    // findViewById, never from the activity.
                    tv.setId(R.id.info_pass);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tv.setBackgroundColor(getResources().getColor(R.color.starPartiallySelected));
                    tv.setLayoutParams(tv_param);
                    relativeLayout.addView(tv);

                    v = new View(this);
                    RelativeLayout.LayoutParams v_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    v_param.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                    v_param.addRule(RelativeLayout.BELOW, R.id.info_pass);
                    v.setBackgroundColor(getResources().getColor(R.color.starPartiallySelected));
                    v_param.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0);
                    v.setId(R.id.view);
                    v.setLayoutParams(v_param);
                    relativeLayout.addView(v);

                    tv = new TextView(this);
                    tv.setText(R.string.label_first_name);
                    RelativeLayout.LayoutParams tv_param1 = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param1.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);

                    tv_param1.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                    // RelativeLayout resolves rules by sibling id at layout time, so this label
                    // can align to the first-name field before that field is added.
                    tv_param1.addRule(RelativeLayout.ALIGN_BASELINE, R.id.first_name);
                    tv_param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    tv_param1.addRule(RelativeLayout.BELOW, R.id.view);
                    tv.setId(R.id.label_first_name);
                    tv.setLayoutParams(tv_param1);
                    relativeLayout.addView(tv);

                    ed = new EditText(this);
                    RelativeLayout.LayoutParams ed_param = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    ed.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    ed.setEms(getResources().getDimensionPixelSize(R.dimen.ems_10));
                    ed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    ed_param.addRule(RelativeLayout.BELOW, R.id.view);

                    // For a logged-in user the first block gets the text before the first space of
                    // the stored name: for "X Y Z" the first name is "X"; a name with no space is
                    // used whole. Later blocks start empty.
                    if (currentId == 1 && SplashActivity.user.isUser_logged_in()) {
                        Integer indexOfSpace = SplashActivity.user.getName().indexOf(" ");
                        if (indexOfSpace.equals(-1))
                            ed.setText(SplashActivity.user.getName());
                        else
                            ed.setText(SplashActivity.user.getName().substring(0, indexOfSpace));
                    }
                    ed_param.addRule(RelativeLayout.RIGHT_OF, R.id.label_first_name);
                    ed_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    ed.setId(R.id.first_name);
                    ed.setLayoutParams(ed_param);
                    relativeLayout.addView(ed);

                    tv = new TextView(this);
                    tv.setText(R.string.label_last_name);
                    RelativeLayout.LayoutParams tv_param2 = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param2.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);
                    tv_param2.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                    tv_param2.addRule(RelativeLayout.ALIGN_BASELINE, R.id.last_name);
                    tv_param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    tv.setId(R.id.label_last_name);
                    tv.setLayoutParams(tv_param2);
                    relativeLayout.addView(tv);

                    ed = new EditText(this);

                    /*
                     specifies the positions that a view should be positioned relative to another view in the parent layout or in the same layout
                     */
                    RelativeLayout.LayoutParams ed_param1 = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    ed_param1.addRule(RelativeLayout.BELOW, R.id.first_name);
                    ed_param1.addRule(RelativeLayout.RIGHT_OF, R.id.label_last_name);
                    ed_param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    ed.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    //Set the default number of character spaces this TextView should be wide.
                    ed.setEms(getResources().getDimensionPixelSize(R.dimen.ems_10));
                    ed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    /*
                        Za prvog putnika, automatski prikazati podatke user-a
                     */
                    if (currentId == 1 && SplashActivity.user.isUser_logged_in()) {
                        // Complement of the first-name split: for "X Y Z" the last name is "Y Z";
                        // a name with no space leaves this field empty.
                        Integer indexOfSpace = SplashActivity.user.getName().indexOf(" ");
                        if (indexOfSpace.equals(-1))
                            ed.setText("");
                        else
                            ed.setText(SplashActivity.user.getName().substring(indexOfSpace + 1));
                    }

                    ed.setId(R.id.last_name);
                    ed.setLayoutParams(ed_param1);
                    relativeLayout.addView(ed);

                    /*
                     * GENDER Section
                     * This is the TextView where we will display gender
                     */
                    tv = new TextView(this);
                    tv.setText(R.string.label_gender);
                    RelativeLayout.LayoutParams tv_param3 = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tv_param3.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);
                    tv_param3.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 20, 0, 0);
                    tv_param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    tv_param3.addRule(RelativeLayout.ALIGN_TOP, R.id.rb_group);
                    tv.setLayoutParams(tv_param3);
                    relativeLayout.addView(tv);

                    //Radio-group je u kojoj ce se nalaziti 3 radio button-a[mr, ms, mrs] i ona se dinamicno doda na odredjeni relativeLayout
                    RadioGroup rg = new RadioGroup(getApplicationContext()); //create the RadioGroup
                    // Same id in every block; the next button reads each block's checked button
                    // from the group with this id.
                    rg.setId(R.id.rb_group);
                    rg.setOrientation(RadioGroup.HORIZONTAL);
                    RelativeLayout.LayoutParams rb_param = new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rb_param.addRule(RelativeLayout.BELOW, R.id.last_name);

                    rb_param.addRule(RelativeLayout.ALIGN_LEFT, R.id.last_name);
                    rg.setLayoutParams(rb_param);

                    //Prvi radiobutton je MR kao default odabran
                    RadioButton rb_mr = new RadioButton(getApplicationContext());
                    rb_mr.setText("Mr");
                    rb_mr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    LinearLayout.LayoutParams rb_param_mr = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    rb_mr.setLayoutParams(rb_param_mr);
                    rb_mr.setTextColor(Color.BLACK);
                    // Mr starts checked, so the group normally reports one of the three ids; the
                    // gender switch in the next button still maps an unchecked group to 1.
                    rb_mr.setChecked(true);
                    rb_mr.setId(R.id.gender_mr);
                    rg.addView(rb_mr);

                    RadioButton rb_ms = new RadioButton(getApplicationContext());
                    rb_ms.setText("Ms");
                    rb_ms.setChecked(false);
                    rb_ms.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    rb_ms.setTextColor(Color.BLACK);
                    rb_ms.setId(R.id.gender_ms);
                    LinearLayout.LayoutParams rb_param_ms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    rb_ms.setLayoutParams(rb_param_ms);
                    rg.addView(rb_ms);


                    RadioButton rb_mrs = new RadioButton(getApplicationContext());
                    rb_mrs.setText("Mrs");
                    rb_mrs.setChecked(false);
                    rb_mrs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    rb_mrs.setTextColor(Color.BLACK);
                    rb_mrs.setId(R.id.gender_mrs);
                    LinearLayout.LayoutParams rb_param_mrs = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    rb_mrs.setLayoutParams(rb_param_mrs);
                    rg.addView(rb_mrs);

                    //here adding rb_group to currentId(current parent layout) using addView method
                    relativeLayout.addView(rg);


                    // POPUSTI
                    if (!popusti_polazak.isEmpty() || !popusti_povratak.isEmpty() || !popusti_presjedanje.isEmpty()) {
                        spinner_discount_polazak = new Spinner(FillPassengerDataActivity.this);
                        spinner_discount_polazak.setId(R.id.discount_polazak);      //set the id of spinner
                        spinner_discount_povratak = new Spinner(FillPassengerDataActivity.this);
                        spinner_discount_povratak.setId(R.id.discount_povratak);
                        spinner_discount_presjedanje = new Spinner(FillPassengerDataActivity.this);
                        spinner_discount_presjedanje.setId(R.id.discount_presjedanje);
                        gd = (GradientDrawable) getResources().getDrawable(R.drawable.dashed_line);
                        if (!popusti_polazak.isEmpty()) {
                            RelativeLayout.LayoutParams sp_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // With outbound discounts only, the spinner goes straight under the
                            // gender row and flag becomes 1, so each outbound selection recomputes
                            // the total at once. With another leg present, a divider and a route
                            // caption are inserted first and flag is cleared.
                            if (popusti_povratak.isEmpty() && popusti_presjedanje.isEmpty()) {
                                sp_param.addRule(RelativeLayout.BELOW, R.id.rb_group);
                                flag = 1;
                            } else {
                                flag = 0;
                                v = new View(this);
                                RelativeLayout.LayoutParams v_param1 = new RelativeLayout.LayoutParams
                                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                v_param1.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                                v_param1.addRule(RelativeLayout.BELOW, R.id.rb_group);
                                v_param1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                v_param1.setMargins(0, 20, 0, 10);
                                v.setId(R.id.label_view1);
                                v.setBackgroundColor(Color.GRAY);
                                v.setLayoutParams(v_param1);
                                relativeLayout.addView(v);

                                tv = new TextView(this);
                                tv.setId(R.id.label_car1);
                                RelativeLayout.LayoutParams tv_param4 = new RelativeLayout.LayoutParams
                                        (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                tv_param4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                tv_param4.addRule(RelativeLayout.BELOW, R.id.label_view1);

                                // The outbound caption ends at the stopover station when stopover
                                // discounts exist, giving e.g. "A - S / carrier", and otherwise at
                                // the destination, e.g. "A - B / carrier".
                                if (!popusti_presjedanje.isEmpty())
                                    tv.setText(leaving_from_obj.getStation_name() + " - " + selected_route_obj.getStopover_station_name() + " / " + selected_route_obj.getTrip_carrier());
                                else
                                    tv.setText(leaving_from_obj.getStation_name() + " - " + going_to_obj.getStation_name() + " / " + selected_route_obj.getTrip_carrier());
                                sp_param.addRule(RelativeLayout.BELOW, R.id.label_car1);
                                tv.setLayoutParams(tv_param4);
                                relativeLayout.addView(tv);
                            }
                            sp_param.addRule(RelativeLayout.RIGHT_OF, R.id.label_discount);
                            sp_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            sp_param.addRule(RelativeLayout.ALIGN_LEFT, R.id.last_name);
                            spinner_discount_polazak.setLayoutParams(sp_param);

                            //fill the spinner with discounts
                            ArrayAdapter<PickSeatActivity.Discount> spinnerArrayAdapter =
                                    new ArrayAdapter<>(FillPassengerDataActivity.this, android.R.layout.simple_spinner_dropdown_item, popusti_polazak);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_discount_polazak.setAdapter(spinnerArrayAdapter);
                            relativeLayout.addView(spinner_discount_polazak);

                            tv = new TextView(this);
                            tv.setText(R.string.label_discount);

                            RelativeLayout.LayoutParams tv_param4 = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param4.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);

                            tv_param4.addRule(RelativeLayout.ALIGN_BASELINE, R.id.discount_polazak);
                            tv_param4.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                            tv_param4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            tv.setId(R.id.label_discount_polazak);
                            tv.setLayoutParams(tv_param4);
                            relativeLayout.addView(tv);

                            // In verification mode ("da") the outbound spinner and its label are
                            // hidden; the visibility checks below then take the path without a
                            // listener.
                            if ("da".equals(globalne_promjenljive.getVerification())) {
                                spinner_discount_polazak.setVisibility(View.GONE);
                                tv.setVisibility(View.GONE);
                            }

                            tv = new TextView(this);
                            tv.setText(R.string.label_fee);
                            RelativeLayout.LayoutParams tv_param5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param5.addRule(RelativeLayout.BELOW, R.id.discount_polazak);
                            tv_param5.addRule(RelativeLayout.ALIGN_LEFT, R.id.discount_polazak);
                            tv_param5.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.text_view_width), 0);
                            tv.setId(R.id.label_fee);
                            tv.setLayoutParams(tv_param5);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText(R.string.label_dis_price);
                            RelativeLayout.LayoutParams tv_param6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param6.addRule(RelativeLayout.ALIGN_BASELINE, R.id.label_fee);
                            tv_param6.addRule(RelativeLayout.RIGHT_OF, R.id.label_fee);
                            tv.setId(R.id.label_dis_price);
                            tv.setLayoutParams(tv_param6);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            // Fee shown before any selection, already formatted, e.g. 1.5 as
                            // "1.50"; the listener later rewrites it with the currency appended.
                            tv.setText("" + decimalFormat.format(selected_route_obj.getStation_fee_one_direction()));
                            RelativeLayout.LayoutParams tv_param7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv_param7.addRule(RelativeLayout.BELOW, R.id.label_fee);
                            tv_param7.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_fee);
                            tv.setId(R.id.fee);
                            tv.setLayoutParams(tv_param7);
                            relativeLayout.addView(tv);

                            // With the spinner hidden, the route's basic price is set to 0.0 on
                            // the shared route object, so the price field shows "0.00" and only
                            // the station fee counts toward the total.
                            if (spinner_discount_polazak.getVisibility() == View.GONE)
                                selected_route_obj.setBasic_price(0.0);
                            tv = new TextView(this);
                            tv.setText("" + decimalFormat.format(selected_route_obj.getBasic_price()));
                            RelativeLayout.LayoutParams tv_param8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv_param8.addRule(RelativeLayout.ALIGN_BASELINE, R.id.fee);
                            tv_param8.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_dis_price);
                            tv.setId(R.id.dis_price);
                            tv.setLayoutParams(tv_param8);
                            relativeLayout.addView(tv);

                            // Focusable in touch mode so that focus moving onto the spinner opens
                            // its dropdown through performClick.
                            if (spinner_discount_polazak.getVisibility() != View.GONE) {
                                spinner_discount_polazak.setFocusableInTouchMode(true);
                                spinner_discount_polazak.setFocusable(true);
                                spinner_discount_polazak.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus) {
                                        if (hasFocus) {
                                            spinner_discount_polazak.performClick();
                                        }
                                    }
                                });

                                spinner_discount_polazak.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The selected item view's parent is the spinner and the
                                        // spinner's parent is the passenger block, so the fee and
                                        // price views changed here belong to the same block as the
                                        // spinner.
                                        rl = (RelativeLayout) view.getParent().getParent();
                                        fee = (TextView) rl.findViewById(R.id.fee);
                                        price = (TextView) rl.findViewById(R.id.dis_price);

                                        selected_discount = (PickSeatActivity.Discount) parent.getAdapter().getItem(position);

                                        fee.setText(decimalFormat.format(selected_route_obj.getStation_fee_one_direction()) + selected_route_obj.getTrip_currency());
                                        // Shows the amount returned by getDiscount as this leg's
                                        // price, e.g. 10.0 becomes "10.00" plus the currency;
                                        // UpdateTotalPrice adds the same amount to the total.
                                        price.setText(decimalFormat.format(selected_discount.getDiscount()) + selected_route_obj.getTrip_currency());
                                        // Recomputes only while flag is 1. Spinner also reports
                                        // its initial selection after layout, so this listener
                                        // runs once per block without user action.
                                        if (flag == 1) {
                                            UpdateTotalPrice();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                            } else UpdateTotalPrice();
                        }

                        /* POVRATAK*/
                        if (!popusti_povratak.isEmpty()) {
                            // Return section, built when return discounts exist: divider, reversed
                            // caption, spinner, then fee and discounted-price fields with _return
                            // ids that the return listener looks up.
                            RelativeLayout.LayoutParams sp_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            v = new View(this);
                            RelativeLayout.LayoutParams v_param1 = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            v_param1.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                            v_param1.addRule(RelativeLayout.BELOW, R.id.fee);
                            v_param1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            v_param1.setMargins(0, 20, 0, 10);
                            v.setId(R.id.label_view2);
                            v.setBackgroundColor(Color.GRAY);
                            v.setLayoutParams(v_param1);
                            relativeLayout.addView(v);

                            tv = new TextView(this);
                            tv.setId(R.id.label_car2);
                            RelativeLayout.LayoutParams tv_param4 = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            tv_param4.addRule(RelativeLayout.BELOW, R.id.label_view2);
                            // The return caption swaps the stations and names the return carrier,
                            // e.g. "B - A / carrier".
                            tv.setText(going_to_obj.getStation_name() + " - " + leaving_from_obj.getStation_name() + " / " + selected_comeback_route_obj.getTrip_carrier());
                            tv.setLayoutParams(tv_param4);
                            relativeLayout.addView(tv);

                            sp_param.addRule(RelativeLayout.BELOW, R.id.label_car2);
                            sp_param.addRule(RelativeLayout.RIGHT_OF, R.id.label_discount_povratak);
                            sp_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            sp_param.addRule(RelativeLayout.ALIGN_LEFT, R.id.last_name);
                            spinner_discount_povratak.setLayoutParams(sp_param);

                            //fill the spinner with discounts
                            ArrayAdapter<PickSeatActivity.Discount> spinnerArrayAdapter =
                                    new ArrayAdapter<>(FillPassengerDataActivity.this, android.R.layout.simple_spinner_dropdown_item, popusti_povratak);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_discount_povratak.setAdapter(spinnerArrayAdapter);
                            relativeLayout.addView(spinner_discount_povratak);

                            spinner_discount_povratak.setFocusable(true);
                            spinner_discount_povratak.setFocusableInTouchMode(true);

                            spinner_discount_povratak.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        spinner_discount_povratak.performClick();
                                    }
                                }
                            });
                            // Updates this block's return fee and price fields. The total is
                            // recomputed only when flag was already 1, and the flag is set
                            // afterwards, so the first return selection after onCreate cleared it
                            // recomputes nothing and every later selection on the outbound or
                            // return spinner does.
                            spinner_discount_povratak.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    rl = (RelativeLayout) view.getParent().getParent();
                                    fee = (TextView) rl.findViewById(R.id.fee_return);
                                    price = (TextView) rl.findViewById(R.id.dis_price_return);

                                    selected_discount = (PickSeatActivity.Discount) parent.getAdapter().getItem(position);

                                    fee.setText(decimalFormat.format(selected_comeback_route_obj.getStation_fee_one_direction()) + selected_comeback_route_obj.getTrip_currency());
                                    price.setText(decimalFormat.format(selected_discount.getDiscount()) + selected_comeback_route_obj.getTrip_currency());
                                    if (flag == 1)
                                        UpdateTotalPrice();
                                    flag = 1;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            tv = new TextView(this);
                            tv.setText(R.string.label_discount);
                            RelativeLayout.LayoutParams tv_param5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param5.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);
                            tv_param5.addRule(RelativeLayout.ALIGN_BASELINE, R.id.discount_povratak);
                            tv_param5.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                            tv_param5.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            tv.setId(R.id.label_discount_povratak);
                            tv.setLayoutParams(tv_param5);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText(R.string.label_fee);
                            RelativeLayout.LayoutParams tv_param6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param6.addRule(RelativeLayout.BELOW, R.id.discount_povratak);
                            tv_param6.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_fee);
                            tv.setId(R.id.label_fee_return);
                            tv.setLayoutParams(tv_param6);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText(R.string.label_dis_price);
                            RelativeLayout.LayoutParams tv_param7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param7.addRule(RelativeLayout.ALIGN_BASELINE, R.id.label_fee_return);
                            tv_param7.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_dis_price);
                            tv.setId(R.id.label_dis_price_return);
                            tv.setLayoutParams(tv_param7);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            // Until the first selection this shows the raw double text, e.g.
                            // "1.5"; the listener then replaces it with the formatted "1.50" plus
                            // currency.
                            tv.setText("" + selected_comeback_route_obj.getStation_fee_one_direction());
                            RelativeLayout.LayoutParams tv_param8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param8.addRule(RelativeLayout.BELOW, R.id.label_fee_return);
                            tv_param8.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_fee_return);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv.setId(R.id.fee_return);
                            tv.setLayoutParams(tv_param8);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText("" + selected_comeback_route_obj.getBasic_price());
                            RelativeLayout.LayoutParams tv_param9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param9.addRule(RelativeLayout.ALIGN_BASELINE, R.id.fee_return);
                            tv_param9.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_dis_price_return);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv.setId(R.id.dis_price_return);
                            tv.setLayoutParams(tv_param9);
                            relativeLayout.addView(tv);
                        }


                        /* PRESJEDANJE*/
                        if (!popusti_presjedanje.isEmpty()) {
                            // Stopover section for the leg from the stopover station to the
                            // destination. It uses the same child ids as the return section
                            // (label_view2, label_car2, fee_return, dis_price_return and the
                            // povratak label id), so its listener writes into fee_return and
                            // dis_price_return.
                            RelativeLayout.LayoutParams sp_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            v = new View(this);
                            RelativeLayout.LayoutParams v_param1 = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            v_param1.height = getResources().getDimensionPixelSize(R.dimen.one_dp);
                            v_param1.addRule(RelativeLayout.BELOW, R.id.fee);
                            v_param1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            v_param1.setMargins(0, 20, 0, 10);
                            v.setId(R.id.label_view2);
                            v.setBackgroundColor(Color.GRAY);
                            v.setLayoutParams(v_param1);
                            relativeLayout.addView(v);

                            tv = new TextView(this);
                            tv.setId(R.id.label_car2);
                            RelativeLayout.LayoutParams tv_param4 = new RelativeLayout.LayoutParams
                                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            tv_param4.addRule(RelativeLayout.BELOW, R.id.label_view2);
                            // Caption from the stopover station to the destination with the
                            // stopover carrier, e.g. "S - B / carrier".
                            tv.setText(selected_route_obj.getStopover_station_name() + " - " + going_to_obj.getStation_name() + " / " + selected_route_obj.getStopover_trip_carrier());
                            tv.setLayoutParams(tv_param4);
                            relativeLayout.addView(tv);

                            sp_param.addRule(RelativeLayout.BELOW, R.id.label_car2);
                            sp_param.addRule(RelativeLayout.RIGHT_OF, R.id.label_discount_povratak);
                            sp_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            sp_param.addRule(RelativeLayout.ALIGN_LEFT, R.id.last_name);
                            spinner_discount_presjedanje.setLayoutParams(sp_param);

                            //fill the spinner with discounts
                            ArrayAdapter<PickSeatActivity.Discount> spinnerArrayAdapter =
                                    new ArrayAdapter<>(FillPassengerDataActivity.this, android.R.layout.simple_spinner_dropdown_item, popusti_presjedanje);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_discount_presjedanje.setAdapter(spinnerArrayAdapter);
                            relativeLayout.addView(spinner_discount_presjedanje);

                            spinner_discount_presjedanje.setFocusableInTouchMode(true);
                            spinner_discount_presjedanje.setFocusable(true);
                            spinner_discount_presjedanje.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        spinner_discount_presjedanje.performClick();
                                    }
                                }
                            });
                            // Unlike the outbound and return listeners, this recomputes the total
                            // on every selection, including the first one after layout, and then
                            // sets flag so outbound selections also recompute.
                            spinner_discount_presjedanje.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    rl = (RelativeLayout) view.getParent().getParent();
                                    fee = (TextView) rl.findViewById(R.id.fee_return);
                                    price = (TextView) rl.findViewById(R.id.dis_price_return);

                                    selected_discount = (PickSeatActivity.Discount) parent.getAdapter().getItem(position);

                                    fee.setText(decimalFormat.format(selected_route_obj.getStopover_station_fee_one_direction()) + selected_route_obj.getTrip_currency());
                                    price.setText(decimalFormat.format(selected_discount.getDiscount()) + selected_route_obj.getTrip_currency());
                                    UpdateTotalPrice();
                                    if (flag == 1) {
                                        UpdateTotalPrice();
                                    }
                                    flag = 1;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            tv = new TextView(this);
                            tv.setText(R.string.label_discount);
                            RelativeLayout.LayoutParams tv_param5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param5.width = getResources().getDimensionPixelSize(R.dimen.text_view_width);
                            tv_param5.addRule(RelativeLayout.ALIGN_BASELINE, R.id.discount_presjedanje);
                            tv_param5.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                            tv_param5.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            tv.setId(R.id.label_discount_povratak);
                            tv.setLayoutParams(tv_param5);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText(R.string.label_fee);
                            RelativeLayout.LayoutParams tv_param6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param6.addRule(RelativeLayout.BELOW, R.id.discount_presjedanje);
                            tv_param6.addRule(RelativeLayout.ALIGN_LEFT, R.id.discount_presjedanje);
                            tv.setId(R.id.label_fee_return);
                            tv.setLayoutParams(tv_param6);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            tv.setText(R.string.label_dis_price);
                            RelativeLayout.LayoutParams tv_param7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param7.addRule(RelativeLayout.ALIGN_BASELINE, R.id.label_fee_return);
                            tv_param7.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_dis_price);
                            tv.setId(R.id.label_dis_price_return);
                            tv.setLayoutParams(tv_param7);
                            relativeLayout.addView(tv);


                            //ovo je kada je samo jedan smjer tj presjedanje, i onda je razlika stopover_fee-a itd
                            tv = new TextView(this);
                            // Stopover station fee as raw double text, e.g. "2.0", until the
                            // listener formats it.
                            tv.setText("" + selected_route_obj.getStopover_station_fee_one_direction());
                            RelativeLayout.LayoutParams tv_param8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param8.addRule(RelativeLayout.BELOW, R.id.label_fee_return);
                            tv_param8.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_fee_return);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv_param8.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
                            tv.setId(R.id.fee_return);
                            tv.setLayoutParams(tv_param8);
                            relativeLayout.addView(tv);

                            tv = new TextView(this);
                            // Empty until the first stopover selection writes the chosen
                            // discount's amount.
                            tv.setText("");
                            RelativeLayout.LayoutParams tv_param9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tv_param9.addRule(RelativeLayout.ALIGN_BASELINE, R.id.fee_return);
                            tv_param9.addRule(RelativeLayout.ALIGN_LEFT, R.id.label_dis_price_return);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv.setId(R.id.dis_price_return);
                            tv.setLayoutParams(tv_param9);
                            relativeLayout.addView(tv);
                        }
                    }
                }

                // Booking submit; nothing is sent when offline. Validation marks errors with
                // setError and requestFocus but keeps going, so every passenger block is read and
                // checked on the same press; only when no error was found are common_data and
                // jsonArrayPassenger built and the request started.
                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (globalne_promjenljive.isNetworkAvailable()) {

                            String last_name;
                            String first_name = null;
                            Spinner spinner;
                            PickSeatActivity.Discount pop;
                            FillPassengerDataActivity.PassengerTicket passenger;
                            int discount_id;
                            int gender;

                            ///////////validation////////////
                            boolean error = false;

                            // Buyer checks run as one chain, so only the first failure is marked:
                            // terms, empty name, empty email, then email format. The phone is not
                            // checked. A badly formed email reuses the field-required message.
                            if (!terms.isChecked()) {
                                terms.setError(getResources().getString(R.string.field_required));
                                terms.requestFocus();
                                error = true;
                            } else if (et_buyer_name.getText().toString().equals("")) {
                                et_buyer_name.setError(getResources().getString(R.string.field_required));
                                et_buyer_name.requestFocus();
                                error = true;
                            } else if (et_buyer_email.getText().toString().equals("")) {
                                et_buyer_email.setError(getResources().getString(R.string.field_required));
                                et_buyer_email.requestFocus();
                                error = true;
                            } else if (!isEmailValid(et_buyer_email.getText().toString())) {
                                et_buyer_email.setError(getResources().getString(R.string.field_required));
                                et_buyer_email.requestFocus();
                                error = true;
                            }

                            passengerArray = new ArrayList<FillPassengerDataActivity.PassengerTicket>();
                            for (int i = 1; i <= selected_route_obj.getPassenger_number(); i++) {
                                // Block i is looked up by its numeric id; names are trimmed, so a
                                // name of only spaces counts as empty.
                                relative_layout = (RelativeLayout) findViewById(i);
                                first_name_f = (EditText) relative_layout.findViewById(R.id.first_name);
                                first_name = first_name_f.getText().toString().trim();
                                last_name_f = (EditText) relative_layout.findViewById(R.id.last_name);
                                last_name = last_name_f.getText().toString().trim();
                                //To check which radio button inside the radioGroup is selected using its id
                                RadioGroup radioGroup = (RadioGroup) relative_layout.findViewById(R.id.rb_group);
                                int selected_rb_id = radioGroup.getCheckedRadioButtonId();
                                spinner = (Spinner) relative_layout.findViewById(R.id.discount_polazak);
                                // The ticket's discount id comes from this block's outbound spinner,
                                // or is 0 when the route has no outbound discounts and the block no
                                // such spinner. The return and stopover ids are read separately below.
                                pop = spinner == null ? new PickSeatActivity.Discount() : (PickSeatActivity.Discount) spinner.getSelectedItem();
                                discount_id = pop.getDiscount_id();

                                //Gender se sprema u bazu kao broj: [1-mr, 2-ms, 3-mrs]
                                switch (selected_rb_id) {
                                    case R.id.gender_mr:
                                        gender = 1;
                                        break;
                                    case R.id.gender_ms:
                                        gender = 2;
                                        break;
                                    case R.id.gender_mrs:
                                        gender = 3;
                                        break;
                                    // An unchecked group returns -1 from getCheckedRadioButtonId
                                    // and lands here, stored as 1 like Mr.
                                    default:
                                        gender = 1;
                                        break;
                                }

                                // Names are required only when info_putnika_obavezan is exactly
                                // "DA", since matches needs the whole string to match. A block
                                // missing a required name adds no tickets, and the error flag
                                // stops submission; if several blocks fail, focus ends on the last
                                // one checked.
                                if (first_name.equals("") && selected_route_obj.getInfo_putnika_obavezan().matches("DA")) {
                                    first_name_f.setError(getResources().getString(R.string.field_required));
                                    first_name_f.requestFocus();
                                    error = true;
                                } else if (last_name.equals("") && selected_route_obj.getInfo_putnika_obavezan().matches("DA")) {
                                    last_name_f.setError(getResources().getString(R.string.field_required));
                                    last_name_f.requestFocus();
                                    error = true;
                                } else {

                                    // Outbound ticket for this passenger, carrying the outbound
                                    // discount id (0 without a spinner), route id, direction and
                                    // datumputnognaloga.
                                    passenger = new FillPassengerDataActivity.PassengerTicket(first_name, last_name, gender, discount_id, selected_route_obj.getRoute_id(), selected_route_obj.getDepart_arriv(), selected_route_obj.getDatumputnognaloga());
                                    passengerArray.add(passenger);

                                    // At most one extra ticket per passenger: return if the return
                                    // route id is non-zero and return discounts exist, else
                                    // stopover if the stopover route id is non-zero and stopover
                                    // discounts exist. E.g. 2 passengers with return discounts
                                    // give 4 entries in order: P1 out, P1 return, P2 out, P2
                                    // return. Without discounts for that leg, no second ticket is
                                    // made.
                                    if (selected_comeback_route_obj.getRoute_id() != 0 && !popusti_povratak.isEmpty()) {   //ubrojavanje popusta kod povratka
                                        spinner = (Spinner) relative_layout.findViewById(R.id.discount_povratak);
                                        // The return spinner exists in every block whenever return
                                        // discounts do, which this branch's condition guarantees.
                                        pop = (PickSeatActivity.Discount) spinner.getSelectedItem();
                                        discount_id = pop.getDiscount_id();
                                        passenger = new FillPassengerDataActivity.PassengerTicket(first_name, last_name, gender, discount_id, selected_comeback_route_obj.getRoute_id(), selected_comeback_route_obj.getDepart_arriv(), selected_comeback_route_obj.getDatumputnognaloga());
                                        passengerArray.add(passenger);
                                    } else if (selected_route_obj.getStopover_route_id() != 0 && !popusti_presjedanje.isEmpty()) {   //ubrojavanje popusta kod presjedanja
                                        spinner = (Spinner) relative_layout.findViewById(R.id.discount_presjedanje);
                                        pop = (PickSeatActivity.Discount) spinner.getSelectedItem();
                                        discount_id = pop.getDiscount_id();
                                        passenger = new FillPassengerDataActivity.PassengerTicket(first_name, last_name, gender, discount_id, selected_route_obj.getStopover_route_id(), selected_route_obj.getStopover_depart_arriv(), selected_route_obj.getStopover_datumputnognaloga());
                                        passengerArray.add(passenger);
                                    }
                                }
                            }

                            // Runs only when every check passed. A JSONException from put is
                            // printed and the object keeps the keys added before it.
                            if (!error) {
                                common_data = new JSONObject();
                                common_data_buyer = new JSONObject();
                                try {
                                    common_data.put("ip", ip);
                                    common_data.put("leaving_from", leaving_from_obj.getStation_id());
                                    common_data.put("going_to", going_to_obj.getStation_id());
                                    // total_amount is the value UpdateTotalPrice last stored in
                                    // the application object; if no recompute ran on this screen
                                    // it is whatever that object already held.
                                    common_data.put("total_amount", globalne_promjenljive.getTotal_trip_price());
                                    common_data.put("return_ticket", globalne_promjenljive.getReturn_ticket());
                                    common_data.put("departure_date", globalne_promjenljive.getDeparture_date());
                                    common_data.put("departure_time", selected_route_obj.getDeparture_time());
                                    common_data.put("lang", globalne_promjenljive.getLang());
                                    common_data.put("buyer_name", et_buyer_name.getText().toString());
                                    common_data.put("buyer_email", et_buyer_email.getText().toString());
                                    common_data.put("buyer_phone", et_buyer_phone.getText().toString());
                                    // For a one-way trip these come from the placeholder return
                                    // route. org.json's put removes the key when the value is
                                    // null, so null getters leave their keys out of the posted
                                    // object instead of sending null.
                                    common_data.put("comeback_departure_date", globalne_promjenljive.getComeback_date());
                                    common_data.put("comeback_departure_time", selected_comeback_route_obj.getDeparture_time());
                                    common_data.put("stopover_departure_date", selected_route_obj.getStopover_departure_date());
                                    common_data.put("stopover_departure_time", selected_route_obj.getStopover_departure_time());
                                    common_data.put("trip_currency_id", selected_route_obj.getTrip_currency_id());
                                    common_data.put("route_id", selected_route_obj.getRoute_id());
                                    common_data.put("comeback_route_id", selected_comeback_route_obj.getRoute_id());
                                    common_data.put("stopover_route_id", selected_route_obj.getStopover_route_id());
                                    common_data.put("stopover_station_id", selected_route_obj.getStopover_station_id());
                                    common_data.put("carrier_id", selected_route_obj.getTrip_carrier_id());
                                    common_data.put("comeback_carrier_id", selected_comeback_route_obj.getTrip_carrier_id());
                                    common_data.put("user_id", SplashActivity.user.getUser_id());
                                    common_data.put("route_direction", selected_route_obj.getDepart_arriv());
                                    common_data.put("comeback_route_direction", selected_comeback_route_obj.getDepart_arriv());
                                    common_data.put("stopover_route_direction", selected_route_obj.getStopover_depart_arriv());
                                    common_data.put("datumputnognaloga_povratak", selected_comeback_route_obj.getDatumputnognaloga());
                                    common_data.put("rezervacija_povratka", globalne_promjenljive.getVerification());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Tickets keep passengerArray's order, passenger by passenger.
                                jsonArrayPassenger = new JSONArray();
                                for (int i = 0; i < passengerArray.size(); i++) {
                                    jsonArrayPassenger.put(passengerArray.get(i).getJSONObject());
                                }
                                Log.d("appxxx", String.valueOf(jsonArrayPassenger));
                                Log.d("appxxx", String.valueOf(common_data));
                                // Uses the jsonArrayPassenger and common_data just built; the
                                // result arrives asynchronously.
                                getDataFromWebService();
                            }

                        } else {
                            // Offline submit only shows a dialog whose OK does nothing, leaving
                            // the form as filled.
                            new AlertDialog.Builder(FillPassengerDataActivity.this).setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Recomputes the total from the selections in every passenger block. The result goes both to
     * the drawer and to globalne_promjenljive, where the submit handler reads it as total_amount.
     * Each passenger adds the outbound discount price plus the outbound station fee, or only the
     * fee when the outbound spinner is hidden or the block has none. The return or stopover leg
     * adds its discount price and fee when that leg has discounts. E.g. 2 passengers, outbound
     * price 10.00, return price 9.00 and a fee of 1.50 each way: 2 × (11.50 + 10.50) = 44.00.
     */
    private void UpdateTotalPrice() {
        double new_price = 0;
        for (int i = 1; i <= selected_route_obj.getPassenger_number(); i++) {
            // The field's visibility, set for the last block built, stands for every block, since
            // the outbound spinner is hidden only in verification mode; then every passenger adds
            // just the fee.
            if (spinner_discount_polazak.getVisibility() == View.GONE)
                new_price += selected_route_obj.getStation_fee_one_direction();
            else {
                // Block i is found by its numeric id inside content_view, and its spinners are
                // looked up inside that block.
                rl = (RelativeLayout) content_view.findViewById(i);
                Spinner spinner = (Spinner) rl.findViewById(R.id.discount_polazak);
                // A block without an outbound spinner adds the amount of a fresh Discount object
                // plus the fee.
                PickSeatActivity.Discount pop = spinner == null ? new PickSeatActivity.Discount() : (PickSeatActivity.Discount) spinner.getSelectedItem();
                new_price = new_price + pop.getDiscount() + selected_route_obj.getStation_fee_one_direction();
            }

            // Same precedence as the next button, so the total matches the tickets created: the
            // return leg first, the stopover leg only when there is no return leg with discounts.
            if (selected_comeback_route_obj.getRoute_id() != 0 && !popusti_povratak.isEmpty()) {
                Spinner spinner = (Spinner) rl.findViewById(R.id.discount_povratak);
                PickSeatActivity.Discount pop = (PickSeatActivity.Discount) spinner.getSelectedItem();
                new_price = new_price + pop.getDiscount() + selected_comeback_route_obj.getStation_fee_one_direction();
            } else if (selected_route_obj.getStopover_route_id() != 0 && !popusti_presjedanje.isEmpty()) {   //ubrojavanje popusta kod presjedanja
                Spinner spinner = (Spinner) rl.findViewById(R.id.discount_presjedanje);
                PickSeatActivity.Discount pop = (PickSeatActivity.Discount) spinner.getSelectedItem();
                new_price = new_price + pop.getDiscount() + selected_route_obj.getStopover_station_fee_one_direction();
            }
        }
        // Replaces the starting total set in onCreate, e.g. 44.0 shows as "44.00" plus the
        // currency.
        total_price_amount.setText(decimalFormat.format(new_price) + selected_route_obj.getTrip_currency());
        // Stored for the next button, which sends it as total_amount.
        globalne_promjenljive.setTotal_trip_price(new_price);
    }

    /**
     * Za onaj ->Strelicu gore lijevo.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like back. onBackPressed does not pass through onKeyDown, so
        // the arrow leaves the screen even while the drawer is open.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showToastMessage(String msg) {
        Toast.makeText(FillPassengerDataActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    boolean isEmailValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Za back button, ako je otvoren prikaz sa cijenama, ako user pritisne back zatvori taj dio ekrana.
     * Inace back dugme ima standardno ponasanje.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the key, so the first back press only closes the open or
                // previewing drawer and a second one leaves the screen.
                if (mSlidingLayer != null && (mSlidingLayer.isOpened() || mSlidingLayer.isInPreviewMode())) {
                    mSlidingLayer.closeLayer(true);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * get data from user, store it on JSONArray (via WebService) to BOOK a Ticket
     */
    private void getDataFromWebService() {
        // The dialog shown here is dismissed on every outcome: in the failure and non-success
        // callbacks and at the end of displayResultsFromWebService.
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();

        // Both JSON payloads go as form-encoded text fields; String.valueOf would give "null" for
        // a payload never built, which the next button avoids by building both before calling
        // this.
        formBody = new FormEncodingBuilder()
                .add("passengerArray", String.valueOf(jsonArrayPassenger))
                .add("commonDataArray", String.valueOf(common_data))
                .build();

        Request request = new Request.Builder()
                .url(rest_url).post(formBody)
                .build();

        // enqueue runs the request on OkHttp's background thread and calls back there, so every
        // view or dialog change is posted with runOnUiThread.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastMessage(getResources().getString(R.string.error_try_again));
                        if (progress.isShowing())
                            progress.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // A non-2xx status closes the body without reading it and shows a generic retry
                // toast.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastMessage(getResources().getString(R.string.error_try_again));
                            Log.d("appx", response.toString());
                            if (progress.isShowing())
                                progress.dismiss();
                        }
                    });
                } else {
                    // The body is read on the background thread, since string() blocks on the
                    // network, and only the resulting text is handed to the UI thread.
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

    private void displayResultsFromWebService(String responseData) {
        JSONObject jsonobject = null;
        try {
            // Malformed JSON leaves jsonobject null, which leads to the generic error toast below.
            jsonobject = new JSONObject(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optBoolean is false when "success" is missing or not true (or the string "true"), so any
        // other reply counts as failure.
        if (jsonobject != null && jsonobject.optBoolean("success")) {
            /**
             * Postavi ukupno za placanje iz PHP-a u glob.promjenljive objekat
             */
            globalne_promjenljive.setUkupno_za_placanje(jsonobject.optDouble("ukupno_za_placanje"));
            // optDouble yields NaN and optInt 0 when the server omits a field; both values are
            // stored as given.
            globalne_promjenljive.setKupovina_id(jsonobject.optInt("kupovina_id"));

            // This screen is not finished, so going back from InitPHPActivity returns to the
            // filled form.
            intent = new Intent(this, InitPHPActivity.class);
            startActivity(intent);
        } else if (jsonobject != null && jsonobject.has("message"))          // get proper message from PHP side
            showToastMessage(jsonobject.optString("message"));
        else
            showToastMessage(getResources().getString(R.string.error_try_again));

        if (progress.isShowing())
            progress.dismiss();

    }

    /**
     * One ticket line for one passenger on one route leg; a passenger with a return or stopover
     * leg gets two instances.
     */
    public static class PassengerTicket implements Serializable {
        /**
         * Fixed so that serialized instances keep the same class id across builds.
         */
        private static final long serialVersionUID = 42L;
        private String first_name;
        private String last_name;
        private String gender;
        private String discount;
        private int gender_id;
        private int discount_id;
        private double trip_price;
        private double station_fee;
        private int route_id;
        private String route_direction;
        private String datumputnognaloga;

        /**
         * Sets names, gender and discount by id and label only; route fields, prices and fee keep
         * their defaults (0, 0.0 or null).
         */
        public PassengerTicket(String first_name, String last_name, int gender_id, String gender, int discount_id, String discount) {
            this.first_name = first_name;
            this.last_name = last_name;
            this.gender_id = gender_id;
            this.gender = gender;
            this.discount_id = discount_id;
            this.discount = discount;
        }

        /**
         * Constructor used by the next button: the leg is identified by route id, direction and
         * datumputnognaloga, while gender and discount are ids only; the label strings, trip price
         * and station fee stay unset.
         */
        public PassengerTicket(String first_name, String last_name, int gender_id, int discount_id, int route_id, String route_direction, String datumputnognaloga) {
            this.first_name = first_name;
            this.last_name = last_name;
            this.gender_id = gender_id;
            this.discount_id = discount_id;
            this.route_id = route_id;
            this.route_direction = route_direction;
            this.datumputnognaloga = datumputnognaloga;
        }

        /**
         * Serializes only the seven fields the server receives; gender, discount, trip_price and
         * station_fee are never sent. A null route_direction or datumputnognaloga drops that key,
         * since put removes keys whose value is null.
         */
        public JSONObject getJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("first_name", first_name);
                obj.put("last_name", last_name);
                obj.put("gender_id", gender_id);
                obj.put("discount_id", discount_id);
                obj.put("route_id", route_id);
                obj.put("route_direction", route_direction);
                obj.put("datumputnognaloga", datumputnognaloga);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }

        public String getDatumputnognaloga() {
            return datumputnognaloga;
        }

        public void setDatumputnognaloga(String datumputnognaloga) {
            this.datumputnognaloga = datumputnognaloga;
        }

        public String getRoute_direction() {
            return route_direction;
        }

        public void setRoute_direction(String route_direction) {
            this.route_direction = route_direction;
        }

        public int getRoute_id() {
            return route_id;
        }

        public void setRoute_id(int route_id) {
            this.route_id = route_id;
        }

        public double getStation_fee() {
            return station_fee;
        }

        public void setStation_fee(double station_fee) {
            this.station_fee = station_fee;
        }

        public double getTrip_price() {
            return trip_price;
        }

        public void setTrip_price(double trip_price) {
            this.trip_price = trip_price;
        }

        public String getFirst_name() {
            return first_name;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        public int getGender_id() {
            return gender_id;
        }

        public void setGender_id(int gender_id) {
            this.gender_id = gender_id;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public int getDiscount_id() {
            return discount_id;
        }

        public void setDiscount_id(int discount_id) {
            this.discount_id = discount_id;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }
    }
}
