/*
 * Checks connectivity, then posts doCitiesSearch with the query language; doCarriersSearch is
 * posted only once that reply has arrived. openMain receives both bodies on the UI thread, parses
 * them into the static lists and the intent extras, and starts MainActivity. The static user, list
 * and carriersList live for the whole process and are read by other screens through static access.
 * The two setters never store null. With no network, a dialog retries the whole load on OK; a
 * failed HTTP call only prints its stack trace, and the splash stays on screen.
 */
package me.busticket4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: loads the cities and carriers the search forms offer, then opens MainActivity
 * with both lists. The tracking notification's "dismiss" action comes here too and is passed on.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * post appends the method name, e.g. rest_url + "doCitiesSearch".
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_bus_search.php?name=";

    /**
     * Created signed out when the class loads; LoginSignup fills this same object in place.
     */
    public static LoginSignup.User user = new LoginSignup.User();
    private static List<CitiesList> list = new ArrayList<CitiesList>();
    private static List<CarriersList> carriersList = new ArrayList<CarriersList>();

    private GlobalnePromjenljive globalne_promjenljive;
    /**
     * One client serves both chained calls.
     */
    private OkHttpClient client = new OkHttpClient();

    public static List<CitiesList> getList() {
        return list;
    }

    /**
     * A missing extra or Bundle key gives null, which leaves the list empty.
     */
    public static void setList(List<CitiesList> list) {
        SplashActivity.list = list != null ? list : new ArrayList<CitiesList>();
    }

    public static List<CarriersList> getCarriersList() {
        return carriersList;
    }

    public static void setCarriersList(List<CarriersList> carriersList) {
        SplashActivity.carriersList = carriersList != null ? carriersList : new ArrayList<CarriersList>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        globalne_promjenljive = (GlobalnePromjenljive) getApplicationContext();
        loadLists();
    }

    private void loadLists() {
        // Checked before any request. OK calls loadLists again, so each press repeats the check
        // until a network is present.
        if (!globalne_promjenljive.isNetworkAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.internet_error))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadLists();
                        }
                    })
                    .show();
            return;
        }
        RequestBody formBody = new FormEncodingBuilder()
                .add("jezik", String.valueOf(globalne_promjenljive.getLang()))
                .build();
        // The carriers request starts inside the cities callback, so the two run one after the
        // other and openMain gets both bodies.
        post("doCitiesSearch", formBody, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The status code is not checked: whatever body arrives is passed on to openMain
                // and parsed there.
                final String cities = response.body().string();
                // An empty form body: the carriers request sends no language.
                post("doCarriersSearch", new FormEncodingBuilder().build(), new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        final String carriers = response.body().string();
                        // openMain starts an activity and finishes this one, so it is posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMain(cities, carriers);
                            }
                        });
                    }
                });
            }
        });
    }

    private void post(String method, RequestBody formBody, Callback callback) {
        Request request = new Request.Builder()
                .url(rest_url + method)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private void openMain(String citiesData, String carriersData) {
        ArrayList<CitiesList> cities = new ArrayList<CitiesList>();
        ArrayList<CarriersList> carriers = new ArrayList<CarriersList>();
        // One try covers both arrays. A JSON error stops parsing where it happens, keeping the
        // cities read so far. If the cities array itself fails, no carriers are read at all, and
        // MainActivity opens all the same.
        try {
            JSONArray citiesArray = new JSONArray(citiesData);
            for (int i = 0; i < citiesArray.length(); i++) {
                JSONObject city = citiesArray.getJSONObject(i);
                // getInt and getString throw on a missing key, so one malformed entry ends the
                // loop at that entry.
                cities.add(new CitiesList(city.getInt("city_id"), city.getString("city_name"), city.getString("state_name"), city.getInt("state_id")));
            }
            JSONArray carriersArray = new JSONArray(carriersData);
            for (int i = 0; i < carriersArray.length(); i++) {
                JSONObject carrier = carriersArray.getJSONObject(i);
                carriers.add(new CarriersList(carrier.getInt("id"), carrier.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The static lists are set before MainActivity starts, so they are already filled when it
        // runs.
        setList(cities);
        setCarriersList(carriers);

        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity stops the tracking service for "dismiss"; both actions take the lists.
        intent.setAction("dismiss".equals(getIntent().getAction()) ? "dismiss" : "cities globalne");
        intent.putExtra("cities", cities);
        intent.putExtra("carriers", carriers);
        startActivity(intent);
        // Removes the splash, so back from MainActivity does not return to it.
        finish();
    }

    /**
     * A city as the search forms offer it; station_id and station_name are the stop chosen in
     * that city on the seat screen.
     */
    public static class CitiesList implements Serializable {
        /**
         * Serializable, so an ArrayList of these can travel as an intent extra. The four-argument
         * constructor leaves station_id at 0 and station_name null until they are set.
         */
        public int city_id;
        public String city_name;
        public String state_name;
        public int state_id;
        private int station_id;
        private String station_name;

        public CitiesList() {
        }

        public CitiesList(int city_id, String city_name, String state_name, int state_id) {
            this.city_id = city_id;
            this.city_name = city_name;
            this.state_name = state_name;
            this.state_id = state_id;
        }

        public int getCity_id() {
            return city_id;
        }

        public String getCity_name() {
            return city_name;
        }

        public String getState_name() {
            return state_name;
        }

        public int getState_id() {
            return state_id;
        }

        public int getStation_id() {
            return station_id;
        }

        public void setStation_id(int station_id) {
            this.station_id = station_id;
        }

        public String getStation_name() {
            return station_name;
        }

        public void setStation_name(String station_name) {
            this.station_name = station_name;
        }

        /**
         * The text of a suggestion, which the forms compare with the field's text.
         */
        @Override
        public String toString() {
            return city_name + " (" + state_name + ")";
        }
    }

    /**
     * A carrier's id and name as doCarriersSearch returns them; it is Serializable for the intent
     * extra, and toString gives the bare name.
     */
    public static class CarriersList implements Serializable {
        public int id;
        public String name;

        public CarriersList() {
        }

        public CarriersList(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
