/*
 * Robolectric tests of the search results screen, each reaching it with search from a fresh app
 * start, a station pair and a date. Rows are read through the list's adapter or, where touch
 * events need real positions, as laid-out children. The shared text helpers pull strings from a
 * row, the date bar or the no_result area. The tests cover date stepping, failed replies,
 * recreation, suggestions of another date or of stopovers, rows that cannot be chosen, the
 * discount popup reached by swiping, and the banner flipper.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.Callable;

public class SearchTest extends AppRun {

    /**
     * Departure station used by these tests and by SeatTest, written with the country in
     * parentheses.
     */
    static final String PODGORICA = "Podgorica (Crna Gora)";

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static ListView list(Activity results) {
        return (ListView) results.findViewById(R.id.searchResultsView);
    }

    /** A row as the list shows it. */
    static View row(Activity results, int position) {
        // A null convertView makes the adapter build a fresh, detached row, so this works for rows
        // that are not laid out, but the view has no position on screen.
        return list(results).getAdapter().getView(position, null, list(results));
    }

    static String messages(SearchResultsActivity results) {
        // The texts under no_result as a bracketed list, e.g. "[a, b]", which is the form the
        // assertions compare against.
        return texts(results.findViewById(R.id.no_result)).toString();
    }

    @Test
    public void listsTheTripsOfADateAndStepsTheDate() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        SearchResultsActivity results = search(startApp(), PODGORICA, "Kotor (Crna Gora)", tomorrow);
        // The adapter's count includes footer views, so they are subtracted to leave the trip
        // rows; one trip is expected.
        assertEquals(1, list(results).getAdapter().getCount() - list(results).getFooterViewsCount());
        View row = row(results, 0);
        assertEquals("07:00", text(row, R.id.departure_time));
        assertEquals("09:15", text(row, R.id.arrival_time));
        assertEquals(date(tomorrow), text(row, R.id.departure_date));
        assertEquals("Blue Line", text(row, R.id.trip_carrier));
        assertEquals("8.70", text(row, R.id.trip_price));
        assertEquals("EUR", text(row, R.id.trip_currency));
        assertEquals(results.getString(R.string.seats) + " 50", text(row, R.id.available_seats_num));

        // Stepping from tomorrow to the day after triggers a new search, and both the selected
        // date and the first row follow its reply.
        results.findViewById(R.id.arrow_right).performClick();
        waitForReply(results);
        assertEquals(date(tomorrow.plusDays(1)), text(results, R.id.selected_date));
        assertEquals(date(tomorrow.plusDays(1)), text(row(results, 0), R.id.departure_date));

        // Two steps back from tomorrow plus one land on today.
        results.findViewById(R.id.arrow_left).performClick();
        results.findViewById(R.id.arrow_left).performClick();
        waitForReply(results);
        assertEquals(date(LocalDate.now()), text(results, R.id.selected_date));
        // A third step back is refused: the date stays on today, so no earlier day can be
        // searched.
        results.findViewById(R.id.arrow_left).performClick();
        assertEquals(date(LocalDate.now()), text(results, R.id.selected_date));
    }

    /**
     * Searches only inside date_selection; calls with an Activity pick this overload, and calls
     * with a row View pick the other.
     */
    static String text(Activity results, int id) {
        return ((TextView) results.findViewById(R.id.date_selection).findViewById(id)).getText().toString();
    }

    @Test
    public void aFailedRefusedOrGarbledReplySaysToTryAgain() {
        MainActivity main = startApp();
        // Each reply is set as a fault for doBusesSearch before a fresh search. Each must leave
        // the latest dialog closed and show only the try-again message.
        for (String reply : new String[] {"drop", "500", "<html>error</html>"}) {
            fault("doBusesSearch", reply);
            SearchResultsActivity results = search(main, PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1));
            assertFalse(reply, latestDialog().isShowing());
            assertEquals(reply, "[" + results.getString(R.string.error_try_again) + "]", messages(results));
        }
    }

    @Test
    public void aRecreatedResultsScreenReopensTheFormWithTheReturnSearch() {
        LocalDate day = LocalDate.now().plusDays(1);
        SearchResultsActivity shown = search(startApp(), PODGORICA, "Kotor (Crna Gora)", day, day.plusDays(1));
        // A second results screen built from the same intent, then recreated as on a configuration
        // change. The test expects it to hand back to the form with the return date filled and the
        // return flag DA.
        ActivityController<SearchResultsActivity> rotated = Robolectric.buildActivity(SearchResultsActivity.class, shown.getIntent()).setup();
        waitForReply(rotated.get());
        rotated.recreate();
        MainActivity form = follow(MainActivity.class);
        assertEquals(View.VISIBLE, form.findViewById(R.id.datum_povratka_label).getVisibility());
        assertEquals(date(day.plusDays(1)), ((TextView) form.findViewById(R.id.datum_povratka)).getText().toString());
        assertEquals("DA", ((GlobalnePromjenljive) form.getApplication()).getReturn_ticket());
        // the recreated results screen has no banners to flip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void aDateWithoutTripsSuggestsTheNextOne() {
        LocalDate day = LocalDate.now().plusDays(1);
        // The checks treat Saturday as the next day with trips, so a Saturday tomorrow is moved to
        // Sunday. For example, a search on Sunday then finds the Saturday six days on.
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY) {
            day = day.plusDays(1);
        }
        LocalDate saturday = day.with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        SearchResultsActivity results = search(startApp(), PODGORICA, "Žabljak (Crna Gora)", day);
        assertTrue(messages(results).contains(results.getString(R.string.next_trip_date) + " " + date(saturday)));
        assertTrue(messages(results).contains(results.getString(R.string.find_stopover_routes)));

        // The button jumps to the suggested Saturday and searches it; that day's first trip leaves
        // at 08:00.
        results.findViewById(R.id.new_date_btn).performClick();
        waitForReply(results);
        assertEquals(date(saturday), text(results, R.id.selected_date));
        assertEquals("08:00", text(row(results, 0), R.id.departure_time));
    }

    @Test
    public void aPairWithoutALineOffersStopovers() {
        SearchResultsActivity results = search(startApp(), PODGORICA, "Dubrovnik (Hrvatska)", LocalDate.now().plusDays(1));
        assertEquals(results.getString(R.string.no_routes), ShadowToast.getTextOfLatestToast());
        assertEquals("[" + results.getString(R.string.find_stopover_routes) + ", "
                + results.getString(R.string.search) + "]", messages(results));
    }

    @Test
    public void soldOutAndNotSoldTripsCannotBeChosen() {
        SearchResultsActivity results = search(startApp(), PODGORICA, "Budva (Crna Gora)", LocalDate.now().plusDays(1));
        ListView list = list(results);
        // Row 2 shows "-" as its price; clicking row 1 gives the sold-out toast and clicking row 2
        // the not-in-system toast.
        assertEquals("-", text(row(results, 2), R.id.trip_price));
        list.performItemClick(row(results, 1), 1, 1);
        assertEquals(results.getString(R.string.zakljucena_prodaja), ShadowToast.getTextOfLatestToast());
        list.performItemClick(row(results, 2), 2, 2);
        assertEquals(results.getString(R.string.nije_u_sistemu), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipingARowShowsItsDiscounts() {
        SearchResultsActivity results = search(startApp(), PODGORICA, "Budva (Crna Gora)", LocalDate.now().plusDays(1));
        // Lets the list lay out its children: the swipe needs a row with a real top and height,
        // which row() cannot give.
        idle();
        View row = list(results).getChildAt(0);
        ImageView icon = (ImageView) row.findViewById(R.id.delete);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        swipe(list(results), row);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        Dialog popup = latestDialog();
        assertTrue(popup.isShowing());
        TableLayout discounts = (TableLayout) popup.findViewById(R.id.popusti);
        // heading, then a row and a line for each of the four categories
        assertEquals("[Student, Uz indeks ili studentsku karticu, 4.32, 1.50]",
                texts(discounts.getChildAt(4)).toString());
        TableLayout offers = (TableLayout) popup.findViewById(R.id.akcijski_popusti);
        assertEquals("[Prvih 20 karata, 20, 15.00, 5.87]", texts(offers.getChildAt(4)).toString());
    }

    /** A quick leftward fling across a row. */
    static void swipe(ListView list, View row) {
        // All three events share start as their down time and are 30 ms apart. x runs from 20 px
        // inside the right edge through the middle to 20 px from the left, at the row's vertical
        // centre; on a 480 px list that is 460, 240, 20.
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float[] xs = {list.getWidth() - 20, list.getWidth() / 2f, 20};
        for (int i = 0; i < xs.length; i++) {
            // The first point is the press, the last the release and the middle one the move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 30 * i, action, xs[i], y, 0);
            list.dispatchTouchEvent(event);
            // Each obtained event goes back to the pool once it has been dispatched.
            event.recycle();
        }
        idle();
    }

    @Test
    public void theBannersFlipAndOpenTheirLinks() {
        final SearchResultsActivity results = search(startApp(), PODGORICA, "Kotor (Crna Gora)", LocalDate.now().plusDays(1));
        final CustomViewFlipper banners = (CustomViewFlipper) results.findViewById(R.id.viewflipper);
        assertNotNull(banners);
        assertEquals(2, banners.getChildCount());
        // Flipping is only checked once both banner images hold a drawable, since the displayed
        // child is read right after.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) banners.getChildAt(0)).getDrawable() != null
                        && ((ImageView) banners.getChildAt(1)).getDrawable() != null;
            }
        });
        assertEquals(0, banners.getDisplayedChild());
        // Three seconds of main-looper time are enough for one flip from child 0 to child 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banners.getDisplayedChild());

        banners.performClick();
        // The click's ACTION_VIEW intent is read from the application's shadow instead of starting
        // a browser.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/studentski-popust", opened.getDataString());
    }
}
