package me.busticket4;

import static me.busticket4.SearchTest.row;
import static me.busticket4.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.EnumSet;

import busticket.server.Backend;

import me.busticket4.activities.TicketVerificationActivity;
import me.busticket4.activities.VerificationResActivity;

public class VerificationTest extends AppRun {

    static final String KOTOR = ComebackTest.KOTOR;

    /** From the home screen: the verification form. */
    static TicketVerificationActivity form(MainActivity main) {
        // The click only starts the form activity; follow then gives the
        // TicketVerificationActivity that it started.
        main.findViewById(R.id.verification_btn).performClick();
        return follow(TicketVerificationActivity.class);
    }

    /** From the app's start: a carrier's trips between two cities on a date. */
    static VerificationResActivity verify(LocalDate date, String from, String to, String carrier) {
        return verify(startApp(), date, from, to, carrier);
    }

    /**
     * The fields are filled in the same order the form checks them (date, from, to, carrier), and
     * verify waits for the reply so callers can read the results at once.
     */
    static VerificationResActivity verify(MainActivity main, LocalDate date, String from, String to, String carrier) {
        TicketVerificationActivity form = form(main);
        pickDate(form, R.id.datum_polaska, date);
        pickCity(form, R.id.auto_leaving_from, from);
        pickCity(form, R.id.auto_going_to, to);
        pickCity(form, R.id.auto_carrier, carrier);
        form.findViewById(R.id.search_btn).performClick();
        VerificationResActivity results = follow(VerificationResActivity.class);
        waitForReply(results);
        return results;
    }

    /**
     * Robolectric's shadow records the drawable resource a background was inflated from, so a
     * feature icon can be compared with an R.drawable id.
     */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsTheCarriersTripsWithTheirFeatures() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        VerificationResActivity results = verify(tomorrow, SearchTest.PODGORICA, KOTOR, "Blue Line");
        // Montenegro Express and Vektor also go that day
        assertEquals(1, SearchTest.list(results).getAdapter().getCount() - SearchTest.list(results).getFooterViewsCount());
        View row = row(results, 0);
        assertEquals("07:00 Blue Line 8.70EUR " + date(tomorrow), text(row, R.id.departure_time) + " "
                + text(row, R.id.trip_carrier) + " " + text(row, R.id.trip_price) + text(row, R.id.trip_currency)
                + " " + text(row, R.id.departure_date));
        // Feature views carry ids 1, 2 and 3 in order: two icons are told apart by their
        // background drawable, the third is text, and the null for id 4 proves there are exactly
        // three.
        assertEquals(R.drawable.air_conditioner, background(row.findViewById(1)));
        assertEquals(R.drawable.wifi, background(row.findViewById(2)));
        assertEquals("WC", ((TextView) row.findViewById(3)).getText().toString());
        assertNull(row.findViewById(4));
    }

    @Test
    public void aDateWithoutTripsSuggestsTheNextOneAndItsButtonSearchesIt() {
        // Blue Line runs Kotor - Dubrovnik on Mondays, Wednesdays and Fridays
        EnumSet<DayOfWeek> days = EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY);
        // No two of Monday, Wednesday and Friday fall on consecutive days, so after at most one
        // step day has no trip. If tomorrow is Wednesday, day becomes Thursday and next becomes
        // Friday; if tomorrow is Saturday, day stays Saturday and next goes through Sunday to
        // Monday.
        LocalDate day = LocalDate.now().plusDays(1);
        if (days.contains(day.getDayOfWeek())) {
            day = day.plusDays(1);
        }
        LocalDate next = day.plusDays(1);
        while (!days.contains(next.getDayOfWeek())) {
            next = next.plusDays(1);
        }
        VerificationResActivity results = verify(day, KOTOR, "Dubrovnik (Hrvatska)", "Blue Line");
        // The no-result area must list the suggestion with the date, the hint to tap, and the
        // search button's label.
        assertEquals("[" + results.getString(R.string.next_trip_date) + " " + date(next) + ", "
                + results.getString(R.string.next_trip_date_click) + ", " + results.getString(R.string.search) + "]",
                texts(results.findViewById(R.id.no_result)).toString());

        // The button starts a new search for the suggested date, so a second reply must be
        // awaited.
        results.findViewById(R.id.new_date_btn).performClick();
        waitForReply(results);
        assertEquals(date(next), SearchTest.text(results, R.id.selected_date));
        View row = row(results, 0);
        assertEquals("10:00 " + date(next), text(row, R.id.departure_time) + " " + text(row, R.id.departure_date));
        // On this trip the second feature view shows the ABS text.
        assertEquals("ABS", ((TextView) row.findViewById(2)).getText().toString());
    }

    @Test
    public void aTripGoesThroughTheSeatScreenAndThePassengerFormToThePaymentOfTheFee() throws Exception {
        MainActivity main = startApp();
        // Signing in first makes the booking carry this user's id, 1, as checked at the end.
        AccountTest.signIn(main, "marko", "marko123");
        VerificationResActivity results = verify(main, LocalDate.now().plusDays(5), SearchTest.PODGORICA, KOTOR, "Blue Line");
        SearchTest.list(results).performItemClick(row(results, 0), 0, 0);
        PickSeatActivity seat = SeatTest.seats();
        // With pickup point 2 chosen, only the 1.00 fee is charged, on a 0.00 price.
        SeatTest.choose(seat, R.id.pickup_points, 2);
        assertEquals("0.00EUR 1.00EUR 1.00EUR", SeatTest.text(seat, R.id.new_price) + " "
                + SeatTest.text(seat, R.id.fees) + " " + SeatTest.text(seat, R.id.total));
        seat.findViewById(R.id.next).performClick();
        FillPassengerDataActivity form = follow(FillPassengerDataActivity.class);
        assertEquals("1.00EUR", ((TextView) form.findViewById(R.id.total_price)).getText().toString());
        BookingTest.fill(form, "marko@example.com");
        // The posted purchase must carry a numeric kupovina_id and a total of 1.0, which is only
        // the fee.
        assertTrue(BookingTest.posted(BookingTest.book(form)).matches("kupovina_id=[0-9]+&ukupna_vrijednost=1\\.0"));
        // Backend.lastForms holds the last form posted for each call, and commonDataArray carries
        // the ticket data as JSON text.
        JSONObject booked = new JSONObject(Backend.lastForms.get("doInsertTicketData").get("commonDataArray"));
        assertEquals("da 1", booked.getString("rezervacija_povratka") + " " + booked.getInt("user_id"));
    }

    /**
     * Gives null when the field shows no error, so assertNull can check that there is none.
     */
    static String error(TicketVerificationActivity form, int id) {
        CharSequence error = ((TextView) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void eachMissingFieldShowsFieldRequiredOnIt() {
        TicketVerificationActivity form = form(startApp());
        String required = form.getString(R.string.field_required);
        // Each search click marks only the first empty field, so the fields are filled one at a
        // time to reveal the next error.
        form.findViewById(R.id.search_btn).performClick();
        assertEquals(required, error(form, R.id.datum_polaska));
        pickDate(form, R.id.datum_polaska, LocalDate.now().plusDays(1));
        form.findViewById(R.id.search_btn).performClick();
        assertEquals(required, error(form, R.id.auto_leaving_from));
        pickCity(form, R.id.auto_leaving_from, SearchTest.PODGORICA);
        form.findViewById(R.id.search_btn).performClick();
        assertEquals(required, error(form, R.id.auto_going_to));
        pickCity(form, R.id.auto_going_to, KOTOR);
        form.findViewById(R.id.search_btn).performClick();
        assertEquals(required, error(form, R.id.auto_carrier));
        // The carrier is still empty here, so no results activity may have started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theVerificationFormKeepsTheSignedInUser() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        // Opening the form and leaving it with back must not sign the user out; the drawer then
        // shows the signed-in name.
        form(main).onBackPressed();
        AccountTest.drawer(main, 1);
        assertEquals("Marko Marković", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aFailedSearchShowsTryAgainAndClosesTheProgress() {
        fault("doVerificationSearch", "drop");
        VerificationResActivity results = verify(LocalDate.now().plusDays(1), SearchTest.PODGORICA, KOTOR, "Blue Line");
        String tryAgain = "[" + results.getString(R.string.error_try_again) + "]";
        assertEquals(tryAgain, texts(results.findViewById(R.id.no_result)).toString());
        assertFalse(((ProgressDialog) latestDialog()).isShowing());
        // A status 500 and an HTML body must each end like the dropped reply: the try-again text
        // shown and the progress dialog dismissed.
        for (String reply : new String[] {"500", "<html>error</html>"}) {
            fault("doVerificationSearch", reply);
            // The arrow starts another search, so the newly set fault applies to it.
            results.findViewById(R.id.arrow_right).performClick();
            waitForReply(results);
            // The reply is passed as the assertion message so that a failure names the case.
            assertEquals(reply, tryAgain, texts(results.findViewById(R.id.no_result)).toString());
            assertFalse(reply, latestDialog().isShowing());
        }
    }

    /** The departure and destination fields' texts. */
    static String fields(TicketVerificationActivity form) {
        return ((TextView) form.findViewById(R.id.auto_leaving_from)).getText() + " "
                + ((TextView) form.findViewById(R.id.auto_going_to)).getText();
    }

    @Test
    public void theFormKeepsTheCitiesWhenRecreated() {
        startApp();
        // The activity is recreated before the cities are picked, so the swap must still work on
        // the new instance.
        ActivityController<TicketVerificationActivity> controller = Robolectric.buildActivity(TicketVerificationActivity.class).setup();
        controller.recreate();
        TicketVerificationActivity form = controller.get();
        pickCity(form, R.id.auto_leaving_from, SearchTest.PODGORICA);
        pickCity(form, R.id.auto_going_to, KOTOR);
        form.findViewById(R.id.exchange).performClick();
        assertEquals(KOTOR + " " + SearchTest.PODGORICA, fields(form));
    }

    @Test
    public void swappingTypedCitiesOnAResetFormWithoutCitiesChangesNothing() {
        startApp();
        // Started with the app_reset action, the form holds no chosen cities.
        TicketVerificationActivity form = Robolectric.buildActivity(TicketVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TicketVerificationActivity.class).setAction("app_reset")).setup().get();
        ((TextView) form.findViewById(R.id.auto_leaving_from)).setText("Podg");
        ((TextView) form.findViewById(R.id.auto_going_to)).setText("Kot");
        // Text that is only typed, not picked, is left in place by the swap.
        form.findViewById(R.id.exchange).performClick();
        assertEquals("Podg Kot", fields(form));
        pickCity(form, R.id.auto_leaving_from, SearchTest.PODGORICA);
        pickCity(form, R.id.auto_going_to, KOTOR);
        form.findViewById(R.id.exchange).performClick();
        assertEquals(KOTOR + " " + SearchTest.PODGORICA, fields(form));
    }
}
