/*
 * Lets the user pick a return bus route to go with an outbound route that is already chosen.
 * onCreate reads the two cities and the outbound route from the starting intent. It moves the
 * stored return date forward if it falls before the outbound arrival, then requests routes; the
 * arrow views shift the return date by one day and request again. getDataFromWebService posts the
 * search form with OkHttp and passes the reply text to displayResultsFromWebService on the UI
 * thread. That method fills the list through SearchResultsAdapter or puts a message into
 * noResultLayout. Return and departure dates live on the application object, and tapping a
 * bookable route opens PickSeatActivity with both routes.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import me.busticket4.SearchResultsActivity.SearchResults;
import me.busticket4.SplashActivity.CitiesList;
import me.busticket4.helpers.ErrorTryAgain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComebackActivity extends AppCompatActivity {

	private static final String METHOD_NAME = "doComebackRouteSearch";
	private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + "#" + METHOD_NAME;
	private static final String NAMESPACE =  GlobalnePromjenljive.ROOT_URL;
	private static final String URL = GlobalnePromjenljive.ROOT_URL + "/bus_searches.php";
	/**
	 * Endpoint every search posts to; the name query parameter carries METHOD_NAME.
	 */
	private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=" + METHOD_NAME;

	Intent intent;
	private GlobalnePromjenljive globalne_promjenljive;
	CitiesList leaving_from_obj, going_to_obj;
	/**
	 * selected_route_obj is the outbound route from the intent and is sent on to PickSeatActivity;
	 * selected_comeback_route_obj is set only when a row is tapped; searchResults is reused while
	 * the reply is parsed.
	 */
	SearchResults selected_route_obj, selected_comeback_route_obj, searchResults;
	private int selected_trip_route_id, going_to_selected_city_id, leaving_from_selected_city_id;
	private int going_to_selected_state_id, leaving_from_selected_state_id;
	private String  going_to_selected_state_name, leaving_from_selected_state_name, selected_departure_date, selected_comeback_date;
	private String going_to_selected_city_name, leaving_from_selected_city_name, response, resultString, return_ticket;
	/**
	 * One shared format for every date text here, so the displayed date, the stored dates and the
	 * arrival date must all be in day.month.year form to parse.
	 */
	DateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
	Calendar calendar = Calendar.getInstance();
	Date convertedDate = new Date();
	private ListView search_results_list;
	CharSequence[] cs;
    private Calendar _calendar;
    private ArrayAdapter<String> pickerAdapter;
    private RelativeLayout.LayoutParams params;
    private TextView currentMonth, sel_date, infoTV1, infoTV2, arrow_right, arrow_left;
    private GridView calendarView;
    private Button selectedDayMonthYearButton, new_search;
    private ImageView prevMonth;
    private ImageView nextMonth;
    private View.OnClickListener new_search_listener;
    private ProgressDialog progress;
    private List<String> dates_list;
    private Date currdate;
    private RatingBar ratingBar;
    private RelativeLayout noResultLayout;
    Date two_months_ahead = new Date();
    DecimalFormat decimalFormat;
    Toolbar toolbar;
    private  String show_comeback_routes ="NE";
    OkHttpClient client;
    RequestBody formBody;
    Request request;

    private Date startDate, endDate;

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate never rebuilds this screen from saved state; it forwards these values to
        // MainActivity in an app_reset intent, so every key written here must match a key read
        // there.
        outState.putSerializable("leaving_from_obj", leaving_from_obj);
        outState.putSerializable("going_to_obj", going_to_obj);
        outState.putString("departure_date",globalne_promjenljive.getDeparture_date());
        outState.putString("comeback_date",globalne_promjenljive.getComeback_date());
        outState.putString("povratna",globalne_promjenljive.getReturn_ticket());
        // The cities and carriers lists are read from SplashActivity's static accessors, so
        // onCreate can restore them with setList and setCarriersList after recreation.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    /**
     * Returns nothing and only acts when there is no active network: it shows a dialog whose OK
     * button starts MainActivity with the cities and carriers lists, without finishing this
     * activity.
     */
    public void isNetworkAvailable(){
            ConnectivityManager conMgr = (ConnectivityManager)  getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo == null){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
                alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setMessage(getResources().getString(R.string.internet_error));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //go to main activity
                        Intent mainIntent = new Intent(SelectComebackActivity.this, MainActivity.class);
                        mainIntent.setAction("cities globalne");
                        mainIntent.putExtra("cities",  (Serializable) SplashActivity.getList());
                        mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
				        SelectComebackActivity.this.startActivity(mainIntent);
                    }
                });
                alertDialog.show();
            }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_comeback);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        globalne_promjenljive = ((GlobalnePromjenljive)getApplicationContext());
        // Without a network only the dialog is set up; progress, client and the views stay unset
        // on this path, and OK finishes this activity before it opens MainActivity.
        if(!globalne_promjenljive.isNetworkAvailable()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
            alertDialog.setTitle(getResources().getString(R.string.app_name));
            alertDialog.setMessage(getResources().getString(R.string.internet_error));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //go to main activity
                    Intent mainIntent = new Intent(SelectComebackActivity.this, MainActivity.class);
                    mainIntent.setAction("cities globalne");
                    mainIntent.putExtra("cities",  (Serializable) SplashActivity.getList());
                    mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
				    SelectComebackActivity.this.finish();
				    SelectComebackActivity.this.startActivity(mainIntent);
                }
            });
            alertDialog.show();
        }
        else {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
			progress =   new ProgressDialog(this);
			// These extras are read before the saved-state branch; the rest of the code assumes
			// all three are present, for example the toolbar title and every request form use
			// them.
			leaving_from_obj = (CitiesList) intent.getSerializableExtra("leaving_from_obj");
			going_to_obj = (CitiesList) intent.getSerializableExtra("going_to_obj");
			selected_route_obj = (SearchResults) intent.getSerializableExtra("selected_route_obj");
			// A non-null bundle means the activity was recreated; the saved lists go back into
			// SplashActivity, and the saved dates, return flag and both cities go to MainActivity
			// instead of a new search.
			if(savedInstanceState != null){
				//kad se desi rotacija resetuj app
				Intent mainIntent = new Intent(this, MainActivity.class);

                SplashActivity.setList((List)savedInstanceState.getSerializable("cities"));
                SplashActivity.setCarriersList((List)savedInstanceState.getSerializable("carriers"));

				mainIntent.setAction("app_reset");
				mainIntent.putExtra("departure_date", savedInstanceState.getString("departure_date"));
				mainIntent.putExtra("povratna", savedInstanceState.getString("povratna"));
				mainIntent.putExtra("comeback_date", savedInstanceState.getString("comeback_date"));
				mainIntent.putExtra("leaving_from_obj", savedInstanceState.getSerializable("leaving_from_obj"));
				mainIntent.putExtra("going_to_obj", savedInstanceState.getSerializable("going_to_obj"));
				startActivity(mainIntent);
			}
			else{
				
				// Today's date at midnight, so comparisons with parsed dates, which also carry a
				// midnight time, are not thrown off by the current hour.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
		        calendar.set(Calendar.MINUTE, 0);
		        calendar.set(Calendar.SECOND, 0);
		        calendar.set(Calendar.MILLISECOND, 0);
				currdate = calendar.getTime();	        
				RelativeLayout dates = (RelativeLayout) findViewById(R.id.date_selection);
				arrow_left = (TextView) dates.findViewById(R.id.arrow_left);
				arrow_right = (TextView) dates.findViewById(R.id.arrow_right);
				sel_date = (TextView) dates.findViewById(R.id.selected_date);
				client = new OkHttpClient();
				search_results_list = (ListView) findViewById(R.id.searchResultsView);
				// The list and the message area start empty, because each load either fills the
				// list or adds views to noResultLayout.
				search_results_list.setAdapter(null);

				noResultLayout = (RelativeLayout) findViewById(R.id.no_result);
				noResultLayout.removeAllViews();
				// Prices always use a dot as the decimal separator and two decimals, whatever the
				// device locale: 12.5 becomes "12.50".
				decimalFormat = new DecimalFormat("0.00");
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                decimalFormat.setDecimalFormatSymbols(sym);
                // If either date fails to parse, the stored return date is not changed and
                // sel_date keeps its layout text; the arrow handlers then fall back to the current
                // moment.
                try {
                    Date d_od_ulaska = datumFormat.parse(selected_route_obj.getArrival_date());
                    Date d_iz_povratne = datumFormat.parse(globalne_promjenljive.getComeback_date());
                    // The return date is never left before the outbound arrival: with arrival on
                    // day 12 and a stored return on day 10, the stored return becomes day 12 and
                    // is shown.
                    if(d_od_ulaska.after(d_iz_povratne)) {
                        //ako je datum dolaska veci od datuma povratka zapisi ga
                        globalne_promjenljive.setComeback_date(selected_route_obj.getArrival_date());
                    }
                    sel_date.setText(globalne_promjenljive.getComeback_date());
                }
                catch(ParseException e){
                    e.printStackTrace();
                }
                // Steps the return date back one day, but only while it stays on or after the
                // outbound arrival date; the check happens before the date is stored, so a refused
                // step changes nothing.
                arrow_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        if(globalne_promjenljive.isNetworkAvailable()){
						    String ct = sel_date.getText().toString();
                            String dt = selected_route_obj.getArrival_date();
                            // If the displayed text does not parse, c keeps the current moment and
                            // the step is counted from today.
                            Calendar c = Calendar.getInstance();
						    try {
                                c.setTime(datumFormat.parse(ct));
                            }
                            catch(ParseException e){
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, -1);
                            try {
                                // Example: arrival on day 10 and day 11 shown gives day 10, and
                                // the arrival is not after it, so the date is accepted and a
                                // search runs; from day 10 the candidate is day 9, the arrival is
                                // after it, and nothing happens.
                                if(!datumFormat.parse(dt).after(c.getTime())){ //ako je datum vraceni raniji od datuma dolaska odustani
                                	ct = datumFormat.format(c.getTime());
                                	globalne_promjenljive.setComeback_date(ct);
                            		sel_date.setText(globalne_promjenljive.getComeback_date());
                                    // Old rows and messages are cleared before the request so they
                                    // do not stay visible under the new date.
                                    search_results_list.setAdapter(null);
                                    noResultLayout.removeAllViews();
                            		getDataFromWebService();
                                }
                            }
                            catch(ParseException e){
                                 e.printStackTrace();
                            }
                        }
                        else{
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                            alertDialog.setMessage(getResources().getString(R.string.internet_error));
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
					}
                });
                // Steps the return date forward one day with no upper bound; Calendar.add carries
                // over month and year, so the last day of a month becomes day 01 of the next.
                arrow_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        if(globalne_promjenljive.isNetworkAvailable()) {
                            String dt = sel_date.getText().toString();
                            Calendar c = Calendar.getInstance();
                            try {
                                c.setTime(datumFormat.parse(dt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            c.add(Calendar.DATE, 1);
                            dt = datumFormat.format(c.getTime());
                            globalne_promjenljive.setComeback_date(dt);
                            sel_date.setText(globalne_promjenljive.getComeback_date());
                            search_results_list.setAdapter(null);
                            noResultLayout.removeAllViews();
                            getDataFromWebService();
                        }
                        else{
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                            alertDialog.setMessage(getResources().getString(R.string.internet_error));
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
					}
				});
                // calendar is moved two months ahead here, after currdate was already taken from
                // it, so currdate stays at today's midnight.
                String startDate = globalne_promjenljive.getDeparture_date();
                calendar.add(Calendar.MONTH, 2);
                String endDate = datumFormat.format(calendar.getTime());
                // Snapshots of the shared dates; selected_comeback_date is later replaced by a
                // server-offered date when a return date is refused.
                selected_departure_date = globalne_promjenljive.getDeparture_date();
                selected_comeback_date = globalne_promjenljive.getComeback_date();
                return_ticket = globalne_promjenljive.getReturn_ticket();

				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Handler for the search button added when the server offers another date: it
				// stores selected_comeback_date, by then the offered date, as the return date,
				// shows it, and searches again.
				new_search_listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(globalne_promjenljive.isNetworkAvailable()) {
                            noResultLayout.removeAllViews();
						
                            globalne_promjenljive.setComeback_date(selected_comeback_date);
						
                            sel_date.setText(globalne_promjenljive.getComeback_date());

						    getDataFromWebService();
                        }
                        else{
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                            alertDialog.setMessage(getResources().getString(R.string.internet_error));
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
					}
				};
				// The title lists the destination first, since the return trip runs from the
				// outbound destination back to the origin.
				toolbar = (Toolbar) findViewById(R.id.toolbar);
				toolbar.setTitle(going_to_obj.getCity_name() + " - " + leaving_from_obj.getCity_name());
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);

				// First search, run with the return date that was clamped above.
				getDataFromWebService();
			}
		}
	}
	
	/**
	 * Needs progress, client, both cities and selected_route_obj already set, so it only works
	 * after onCreate's normal branch. Each call shows the progress dialog; every path through the
	 * callbacks and displayResultsFromWebService dismisses it.
	 */
	private void getDataFromWebService()
	{

        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();

        // The form sends both cities, both dates from the application object, and the outbound
        // route's id, direction, arrival time and arrival date, so the server can match returns to
        // that outbound trip.
        formBody = new FormEncodingBuilder()
                .add("jezik", "MNE")
                .add("mjesto_ulaska_id", String.valueOf(leaving_from_obj.getCity_id()))
                .add("mjesto_izlaska_id", String.valueOf(going_to_obj.getCity_id()))
                .add("datum_polaska", String.valueOf(globalne_promjenljive.getDeparture_date()))
                .add("datum_povratka", String.valueOf(globalne_promjenljive.getComeback_date()))
                .add("linija_id", String.valueOf(selected_route_obj.getRoute_id()))
                .add("smjer", String.valueOf(selected_route_obj.getDepart_arriv()))
                .add("vrijeme_dolaska", String.valueOf(selected_route_obj.getArrival_time()))
                .add("datum_dolaska", String.valueOf(selected_route_obj.getArrival_date()))
                .build();

        Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();

        // enqueue runs the call off the UI thread and calls back on a background thread, so each
        // view change is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network or I/O failure leaves the list empty and gives the message area to
                // ErrorTryAgain.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        new ErrorTryAgain(SelectComebackActivity.this).getErrorInfo(SelectComebackActivity.this, noResultLayout);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-success HTTP status, like a failed call, closes the progress dialog and
                // puts a retry message under R.id.msg instead of showing results.
                if (!response.isSuccessful()) {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            // The message goes into noResultLayout, positioned below the view with
                            // id R.id.msg.
                            infoTV1 = new TextView(SelectComebackActivity.this);
                            RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
                    // The whole body is read into a string on the background thread; only the
                    // finished string is passed to the UI thread.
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
     * The reply is a JSON array whose first element decides the case. A non-empty "new_trip_date"
     * means the chosen return date was refused and another is offered; an empty "new_trip_date"
     * means no routes; otherwise every element is one route. A reply that is not a JSON array
     * shows the retry message.
     */
    private void displayResultsFromWebService(String responseData){
        JSONObject jsonobject ;
        String trip_duration,trip_carrier,departure_time,arrival_time,arrival_date;
        Double trip_price, trip_discount;
        String trip_currency, validation_date, info_putnika_obavezan;
        int available_seats_num, route_id;
        boolean purchase_allowed;
        float rating;
        List<SearchResults> search_results_item = new ArrayList<SearchResults>();
        JSONArray myListsAll = null;
        try {
            // Text that is not a JSON array ends here: the message area gets the retry view and
            // the progress dialog is closed before returning, because the dismiss at the end is
            // skipped.
            myListsAll = new JSONArray(responseData);
        } catch (JSONException e1) {
            e1.printStackTrace();
            new ErrorTryAgain(this).getErrorInfo(this, noResultLayout);
            progress.dismiss();
            return;
        }
        try {
            // An empty array makes get(0) throw JSONException, which the outer catch only logs;
            // the list stays empty and the progress dialog is closed at the end.
            jsonobject = (JSONObject) myListsAll.get(0);
            //ako je odbijen datum povratne, prikazi poruku i moguce nove datume povratka
            if(jsonobject.has("new_trip_date") && !jsonobject.optString("new_trip_date").isEmpty()) {
                // The offered date is kept in selected_comeback_date so that the button added
                // below can apply it through new_search_listener.
                selected_comeback_date = jsonobject.optString("new_trip_date");
                globalne_promjenljive.setNew_trip_date(selected_departure_date);
                // Three views are stacked by id: infoTV1 below R.id.msg, infoTV2 below infoTV1,
                // and the button below infoTV2; each id must be set before its view is referenced
                // in a BELOW rule.
                infoTV1 = new TextView(SelectComebackActivity.this);
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                infoTV1.setId(R.id.infoTV1);
                infoTV1.setLayoutParams(tv_param);
                infoTV1.setText(getResources().getString(R.string.next_trip_date) + jsonobject.optString("new_trip_date"));
                infoTV1.setLayoutParams(tv_param);
                infoTV2 = new TextView(SelectComebackActivity.this);
                RelativeLayout.LayoutParams tv_param1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv_param1.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                tv_param1.addRule(RelativeLayout.BELOW, R.id.infoTV1);
                infoTV2.setId(R.id.infoTV2);
                infoTV2.setLayoutParams(tv_param1);
                infoTV2.setText(getResources().getString(R.string.next_trip_date_click));
                new_search = new Button(SelectComebackActivity.this);
                RelativeLayout.LayoutParams tv_param2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv_param2.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                tv_param2.addRule(RelativeLayout.BELOW, R.id.infoTV2);
                new_search.setText(getResources().getString(R.string.search));
                new_search.setId(R.id.new_date_btn);
                new_search.setLayoutParams(tv_param2);
                new_search.setOnClickListener(new_search_listener);
                new_search.setBackgroundResource(R.drawable.button_style);
                noResultLayout.addView(infoTV1);
                noResultLayout.addView(infoTV2);
                noResultLayout.addView(new_search);
            }
            else if(jsonobject.has("new_trip_date") && jsonobject.optString("new_trip_date").isEmpty()){
                // The server returned a "new_trip_date" key with an empty value, which means no
                // route for the chosen day: a short toast and a lasting message both say so.
                showToastMessage(getResources().getString(R.string.no_routes));
                infoTV1 = new TextView(SelectComebackActivity.this);
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                infoTV1.setId(R.id.infoTV1);
                infoTV1.setLayoutParams(tv_param);
                infoTV1.setText(getResources().getString(R.string.no_routes));
                infoTV1.setLayoutParams(tv_param);
                noResultLayout.addView(infoTV1);
            }

            else {
                // Every element is read as one route. optString gives an empty string for a
                // missing key, optInt gives 0, optBoolean gives false and optDouble gives NaN, so
                // missing fields do not throw.
                for (int i = 0; i < myListsAll.length(); i++) {
                    jsonobject = null;
                    try {
                        jsonobject = (JSONObject) myListsAll.get(i);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    departure_time = jsonobject.optString("departure_time");
                    arrival_date = jsonobject.optString("arrival_date");
                    arrival_time = jsonobject.optString("arrival_time");
                    trip_duration = jsonobject.optString("trip_duration");
                    trip_carrier = jsonobject.optString("trip_carrier");
                    trip_price = jsonobject.optDouble("trip_price");
                    trip_currency = jsonobject.optString("trip_currency").trim();
                    jsonobject.optString("trip_currency_id");
                    available_seats_num = jsonobject.optInt("available_seats_num");
                    route_id = jsonobject.optInt("route_id");
                    purchase_allowed = jsonobject.optBoolean("purchase_allowed");
                    // The key has to be spelled exactly as the server sends it; the value becomes
                    // the route's direction.
                    String depart_arriv = jsonobject.optString("departarture_arrival");
                    trip_discount = jsonobject.optDouble("special_discount");
                    validation_date = jsonobject.optString("valid_until");
                    // A missing rating arrives as NaN from optDouble and is passed to the rating
                    // bar as it is.
                    rating = (float) jsonobject.optDouble("ocjena");
                    info_putnika_obavezan = jsonobject.optString("info_putnika_obavezan");
                    searchResults = new SearchResults(departure_time, arrival_time, trip_duration, trip_carrier, trip_price, trip_currency, route_id, purchase_allowed, available_seats_num, depart_arriv, trip_discount, validation_date, arrival_date);
                    searchResults.setTrip_carrier_id(jsonobject.optInt("trip_carrier_id"));
                    searchResults.setCarrier_rating(rating);
                    searchResults.setInfo_putnika_obavezan(info_putnika_obavezan);
                    // All route fields are read before this block because the inner loop reuses
                    // jsonobject for each characteristic. Characteristics are read only for routes
                    // that can be bought; each element gives its "k" code.
                    if (jsonobject.has("bus_characteristics") && purchase_allowed) {
                        ArrayList<String> bus_char = new ArrayList<String>();
                        JSONArray bus_characteristics = jsonobject.getJSONArray("bus_characteristics");
                        for (int j = 0; j < bus_characteristics.length(); j++) {
                            jsonobject = (JSONObject) bus_characteristics.get(j);
                            bus_char.add(jsonobject.optString("k"));
                        }
                        searchResults.setBus_characteristics(bus_char);
                    }

                    search_results_item.add(searchResults);
                }
                // The adapter gets the list built above; a new adapter and click listener replace
                // the previous ones on each load.
                search_results_list.setAdapter(new SearchResultsAdapter(this, search_results_item));
                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped route is taken from the adapter at the tapped position, so it
                        // matches the row on screen.
                        selected_comeback_route_obj = (SearchResults) parent.getAdapter().getItem(position);
                        selected_trip_route_id = selected_comeback_route_obj.getRoute_id();
                        //ako prodaja nije zakljucena
                        if (selected_comeback_route_obj.getAvailable_seats_num() == 0) {
                            showToastMessage(getResources().getString(R.string.zakljucena_prodaja));
                        } else if (!selected_comeback_route_obj.isPurchase_allowed()) {
                            showToastMessage(getResources().getString(R.string.nije_u_sistemu));
                        } else {
                            // The outbound route object gets the basic price, trip price and
                            // station fee of the chosen return route before both are sent to
                            // PickSeatActivity.
                            selected_route_obj.setBasic_price(selected_comeback_route_obj.getBasic_price());
                            selected_route_obj.setTrip_price(selected_comeback_route_obj.getTrip_price());
                            selected_route_obj.setStation_fee(selected_comeback_route_obj.getStation_fee());
                            intent = new Intent(SelectComebackActivity.this, PickSeatActivity.class);
							// The network is checked again at tap time; without it only a dialog
							// appears and no screen opens.
							if(globalne_promjenljive.isNetworkAvailable()) {
                                intent.putExtra("selected_comeback_route_obj", selected_comeback_route_obj);
                                intent.putExtra("selected_route_obj", selected_route_obj);
                                intent.putExtra("leaving_from_obj", leaving_from_obj);
                                intent.putExtra("going_to_obj", going_to_obj);
								startActivity(intent);
							}
							else{
							  	AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectComebackActivity.this);
								alertDialog.setTitle(getResources().getString(R.string.app_name));
								alertDialog.setMessage(getResources().getString(R.string.internet_error));
							  	alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									}
								});
								alertDialog.show();
							 }
                        }

                    }
                });

            }
        }catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Every path except an unparsable reply reaches this point, and that path has already
        // closed the dialog itself.
        if(progress.isShowing()){
            progress.dismiss();
        }
    }

	/**
	 * The toolbar's up arrow behaves like the back button.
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
	 * Renders one row per route for the return list. The resource id -1 is never used, because
	 * getView builds each row from search_results_row itself.
	 */
	public class SearchResultsAdapter extends ArrayAdapter<SearchResults> {
	    private Context context;
	    LayoutInflater inflater;
	    List<SearchResults> items;
	    public SearchResultsAdapter(Context context, List<SearchResults> items) {
	        super(context, -1, items);
	        this.context = context;
	        this.items = items;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Each call inflates a new row and ignores convertView, so every row is built fresh
	        // with its own chips.
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SearchResults item = items.get(position);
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
	        final TextView arr_next = (TextView) vi.findViewById(R.id.arr_next);
	        RatingBar ratingBar = (RatingBar) vi.findViewById(R.id.setRating);
	        //setovani podaci u kontrole
	        departure_time.setText(item.getDeparture_time());
			arrival_time.setText(item.getArrival_time());
	        // The rating bar's progress drawable has three layers: index 2 full stars, 1 partial,
	        // 0 empty; each gets its own color filter.
	        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
	        ratingBar.setRating(item.getCarrier_rating());
			stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
			stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // empty stars

			// One small view per bus characteristic, chained from right to left in front of
			// arr_next below the discount line. Codes without a case here give a view with no text
			// or background, but it still takes a place in the chain.
			if(item.getBus_characteristics() != null){
				for(int i=0; i< item.getBus_characteristics().size(); i++){
					String characteristic = item.getBus_characteristics().get(i);
					TextView tv = new TextView(SelectComebackActivity.this);
					GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(5);
					gd.setStroke(1, Color.BLACK);
					switch(characteristic){
						case "wi_fi":
							tv.setBackgroundResource(R.drawable.wifi);
							break;
						case "tv":
							tv.setBackgroundResource(R.drawable.tv);
							break;
						case "ac":
							tv.setBackgroundResource(R.drawable.air_conditioner);
							break;
						case "bar":
							tv.setBackgroundResource(R.drawable.bar);
							break;
						case "wc":
							tv.setText("WC");
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							tv.setPadding(5, 0, 5, 0);
							break;
						case "airbag":
							tv.setText("AirBag");
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							tv.setPadding(5, 0, 5, 0);
							break;
						case "abs":
							tv.setText("ABS");
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							tv.setPadding(5, 0, 5, 0);
							break;
					}
					RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tv_param.addRule(RelativeLayout.BELOW, R.id.discount);
					tv_param.setMargins(getResources().getDimensionPixelOffset(R.dimen.txt_left_margin), 0, 0, 0);
					// The first chip sits left of arr_next and each later chip left of the one
					// before it; chip i gets id i+1, so the chip before it has id i. With three
					// chips, ids 1, 2, 3 run from right to left.
					if(i == 0)
						tv_param.addRule(RelativeLayout.LEFT_OF, R.id.arr_next);
					else
						tv_param.addRule(RelativeLayout.LEFT_OF, i); //id
					tv.setId(i+1);
					tv.setLayoutParams(tv_param);
					rl.addView(tv);
				}
			}
			// A price of zero or a route that cannot be bought shows "-" and no seats or discount.
			// arr_next becomes INVISIBLE, not GONE, so it keeps its space and the chips placed
			// left of it stay put.
			if( (item.getTrip_price() == 0) || !item.isPurchase_allowed()){
				trip_price.setText("-");
				trip_currency.setText("");
				available_seats_num.setText("");
				discount.setText("");
				arr_next.setVisibility(View.INVISIBLE);
			}
			else{
				trip_price.setText(decimalFormat.format(item.getTrip_price()));
				trip_currency.setText(item.getTrip_currency());
				available_seats_num.setText(getResources().getString(R.string.seats) + " " + item.getAvailable_seats_num());
				// A discount of 10.0 shows the discount label followed by " -10.0%"; a zero
				// discount hides the view with GONE.
				discount.setText(item.getDiscount() == 0 ? "" : getResources().getString(R.string.special_discount)  + " -"+ Double.toString(item.getDiscount()) + "%");
				discount.setVisibility((item.getDiscount() == 0) ? View.GONE : View.VISIBLE);
				arr_next.setVisibility(View.VISIBLE);
			}
			trip_carrier.setText(item.getTrip_carrier());
	        trip_duration.setText(item.getTrip_duration());
	        // The date column shows the chosen return date from sel_date for every row, not a
	        // value from the route.
	        departure_date.setText(sel_date.getText().toString());
			arrival_date.setText(item.getArrival_date());
	        return vi;
	    }
	}

    /**
     * Short toast used for the no-routes and sale-status messages.
     */
    private void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
