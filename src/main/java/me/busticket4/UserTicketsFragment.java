/*
 * Shows the signed-in user's bus tickets as a list. After the host activity is created, the
 * fragment posts the user id to a REST endpoint with OkHttp. The reply is read on OkHttp's
 * background thread and handed to the UI thread, where the JSON array is turned into Ticket
 * objects bound through the inner adapter. A tapped row opens the ticket details screen. The
 * progress dialog shown before the request is dismissed on every path that handles the reply or
 * the failure. When the fragment is recreated from saved state, it does not refetch; it restores
 * the cached city and carrier lists and restarts the main activity.
 */
package me.busticket4;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.busticket4.helpers.ErrorTryAgain;

/**
 * Fragment listing every ticket of the current user, with a highlighted row for the ticket tracked
 * in the application object.
 */
public class UserTicketsFragment extends Fragment {

	/*web service*/
	private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
	private static final String URL = GlobalnePromjenljive.ROOT_URL+"/user_data.php";
	private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL+"#getUserTickets";
	private static final String METHOD_NAME = "getUserTickets";
	private String resultString;
	private ProgressDialog progress;
	private String response;

	Context context;
	
	private GlobalnePromjenljive globalne_promjenljive;
	
	private TextView infoTV1;
	private ListView all_tickets_list;
	private  RelativeLayout noResultLayout;
	
	//intent
	Intent intent;
	//tickets
	MainActivity.Ticket user_tickets;
	//selected row - ticket
	MainActivity.Ticket selected_ticket_obj;
	//bundle for details
	Bundle bundles = new Bundle();
	/**
	 * The method name travels as a query parameter, while user_id and type go in the POST body
	 * built in getDataFromWebService.
	 */
	private static final String rest_url = GlobalnePromjenljive.ROOT_URL+"/rest_user_data.php?name="+METHOD_NAME;
	OkHttpClient client;
	Request request;
	RequestBody formBody;
	Fragment fragment;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cached city and carrier lists live in SplashActivity statics, so they are saved here
		// to be put back when onActivityCreated sees a non-null saved state.
		outState.putSerializable("cities", (Serializable) SplashActivity.getList());
		outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Keeps the container's context for later use; the layout is inflated unattached so the
		// framework adds it to the container itself.
		context = container.getContext();
        return inflater.inflate(R.layout.fragment_user_tickets, container, false);
    }

    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progress=new ProgressDialog(getActivity());
		intent = getActivity().getIntent();
		globalne_promjenljive = (GlobalnePromjenljive)getActivity().getApplicationContext();

		// Views are looked up through the activity, which only works once the fragment's layout is
		// attached, hence this is done in onActivityCreated rather than onCreateView.
		all_tickets_list = (ListView)getActivity().findViewById(R.id.all_tickets);
		// Clears any adapter left from an earlier load so an old list is not shown while the new
		// request runs.
		all_tickets_list.setAdapter(null);
		noResultLayout = (RelativeLayout)getActivity().findViewById(R.id.no_result_all);
		client = new OkHttpClient();

		// Without a network no request is made; the dialog's OK button returns to MainActivity,
		// passing the cached city and carrier lists as extras.
		if(!globalne_promjenljive.isNetworkAvailable()){
			// show internet connection error
			new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(getResources().getString(R.string.internet_error))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent mainIntent = new Intent(getActivity(), MainActivity.class);
							mainIntent.setAction("cities globalne");
							mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
							mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
							startActivity(mainIntent);
						}
					}).show();
		}
		else {
			// A saved state means the fragment is being recreated, so the lists saved in
			// onSaveInstanceState are restored into SplashActivity and MainActivity is restarted
			// with the self_reset action instead of loading tickets again.
			if (savedInstanceState != null) {
				intent = new Intent(getContext(), MainActivity.class);
				intent.setAction("self_reset");
				SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
				SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
				startActivity(intent);
			} else {
				getDataFromWebService();
			}
		}



	}

	/**
	 * Posts user_id and type=all to the REST endpoint; the progress dialog shown here is dismissed
	 * once the reply, or the failure, has been handled.
	 */
	private void getDataFromWebService(){
		progress.setTitle(getResources().getString(R.string.loading));
		progress.setMessage(getResources().getString(R.string.wait));
		progress.show();

		// Sends type=all so the server returns all of the user's tickets; the user id comes from
		// the static user held by SplashActivity.
		formBody = new FormEncodingBuilder()
				.add("user_id", String.valueOf(SplashActivity.user.getUser_id()))
				.add("type", String.valueOf("all"))
				.build();

		Request request = new Request.Builder()
				.url(rest_url)
				.post(formBody)
				.build();

		// The call is asynchronous; both callbacks run off the UI thread, so every view or dialog
		// change is posted with runOnUiThread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// A null activity means the fragment was detached before the reply came, so there
				// is nothing to update.
				if (getActivity() == null) {
					return;
				}
				e.printStackTrace();

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						new ErrorTryAgain(getActivity()).getErrorInfo(getActivity(), noResultLayout);
					}
				});


			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (getActivity() == null) {
					// The body is closed on every path that does not read it, so the connection is
					// released.
					response.body().close();
					return;
				}
				// A non-2xx status shows a retry message under the msg view in the no-result
				// layout instead of a list.
				if (!response.isSuccessful()) {
					response.body().close();
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							progress.dismiss();
							infoTV1 = new TextView(getActivity());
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
					// string() reads the whole body, which is blocking I/O, so it is done here on
					// the background thread and only the finished text is passed to the UI thread.
					final String responseData = response.body().string();
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							displayResultsFromWebService(responseData);
						}
					});
				}
			}
		});

	}


    /**
     * Parses the reply, which must be a JSON array, and either shows the no-tickets message or
     * fills the list; it runs on the UI thread and dismisses the progress dialog itself.
     */
    private void displayResultsFromWebService(String responseData) {

        //ticket object
		List<MainActivity.Ticket> search_results_item = new ArrayList<MainActivity.Ticket>();
		JSONArray myListsAll = null;
		try {
			// Text that is not a JSON array shows the retry message and dismisses the dialog
			// before returning.
			myListsAll = new JSONArray(responseData);
		} catch (JSONException e1) {
			e1.printStackTrace();
			new ErrorTryAgain(getActivity()).getErrorInfo(getActivity(), noResultLayout);
			progress.dismiss();
			return;
		}


		try {
			// The server marks an empty result with an object holding an error key as the first
			// element. An empty array makes get(0) throw, which lands in the outer catch and
			// leaves the list empty.
			JSONObject jsonobject = (JSONObject) myListsAll.get(0);
			if (jsonobject.has("error")) {
				((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.no_tickets));
				infoTV1 = new TextView(getActivity());
				RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
				tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
				infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				infoTV1.setId(R.id.infoTV1);
				infoTV1.setLayoutParams(tv_param);
				infoTV1.setText(getResources().getString(R.string.no_tickets));
				infoTV1.setLayoutParams(tv_param);
				noResultLayout.addView(infoTV1);
			}
			else {

				// Each element becomes one Ticket. optInt and optString give 0 or an empty string
				// for a missing field, so a partial object still yields a row.
				for (int i = 0; i < myListsAll.length(); i++) {
					jsonobject = null;
					try {
						jsonobject = (JSONObject) myListsAll.get(i);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					//create tickets representations
					user_tickets = new MainActivity.Ticket(jsonobject.optInt("ticket_id"),
							jsonobject.optString("ticket_number"),
							jsonobject.optString("departure_time"),
							jsonobject.optString("departure_date"),
							jsonobject.optString("going_to"),
							jsonobject.optString("leaving_from"),
							jsonobject.optString("transaction_created"),
							jsonobject.optString("transaction_id"),
							jsonobject.optString("passenger_email"),
							jsonobject.optString("passenger_name"),
							jsonobject.optString("price"),
							jsonobject.optString("carrier")
					);

					// Fields beyond the constructor's eleven strings are set through setters; the
					// JSON key seat fills the seat number.
					user_tickets.setValid_until(jsonobject.optString("valid_until"));
					user_tickets.setCanceled_ticket(jsonobject.optString("canceled_ticket"));
					user_tickets.setDiscount(jsonobject.optString("discount"));
					user_tickets.setDiscount_percentage(jsonobject.optString("discount_percentage"));
					user_tickets.setSpecial_discount_percentage(jsonobject.optString("special_discount_percentage"));
					user_tickets.setTicket_type(jsonobject.optString("ticket_type"));

					user_tickets.setArrival_time(jsonobject.optString("arrival_time"));
					user_tickets.setArrival_date(jsonobject.optString("arrival_date"));
					user_tickets.setSeat_number(jsonobject.optString("seat"));
					user_tickets.setTrip_duration(jsonobject.optString("trip_duration"));

					search_results_item.add(user_tickets);

				}
             /*  pass results to listViewAdapter class */
				UserTicketAdapter adapter = new UserTicketAdapter(getActivity(), search_results_item);
				/* binds the listViewAdapter class to the listView */
				all_tickets_list.setAdapter(adapter);

				all_tickets_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The network is checked again at tap time because the details screen
						// depends on it; the ticket goes to TicketDetailsActivity as a
						// Serializable extra.
						if (globalne_promjenljive.isNetworkAvailable()) {
							// Getting listview data
							selected_ticket_obj = (MainActivity.Ticket) parent.getAdapter().getItem(position);

							bundles.putSerializable("selected_ticket_obj", selected_ticket_obj);
							intent = new Intent(getActivity(), TicketDetailsActivity.class);
							intent.putExtra("selected_ticket_obj", selected_ticket_obj);
							startActivity(intent);
						} else {
							// show internet connection error
							new AlertDialog.Builder(getActivity())
									.setTitle(getResources().getString(R.string.app_name))
									.setMessage(getResources().getString(R.string.internet_error))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

										}
									}).show();
						}
					}
				});
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
        // Dismisses the dialog after both the no-tickets and the list paths, and also after a
        // JSONException caught above.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }
	/**
	 * Binds Ticket objects to rows built from user_tickets_row, reading the tracked ticket id from
	 * the fragment's application object.
	 */
	private class UserTicketAdapter  extends ArrayAdapter<MainActivity.Ticket>{
		private  Context context;
		List<MainActivity.Ticket> items;
		LayoutInflater inflater;

		public UserTicketAdapter (Context context, List<MainActivity.Ticket> items) {
			// Passes -1 as the row resource because getView inflates its own layout and never uses
			// the ArrayAdapter default.
			super(context, -1, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Inflate the layout
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			MainActivity.Ticket item = items.get(position);
			// Each call inflates a new row view and fills every field from the ticket at this
			// position.
			View vw = inflater.inflate(R.layout.user_tickets_row, parent, false);

			// A tracked id of 0 means no ticket is tracked. Otherwise only the row with that exact
			// ticket id gets the bordered background; for example, with tracked id 42, only the
			// ticket whose id is 42 is outlined.
			if(globalne_promjenljive.getTracking_ticket_id() != 0) {
				if (item.getTicket_id() == globalne_promjenljive.getTracking_ticket_id()) {

					vw.setBackgroundResource(R.drawable.listview_border);
				}
			}
			//get views
			TextView departure_time=(TextView)vw.findViewById(R.id.departure_time);
			TextView departure_date=(TextView)vw.findViewById(R.id.departure_date);
			TextView arrival_time=(TextView)vw.findViewById(R.id.arrival_time);
			TextView arrival_date=(TextView)vw.findViewById(R.id.arrival_date);
			TextView trip_price=(TextView)vw.findViewById(R.id.trip_price);
			TextView trip_carrier=(TextView)vw.findViewById(R.id.trip_carrier);
			TextView trip_duration=(TextView)vw.findViewById(R.id.trip_duration);
			TextView ticket_number=(TextView)vw.findViewById(R.id.ticket_number);
			TextView leaving_from=(TextView)vw.findViewById(R.id.leaving_from);
			TextView going_to=(TextView)vw.findViewById(R.id.going_to);
			TextView seat_num=(TextView)vw.findViewById(R.id.seat_num);
			TextView ticket_type=(TextView)vw.findViewById(R.id.ticket_type);
			//setting values in textviews
			departure_time.setText(item.getDeparture_time());
			arrival_time.setText(item.getArrival_time());
			departure_date.setText(item.getDeparture_date());
			arrival_date.setText(item.getArrival_date());
			trip_duration.setText(item.getTrip_duration());
			// The price is trimmed so surrounding whitespace from the server does not show in the
			// row.
			trip_price.setText(item.getTrip_price().trim());
			departure_date.setText(item.getDeparture_date());
			ticket_number.setText(item.getTicket_number());
			leaving_from.setText(item.getLeaving_from());
			going_to.setText(item.getGoing_to());
			// Prefixes the seat number with the localized seat label and a space.
			seat_num.setText(getResources().getString(R.string.seat_num)+" "+item.getSeat_number());
			trip_carrier.setText(item.getTrip_carrier());
			// The ticket type label stays visible only for verification tickets and is removed
			// from the layout otherwise.
			if (!item.getTicket_type().equals("verification")){
				ticket_type.setVisibility(View.GONE);
			}

			return vw;
		}
	}


}
