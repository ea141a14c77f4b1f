/*
 * Checks return-trip searches: the outbound list, the list of trips back with its day arrows, and
 * the step to the seat screen with both legs. `tripsBack` chains `AppRun.search` with a return
 * date, a tap on the first outbound row and the follow to `SelectComebackActivity`. `tap` handles
 * the tutorial that can cover the first tap on a list. Faults set through `AppRun.fault` replace
 * the backend's reply for the trip-back search.
 */
package me.busticket4;

import static me.busticket4.SearchTest.list;
import static me.busticket4.SearchTest.row;
import static me.busticket4.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

public class ComebackTest extends AppRun {

    static final String PODGORICA = SearchTest.PODGORICA;
    /**
     * Also used by `BookingTest`.
     */
    static final String KOTOR = "Kotor (Crna Gora)";

    /** Taps a row; the first time, closes the tutorial with its button and taps again. */
    static void tap(Activity screen, int position) {
        // Clicks with the row's own view and uses the position as the id, as a real tap would.
        list(screen).performItemClick(row(screen, position), position, position);
        idle();
        View tutorial = screen.getWindow().getDecorView()
                .findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        // When the tutorial shows, the first tap only opened it; its button closes it and the row
        // is tapped again. Without a tutorial, one tap is enough.
        if (tutorial != null && tutorial.isShown()) {
            tutorial.performClick();
            idle();
            list(screen).performItemClick(row(screen, position), position, position);
        }
    }

    /** From the home screen: the trips back after tapping the first outbound trip. */
    static SelectComebackActivity tripsBack(String to, LocalDate date, LocalDate comeback) {
        // The return date makes the search a return search, so tapping an outbound row opens the
        // list of trips back.
        SearchResultsActivity results = search(startApp(), PODGORICA, to, date, comeback);
        tap(results, 0);
        SelectComebackActivity back = follow(SelectComebackActivity.class);
        waitForReply(back);
        return back;
    }

    @Test
    public void aReturnSearchListsTheTripsBackAndStepsTheirDate() {
        LocalDate day = LocalDate.now().plusDays(1);
        SearchResultsActivity results = search(startApp(), PODGORICA, KOTOR, day, day.plusDays(1));
        View outbound = row(results, 0);
        // Outbound rows of a return search show no price, and the currency spot carries the
        // forward-arrow icon instead.
        assertEquals("", text(outbound, R.id.trip_price));
        assertEquals(R.drawable.ic_arrow_forward_24dp,
                shadowOf(outbound.findViewById(R.id.trip_currency).getBackground()).getCreatedFromResId());

        tap(results, 0);
        SelectComebackActivity back = follow(SelectComebackActivity.class);
        waitForReply(back);
        assertEquals("Kotor - Podgorica", ((Toolbar) back.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(date(day.plusDays(1)), text(back, R.id.selected_date));
        assertEquals(1, list(back).getAdapter().getCount());
        String shown = date(day.plusDays(1));
        // The row begins with departure time and date, arrival time and date, currency and price;
        // only those first six texts are compared.
        assertEquals(Arrays.asList("16:00", shown, "18:05", shown, "EUR", "8.50"), texts(row(back, 0)).subList(0, 6));

        // The right arrow moves the date one day later and loads that day again.
        back.findViewById(R.id.arrow_right).performClick();
        waitForReply(back);
        assertEquals(date(day.plusDays(2)), text(back, R.id.selected_date));
        assertEquals(date(day.plusDays(2)), text(row(back, 0), R.id.departure_date));
        // Two steps back from day + 2 reach the outbound day, and a third step leaves the date
        // there, never earlier than the outbound day.
        back.findViewById(R.id.arrow_left).performClick();
        back.findViewById(R.id.arrow_left).performClick();
        waitForReply(back);
        assertEquals(date(day), text(back, R.id.selected_date));
        back.findViewById(R.id.arrow_left).performClick();
        assertEquals(date(day), text(back, R.id.selected_date));
    }

    @Test
    public void anOvernightTripMovesTheReturnToItsArrivalDay() {
        LocalDate day = LocalDate.now().plusDays(1);
        SelectComebackActivity back = tripsBack("Novi Sad (Srbija)", day, day);
        // The trip out arrives the next day, so the return date moves to that day even though the
        // same day was asked for, and the left arrow cannot go below it.
        assertEquals(date(day.plusDays(1)), text(back, R.id.selected_date));
        assertEquals("20:00", text(row(back, 0), R.id.departure_time));
        back.findViewById(R.id.arrow_left).performClick();
        assertEquals(date(day.plusDays(1)), text(back, R.id.selected_date));
    }

    @Test
    public void aReturnDateWithoutTripsSuggestsTheNextOne() {
        // The first Saturday strictly after today, a day with no trips back, for which the screen
        // suggests the Sunday after.
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        SelectComebackActivity back = tripsBack("Žabljak (Crna Gora)", saturday, saturday);
        assertTrue(texts(back.findViewById(R.id.no_result)).contains(
                back.getString(R.string.next_trip_date) + date(saturday.plusDays(1))));

        back.findViewById(R.id.new_date_btn).performClick();
        waitForReply(back);
        assertEquals(date(saturday.plusDays(1)), text(back, R.id.selected_date));
        assertEquals("15:00", text(row(back, 0), R.id.departure_time));
    }

    @Test
    public void aFailedRefusedOrGarbledReplySaysToTryAgain() {
        LocalDate day = LocalDate.now().plusDays(1);
        SelectComebackActivity back = tripsBack(KOTOR, day, day.plusDays(1));
        // Each reply stands for a different failure: a failed call, an error code and a body that
        // is not the expected data. Each time the dialog must be closed and the error text must be
        // the only content.
        for (String reply : new String[] {"drop", "500", "<html>error</html>"}) {
            fault("doComebackRouteSearch", reply);
            back.findViewById(R.id.arrow_right).performClick();
            waitForReply(back);
            assertFalse(reply, latestDialog().isShowing());
            assertEquals(reply, Arrays.asList(back.getString(R.string.error_try_again)), texts(back.findViewById(R.id.no_result)));
        }
    }

    @Test
    public void aTripBackGoesToTheSeatsWithBothLegs() {
        LocalDate day = LocalDate.now().plusDays(1);
        SelectComebackActivity back = tripsBack(KOTOR, day, day.plusDays(2));
        // The summary shows the outbound route and time, the return label and the return leg's
        // date and time.
        tap(back, 0);
        View drawer = follow(PickSeatActivity.class).findViewById(R.id.bottom_drawer);
        assertEquals("Podgorica - Kotor", text(drawer, R.id.info_route));
        assertEquals("07:00", text(drawer, R.id.departure_time));
        assertEquals(back.getString(R.string.povratna), text(drawer, R.id.comeback));
        assertEquals(date(day.plusDays(2)), text(drawer, R.id.comeback_date));
        assertEquals("16:00", text(drawer, R.id.comeback_time));
    }
}
