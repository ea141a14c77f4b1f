/*
 * Loads the signed-in user's upcoming tickets from a REST endpoint and lists them, opening
 * TicketDetailsActivity for the ticket tapped. onActivityCreated picks the path: offline shows a
 * dialog that returns to MainActivity, a restored instance puts the saved city and carrier lists
 * back into SplashActivity and restarts MainActivity, and only a fresh start fetches.
 * getDataFromWebService posts the user id on a background call and hands the body to
 * displayResultsFromWebService on the UI thread, which parses the JSON array into Ticket objects
 * for UserTicketAdapter. Failures go to ErrorTryAgain or add a message view to the no-result
 * layout, and the shared progress dialog is dismissed on each path that reaches the UI.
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

public  class  OpenTicketFragment extends Fragment{


    public OpenTicketFragment(){
    }

    private  static final  String METHOD_NAME = "getUserTickets";
    private static final String SOAP_ACTION =  GlobalnePromjenljive.ROOT_URL+"#" + METHOD_NAME;
    private static final String NAMESPACE =  GlobalnePromjenljive.ROOT_URL;
    private static final String URL = GlobalnePromjenljive.ROOT_URL+"/user_data.php";
    /**
     * The name query parameter selects getUserTickets on the REST endpoint; requests go here as
     * form-encoded POSTs.
     */
    private static final String rest_url =  GlobalnePromjenljive.ROOT_URL+"/rest_user_data.php?name="+METHOD_NAME;
    private String response;
    Request request;
    RequestBody formBody;
    OkHttpClient client;
    private RelativeLayout noResultLayout;
    MainActivity.Ticket user_tickets;
    private String resultString;
    private ListView all_tickets_list;
    private TextView pr, infoTV1;
    Bundle bundles=new Bundle();
    Fragment fragment;
    /**
     * The application object, shared with MyAlarmService, holding network state and the id of the
     * ticket being tracked, with 0 meaning none.
     */
    private GlobalnePromjenljive globalne_promjenljive;
    Intent intent;
    /**
     * Created in onActivityCreated and shown by each fetch; the network callbacks and the display
     * method dismiss it.
     */
    private ProgressDialog progress;
    MainActivity.Ticket selected_ticket_obj;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts require the lists from SplashActivity to be Serializable; onActivityCreated
        // reads them back under the same keys after a restore.
        outState.putSerializable("cities",(Serializable) SplashActivity.getList());
        outState.putSerializable("carriers",(Serializable) SplashActivity.getCarriersList());
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_ticket, container, false);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progress=new ProgressDialog(getActivity());

        intent = getActivity().getIntent();
        globalne_promjenljive = (GlobalnePromjenljive) getActivity().getApplicationContext();


        // Checked before anything else; offline, no views are looked up and nothing is fetched,
        // and OK sends the user to MainActivity carrying the current city and carrier lists.
        if (!globalne_promjenljive.isNetworkAvailable())
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                            mainIntent.setAction("cities globalne");
                            mainIntent.putExtra("cities", (Serializable) SplashActivity.getList());
                            mainIntent.putExtra("carriers", (Serializable) SplashActivity.getCarriersList());
                            startActivity(mainIntent);
                        }
                    }).show();
        } else
        {


        // Looked up through the activity, so these ids must be in its current view hierarchy,
        // which by onActivityCreated includes this fragment's inflated layout.
        noResultLayout = (RelativeLayout) getActivity().findViewById(R.id.no_result);
        all_tickets_list = (ListView) getActivity().findViewById(R.id.upcomming);
        // Clearing the adapter drops any rows from an earlier load before new results arrive.
        all_tickets_list.setAdapter(null);

        // A restored fragment does not refetch: it restores SplashActivity's static lists from the
        // saved state and restarts MainActivity with action "self_reset".
        if (savedInstanceState != null)
        {
            intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("self_reset");
            SplashActivity.setList((List<SplashActivity.CitiesList>) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List<SplashActivity.CarriersList>) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);
        } else
        {

            // The client is created only on this path, so getDataFromWebService must not run
            // before it.
            client = new OkHttpClient();
            getDataFromWebService( );
        }
    }
    }

    private void getDataFromWebService()
    {
        progress.setTitle(getResources().getString(R.string.loading));
        progress.setMessage(getResources().getString(R.string.wait));
        progress.show();

        // Sends the signed-in user's id and the type "upcomming" as form fields;
        // SplashActivity.user must already be set.
        formBody = new FormEncodingBuilder()
                .add("user_id", String.valueOf(SplashActivity.user.getUser_id()))
                .add("type", String.valueOf("upcomming")).build();

        Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();

        // enqueue runs the call off the main thread, so both callbacks run on a background thread
        // and post any view work through runOnUiThread.
        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Request request, IOException e)
            {
                // A detached fragment has no activity to post to, so the failure is only dropped
                // here.
                if (getActivity() == null)
                {
                    return;
                }
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progress.dismiss();
                        new ErrorTryAgain(getActivity()).getErrorInfo(getActivity(), noResultLayout);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                if (getActivity() == null)
                {
                    // The body is closed on the early returns so the connection is released; only
                    // the success branch reads it.
                    response.body().close();
                    return;
                }
                if (!response.isSuccessful())
                {
                    response.body().close();

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progress.dismiss();
                            // On an HTTP error status, a 16sp message view is placed below
                            // R.id.msg with the horizontal activity margin on both sides and a 20
                            // px top margin.
                            infoTV1 = new TextView(getActivity());
                            RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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

                } else
                {
                    // string() reads and closes the body here on the background thread; only the
                    // finished String crosses to the UI thread.
                    final String responseDataOpen = response.body().string();

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displayResultsFromWebService(responseDataOpen);

                        }
                    });

                }
            }
        });


    }

    /**
     * Runs on the UI thread and expects a JSON array of ticket objects, or one whose first element
     * carries an "error" key when the user has no tickets. Invalid JSON goes to ErrorTryAgain and
     * returns early. An empty array makes get(0) throw, which the outer catch only logs, so
     * neither rows nor a message appear, though the progress dialog is still dismissed at the end.
     */
    private void displayResultsFromWebService(final String responseData)
    {
        List<MainActivity.Ticket> search_results_item = new ArrayList<MainActivity.Ticket>();
        JSONArray myListsAll = null;
        try
        {
            myListsAll = new JSONArray(responseData);
        } catch (JSONException e1)
        {
            e1.printStackTrace();
            new ErrorTryAgain(getActivity()).getErrorInfo(getActivity(), noResultLayout);
            progress.dismiss();
            return;
        }
        try
        {
            JSONObject jsonobject = (JSONObject) myListsAll.get(0);
            if (jsonobject.has("error"))
            {
                ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.no_tickets));
                infoTV1 = new TextView(getActivity());
                RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
                tv_param.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 20, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
                infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                infoTV1.setId(R.id.infoTV1);
                infoTV1.setLayoutParams(tv_param);
                infoTV1.setText(this.getResources().getString(R.string.no_tickets));
                infoTV1.setLayoutParams(tv_param);
                noResultLayout.addView(infoTV1);
            } else
            {
                for (int i = 0; i < myListsAll.length(); i++)
                {
                    {

                        jsonobject = null;
                        try
                        {
                            jsonobject = (JSONObject) myListsAll.get(i);
                        } catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }

                        // The arguments are positional, so the key order here must match the
                        // Ticket constructor; the opt calls give 0 or an empty string for a
                        // missing key, so a ticket without "ticket_id" gets id 0.
                        user_tickets = new MainActivity.Ticket(
                                jsonobject.optInt("ticket_id"),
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
                                jsonobject.optString("carrier"));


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
                }

                OpenTicketFragment.UserTicketAdapter adapter = new OpenTicketFragment.UserTicketAdapter(getActivity(), search_results_item);
                all_tickets_list.setAdapter(adapter);

                // The network is rechecked at tap time; online, the tapped Ticket goes to
                // TicketDetailsActivity as a Serializable extra under "selected_ticket_obj", and
                // offline only a dialog with a no-op OK appears.
                all_tickets_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if( globalne_promjenljive.isNetworkAvailable() ){
                            selected_ticket_obj = (MainActivity.Ticket) parent.getAdapter().getItem(position);
                            bundles.putSerializable("selected_ticket_obj", selected_ticket_obj);
                            intent = new Intent(getActivity(), TicketDetailsActivity.class);
                            intent.putExtra("selected_ticket_obj", selected_ticket_obj);
                            startActivity(intent);

                        } else{
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.internet_error))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).show();
                        }
                    }
                });
            }

        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        // Reached after the "error" branch, the list branch and a JSON failure inside them, so the
        // dialog closes on each of those paths; the early return above dismisses it itself.
        if (progress.isShowing())
        {
            progress.dismiss();
        }
    }
    /**
     * Binds Ticket objects to user_tickets_row rows; -1 is passed as the resource because getView
     * is overridden and inflates the row itself, ignoring convertView, so every call creates a new
     * view.
     */
    private class UserTicketAdapter extends ArrayAdapter<MainActivity.Ticket>
    {
        private Context context;
        List<MainActivity.Ticket> items;
        LayoutInflater inflater;
        public UserTicketAdapter(Context context, List<MainActivity.Ticket> items)
        {
            super(context, -1, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MainActivity.Ticket item = items.get(position);
            View vi = inflater.inflate(R.layout.user_tickets_row, parent, false);

            // Highlights the row whose ticket id matches the one MyAlarmService tracks; with
            // tracking id 0 nothing is highlighted, not even a ticket whose id defaulted to 0.
            if( globalne_promjenljive.getTracking_ticket_id() != 0 ) {
                if (item.getTicket_id() == globalne_promjenljive.getTracking_ticket_id()) {
                    vi.setBackgroundResource(R.drawable.listview_border);
                }
            }

            TextView departure_time = (TextView) vi.findViewById(R.id.departure_time);
            TextView departure_date = (TextView) vi.findViewById(R.id.departure_date);
            TextView arrival_time = (TextView) vi.findViewById(R.id.arrival_time);
            TextView arrival_date = (TextView) vi.findViewById(R.id.arrival_date);

            TextView trip_price = (TextView) vi.findViewById(R.id.trip_price);
            TextView trip_carrier = (TextView) vi.findViewById(R.id.trip_carrier);
            TextView trip_duration = (TextView) vi.findViewById(R.id.trip_duration);
            TextView ticket_number = (TextView) vi.findViewById(R.id.ticket_number);
            TextView leaving_from = (TextView) vi.findViewById(R.id.leaving_from);
            TextView going_to = (TextView) vi.findViewById(R.id.going_to);
            TextView seat_num = (TextView) vi.findViewById(R.id.seat_num);
            TextView ticket_type = (TextView) vi.findViewById(R.id.ticket_type);

            departure_time.setText(item.getDeparture_time());
            arrival_time.setText(item.getArrival_time());
            departure_date.setText(item.getDeparture_date());
            arrival_date.setText(item.getArrival_date());
            trip_duration.setText(item.getTrip_duration());
            // trim removes surrounding whitespace from the price string before it is shown.
            trip_price.setText(item.getTrip_price().trim());
            departure_date.setText(item.getDeparture_date());
            ticket_number.setText(item.getTicket_number());
            leaving_from.setText(item.getLeaving_from());
            going_to.setText(item.getGoing_to());
            // For a seat value "12" the text becomes the seat_num label, a space, and "12".
            seat_num.setText(getResources().getString(R.string.seat_num) + " " + item.getSeat_number());
            trip_carrier.setText(item.getTrip_carrier());
            // Only tickets whose type is exactly "verification" keep the type label; any other
            // value, including the empty string for a missing key, hides it.
            if (!item.getTicket_type().equals("verification")) {
                ticket_type.setVisibility(View.GONE);
            }

            return vi;

        }




    }


}
