/*
 * Drives the booking flow end to end: it searches, picks a seat, fills the passenger form, books,
 * and then checks what reaches the payment page and the backend. `book`, `form`, `fill` and
 * `bookAndWait` are called in that order from a seat screen reached through `SeatTest`. The
 * payment screen's web view shadow records the body the app posts, and `page` sends that same body
 * straight to the payment URL to check the server's answer. Backend faults set through `fault`
 * replace single replies, and they are cleared between tests by `AppRun`.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.Callable;

public class BookingTest extends AppRun {

    /**
     * Shared with `ComebackTest` so that both suites search the same city name.
     */
    static final String KOTOR = ComebackTest.KOTOR;

    /**
     * From the app's start: books a one-way trip (the search's row) for a number of passengers,
     * from the first station offered, as a signed-out buyer; the payment screen the app opens.
     */
    static InitPHPActivity book(String from, String to, LocalDate date, int row, int passengers) {
        // `SeatTest.pickSeat` brings the app to the seat screen for the given search row; `form`
        // then moves it on to the passenger form.
        FillPassengerDataActivity form = form(SeatTest.pickSeat(from, to, date, row), passengers);
        fill(form, "petar@example.com");
        return book(form);
    }

    /**
     * On the seat screen: chooses the first station where there is a choice, waits for the price,
     * sets the passengers with plus and opens the passenger form.
     */
    static FillPassengerDataActivity form(final PickSeatActivity seat, int passengers) {
        // Only lists offering more than one station are changed, to position 1; a list with a
        // single entry keeps position 0.
        for (int id : new int[] {R.id.pickup_points, R.id.dropoff_points}) {
            if (SeatTest.spinner(seat, id).getAdapter().getCount() > 1) {
                SeatTest.spinner(seat, id).setSelection(1);
            }
        }
        // The total reads "0.00…" until the price reply has been shown, so pressing plus or next
        // before that would act on an unpriced trip.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SeatTest.text(seat, R.id.total).startsWith("0.00");
            }
        });
        // The loop starts at 1 because the count starts at one passenger: 3 passengers means two
        // clicks, and 1 or fewer means none.
        for (int i = 1; i < passengers; i++) {
            seat.findViewById(R.id.plus).performClick();
        }
        seat.findViewById(R.id.next).performClick();
        return follow(FillPassengerDataActivity.class);
    }

    /** Fills the buyer and names each passenger. */
    static void fill(FillPassengerDataActivity form, String email) {
        field(form, R.id.primary_passenger, R.id.name).setText("Petar Petrović");
        field(form, R.id.primary_passenger, R.id.email).setText(email);
        field(form, R.id.primary_passenger, R.id.phone).setText("+38267000000");
        // Passenger blocks carry the view ids 1, 2, …, so the loop names each one and stops at the
        // first id that has no view.
        for (int i = 1; form.findViewById(i) != null; i++) {
            field(form, i, R.id.first_name).setText("Putnik" + i);
            field(form, i, R.id.last_name).setText("Petrović");
        }
    }

    /**
     * The lookup is scoped to one block because each passenger block holds the same child ids.
     */
    static EditText field(FillPassengerDataActivity form, int block, int id) {
        return (EditText) form.findViewById(block).findViewById(id);
    }

    /** Accepts the terms and books: the payment screen the app opens. */
    static InitPHPActivity book(FillPassengerDataActivity form) {
        ((CheckBox) form.findViewById(R.id.terms)).setChecked(true);
        form.findViewById(R.id.btn_next).performClick();
        // Fails through `waitUntil`'s timeout if the app never starts the payment screen, for
        // example when validation blocks the booking.
        return follow(InitPHPActivity.class);
    }

    /** Accepts the terms and books; the dialog shows until the reply has been handled. */
    static void bookAndWait(FillPassengerDataActivity form) {
        ((CheckBox) form.findViewById(R.id.terms)).setChecked(true);
        form.findViewById(R.id.btn_next).performClick();
        // The progress dialog must already show right after the click; after the call finishes and
        // the main looper has run its callback, it must be gone.
        assertTrue(sending());
        waitForCalls(form.client);
        idle();
        assertFalse(sending());
    }

    /** What the payment screen posted, e.g. "kupovina_id=7&ukupna_vrijednost=8.7". */
    static String posted(InitPHPActivity pay) {
        // The web view's shadow is the test's `PostingWebView`, which keeps the last URL loaded
        // and the body posted to it.
        PostingWebView web = Shadow.extract(pay.findViewById(R.id.webview));
        assertEquals(GlobalnePromjenljive.SITE_URL + "/payment/init.php", web.getLastLoadedUrl());
        return web.posted;
    }

    /** Whether the form posts: its progress dialog shows from the post until the reply. */
    static boolean sending() {
        // `latestDialog` is null until some dialog has been shown, which counts as not sending.
        return latestDialog() != null && latestDialog().isShowing();
    }

    /** The payment page's status and HTML for a posted body. */
    static String page(String body) throws Exception {
        // Posts the body directly, outside the app, so the server's own reply to the app's data
        // can be checked.
        HttpURLConnection post = (HttpURLConnection) new URL(GlobalnePromjenljive.SITE_URL + "/payment/init.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        // Codes of 400 and up are read from the error stream, since
        // `HttpURLConnection.getInputStream` throws for them.
        try (InputStream in = post.getResponseCode() < 400 ? post.getInputStream() : post.getErrorStream()) {
            in.transferTo(html);
        }
        // The result starts with the code, for example "404 <html>…", so callers can test it with
        // `startsWith`.
        return post.getResponseCode() + " " + html.toString("UTF-8");
    }

    /**
     * Picks a spinner's item as its list does: Robolectric's spinner would call the listener
     * without the item's view and keep the selection, unless told to select for real.
     */
    static void select(Spinner spinner, int position) {
        // The property is set only for this one call and cleared right after, so other spinners
        // keep Robolectric's default behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinner.setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        idle();
    }

    static int seatsLeft(String to, LocalDate date) {
        SearchResultsActivity results = search(startApp(), SearchTest.PODGORICA, to, date);
        // Starts the app from scratch and reads the first result row's free seats, so the count
        // comes from a fresh server reply.
        return ((SearchResultsActivity.SearchResults) SearchTest.list(results).getAdapter().getItem(0)).getAvailable_seats_num();
    }

    @Test
    public void aSignedOutUserBooksThePaymentPageShowsThePurchaseAndTheSeatsDrop() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        // Read before booking so that the count after one single-passenger booking can be
        // compared: before − 1.
        int before = seatsLeft(KOTOR, day);
        String posted = posted(book(SearchTest.PODGORICA, KOTOR, day, 0, 1));
        // from AS Podgorica: 8.00 less 10% plus the station fee 1.50
        assertTrue(posted, posted.matches("kupovina_id=[0-9]+&ukupna_vrijednost=8\\.7"));
        // Keeps only the purchase id, e.g. "kupovina_id=7&ukupna_vrijednost=8.7" gives "7".
        String purchase = posted.replaceAll("kupovina_id=([0-9]+)&.*", "$1");
        String html = page(posted);
        assertTrue(html, html.startsWith("200 ") && html.contains("Kupovina br. " + purchase)
                && html.contains("Iznos: 8.7") && html.contains("nije plaćena"));
        // Putting 9 in front of the id (7 becomes 97) names a purchase other than the one just
        // made, and the page must answer 404.
        assertTrue(page("kupovina_id=9" + purchase + "&ukupna_vrijednost=1.0").startsWith("404 "));
        assertEquals(before - 1, seatsLeft(KOTOR, day));
    }

    @Test
    public void theBookedTotalIsTheServersSumOfEachPassengersCategory() {
        FillPassengerDataActivity form = form(SeatTest.pickSeat(SearchTest.PODGORICA, KOTOR, LocalDate.now().plusDays(3), 0), 2);
        fill(form, "petar@example.com");
        // Passenger block 2 gets discount position 1, while block 1 keeps the full price: 8.70 +
        // 7.26 = 15.96.
        select((Spinner) form.findViewById(2).findViewById(R.id.discount_polazak), 1);
        // full 7.20 and student 5.76 (20% less), each with the station fee 1.50
        assertEquals("15.96EUR", ((TextView) form.findViewById(R.id.total_price)).getText().toString());
        assertTrue(posted(book(form)).endsWith("&ukupna_vrijednost=15.96"));
    }

    @Test
    public void nextWithoutTheTermsOrWithABadEmailMarksTheFieldAndSendsNothing() {
        FillPassengerDataActivity form = form(SeatTest.pickSeat(SearchTest.PODGORICA, KOTOR, LocalDate.now().plusDays(1), 0), 1);
        fill(form, "petar@example.com");
        // The terms box is still unchecked here, so the click must mark it and open no progress
        // dialog.
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.field_required), ((TextView) form.findViewById(R.id.terms)).getError().toString());
        assertFalse(sending());

        ((CheckBox) form.findViewById(R.id.terms)).setChecked(true);
        // An address with no dot after the @ part is refused with the same required-field error.
        field(form, R.id.primary_passenger, R.id.email).setText("petar@example");
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.field_required), field(form, R.id.primary_passenger, R.id.email).getError().toString());
        assertFalse(sending());
    }

    @Test
    public void aReturnTripNeedsTheNamesTheWayBackNeedsAndIsBookedOverBothLegs() {
        LocalDate day = LocalDate.now().plusDays(4);
        // Kotor - Podgorica leaves names optional, the way back requires them
        ComebackTest.tap(search(startApp(), KOTOR, SearchTest.PODGORICA, day, day.plusDays(2)), 0);
        // Tapping the outbound trip of a return search leads to the list of trips back; booking
        // goes on from the chosen one.
        SelectComebackActivity back = follow(SelectComebackActivity.class);
        waitForReply(back);
        ComebackTest.tap(back, 0);
        FillPassengerDataActivity form = form(SeatTest.seats(), 1);
        fill(form, "petar@example.com");
        // A name made only of a space is refused, just like an empty one, because this leg
        // requires names.
        field(form, 1, R.id.first_name).setText(" ");
        ((CheckBox) form.findViewById(R.id.terms)).setChecked(true);
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.field_required), field(form, 1, R.id.first_name).getError().toString());
        assertFalse(sending());

        field(form, 1, R.id.first_name).setText("Putnik1");
        // out to Podgorica Delta 7.50 + 1.00, back from it 6.75 + 0.50 (the app's total_amount is 0 here)
        assertTrue(posted(book(form)).endsWith("&ukupna_vrijednost=15.75"));
    }

    @Test
    public void theTermsLinkOpensTheTerms() {
        FillPassengerDataActivity form = form(SeatTest.pickSeat(SearchTest.PODGORICA, KOTOR, LocalDate.now().plusDays(1), 0), 1);
        form.findViewById(R.id.terms_and_conditions).performClick();
        follow(TermsAndConditionsActivity.class);
    }

    @Test
    public void bookingAgainWhenTooFewSeatsAreLeftShowsTheServersMessage() {
        // Kotor - Dubrovnik on a Monday: 35 seats, all taken by one booking
        LocalDate monday = LocalDate.now().plusDays(45).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        PickSeatActivity seat = SeatTest.pickSeat(KOTOR, "Dubrovnik (Hrvatska)", monday, 0);
        seat.findViewById(R.id.passenger_number).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.first_name)).setText("999");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("35", SeatTest.text(seat, R.id.passenger_number));
        // With passengers set to 1, `form` clicks plus no times, so all 35 seats stay requested.
        FillPassengerDataActivity form = form(seat, 1);
        fill(form, "petar@example.com");
        book(form);
        // back from the payment page, the same booking again
        form.findViewById(R.id.btn_next).performClick();
        // The second booking's refusal arrives as a toast once the reply has been handled, so the
        // test waits for any toast text to appear.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The server's message is shown exactly as sent, with 0 seats left after the first
        // booking.
        assertEquals("Nema dovoljno slobodnih mjesta (preostalo: 0).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookingCallThatFailsClosesTheDialogAndShowsTheError() {
        FillPassengerDataActivity form = form(SeatTest.pickSeat(SearchTest.PODGORICA, KOTOR, LocalDate.now().plusDays(1), 0), 1);
        fill(form, "petar@example.com");
        // The "drop" reply makes the booking call fail without an answer.
        fault("doInsertTicketData", "drop");
        bookAndWait(form);
        assertEquals(form.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectionWithDiscountsOnlyOnItsSecondLegIsSentForBooking() {
        // The first Friday from tomorrow on.
        LocalDate friday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        StopoverRoutesActivity stopovers = StopoverTest.stopovers("Budva (Crna Gora)", "Nikšić (Crna Gora)", friday);
        // the price of both legs with no discount list for the first one
        fault("doBoardingPointsPriceSearch", "{\"osnovna_cijena\": 9.5, \"ukupne_stanicne_takse\": 1.5, \"ukupno_za_placanje\": 11, \"kurs\": 0,"
                + " \"station_fees\": [{\"polazak\": 1.0, \"presjedanje\": 0.5}],"
                + " \"popusti_presjedanje\": [{\"discount_id\": 1, \"discount_title\": \"Puna cijena\", \"discount\": 4.0, \"discount_percentage\": 0},"
                + " {\"discount_id\": 2, \"discount_title\": \"Student\", \"discount\": 3.2, \"discount_percentage\": 20}],"
                + " \"datum_putnog_naloga\": [{\"polazak\": \"" + date(friday) + "\", \"presjedanje\": \"" + date(friday.plusDays(1)) + "\"}]}");
        ListView list = StopoverTest.list(stopovers);
        // Clicks the first connection with its row view, as a real tap on the list would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final PickSeatActivity seat = SeatTest.seats();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 11.00 is the `ukupno_za_placanje` value from the faked reply, so this wait shows
                // the fake was used.
                return SeatTest.text(seat, R.id.total).equals("11.00EUR");
            }
        });
        seat.findViewById(R.id.next).performClick();
        FillPassengerDataActivity form = follow(FillPassengerDataActivity.class);
        fill(form, "petar@example.com");
        // Passenger 1 picks the second leg's discount at position 1, since only that leg has a
        // discount list.
        select((Spinner) form.findViewById(1).findViewById(R.id.discount_presjedanje), 1);
        // The test asserts no total; it passes when the dialog opens and closes and `AppRun`'s
        // after-check finds no crash on another thread.
        bookAndWait(form);
    }

    @Test
    public void backOnAPassengerFormOpenedOfflineLeavesIt() {
        PickSeatActivity seat = SeatTest.pickSeat(SearchTest.PODGORICA, KOTOR, LocalDate.now().plusDays(1), 0);
        SeatTest.choose(seat, R.id.pickup_points, 1);
        seat.findViewById(R.id.next).performClick();
        // The connection goes offline after next is pressed but before the form opens, so the
        // form's own loading fails.
        SeatTest.offline();
        FillPassengerDataActivity form = follow(FillPassengerDataActivity.class);
        // The dialog that opens must be cancelled before back is pressed; once cancelled, back
        // must close the form.
        assertTrue(latestDialog().isShowing());
        latestDialog().cancel();
        SeatTest.back(form);
        assertTrue(form.isFinishing());
    }
}
