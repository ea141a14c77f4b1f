/*
 * Collects a departure date, an origin and destination city and a carrier, checks them, and opens
 * VerificationResActivity with the chosen city and carrier objects. The city and carrier lists
 * come from SplashActivity's static getters and back the dropdowns of three autocomplete fields.
 * Each dropdown selection copies the picked item into a field object, and the swap and search
 * handlers accept a city only while its field text still equals the "name (state)" string built
 * from that object. On recreation from saved state it puts the saved city list back into
 * SplashActivity and starts MainActivity with action "self_reset". When launched with action
 * "app_reset" it refills the form from intent extras.
 */
package me.busticket4.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.busticket4.GlobalnePromjenljive;
import me.busticket4.MainActivity;
import me.busticket4.NetworkChangeReceiver;
import me.busticket4.R;
import me.busticket4.SplashActivity;
import me.busticket4.SplashActivity.CarriersList;
import me.busticket4.SplashActivity.CitiesList;

public class TicketVerificationActivity extends AppCompatActivity {
    Toolbar toolbar;
    private GlobalnePromjenljive globalne_promjenljive;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mActivityTitle;
    private ArrayAdapter<CitiesList> citiesAdapter;
    private ArrayAdapter<CarriersList> carriersAdapter;
    private String response;
    private ProgressDialog progress;
    private ArrayAdapter<String> mAdapter;
    private List<SplashActivity.CitiesList> cities;
    private CitiesList citiesList;
    private List<SplashActivity.CarriersList> carriers;
    private CarriersList carrier_obj;
    /**
     * Shared by the date field, the click handler that parses it and onDateSet that writes it, so
     * text typed elsewhere must follow the dd.MM.yyyy pattern to be parsed.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Taken once when the activity instance is built; the click handler below may replace or reset
     * it. Calendar.MONTH is zero-based, so January is 0 in month.
     */
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    FrameLayout container;
    private String currdate = datumFormat.format(calendar.getTime());
    private EditText datumPolaska;
    private TextView exchange;
    ImageView master;
    ImageView visa;
    ImageView maestro;
    Intent intent;
    private Button search_btn;
    private AutoCompleteTextView auto_going_to;
    private AutoCompleteTextView auto_leaving_from;
    private AutoCompleteTextView auto_carrier;
    private CitiesList temp_obj;
    private SplashActivity.CitiesList leaving_from_obj;
    private SplashActivity.CitiesList going_to_obj;
    private DatePickerDialog.OnDateSetListener from_dateListener;
    private Calendar selectedDate;
    NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();

    /**
     * Stores the city list that onCreate puts back into SplashActivity on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
    }

    /**
     * Wires the form in a fixed order: views are looked up, state is restored, the lists are read,
     * and only then are the adapters and listeners attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_verification);
        // The cast only works if the application class is GlobalnePromjenljive; otherwise it
        // throws ClassCastException here.
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_ticket_verification));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        intent = getIntent();
        cities = SplashActivity.getList();
        // Blank objects start out in place of the cities and carrier, so the handlers have
        // non-null objects to compare against before any dropdown pick is made.
        leaving_from_obj = new CitiesList();
        going_to_obj = new CitiesList();
        carrier_obj = new CarriersList();
        auto_going_to = (AutoCompleteTextView) findViewById(R.id.auto_going_to);
        auto_leaving_from = (AutoCompleteTextView) findViewById(R.id.auto_leaving_from);
        auto_carrier = (AutoCompleteTextView) findViewById(R.id.auto_carrier);
        datumPolaska = (EditText) findViewById(R.id.datum_polaska);
        // A non-null bundle means the system recreated the activity. The saved list is handed back
        // to SplashActivity before MainActivity is started with "self_reset".
        if (savedInstanceState != null) {
            intent = new Intent(this, MainActivity.class);
            intent.setAction("self_reset");
            // Unchecked cast of what onSaveInstanceState stored under "cities"; it is null if that
            // key is missing.
            SplashActivity.setList((List<CitiesList>) savedInstanceState.getSerializable("cities"));
            startActivity(intent);
        }else
        if ("app_reset".equals(getIntent().getAction())) {
            // These extras may be absent, so the objects can become null here. That is why there
            // are null checks below and in the swap and search handlers.
            datumPolaska.setText(getIntent().getStringExtra("departure_date"));
            leaving_from_obj = (CitiesList) getIntent().getSerializableExtra("leaving_from_obj");
            going_to_obj = (CitiesList) getIntent().getSerializableExtra("going_to_obj");
            carrier_obj = (CarriersList) getIntent().getSerializableExtra("carrier_obj");
            if (leaving_from_obj != null) {
                auto_leaving_from.setText(leaving_from_obj.getCity_name() + " (" + leaving_from_obj.getState_name() + ")");
            }
            if (going_to_obj != null) {
                auto_going_to.setText(going_to_obj.getCity_name() + " (" + going_to_obj.getState_name() + ")");
            }
            if (carrier_obj != null) {
                auto_carrier.setText(carrier_obj.getName());
            }
            getIntent().removeExtra("cities_restart");
        }
        // Read again after the restore above, so the adapters are built on the list that setList
        // may just have replaced.
        cities = SplashActivity.getList();
        carriers = SplashActivity.getCarriersList();
        datumPolaska.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for empty text. Then the picker opens on today;
                // otherwise it opens on the typed date.
                if (datumPolaska.getText().toString().matches("")) {
                    calendar = Calendar.getInstance();
                } else {
                    String dt = datumPolaska.getText().toString();  // get data selected by user
                    try {
                        // If the text does not parse, the calendar keeps its earlier value and the
                        // picker opens on that date.
                        calendar.setTime(datumFormat.parse(dt));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                // from_dateListener is assigned just below. A click can only come after onCreate
                // returns, so by then the listener is set.
                new DatePickerDialog(v.getContext(), from_dateListener, year, month, day).show();
            }
        });
        from_dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedDate = Calendar.getInstance();
                Date current_date = selectedDate.getTime();
                month = monthOfYear;
                day = dayOfMonth;
                // set changes only the date fields and keeps the time of day from getInstance. So
                // picking today gives a time equal to or after current_date, and the test below
                // lets it pass.
                selectedDate.set(year, month, day);
                // Dates before now are replaced by today. Picking yesterday makes current_date
                // after selectedDate, so today's date is shown instead.
                if (!current_date.after(selectedDate.getTime())) {
                    datumPolaska.setText(datumFormat.format(selectedDate.getTime()));
                } else {
                    datumPolaska.setText(datumFormat.format(current_date.getTime()));
                }
            }
        };
        progress = new ProgressDialog(this);
        // Both city fields share this one adapter over the same list, so they offer the same
        // choices.
        citiesAdapter = new ArrayAdapter<CitiesList>(this, android.R.layout.simple_dropdown_item_1line, cities);
        carriersAdapter = new ArrayAdapter<CarriersList>(this, android.R.layout.simple_dropdown_item_1line, carriers);
        auto_going_to.setAdapter(citiesAdapter);
        auto_leaving_from.setAdapter(citiesAdapter);
        auto_carrier.setAdapter(carriersAdapter);
        auto_going_to.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Position indexes the adapter's current filtered items, so the item is
                        // read from the adapter and not from cities.
                        CitiesList going_to_selected = (CitiesList) parent.getAdapter().getItem(position);
                        // The copy is built by the constructor in the order city_id, city_name,
                        // state_name, state_id.
                        going_to_obj = new CitiesList(going_to_selected.city_id, going_to_selected.city_name,
                                going_to_selected.state_name, going_to_selected.state_id);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The destination is the last city field, so picking it closes the soft
                        // keyboard.
                        imm.hideSoftInputFromWindow(auto_going_to.getWindowToken(), 0);
                    }
                }
        );
        auto_leaving_from.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        CitiesList leaving_from_selected = (CitiesList) parent.getAdapter().getItem(position);
                        leaving_from_obj = new CitiesList(leaving_from_selected.city_id, leaving_from_selected.city_name,
                                leaving_from_selected.state_name, leaving_from_selected.state_id);
                        // After the origin is picked, focus moves straight to the destination
                        // field with a visible cursor.
                        auto_leaving_from.clearFocus();
                        auto_going_to.requestFocus();
                        auto_going_to.setCursorVisible(true);
                    }
                }
        );
        exchange = (TextView) findViewById(R.id.exchange);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swap runs only when both texts are non-blank, both objects have a city name,
                // and each trimmed text equals its object's "name (state)" form. For example, a
                // field showing "X (Y)" matches only an object with city name X and state Y, so a
                // field edited after selection blocks the swap.
                if (!auto_leaving_from.getText().toString().trim().equals("") && leaving_from_obj != null && leaving_from_obj.getCity_name() != null &&
                        !auto_going_to.getText().toString().trim().equals("") && going_to_obj != null && going_to_obj.getCity_name() != null &&
                        auto_leaving_from.getText().toString().trim().equals(leaving_from_obj.city_name + " (" + leaving_from_obj.getState_name() + ")") &&
                        auto_going_to.getText().toString().trim().equals(going_to_obj.city_name + " (" + going_to_obj.getState_name() + ")")) {
                    Animation rotation = AnimationUtils.loadAnimation(v.getContext(), R.anim.image_rotate);
                    // Both fields lose focusability while their text is replaced. Focus and
                    // touch-mode focus are given back after the new text is set.
                    auto_going_to.setFocusable(false);
                    auto_leaving_from.setFocusable(false);
                    exchange.startAnimation(rotation);
                    // temp_obj holds the origin so the two objects can trade places. The texts are
                    // then rebuilt from the swapped objects.
                    temp_obj = leaving_from_obj;
                    leaving_from_obj = going_to_obj;
                    going_to_obj = temp_obj;
                    auto_leaving_from.setText(leaving_from_obj.getCity_name() + " (" + leaving_from_obj.getState_name() + ")");
                    auto_going_to.setText(going_to_obj.getCity_name() + " (" + going_to_obj.getState_name() + ")");
                    auto_going_to.setFocusable(true);
                    auto_leaving_from.setFocusable(true);
                    auto_going_to.setFocusableInTouchMode(true);
                    auto_leaving_from.setFocusableInTouchMode(true);
                }
            }
        });
        auto_leaving_from.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                }
                // Returning false leaves the key or IME action to the default handling.
                return false;
            }
        });
        auto_going_to.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action on the destination runs the same checks as tapping
                // search. search_btn is assigned below, before any key event can arrive.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    search_btn.performClick();
                }
                return false;
            }
        });
        search_btn = (Button) findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: date, origin, destination, carrier. Only the first
                // failing field gets the error and the focus.
                if (datumPolaska.getText().toString().matches("")) {
                    datumPolaska.setError(getResources().getString(R.string.field_required));
                    datumPolaska.requestFocus();
                } else if (auto_leaving_from.getText().toString().trim().equals("") ||
                        leaving_from_obj == null || !auto_leaving_from.getText().toString().trim().equals(leaving_from_obj.city_name + " (" + leaving_from_obj.getState_name() + ")")) {
                    auto_leaving_from.setError(getResources().getString(R.string.field_required));
                    auto_leaving_from.requestFocus();
                } else if (auto_going_to.getText().toString().trim().equals("") ||
                        going_to_obj == null || !auto_going_to.getText().toString().trim().equals(going_to_obj.city_name + " (" + going_to_obj.getState_name() + ")")) {
                    auto_going_to.setError(getResources().getString(R.string.field_required));
                    auto_going_to.requestFocus();
                } else if (auto_carrier.getText().toString().trim().equals("") ||
                        carrier_obj == null) {
                    auto_carrier.setError(getResources().getString(R.string.field_required));
                    auto_carrier.requestFocus();
                } else {
                    // The date is stored before the network check, so it is kept even when the
                    // offline dialog is shown.
                    globalne_promjenljive.setDeparture_date(datumPolaska.getText().toString());
                    if (globalne_promjenljive.isNetworkAvailable()) {
                        intent = new Intent(TicketVerificationActivity.this, VerificationResActivity.class);
                        // These three extras are the keys the "app_reset" branch above reads back
                        // with getSerializableExtra.
                        intent.putExtra("leaving_from_obj", leaving_from_obj);
                        intent.putExtra("going_to_obj", going_to_obj);
                        intent.putExtra("carrier_obj", carrier_obj);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.internet_error))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // The button only needs to close the dialog, which AlertDialog
                                    // buttons do by default.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        auto_carrier.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        CarriersList carrier_selected = (CarriersList) parent.getAdapter().getItem(position);
                        // A copy built from the picked item's id and name replaces the previous
                        // carrier object.
                        carrier_obj = new CarriersList(carrier_selected.id, carrier_selected.name);
                        auto_carrier.clearFocus();
                        // Focus moves to the date field with its cursor hidden, since the date is
                        // set through the picker opened by a tap.
                        datumPolaska.requestFocus();
                        datumPolaska.setCursorVisible(false);
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // The verification value "ne" is stored in GlobalnePromjenljive before the default back
        // handling closes the screen.
        globalne_promjenljive.setVerification("ne");
        super.onBackPressed();
    }

}
