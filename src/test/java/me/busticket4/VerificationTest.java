package me.busticket4;

import static me.busticket4.SearchTest.row;
import static me.busticket4.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.EnumSet;

import me.busticket4.activities.TicketVerificationActivity;
import me.busticket4.activities.VerificationResActivity;

public class VerificationTest extends AppRun {

    static final String KOTOR = ComebackTest.KOTOR;

    /** From the home screen: the verification form. */
    static TicketVerificationActivity form(MainActivity main) {
        main.findViewById(R.id.verification_btn).performClick();
        return follow(TicketVerificationActivity.class);
    }

    /** From the app's start: a carrier's trips between two cities on a date. */
    static VerificationResActivity verify(LocalDate date, String from, String to, String carrier) {
        TicketVerificationActivity form = form(startApp());
        pickDate(form, R.id.datum_polaska, date);
        pickCity(form, R.id.auto_leaving_from, from);
        pickCity(form, R.id.auto_going_to, to);
        pickCity(form, R.id.auto_carrier, carrier);
        form.findViewById(R.id.search_btn).performClick();
        VerificationResActivity results = follow(VerificationResActivity.class);
        waitForReply(results);
        return results;
    }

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
        assertEquals(R.drawable.air_conditioner, background(row.findViewById(1)));
        assertEquals(R.drawable.wifi, background(row.findViewById(2)));
        assertEquals("WC", ((TextView) row.findViewById(3)).getText().toString());
        assertNull(row.findViewById(4));
    }

    @Test
    public void aDateWithoutTripsSuggestsTheNextOneAndItsButtonSearchesIt() {
        // Blue Line runs Kotor - Dubrovnik on Mondays, Wednesdays and Fridays
        EnumSet<DayOfWeek> days = EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY);
        LocalDate day = LocalDate.now().plusDays(1);
        if (days.contains(day.getDayOfWeek())) {
            day = day.plusDays(1);
        }
        LocalDate next = day.plusDays(1);
        while (!days.contains(next.getDayOfWeek())) {
            next = next.plusDays(1);
        }
        VerificationResActivity results = verify(day, KOTOR, "Dubrovnik (Hrvatska)", "Blue Line");
        assertEquals("[" + results.getString(R.string.next_trip_date) + " " + date(next) + ", "
                + results.getString(R.string.next_trip_date_click) + ", " + results.getString(R.string.search) + "]",
                texts(results.findViewById(R.id.no_result)).toString());

        results.findViewById(R.id.new_date_btn).performClick();
        waitForReply(results);
        assertEquals(date(next), SearchTest.text(results, R.id.selected_date));
        View row = row(results, 0);
        assertEquals("10:00 " + date(next), text(row, R.id.departure_time) + " " + text(row, R.id.departure_date));
        assertEquals("ABS", ((TextView) row.findViewById(2)).getText().toString());
    }

    static String error(TicketVerificationActivity form, int id) {
        CharSequence error = ((TextView) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void eachMissingFieldShowsFieldRequiredOnIt() {
        TicketVerificationActivity form = form(startApp());
        String required = form.getString(R.string.field_required);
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
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theVerificationFormKeepsTheSignedInUser() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        form(main).onBackPressed();
        AccountTest.drawer(main, 1);
        assertEquals("Marko Marković", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }
}
