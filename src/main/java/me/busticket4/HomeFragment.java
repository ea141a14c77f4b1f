/*
 * Drives a ticket search screen: the user picks a departure and a destination city from
 * autocomplete lists, a departure date and, for a return trip, a return date, then starts a search
 * or opens ticket verification. City and carrier lists come from static storage in SplashActivity.
 * The chosen city objects go to SearchResultsActivity as intent extras, while dates, the return
 * flag and the verification flag are written to the application object GlobalnePromjenljive. All
 * views and listeners are wired in onActivityCreated and looked up through the activity, and the
 * date fields' click and date-set listeners share one calendar and the year, month and day fields.
 * On recreation the lists saved by onSaveInstanceState are put back and MainActivity is restarted,
 * while an "app_reset" intent instead refills the form from its extras.
 */
package me.busticket4;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.busticket4.activities.TicketVerificationActivity;

public class HomeFragment extends Fragment {

    private AutoCompleteTextView auto_going_to;
    private AutoCompleteTextView auto_leaving_from;

    private  Button search_btn;
    private  Button verification_btn;
    FrameLayout container;
    Intent intent;
    RadioButton single;
    RadioButton returning;
    RadioGroup radioGroup;
    Switch onOffSwitch;

    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ArrayAdapter<String> mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mActivityTitle;

    private ProgressDialog progress;

    /**
     * Read from SplashActivity's static storage; cities backs the single autocomplete adapter used
     * by both city fields.
     */
    private List<SplashActivity.CitiesList> cities;
    private List<SplashActivity.CarriersList> carriers;
    Toolbar toolbar;

    private GlobalnePromjenljive globalne_promjenljive;

    private EditText datumPolaska;
    private EditText datumPovratka;
    private TextInputLayout datumPovratkaLabel;
    /**
     * Every date text is written and parsed with this pattern: two-digit day, two-digit month and
     * four-digit year separated by dots. A text in another shape makes the parses in the listeners
     * throw ParseException, which is only printed.
     */
    DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
    private DatePickerDialog.OnDateSetListener from_dateListener;
    private DatePickerDialog.OnDateSetListener to_dateListener;
    /**
     * Shared by both date fields' click listeners: each resets or re-parses it before opening a
     * dialog, so its value reflects the field last tapped.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * year, month and day are taken from calendar when the fragment object is built and are
     * overwritten by each click listener; the date-set listeners also overwrite month and day.
     * Calendar.MONTH is zero-based, as DatePickerDialog expects.
     */
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    private Calendar selectedDate;
    ArrayAdapter<String> adapter_going_to;
    ArrayAdapter<String> adapter_leaving_from;

    private String selected_departure_date;
    private String selected_comeback_date;

    private String going_to_selected_city_name;
    private String leaving_from_selected_city_name;
    private int going_to_selected_city_id;
    private int leaving_from_selected_city_id;
    private int going_to_selected_state_id;
    private int leaving_from_selected_state_id;
    private String going_to_selected_state_name;
    private String leaving_from_selected_state_name;

    /**
     * Cities chosen from the dropdowns; the search button and the swap compare the field texts
     * against these objects, and search sends them to the results screen.
     */
    private SplashActivity.CitiesList leaving_from_obj;
    private SplashActivity.CitiesList going_to_obj;

    private SplashActivity.CitiesList citiesList;
    private TextView exchange;
    private SplashActivity.CitiesList temp_obj;

    private String return_ticket = "NE";

    private String response;

    NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();

    ImageView visa;
    ImageView maestro;
    ImageView master;

    private ArrayAdapter<SplashActivity.CitiesList> citiesAdapter;

    /**
     * Today's date text, fixed when this fragment object is constructed; the search button uses it
     * when the departure field is empty.
     */
    private String currdate = datumFormat.format(calendar.getTime());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the views are looked up later in
        // onActivityCreated through the activity.
        return inflater.inflate(R.layout.activity_home_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast needs the list objects held by SplashActivity to implement Serializable,
        // otherwise ClassCastException is thrown here. These entries are read back in
        // onActivityCreated when savedInstanceState is not null.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());



    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though the autocomplete
        // fields can take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        intent = getActivity().getIntent();

        datumPolaska = (EditText)getActivity().findViewById(R.id.datum_polaska);
        datumPovratka = (EditText)getActivity().findViewById(R.id.datum_povratka);
        datumPovratkaLabel = (TextInputLayout)getActivity().findViewById(R.id.datum_povratka_label);
        // The return date stays hidden until the returning radio button is checked or an
        // "app_reset" intent asks for a return trip.
        datumPovratkaLabel.setVisibility(View.GONE);

        globalne_promjenljive = (GlobalnePromjenljive)getActivity().getApplicationContext();

        toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);

        toolbar.setTitle(getResources().getString(R.string.app_name));

        search_btn = (Button)getActivity().findViewById(R.id.search_btn);

        verification_btn = (Button)getActivity().findViewById(R.id.verification_btn);

        radioGroup = (RadioGroup)getActivity().findViewById(R.id.single_return);

        single = (RadioButton)getActivity().findViewById(R.id.single);
        returning = (RadioButton)getActivity().findViewById(R.id.returning);

        // Each creation starts as a single ticket in the application object; only the "app_reset"
        // branch or the radio listener set it to "DA".
        globalne_promjenljive.setReturn_ticket("NE");

        // These reads happen before any restore from savedInstanceState, so the lists are read
        // again after that branch.
        cities = SplashActivity.getList();
        carriers = SplashActivity.getCarriersList();

        // Start as objects from the no-argument constructor; the "app_reset" branch may replace
        // them with null when the intent lacks those extras.
        leaving_from_obj = new SplashActivity.CitiesList();
        going_to_obj  = new SplashActivity.CitiesList();


        auto_going_to = (AutoCompleteTextView)getActivity().findViewById(R.id.auto_going_to);
        auto_leaving_from = (AutoCompleteTextView)getActivity().findViewById(R.id.auto_leaving_from);

        if (savedInstanceState != null) {


            // A recreated fragment starts a fresh MainActivity with action "self_reset" instead of
            // restoring its own form. The lists are put back into SplashActivity before that, and
            // setup below still runs for this instance.
            intent = new Intent(getContext(), MainActivity.class);

            intent.setAction("self_reset");

            SplashActivity.setList((List<SplashActivity.CitiesList>) savedInstanceState.getSerializable("cities"));

            SplashActivity.setCarriersList((List<SplashActivity.CarriersList>) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);

        }else {
            // Refills the form from the activity intent's extras: departure date text, both city
            // objects and, when requested, the return date.
            if ("app_reset".equals(getActivity().getIntent().getAction())) {

                datumPolaska.setText(getActivity().getIntent().getStringExtra("departure_date"));
                leaving_from_obj = (SplashActivity.CitiesList) getActivity().getIntent().getSerializableExtra("leaving_from_obj");
                going_to_obj = (SplashActivity.CitiesList) getActivity().getIntent().getSerializableExtra("going_to_obj");

                if (leaving_from_obj != null) {
                    // The field text is the city name, a space, then the state name in
                    // parentheses, the same shape the search and swap checks compare against; city
                    // A in state B gives "A (B)".
                    auto_leaving_from.setText(leaving_from_obj.getCity_name() + " (" + leaving_from_obj.getState_name() + ")");
                }
                if (going_to_obj != null) {
                    auto_going_to.setText(going_to_obj.getCity_name() + " (" + going_to_obj.getState_name() + ")");
                }

                // In "app_reset" intents the "povratna" extra must be present, since calling
                // matches() on null throws NullPointerException. This runs before the radio
                // listener is attached, so check() does not update the return flag or the return
                // date's label: both are set here as the listener sets them.
                if(getActivity().getIntent().getStringExtra("povratna").matches("DA")) {
                    radioGroup.check(R.id.returning);
                    globalne_promjenljive.setReturn_ticket("DA");
                    datumPovratkaLabel.setVisibility(View.VISIBLE);
                    datumPovratka.setText(getActivity().getIntent().getStringExtra("comeback_date"));
                }

                // Removes "cities_restart" from the activity's intent; the other extras read above
                // stay on it.
                getActivity().getIntent().removeExtra("cities_restart");

            }
        }



        // Read again so the adapter below uses any lists just put back into SplashActivity by the
        // restore branch.
        cities = SplashActivity.getList();
        carriers = SplashActivity.getCarriersList();

        datumPolaska.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                // An empty field opens the dialog on today, otherwise on the date in the field. If
                // parsing fails, calendar keeps whatever value the previous tap left in it.
                if(datumPolaska.getText().toString().matches("")){
                    calendar = Calendar.getInstance();
                }else{
                    try {
                        calendar.setTime(datumFormat.parse(datumPolaska.getText().toString()));
                    }catch(ParseException e){
                        e.printStackTrace();
                    }
                }

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                        // from_dateListener is assigned further down in this method, so it is set
                        // before any tap can reach this line.
                        new DatePickerDialog(getActivity(), from_dateListener, year, month, day).show();

                }
        });

        datumPovratka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                // Same fallback as the departure field, but the dialog reports to to_dateListener.
                if(datumPovratka.getText().toString().matches("")){
                    calendar = Calendar.getInstance();
                }else{
                    try {
                        calendar.setTime(datumFormat.parse(datumPovratka.getText().toString()));
                    }catch(ParseException e){
                        e.printStackTrace();
                    }
                }

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(getActivity(), to_dateListener, year, month, day).show();
            }
        });


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                if(checkedId == R.id.returning){
                    // The choice is recorded in the application object's flag; the search button
                    // stores the return date text either way.
                    globalne_promjenljive.setReturn_ticket("DA");
                    datumPovratkaLabel.setVisibility(View.VISIBLE);

                }else{
                    globalne_promjenljive.setReturn_ticket("NE");
                    datumPovratkaLabel.setVisibility(View.GONE);
                    // Clearing the text means a single trip stores an empty comeback date when
                    // search is tapped.
                    datumPovratka.setText("");
                }


            }
        });


        // a departure date in the past falls back to today
        from_dateListener  = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // selectedDate keeps the current time of day after set, and current_date is that
                // same instant taken before set. Picking today gives equal instants, so today is
                // shown; picking the day before makes current_date later, so today's text is
                // shown; any later day is shown as picked. The format prints the zero-based month
                // one-based.
                selectedDate = Calendar.getInstance();
                Date current_date = selectedDate.getTime();
                // Writes the shared month and day fields, which the next click listener
                // overwrites.
                month = monthOfYear;
                day = dayOfMonth;
                selectedDate.set(year,month,day);

                if(!current_date.after(selectedDate.getTime())){

                    datumPolaska.setText(datumFormat.format(selectedDate.getTime()));

                }else{

                    datumPolaska.setText(datumFormat.format(current_date.getTime()));

                }

            }
        };
        // a return date before the departure date falls back to the departure date
        to_dateListener  = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedDate = Calendar.getInstance();
                // c defaults to now; a departure text replaces it with that day at midnight, since
                // the pattern carries no time.
                Calendar c = Calendar.getInstance();
                selectedDate.getTime();
                month = monthOfYear;
                day = dayOfMonth;
                selectedDate.set(year,month,day);

                if(!datumPolaska.getText().toString().matches("")){
                    try {
                        c.setTime(datumFormat.parse(datumPolaska.getText().toString()));
                    }catch(ParseException e){
                        e.printStackTrace();
                    }

                }

                // selectedDate carries the current time of day, so a return on the same day as a
                // parsed departure falls after midnight and is kept. With departure on the 12th
                // and the 11th picked, c is later and the field shows the 12th. With no departure,
                // a past day falls back to today.
                if(c.getTime().after(selectedDate.getTime())) {
                    datumPovratka.setText(datumFormat.format(c.getTime()));
                }else{
                   datumPovratka.setText(datumFormat.format(selectedDate.getTime()));
                }

            }
        };

        progress = new ProgressDialog(getActivity());


        // One adapter instance backs both fields, so both offer the same cities; the dropdown text
        // of each entry comes from its toString.
        citiesAdapter = new ArrayAdapter<SplashActivity.CitiesList>(getActivity(), android.R.layout.simple_dropdown_item_1line, cities);
        auto_going_to.setAdapter(citiesAdapter);
         auto_leaving_from.setAdapter(citiesAdapter);

        auto_going_to.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is taken from the adapter, which may be filtered by the typed
                        // text, so position indexes the filtered dropdown rather than cities.
                        SplashActivity.CitiesList going_to_selected = (SplashActivity.CitiesList)parent.getAdapter().getItem(position);

                        // A new object is built from the picked item's four fields instead of
                        // keeping the adapter's own item.
                        going_to_obj = new SplashActivity.CitiesList(going_to_selected.city_id,going_to_selected.city_name, going_to_selected.state_name,going_to_selected.state_id);

                    // Hides the keyboard once the destination is chosen.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(auto_going_to.getWindowToken(), 0);
                    }
                });

        auto_leaving_from.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        SplashActivity.CitiesList leaving_from_selected = (SplashActivity.CitiesList)parent.getAdapter().getItem(position);

                leaving_from_obj = new SplashActivity.CitiesList(leaving_from_selected.city_id,leaving_from_selected.city_name, leaving_from_selected.state_name,leaving_from_selected.state_id);

                // Moves focus to the destination field with a visible cursor so it can be filled
                // next.
                auto_leaving_from.clearFocus();
                auto_going_to.requestFocus();

                auto_going_to.setCursorVisible(true);
            }
        });

        exchange = (TextView)getActivity().findViewById(R.id.exchange);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The swap runs only when both fields still show exactly their chosen city.
                // Otherwise the tap does nothing. After "app_reset" a city's object may be null.
                if (auto_leaving_from.getText().toString().trim().equals("") || leaving_from_obj == null || leaving_from_obj.getCity_name() == null ||  auto_going_to.getText().toString().trim().equals("") || going_to_obj == null || going_to_obj.getCity_name() == null ||  !auto_leaving_from.getText().toString().trim().equals(leaving_from_obj.city_name+" ("+leaving_from_obj.getState_name()+")") ||   !auto_going_to.getText().toString().trim().equals(going_to_obj.city_name+" ("+going_to_obj.getState_name()+")") ){

                }

                else {
                    // Both fields are non-focusable while their texts are replaced, then made
                    // focusable again, in touch mode too.
                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
                    auto_going_to.setFocusable(false);
                    auto_leaving_from.setFocusable(false);
                    exchange.startAnimation(rotation);
                    // Swaps the two objects through temp_obj, then rewrites both texts in the "A
                    // (B)" shape so the search check still matches.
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

        auto_leaving_from.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
                // Returns false for every action, so the keyboard's default handling always
                // applies to this field.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId== EditorInfo.IME_ACTION_DONE)){
                }
                return false;
            }
        });


        auto_going_to.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId== EditorInfo.IME_ACTION_DONE)){
                    // Enter or Done on the destination field runs the same validation and
                    // navigation as tapping search; returning false still lets default handling
                    // run.
                    search_btn.performClick();
                }
                return false;
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this flow as a search rather than a verification in the application
                // object, before any validation.
                globalne_promjenljive.setVerification("ne");
                // An empty departure date becomes currdate in both the application object and the
                // field; it is stored again below if both cities pass.
                if (datumPolaska.getText().toString().matches("")) {
                    globalne_promjenljive.setDeparture_date(currdate);
                    datumPolaska.setText(currdate);

                }
                // After trimming, the text must exactly equal the chosen object's "A (B)" form: a
                // city picked as "A (B)" and then edited to "A" fails, and the field gets a
                // required error and focus. The departure city is checked first, so at most one
                // error shows per tap.
                if (!auto_leaving_from.getText().toString().trim().equals("") && leaving_from_obj != null && auto_leaving_from.getText().toString().trim().equals(leaving_from_obj.city_name + " (" + leaving_from_obj.getState_name() + ")")) {
                    if (!auto_going_to.getText().toString().trim().equals("") && going_to_obj != null && auto_going_to.getText().toString().trim().equals(going_to_obj.city_name + " (" + going_to_obj.getState_name() + ")")) {

                        globalne_promjenljive.setDeparture_date((datumPolaska.getText().toString()));

                        // Stored even when empty, as it is for a single trip.
                        globalne_promjenljive.setComeback_date(datumPovratka.getText().toString());


                        // Without a connection an alert with one OK button is shown and no search
                        // starts.
                        if (globalne_promjenljive.isNetworkAvailable()) {

                            intent = new Intent(getActivity(), SearchResultsActivity.class);

                            // Only the city objects go as extras; the dates and the return flag
                            // are handed over solely through the application object here.
                            intent.putExtra("leaving_from_obj", leaving_from_obj);
                            intent.putExtra("going_to_obj", going_to_obj);
                            startActivity(intent);

                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    } else {
                        auto_going_to.setError(getResources().getString(R.string.field_required));
                        auto_going_to.requestFocus();
                    }
                    } else {
                        auto_leaving_from.setError(getResources().getString(R.string.field_required));
                        auto_leaving_from.requestFocus();
                    }
            }
        });


        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The verification flag is set to "da" even when no connection is available.
                globalne_promjenljive.setVerification("da");
                if(globalne_promjenljive.isNetworkAvailable()) {
                    intent = new Intent(getActivity(), TicketVerificationActivity.class);
                    startActivity(intent);
                }else{
                    new AlertDialog.Builder(getActivity())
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

        visa = (ImageView)getActivity().findViewById(R.id.visa);
        maestro = (ImageView)getActivity().findViewById(R.id.maestro);
        master = (ImageView)getActivity().findViewById(R.id.master);


        // Each card logo opens a web page through ACTION_VIEW in whichever app the system picks;
        // startActivity throws ActivityNotFoundException if no app can handle it.
        visa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(
                        Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.visa.com/globalgateway/gg_selectcountry.jsp"));
                startActivity(intent);
            }
        });

        maestro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(
                        Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.maestrocard.com"));
                startActivity(intent);
            }
        });

        master.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(
                        Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.mastercard.com"));
                startActivity(intent);
            }
        });

    }





    /**
     * Shows msg as a short toast over the hosting activity.
     */
    private void showToastMessage(String msg){

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

    }



}
