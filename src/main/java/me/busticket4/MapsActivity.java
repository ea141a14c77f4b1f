/*
 * Draws the map for one ticket's route from the station list that
 * TicketDetailsActivity.stationsData already holds, so that list must be filled before this
 * activity starts. The map view is created in code and placed in the layout's map frame, and the
 * toolbar's up arrow leaves through onBackPressed.
 */
package me.busticket4;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map of a ticket's route, opened from the timetable's current map: a marker on each station
 * of the timetable that has coordinates.
 */
public class MapsActivity extends AppCompatActivity {

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_maps));
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar returns null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        MapView mapView = new MapView(this);
        ((FrameLayout) findViewById(R.id.map)).addView(mapView);
        mMap = mapView.getMap();
        // The stations come from the timetable TicketDetailsActivity loaded; 1000 means no
        // coordinates.
        for (MainActivity.Station station : TicketDetailsActivity.stationsData) {
            // Both coordinates must differ from 1000: a station at (42.4, 1000) gets no marker.
            if (station.getLatitude() != 1000 && station.getLongitude() != 1000) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(station.getLatitude(), station.getLongitude())).title(station.getName()));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button, so this screen simply closes.
            case android.R.id.home: onBackPressed(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }
}
