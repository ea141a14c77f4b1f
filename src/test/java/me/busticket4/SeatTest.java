/*
 * Robolectric tests of the seat screen, where a pickup and a dropoff station are chosen and the
 * passenger count is set, with the price shown before the passenger form opens. pickSeat and seats
 * bring the screen up from a search or an earlier tap and wait for its stations. choose selects a
 * station and waits for the total to change. next follows the passenger form and returns its
 * intent, so tests can check the discounts and trips it carries. The tests also cover return and
 * connection trips priced over both legs, count limits, the sliding summary, recreation, a lost
 * connection and replies that are not valid.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wunderlist.slidinglayer.SlidingLayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SeatTest extends AppRun {

    /** From the app's start: searches one way, taps the trip of a row and opens the seat screen. */
    static PickSeatActivity pickSeat(String from, String to, LocalDate date, int row) {
        // row is the index, in the results list, of the trip that is tapped.
        ComebackTest.tap(search(startApp(), from, to, date), row);
        return seats();
    }

    /** The seat screen the app starts, once its stations have arrived. */
    static PickSeatActivity seats() {
        final PickSeatActivity seat = follow(PickSeatActivity.class);
        // The dropoff spinner gets its adapter only once the stations have arrived, so the wait
        // ends there; the idle then lets any work posted with it run.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner(seat, R.id.dropoff_points).getAdapter() != null;
            }
        });
        idle();
        return seat;
    }

    static Spinner spinner(PickSeatActivity seat, int id) {
        return (Spinner) seat.findViewById(id);
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Includes every adapter entry, a prompt such as select_pickup too, as its toString.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static String text(PickSeatActivity seat, int id) {
        return ((TextView) seat.findViewById(id)).getText().toString();
    }

    /** Chooses a station as the spinner's list does, then waits for the price. */
    static void choose(final PickSeatActivity seat, int id, int position) {
        // The total is captured before the selection, and the wait ends when it differs. A choice
        // that leaves the total as it was therefore never ends the wait.
        final String before = text(seat, R.id.total);
        spinner(seat, id).setSelection(position);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(seat, R.id.total).equals(before);
            }
        });
    }

    static String error(PickSeatActivity seat, int id) {
        CharSequence error = ((TextView) seat.findViewById(id)).getError();
        // null when the field has no error, which lets tests assert an unflagged field with
        // assertEquals(null, ...).
        return error == null ? null : error.toString();
    }

    @Test
    public void theSpinnersListTheStationsAndBothChosenShowThePrice() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        // The pickup list starts with a prompt before its two stations, and the dropoff list has
        // just its one station. The total stays 0.00EUR until both are set.
        assertEquals("[" + seat.getString(R.string.select_pickup) + ", AS Podgorica, Podgorica Delta]",
                items(spinner(seat, R.id.pickup_points)).toString());
        assertEquals("[AS Kotor]", items(spinner(seat, R.id.dropoff_points)).toString());
        assertEquals("0.00EUR", text(seat, R.id.total));
        seat.findViewById(R.id.next).performClick();
        assertEquals(seat.getString(R.string.field_required), error(seat, R.id.pickup_error));

        // Position 2 skips the prompt and AS Podgorica to pick Podgorica Delta: fare 6.75 plus
        // fees 0.50 gives 7.25, and the departure moves to 07:10.
        choose(seat, R.id.pickup_points, 2);
        assertEquals("6.75EUR", text(seat, R.id.new_price));
        assertEquals("0.50EUR", text(seat, R.id.fees));
        assertEquals("7.25EUR", text(seat, R.id.total));
        assertEquals("7.25EUR", text(seat, R.id.total_price));
        assertEquals("Podgorica Delta - AS Kotor", text(seat, R.id.info_route));
        assertEquals("07:10", text(seat, R.id.departure_time));

        // one station each: both chosen at once; the euro line for another currency
        final PickSeatActivity belgrade = pickSeat("Beograd (Srbija)", "Novi Sad (Srbija)", LocalDate.now().plusDays(1), 1);
        assertEquals("[BAS Beograd]", items(spinner(belgrade, R.id.pickup_points)).toString());
        assertEquals("[AS Novi Sad]", items(spinner(belgrade, R.id.dropoff_points)).toString());
        // Each spinner holds one station, so both are set without choose and the test waits for
        // the total itself. 1200.00 plus 250.00 gives 1450.00RSD, with a separate euro line.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(belgrade, R.id.total).equals("1450.00RSD");
            }
        });
        assertEquals("1200.00RSD", text(belgrade, R.id.new_price));
        assertEquals("250.00RSD", text(belgrade, R.id.fees));
        assertEquals("12.33€", text(belgrade, R.id.total_price_euro));
    }

    @Test
    public void plusAndMinusKeepTheCountWithinTheSeatsLeftAndTheTotalFollows() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        choose(seat, R.id.pickup_points, 2);
        // The seats left, read from the trip the screen was opened with; this bounds the count
        // below.
        int seats = ((SearchResultsActivity.SearchResults) seat.getIntent().getSerializableExtra("selected_route_obj")).getAvailable_seats_num();
        assertEquals("1", text(seat, R.id.passenger_number));
        seat.findViewById(R.id.plus).performClick();
        assertEquals("2", text(seat, R.id.passenger_number));
        assertEquals("14.50EUR", text(seat, R.id.total_price));
        // From 2, the first minus gives 1 and the second stays there: the count never goes under
        // one, and the total falls back to 7.25EUR.
        seat.findViewById(R.id.minus).performClick();
        seat.findViewById(R.id.minus).performClick();
        assertEquals("1", text(seat, R.id.passenger_number));
        assertEquals("7.25EUR", text(seat, R.id.total_price));

        seat.findViewById(R.id.passenger_number).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        EditText input = (EditText) dialog.findViewById(R.id.first_name);
        assertEquals("1", input.getText().toString());
        // The field itself replaces 999 with the seats left before OK is pressed.
        input.setText("999");
        assertEquals("" + seats, input.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("" + seats, text(seat, R.id.passenger_number));
        seat.findViewById(R.id.plus).performClick();
        assertEquals("" + seats, text(seat, R.id.passenger_number));
        // Locale.ROOT keeps a dot as the decimal sign; with 50 seats left, the expected total is
        // 50 * 7.25 = 362.50EUR.
        assertEquals(String.format(Locale.ROOT, "%.2f", seats * 7.25) + "EUR", text(seat, R.id.total_price));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nextNeedsBothStationsThenOpensThePassengerForm() {
        // Reversed direction: the single pickup station is already chosen, so next flags only the
        // dropoff.
        PickSeatActivity seat = pickSeat("Kotor (Crna Gora)", SearchTest.PODGORICA, LocalDate.now().plusDays(1), 0);
        assertEquals("[AS Kotor]", items(spinner(seat, R.id.pickup_points)).toString());
        seat.findViewById(R.id.next).performClick();
        assertEquals(seat.getString(R.string.field_required), error(seat, R.id.dropoff_error));
        assertEquals(null, error(seat, R.id.pickup_error));

        // Choosing dropoff position 2 sets the route to AS Podgorica and the total to 9.00EUR.
        choose(seat, R.id.dropoff_points, 2);
        assertEquals("AS Kotor - AS Podgorica", text(seat, R.id.info_route));
        assertEquals("9.00EUR", text(seat, R.id.total));
        Intent form = next(seat, "popusti_polazak", "[Puna cijena, Student, Dijete do 12 godina, Penzioner]");
        // The first outbound discount, full price, must carry exactly 8.0, hence the delta of 0.
        assertEquals(8.0, ((List<PickSeatActivity.Discount>) form.getSerializableExtra("popusti_polazak")).get(0).getDiscount(), 0);
    }

    @Test
    public void theSummaryOpensOnATapAndBackClosesItFirst() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        SlidingLayer layer = (SlidingLayer) seat.findViewById(R.id.slidingLayer1);
        // While closed, the summary layer sits translated downwards; a tap opens it to translation
        // 0 within a second of looper time.
        assertTrue(layer.getTranslationY() > 0);
        layer.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(layer.isOpened());
        assertEquals(0f, layer.getTranslationY(), 0);
        // The first back press, down then up, closes the open layer and leaves the screen running;
        // only the second press finishes it.
        seat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        seat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!layer.isOpened());
        assertTrue(layer.getTranslationY() > 0);
        assertTrue(!seat.isFinishing());
        seat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        seat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(seat.isFinishing());
    }

    /** Next opens the passenger form with the seat screen's total and a leg's discounts; its intent. */
    static Intent next(PickSeatActivity seat, String extra, String discounts) {
        // Checks that the form shows the seat screen's total and carries the named leg's discounts
        // in toString form, e.g. [Puna cijena, Student, ...].
        seat.findViewById(R.id.next).performClick();
        FillPassengerDataActivity form = follow(FillPassengerDataActivity.class);
        assertEquals(text(seat, R.id.total_price), ((TextView) form.findViewById(R.id.total_price)).getText().toString());
        assertEquals(discounts, form.getIntent().getSerializableExtra(extra).toString());
        return form.getIntent();
    }

    static SearchResultsActivity.SearchResults trip(Intent form, String extra) {
        return (SearchResultsActivity.SearchResults) form.getSerializableExtra(extra);
    }

    @Test
    public void aReturnTripIsPricedOverBothLegs() {
        LocalDate day = LocalDate.now().plusDays(1);
        // Reaches the return trips for day and two days later, then taps the first one.
        SelectComebackActivity back = ComebackTest.tripsBack(ComebackTest.KOTOR, day, day.plusDays(2));
        ComebackTest.tap(back, 0);
        PickSeatActivity seat = seats();
        // out from Podgorica Delta 6.75 + 0.50, back from AS Kotor to Podgorica Delta 7.50 + 1.00
        choose(seat, R.id.pickup_points, 2);
        // Summing both legs: 6.75 + 7.50 = 14.25 fare, 0.50 + 1.00 = 1.50 fees, 15.75 in total.
        assertEquals("14.25EUR", text(seat, R.id.new_price));
        assertEquals("1.50EUR", text(seat, R.id.fees));
        assertEquals("15.75EUR", text(seat, R.id.total));
        Intent form = next(seat, "popusti_povratak", "[Puna cijena, Student, Dijete do 12 godina, Penzioner]");
        // Both trips travel to the form: the outbound dated day and the return two days later.
        assertEquals(date(day) + ", " + date(day.plusDays(2)), trip(form, "selected_route_obj").getDatumputnognaloga()
                + ", " + trip(form, "selected_comeback_route_obj").getDatumputnognaloga());
    }

    @Test
    public void aConnectionIsPricedOverBothLegs() {
        // Tomorrow or the first Friday after it, so the date is never today. For example, on a
        // Friday tomorrow is Saturday, and the search falls on the next Friday, seven days on.
        LocalDate friday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        StopoverRoutesActivity stopovers = StopoverTest.stopovers("Budva (Crna Gora)", "Nikšić (Crna Gora)", friday);
        ListView list = StopoverTest.list(stopovers);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Budva to Podgorica Delta on Friday 5.50 + 1.00, on to Nikšić on Saturday 4.00 + 0.50
        final PickSeatActivity seat = seats();
        // The total settles at the sum over both legs: 9.50 fare plus 1.50 fees.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(seat, R.id.total).equals("11.00EUR");
            }
        });
        assertEquals("9.50EUR", text(seat, R.id.new_price));
        assertEquals("1.50EUR", text(seat, R.id.fees));
        SearchResultsActivity.SearchResults trip = trip(next(seat, "popusti_presjedanje", "[Puna cijena, Student, Dijete do 12 godina]"), "selected_route_obj");
        // One trip object holds both dates: the first leg on Friday and the connecting leg on
        // Saturday.
        assertEquals(date(friday) + ", " + date(friday.plusDays(1)), trip.getDatumputnognaloga() + ", " + trip.getStopover_datumputnognaloga());
    }

    /** The device loses its connection: the screens opened now find none. */
    static void offline() {
        // Screens that check the network after this call see no active network; the tests call it
        // before following the next screen.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static void back(Activity screen) {
        // A full press, down then up, as the device sends it; idle lets the result run.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void aReturnFlagReadBackAsAnotherStringStillLetsPlusCountUpToTheSeatsLeft() {
        ComebackTest.tap(search(startApp(), SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1)), 0);
        // the same text as the app's own, as a value read from a bundle is
        ((GlobalnePromjenljive) RuntimeEnvironment.getApplication()).setReturn_ticket(new String("NE"));
        PickSeatActivity seat = seats();
        seat.findViewById(R.id.plus).performClick();
        // One passenger plus one must give 2, however the flag's object was made.
        assertEquals("2", text(seat, R.id.passenger_number));
    }

    @Test
    public void aMinusSignOrALongNumberInTheCountDialogIsTakenAsTheFewestOrTheMostSeats() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        int seats = ((SearchResultsActivity.SearchResults) seat.getIntent().getSerializableExtra("selected_route_obj")).getAvailable_seats_num();
        seat.findViewById(R.id.passenger_number).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.first_name);
        // A lone minus sign is kept in the field, and OK turns it into the fewest, 1.
        input.setText("-");
        assertEquals("-", input.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", text(seat, R.id.passenger_number));

        seat.findViewById(R.id.passenger_number).performClick();
        // The same dialog reopens, so the earlier input is reused. 12345678901 is beyond the int
        // maximum of 2147483647 and is clamped to the seats left.
        input.setText("12345678901");
        assertEquals("" + seats, input.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("" + seats, text(seat, R.id.passenger_number));
    }

    @Test
    public void backOnASeatScreenOpenedOfflineLeavesIt() {
        ComebackTest.tap(search(startApp(), SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1)), 0);
        // Goes offline after the tap but before the seat screen is followed, so that screen starts
        // with no network and shows the internet_error dialog.
        offline();
        PickSeatActivity seat = follow(PickSeatActivity.class);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(seat.getString(R.string.internet_error)));
        latestDialog().cancel();
        back(seat);
        assertTrue(seat.isFinishing());
    }

    @Test
    public void aRecreatedSeatScreenOpensTheHomeScreenAndCloses() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        // A second seat screen built from the same intent and recreated; it starts the home screen
        // with the action app_reset and finishes itself.
        PickSeatActivity restored = Robolectric.buildActivity(PickSeatActivity.class, seat.getIntent()).setup().recreate().get();
        assertEquals("app_reset", follow(MainActivity.class).getIntent().getAction());
        assertTrue(restored.isFinishing());
    }

    @Test
    public void stationsThatAreNotAListShowTheErrorAndCloseTheDialog() {
        // Set before the tap, so the stations request already gets the HTML page.
        fault("doBoardingPointsSearch", "<html>error</html>");
        ComebackTest.tap(search(startApp(), SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1)), 0);
        final PickSeatActivity seat = follow(PickSeatActivity.class);
        // Waits for the screen's client to finish its calls before the toast and the dialog are
        // checked.
        waitForCalls(seat.client);
        idle();
        assertEquals(seat.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(!latestDialog().isShowing());
    }

    @Test
    public void aPriceThatIsNotJsonShowsTheErrorAndClosesTheDialog() {
        PickSeatActivity seat = pickSeat(SearchTest.PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1), 0);
        // Set after the stations have arrived, so only the price request for the new pickup gets
        // the HTML page, and the total stays 0.00EUR.
        fault("doBoardingPointsPriceSearch", "<html>error</html>");
        spinner(seat, R.id.pickup_points).setSelection(2);
        idle();
        waitForCalls(seat.client);
        idle();
        assertEquals(seat.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(!latestDialog().isShowing());
        assertEquals("0.00EUR", text(seat, R.id.total));
    }
}
