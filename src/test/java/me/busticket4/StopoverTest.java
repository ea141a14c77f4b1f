/*
 * Drives the stopover search that starts from the app's home screen: a search with no direct trip
 * shows an offer in its no-result area, and the offer's last child opens StopoverRoutesActivity.
 * The helpers read a connection row's texts by view id, the no-result messages and the selected
 * date. step taps a date arrow and waits until the list's adapter object is replaced or a message
 * appears. The tests cover a connection with both of its legs and its date stepping, a date with
 * no connection, failing replies, and a tap that passes both legs on to the seat screen.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StopoverTest extends AppRun {

    /** From the app's start: a search without a direct trip, then its stopover offer. */
    static StopoverRoutesActivity stopovers(String from, String to, LocalDate date) {
        // The search runs from a freshly started app; the no-result group's last child is the
        // stopover offer.
        ViewGroup offer = (ViewGroup) search(startApp(), from, to, date).findViewById(R.id.no_result);
        offer.getChildAt(offer.getChildCount() - 1).performClick();
        StopoverRoutesActivity stopovers = follow(StopoverRoutesActivity.class);
        // Returns only after the stopover screen's reply has been waited for, so callers can read
        // the list right away.
        waitForReply(stopovers);
        return stopovers;
    }

    static ListView list(StopoverRoutesActivity stopovers) {
        return (ListView) stopovers.findViewById(R.id.searchResultsView);
    }

    /** The texts of these views of a row, as the list shows it. */
    static String row(StopoverRoutesActivity stopovers, int position, int... ids) {
        // The row view is built fresh from the adapter with no view to recycle, so it can be read
        // even when the list has laid out no children.
        View row = list(stopovers).getAdapter().getView(position, null, list(stopovers));
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        // List.toString gives "[a, b, c]", the form every expected row string uses.
        return texts.toString();
    }

    static String messages(StopoverRoutesActivity stopovers) {
        // Gives "[]" when no message is shown and "[text]" for a single message.
        return texts(stopovers.findViewById(R.id.no_result)).toString();
    }

    static String selectedDate(StopoverRoutesActivity stopovers) {
        return ((TextView) stopovers.findViewById(R.id.selected_date)).getText().toString();
    }

    /** Taps a date arrow and waits for the new reply (a new list or a message). */
    static void step(final StopoverRoutesActivity stopovers, int arrow) {
        // Kept so the wait can tell a new list by object identity rather than by its contents.
        final ListAdapter before = list(stopovers).getAdapter();
        stopovers.findViewById(arrow).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either a different adapter object or any child in no_result ends the wait.
                return list(stopovers).getAdapter() != before
                        || ((ViewGroup) stopovers.findViewById(R.id.no_result)).getChildCount() > 0;
            }
        });
    }

    @Test
    public void listsConnectionsWithBothLegsAndStepsTheDate() {
        // The first Monday after today: plusDays(1) and then nextOrSame, so a run made on a Monday
        // gets next week's Monday and never today.
        LocalDate monday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        StopoverRoutesActivity stopovers = stopovers(SearchTest.PODGORICA, "Dubrovnik (Hrvatska)", monday);
        // Exactly one connection on that Monday.
        assertEquals(1, list(stopovers).getAdapter().getCount());
        // Leg one runs 07:00–09:15 for 8.70 with the 10% discount label. The wait at AS Kotor
        // lasts from 09:15 to 10:00, which is 45 min. Leg two runs 10:00–12:30 for 16.00. The
        // total is 8.70 + 16.00 = 24.70EUR.
        assertEquals("[Podgorica - AS Kotor, 07:00, 09:15, Blue Line, 8.70, " + stopovers.getString(R.string.special_discount)
                + " -10.0%, AS Kotor, 0h 45min, AS Kotor - Dubrovnik, 10:00, 12:30, 16.00, 24.70EUR]",
                row(stopovers, 0, R.id.route_name_first, R.id.departure_time, R.id.arrival_time_stopover, R.id.trip_carrier,
                        R.id.trip_price, R.id.discount, R.id.stopover_station, R.id.waiting_time, R.id.route_name_sec,
                        R.id.stopover_departure_time, R.id.arrival_time, R.id.stopover_trip_price, R.id.amount));

        // route 7 runs Mon/Wed/Fri: from Tuesday the second leg leaves a day later
        step(stopovers, R.id.arrow_right);
        // One tap on the right arrow moves the selected date to Tuesday.
        assertEquals(date(monday.plusDays(1)), selectedDate(stopovers));
        // Arriving 09:15 on Tuesday and leaving 10:00 on Wednesday gives a wait of 1d 0h 45min,
        // with the leg dates one day apart.
        assertEquals("[" + date(monday.plusDays(1)) + ", " + date(monday.plusDays(2)) + ", 1d 0h 45min]",
                row(stopovers, 0, R.id.departure_date, R.id.stopover_departure_date, R.id.waiting_time));
        // Stepping back to Monday restores the same-day wait.
        step(stopovers, R.id.arrow_left);
        assertEquals("[" + date(monday) + ", " + date(monday) + ", 0h 45min]",
                row(stopovers, 0, R.id.departure_date, R.id.stopover_departure_date, R.id.waiting_time));
    }

    @Test
    public void aDateWithoutConnectionsSaysSoAndTheSuggestedDateOpensTheDirectTrips() {
        // The first Thursday after today, picked the same way as the Monday above.
        LocalDate thursday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
        // the only line to Žabljak runs on Saturdays: the search suggests the Saturday
        StopoverRoutesActivity stopovers = stopovers(SearchTest.PODGORICA, "Žabljak (Crna Gora)", thursday);
        String none = stopovers.getString(R.string.no_stopover_routes);
        // The empty result shows the same text twice: once as a toast and once as the only
        // message, with an empty list.
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertEquals("[" + none + "]", messages(stopovers));
        assertEquals(0, list(stopovers).getAdapter().getCount());

        // a reply that is not a success shows the error text
        stopovers.client = new OkHttpClient();
        // Every request made by this client has "doStopover" in its URL replaced by "no", so the
        // stopover search itself is never asked for.
        stopovers.client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().url(request.urlString().replace("doStopover", "no")).build());
            }
        });
        // The date still moves to Friday even though the reply fails.
        step(stopovers, R.id.arrow_right);
        assertEquals(date(thursday.plusDays(1)), selectedDate(stopovers));
        // The failing reply shows only the error text as its message.
        assertEquals("[" + stopovers.getString(R.string.error_try_again) + "]", messages(stopovers));

        // A fresh client without the interceptor sends normal requests again.
        stopovers.client = new OkHttpClient();
        // Clicked directly rather than through step, because this tap leaves the stopover screen:
        // stepping onto Saturday opens SearchResultsActivity.
        stopovers.findViewById(R.id.arrow_right).performClick();
        SearchResultsActivity results = follow(SearchResultsActivity.class);
        waitForReply(results);
        // Thursday plus two days is Saturday, the suggested date; its first direct trip leaves at
        // 08:00.
        assertEquals(date(thursday.plusDays(2)), SearchTest.text(results, R.id.selected_date));
        assertEquals("08:00", SearchTest.text(SearchTest.row(results, 0), R.id.departure_time));
    }

    @Test
    public void aFailedOrRefusedSearchSaysToTryAgain() {
        LocalDate monday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        // fault is given each reply kind for doStopoverRouteSearch in turn, and each pass restarts
        // the app through stopovers.
        for (String reply : new String[] {"drop", "500"}) {
            fault("doStopoverRouteSearch", reply);
            StopoverRoutesActivity stopovers = stopovers(SearchTest.PODGORICA, "Dubrovnik (Hrvatska)", monday);
            // The reply string is the assertion message, so a failure names the case. No dialog
            // may stay showing.
            assertFalse(reply, latestDialog().isShowing());
            assertEquals(reply, "[" + stopovers.getString(R.string.error_try_again) + "]", messages(stopovers));
        }
    }

    @Test
    public void tappingAConnectionOpensItsSeats() {
        // The first Friday after today.
        LocalDate friday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        // route 1 B reaches Podgorica Delta, where route 4 A leaves on Saturdays; route 2 B stops
        // at AS Podgorica, in the same city, and makes no connection
        StopoverRoutesActivity stopovers = stopovers("Budva (Crna Gora)", "Nikšić (Crna Gora)", friday);
        assertEquals(1, list(stopovers).getAdapter().getCount());
        // A single connection waits 13h 55min at Podgorica Delta, with a different carrier on each
        // leg and 11.00EUR in total.
        assertEquals("[Podgorica Delta, 13h 55min, Blue Line, Montenegro Express, 11.00EUR]", row(stopovers, 0,
                R.id.stopover_station, R.id.waiting_time, R.id.trip_carrier, R.id.stopover_trip_carrier, R.id.amount));

        // A fresh view of row 0 is passed as the clicked view, with position 0 and id 0.
        list(stopovers).performItemClick(list(stopovers).getAdapter().getView(0, null, list(stopovers)), 0, 0);
        PickSeatActivity seats = follow(PickSeatActivity.class);
        View drawer = seats.findViewById(R.id.bottom_drawer);
        // The seat screen's bottom drawer puts the stopover label, station and wait into its
        // comeback views.
        assertEquals("[" + seats.getString(R.string.stopover_ticket) + ", Podgorica Delta, 13h 55min]", "["
                + ((TextView) drawer.findViewById(R.id.comeback)).getText() + ", "
                + ((TextView) drawer.findViewById(R.id.comeback_date)).getText() + ", "
                + ((TextView) drawer.findViewById(R.id.comeback_time)).getText() + "]");
        // leg 1's carrier goes with leg 1's route, leg 2's with the stopover route
        SearchResultsActivity.SearchResults trip = (SearchResultsActivity.SearchResults) seats.getIntent().getSerializableExtra("selected_route_obj");
        // The trip passed on as "selected_route_obj" carries route 1 B with carrier 1, then route
        // 4 A with carrier 2, at station 2. Leg two leaves on Friday plus one day, the Saturday.
        assertEquals("[1, B, 1, 4, A, 2, 2, " + date(friday.plusDays(1)) + "]", "[" + trip.getRoute_id() + ", "
                + trip.getDepart_arriv() + ", " + trip.getTrip_carrier_id() + ", " + trip.getStopover_route_id() + ", "
                + trip.getStopover_depart_arriv() + ", " + trip.getStopover_trip_carrier_id() + ", "
                + trip.getStopover_station_id() + ", " + trip.getStopover_departure_date() + "]");
    }
}
