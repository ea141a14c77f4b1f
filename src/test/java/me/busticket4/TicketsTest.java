package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class TicketsTest extends AppRun {

    /** Opens a tab of "my tickets" (0 upcoming, 1 all) and waits for its list or message. */
    static ListView tickets(final MainActivity main, int tab) {
        if (tab == 0) {
            AccountTest.drawer(main, 2);
        } else {
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
            idle();
        }
        final ListView list = (ListView) main.findViewById(tab == 0 ? R.id.upcomming : R.id.all_tickets);
        final ViewGroup message = (ViewGroup) main.findViewById(tab == 0 ? R.id.no_result : R.id.no_result_all);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null || message.getChildCount() > 0;
            }
        });
        return list;
    }

    /** The row of a ticket number in a tickets list, or null. */
    static View row(ListView list, String number) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(number)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a ticket's row and waits for its timetable. */
    static TicketDetailsActivity open(ListView list, String number) {
        View row = row(list, number);
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        final TicketDetailsActivity details = follow(TicketDetailsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.adapter != null;
            }
        });
        return details;
    }

    /** The timetable's rows as "station time" (before any location: no map is loaded). */
    static List<String> timetable(TicketDetailsActivity details) {
        ListView list = (ListView) details.findViewById(R.id.timetable);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Ticks or unticks the track box and waits for the toast it leads to. */
    static String track(TicketDetailsActivity details) {
        ShadowToast.reset();
        details.findViewById(R.id.trip_track).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    static void locate(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void aUserWithoutTicketsSeesNoTickets() {
        MainActivity main = startApp();
        AccountTest.register(main, "tea10", "tea10@example.com");
        AccountTest.signIn(main, "tea10", "tajna1");
        tickets(main, 0);
        assertEquals(main.getString(R.string.no_tickets), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(main.getString(R.string.no_tickets)), texts(main.findViewById(R.id.no_result)));
        tickets(main, 1);
        assertEquals(Arrays.asList(main.getString(R.string.no_tickets)), texts(main.findViewById(R.id.no_result_all)));
    }

    @Test
    public void aPastTicketShowsItsTimetableButIsNotTracked() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        tickets(main, 0);
        ListView all = tickets(main, 1);
        assertEquals(Arrays.asList("AS Podgorica", "→", "AS Kotor", "07:00", "02.03.2025", "09:15", "02.03.2025",
                "8.20EUR", "2h 15min", "Blue Line", main.getString(R.string.label_ticket_number), "BT-000001",
                main.getString(R.string.seat_num) + " 12"), texts(row(all, "BT-000001")));

        TicketDetailsActivity details = open(all, "BT-000001");
        assertEquals(Arrays.asList("AS Podgorica", "→", "AS Kotor", details.getString(R.string.label_departure),
                "02.03.2025    07:00", details.getString(R.string.label_carrier), "Blue Line",
                details.getString(R.string.trip_track)), texts(details.headerView));
        assertEquals(details.getString(R.string.title_activity_ticket_details), details.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("AS Podgorica 07:00", "Podgorica Delta 07:10", "AS Cetinje 07:50",
                "AS Budva 08:30", "AS Kotor 09:15"), timetable(details));

        assertEquals(details.getString(R.string.karta_istekla), track(details));
        assertFalse(((CheckBox) details.findViewById(R.id.trip_track)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theLocationMarksTheCurrentStopWithItsMapWhichOpensTheStationsMap() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        tickets(main, 0);
        grantLocation();
        TicketDetailsActivity details = open(tickets(main, 1), "BT-000001");
        // Near Cetinje, between Podgorica Delta and AS Budva.
        locate(details, 42.3906, 18.9142);
        ListView list = (ListView) details.findViewById(R.id.timetable);
        List<String> bold = new ArrayList<>();
        View current = null;
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView station = (TextView) list.getChildAt(i).findViewById(R.id.station_name);
            if (station.getTypeface() != null && station.getTypeface().getStyle() == Typeface.BOLD) {
                bold.add(station.getText().toString());
                current = list.getChildAt(i);
            }
        }
        assertEquals(Arrays.asList("Podgorica Delta"), bold);
        final ImageView map = (ImageView) current.findViewById(R.id.current_map);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getDrawable() != null && map.hasOnClickListeners();
            }
        });

        map.performClick();
        MapsActivity maps = follow(MapsActivity.class);
        List<String> markers = new ArrayList<>();
        for (MarkerOptions marker : ((MapView) ((FrameLayout) maps.findViewById(R.id.map)).getChildAt(0)).getMap().getMarkers()) {
            markers.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("AS Podgorica", "Podgorica Delta", "AS Budva", "AS Kotor"), markers);
    }
}
