/*
 * Covers a signed-in user's tickets, from booking through tracking. booked registers a user, books
 * one-way tickets for DAY through the search, seat and passenger screens, and restarts the app
 * after each booking. tickets opens the upcoming tab through the drawer, or the all tab through
 * the TabLayout, and waits for a list or a message. open taps a row and waits for
 * TicketDetailsActivity's adapter; tick and track tap the track box and wait for a started service
 * or a toast. MyAlarmService is then built from the started intent and fed GPS fixes by locate,
 * whose static fixNanos spaces each fix ten minutes after the one before. Other tests set failing
 * replies with fault, or hold them with hold.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;


public class TicketsTest extends AppRun {

    /** Opens a tab of "my tickets" (0 upcoming, 1 all) and waits for its list or message. */
    static ListView tickets(final MainActivity main, int tab) {
        // Drawer item 2 shows the tabs with tab 0, the upcoming tickets. The other tabs are only
        // selected on that TabLayout, so callers open tab 0 before tab 1.
        if (tab == 0) {
            AccountTest.drawer(main, 2);
        } else {
            ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
            idle();
        }
        // The list and message ids are paired by tab: upcomming with no_result, all_tickets with
        // no_result_all.
        final ListView list = (ListView) main.findViewById(tab == 0 ? R.id.upcomming : R.id.all_tickets);
        final ViewGroup message = (ViewGroup) main.findViewById(tab == 0 ? R.id.no_result : R.id.no_result_all);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any adapter or any message child ends the wait; callers check which of the two
                // came.
                return list.getAdapter() != null || message.getChildCount() > 0;
            }
        });
        return list;
    }

    /** The first row of a tickets list that shows a text, or null. */
    static View row(ListView list, String text) {
        // idle runs pending work on the looper first, so the list has laid out its rows before
        // they are searched.
        idle();
        // Only laid-out children are searched. A ticket with no laid-out row is not found, and
        // null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of a ticket showing a text and waits for its timetable. */
    static TicketDetailsActivity open(ListView list, String text) {
        View row = row(list, text);
        // The child index plus the first visible position gives the adapter position; for example,
        // child 2 with first visible position 3 is position 5.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        final TicketDetailsActivity details = follow(TicketDetailsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The details screen's adapter field being set marks the timetable reply as
                // handled.
                return details.adapter != null;
            }
        });
        return details;
    }

    /** The timetable's rows as "station time" (before any location: no map is loaded). */
    static List<String> timetable(TicketDetailsActivity details) {
        ListView list = (ListView) details.findViewById(R.id.timetable);
        List<String> rows = new ArrayList<>();
        // Item 0 is skipped. The texts of each later row are joined with one space, for example
        // "AS Podgorica 07:00".
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Ticks the track box and waits for the toast it leads to. */
    static String track(TicketDetailsActivity details) {
        // Clearing earlier toasts keeps an old toast from ending the wait at once.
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

    /** Ticks the track box and waits for the service it starts; its intent. */
    static Intent tick(TicketDetailsActivity details) {
        details.findViewById(R.id.trip_track).performClick();
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedService takes the start off the queue, so a later call sees only
                // starts made after this one.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Whether the row of a ticket is marked as the tracked one. */
    static boolean marked(ListView list, String text) {
        Drawable background = row(list, text).getBackground();
        // A row counts as marked only when its background was made from the listview_border
        // drawable; a row without a background is unmarked.
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.listview_border;
    }

    /**
     * Static and only ever increased, so fix times keep rising across tests and calls.
     */
    static long fixNanos;

    /** A GPS fix, each ten minutes after the last (the service takes one at most every two). */
    static void locate(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 600,000,000,000 ns is 600 s, ten minutes. That is more than the two minutes the service
        // needs between fixes, so each fix is taken.
        location.setElapsedRealtimeNanos(fixNanos += 600_000_000_000L);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // One second of main looper time lets the location listeners handle the fix before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void grantLocation() {
        // Both fine and coarse location are granted to the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The day tickets are booked for: one whose seats no other test counts. */
    static final LocalDate DAY = LocalDate.now().plusDays(8);

    /** A new user signs in and books a one-way ticket from Podgorica on DAY to each city; the app restarted. */
    static MainActivity booked(String user, String... to) {
        // The app is started and a user signs in once; the later startApp calls rely on that
        // sign-in.
        MainActivity main = startApp();
        AccountTest.register(main, user, user + "@example.com");
        AccountTest.signIn(main, user, "tajna1");
        for (String city : to) {
            // The first trip of the search for DAY is tapped, then its seats and passenger form
            // are filled with the user's mail and booked.
            ComebackTest.tap(search(main, SearchTest.PODGORICA, city, DAY), 0);
            FillPassengerDataActivity form = BookingTest.form(SeatTest.seats(), 1);
            BookingTest.fill(form, user + "@example.com");
            BookingTest.book(form);
            // Each booking is followed by a new start, so the next search and the returned
            // MainActivity begin from the home screen.
            main = startApp();
        }
        return main;
    }

    @Test
    public void aTicketBookedWhileSignedInIsListedUnderUpcomingAndAll() {
        // One ticket is booked to Kotor.
        MainActivity main = booked("iva10", ComebackTest.KOTOR);
        String day = date(DAY);
        List<String> upcoming = texts(row(tickets(main, 0), "AS Kotor"));
        // Only the first eleven texts are compared, up to the ticket-number label; the texts after
        // it are left out.
        assertEquals(Arrays.asList("AS Podgorica", "→", "AS Kotor", "07:00", day, "09:15", day, "8.70EUR", "2h 15min",
                "Blue Line", main.getString(R.string.label_ticket_number)), upcoming.subList(0, 11));
        // The all tab shows the same row, text for text.
        assertEquals(upcoming, texts(row(tickets(main, 1), "AS Kotor")));
    }

    @Test
    public void trackingStartsTheServiceForTheLastStationWithCoordinatesMarksTheTicketAndUntickingStopsIt() {
        grantLocation();
        MainActivity main = booked("ema10", "Cetinje (Crna Gora)");
        TicketDetailsActivity details = open(tickets(main, 0), "AS Cetinje");
        Intent started = tick(details);
        // AS Cetinje, the destination, has no coordinates: the last station with them is tracked
        assertEquals(42.4415, started.getDoubleExtra("last_station_latitude", 0), 0);
        assertEquals(19.2418, started.getDoubleExtra("last_station_longitude", 0), 0);
        CheckBox track = (CheckBox) details.findViewById(R.id.trip_track);
        assertTrue(track.isChecked());
        // The service is built and started by hand from the recorded intent, because Robolectric
        // only records service starts.
        ServiceController<MyAlarmService> service = Robolectric.buildService(MyAlarmService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first notification posted carries the tracking title.
        assertEquals(main.getString(R.string.tracking_ticket), shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        // Both tabs mark the tracked ticket's row.
        assertTrue(marked(tickets(main, 0), "AS Cetinje"));
        assertTrue(marked(tickets(main, 1), "AS Cetinje"));

        // Unticking the box records a stop for MyAlarmService.
        track.performClick();
        assertFalse(track.isChecked());
        assertEquals(MyAlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The recorded stop does not destroy the service, so destroy is called here. Only after it
        // is the notification gone.
        service.destroy();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertFalse(marked(tickets(main, 0), "AS Cetinje"));
    }

    @Test
    public void noInTheTrackingDialogLeavesTheFirstTicketTrackedAndTheSecondUnticked() {
        grantLocation();
        MainActivity main = booked("ivo15", ComebackTest.KOTOR, "Cetinje (Crna Gora)");
        // The Kotor ticket is tracked first, and tick removes its start from the queue.
        tick(open(tickets(main, 0), "AS Kotor"));
        TicketDetailsActivity second = open(tickets(main, 0), "AS Cetinje");
        final String question = second.getString(R.string.already_started_tracker);
        // Ticking a second ticket while one is tracked asks a question instead of starting a
        // service.
        second.findViewById(R.id.trip_track).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        });
        // Answering No keeps the second ticket's box unticked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((CheckBox) second.findViewById(R.id.trip_track)).isChecked());
        // tick already took the first start from the queue, so null means the No answer started
        // nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(marked(tickets(main, 0), "AS Kotor"));
        assertFalse(marked(tickets(main, 0), "AS Cetinje"));
    }

    @Test
    public void nearTheLastStationTheAlarmSoundsAndTheNotificationsCancelStopsTheService() throws Exception {
        grantLocation();
        // the phone's alarm sound, and its ringer turned up
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // One ticket to Kotor is booked.
        MainActivity main = booked("lea10", ComebackTest.KOTOR);
        // The alarm service is built and started from the intent that ticking the Kotor ticket
        // records.
        MyAlarmService alarm = Robolectric.buildService(MyAlarmService.class, tick(open(tickets(main, 0), "AS Kotor")))
                .create().startCommand(0, 1).get();
        // The foreground notification is kept so its action can be sent later.
        Notification notification = shadowOf(alarm).getLastForegroundNotification();
        // about 20 km from AS Kotor
        locate(alarm, 42.4254, 19.015);
        // At the first fix, about 20 km away, no ringtone is made.
        assertNull(alarm.ringtone);
        // about 10 km from AS Kotor
        locate(alarm, 42.4254, 18.893);
        // At the second fix, about 10 km away, the alarm plays and a dialog with the last_station
        // title shows.
        assertTrue(alarm.ringtone.isPlaying());
        assertEquals(alarm.getString(R.string.last_station), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The notification's first action starts SplashActivity. From there MainActivity opens
        // with the "dismiss" action, and a stop of MyAlarmService is recorded.
        notification.actions[0].actionIntent.send();
        follow(SplashActivity.class);
        assertEquals("dismiss", follow(MainActivity.class).getIntent().getAction());
        assertEquals(MyAlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aUserWithoutTicketsSeesNoTickets() {
        MainActivity main = startApp();
        // A freshly registered user has no tickets booked.
        AccountTest.register(main, "tea10", "tea10@example.com");
        AccountTest.signIn(main, "tea10", "tajna1");
        tickets(main, 0);
        // The empty upcoming tab shows no_tickets as a toast and as its only message.
        assertEquals(main.getString(R.string.no_tickets), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(main.getString(R.string.no_tickets)), texts(main.findViewById(R.id.no_result)));
        tickets(main, 1);
        // The all tab shows the same text as its only message.
        assertEquals(Arrays.asList(main.getString(R.string.no_tickets)), texts(main.findViewById(R.id.no_result_all)));
    }

    @Test
    public void aPastTicketShowsItsTimetableButIsNotTracked() {
        MainActivity main = startApp();
        // marko is a seed user whose ticket BT-000001 lies in the past.
        AccountTest.signIn(main, "marko", "marko123");
        // Tab 0 must be opened before tab 1 can be selected.
        tickets(main, 0);
        ListView all = tickets(main, 1);
        assertEquals(Arrays.asList("AS Podgorica", "→", "AS Kotor", "07:00", "02.03.2025", "09:15", "02.03.2025",
                "8.20EUR", "2h 15min", "Blue Line", main.getString(R.string.label_ticket_number), "BT-000001",
                main.getString(R.string.seat_num) + " 12"), texts(row(all, "BT-000001")));

        TicketDetailsActivity details = open(all, "BT-000001");
        // The header puts the ticket's departure date and time into one text, separated by four
        // spaces.
        assertEquals(Arrays.asList("AS Podgorica", "→", "AS Kotor", details.getString(R.string.label_departure),
                "02.03.2025    07:00", details.getString(R.string.label_carrier), "Blue Line",
                details.getString(R.string.trip_track)), texts(details.headerView));
        assertEquals(details.getString(R.string.title_activity_ticket_details), details.getSupportActionBar().getTitle());
        // Five stops, each with its departure time.
        assertEquals(Arrays.asList("AS Podgorica 07:00", "Podgorica Delta 07:10", "AS Cetinje 07:50",
                "AS Budva 08:30", "AS Kotor 09:15"), timetable(details));

        // Ticking the box of a past ticket gives the karta_istekla toast. The box stays unticked
        // and no service is started.
        assertEquals(details.getString(R.string.karta_istekla), track(details));
        assertFalse(((CheckBox) details.findViewById(R.id.trip_track)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theLocationMarksTheCurrentStopWithItsMapWhichOpensTheStationsMap() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        tickets(main, 0);
        // Location is granted after the tickets list is loaded but before the details screen
        // opens.
        grantLocation();
        TicketDetailsActivity details = open(tickets(main, 1), "BT-000001");
        // Halfway between Podgorica Delta and AS Budva.
        locate(details, 42.3463, 19.0411);
        // The current row's map image; the wait ends once it has both a drawable and a click
        // listener.
        final ImageView map = (ImageView) current(details, "Podgorica Delta").findViewById(R.id.current_map);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getDrawable() != null && map.hasOnClickListeners();
            }
        });

        // Tapping the map opens MapsActivity. Its four markers are titled in this order, and AS
        // Cetinje is not among them.
        map.performClick();
        MapsActivity maps = follow(MapsActivity.class);
        List<String> markers = new ArrayList<>();
        for (MarkerOptions marker : ((MapView) ((FrameLayout) maps.findViewById(R.id.map)).getChildAt(0)).getMap().getMarkers()) {
            markers.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("AS Podgorica", "Podgorica Delta", "AS Budva", "AS Kotor"), markers);

        // Between AS Budva and AS Kotor, the last two stations: the last leg and its route.
        locate(details, 42.36, 18.80);
        // The fix between the last two stations makes AS Budva current.
        current(details, "AS Budva");
        // location_station_first and location_station_sec hold AS Budva's and AS Kotor's
        // coordinates, in that order.
        assertEquals(Arrays.asList(42.2911, 18.8403, 42.4254, 18.7712), Arrays.asList(
                details.location_station_first.getLatitude(), details.location_station_first.getLongitude(),
                details.location_station_sec.getLatitude(), details.location_station_sec.getLongitude()));
    }

    /** The timetable's only bold row, the current stop, which shows a station; the row. */
    static View current(TicketDetailsActivity details, String station) {
        // Only laid-out children from index 1 on are checked.
        ListView list = (ListView) details.findViewById(R.id.timetable);
        List<String> bold = new ArrayList<>();
        View current = null;
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.station_name);
            // A row counts as current when its station name has a typeface whose style is exactly
            // BOLD.
            if (name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.BOLD) {
                bold.add(name.getText().toString());
                current = list.getChildAt(i);
            }
        }
        // Exactly one row may be bold, and it must show the given station. If more than one were
        // bold, the last one's row would be returned.
        assertEquals(Arrays.asList(station), bold);
        return current;
    }

    /** Signs in the seed user marko and opens his "all tickets" tab. */
    static ListView markosTickets(MainActivity main) {
        AccountTest.signIn(main, "marko", "marko123");
        tickets(main, 0);
        return tickets(main, 1);
    }

    /** The tickets tab's fragment shown now. */
    static Fragment tab(MainActivity main) {
        // The tabs live inside the fragment in relativeLayoutFrag; the shown tab is in that
        // fragment's child manager, in tickets_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag)
                .getChildFragmentManager().findFragmentById(R.id.tickets_container);
    }

    /** Taps the row of a ticket showing a text; the ticket screen, created and resumed. */
    static ActivityController<TicketDetailsActivity> details(ListView list, String text) {
        View row = row(list, text);
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        // The tap's intent is taken from the recorded starts. The activity is built from it here,
        // so the caller drives its lifecycle.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(TicketDetailsActivity.class, started).setup();
    }

    /** The backend answers getUserTickets with a reply; both tabs show the error, no dialog stays. */
    static void ticketsFail(String reply) {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        // The fault is set after sign-in, so only getUserTickets gets the given reply.
        fault("getUserTickets", reply);
        List<String> error = Arrays.asList(main.getString(R.string.error_try_again));
        tickets(main, 0);
        // After a failed reply no dialog stays showing, and the error is the only message on each
        // tab.
        assertFalse(latestDialog().isShowing());
        assertEquals(error, texts(main.findViewById(R.id.no_result)));
        tickets(main, 1);
        assertFalse(latestDialog().isShowing());
        assertEquals(error, texts(main.findViewById(R.id.no_result_all)));
    }

    @Test
    public void aFailedTicketsRequestShowsTheErrorOnBothTabs() {
        // The "drop" reply case.
        ticketsFail("drop");
    }

    @Test
    public void anErrorStatusForTheTicketsShowsTheErrorOnBothTabsAndClosesTheDialog() {
        // The "500" reply case.
        ticketsFail("500");
    }

    @Test
    public void aTicketsReplyThatIsNotAListShowsTheErrorOnBothTabs() {
        // A reply body that is not a list.
        ticketsFail("<html>error</html>");
    }

    @Test
    public void leavingTheTicketsTabsBeforeTheirRepliesArrive() {
        MainActivity main = startApp();
        AccountTest.signIn(main, "marko", "marko123");
        // The getUserTickets replies are held until the latch counts down.
        CountDownLatch left = hold("getUserTickets");
        AccountTest.drawer(main, 2);
        // Both tab fragments are kept, so their clients can be waited on after the tabs are gone.
        OpenTicketFragment upcoming = (OpenTicketFragment) tab(main);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        UserTicketsFragment all = (UserTicketsFragment) tab(main);
        // Drawer item 0 leaves the tickets screen before any reply is released.
        AccountTest.drawer(main, 0);
        // Releasing the latch lets the held replies come back to fragments that are no longer
        // shown.
        left.countDown();
        waitForCalls(upcoming.client);
        waitForCalls(all.client);
        // Once both clients' calls are done, idle runs their callbacks on the looper. The test
        // passes if none of them throws.
        idle();
    }

    @Test
    public void aTimetableRequestThatFailsShowsTheErrorAndClosesTheDialog() {
        ListView all = markosTickets(startApp());
        // Each reply kind is tried in turn, reopening the same ticket from the one all list.
        for (String reply : new String[] {"drop", "500", "<html>error</html>"}) {
            fault("getTicketTimeTable", reply);
            // Clearing earlier toasts means only this pass's error ends the wait.
            ShadowToast.reset();
            View row = row(all, "BT-000001");
            all.performItemClick(row, all.indexOfChild(row) + all.getFirstVisiblePosition(), 0);
            // Only the details screen is started here; the test does not wait for its adapter,
            // because the reply fails.
            follow(TicketDetailsActivity.class);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(all.getContext().getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
            // No dialog stays showing after the failed timetable request.
            assertFalse(latestDialog().isShowing());
        }
    }

    @Test
    public void aTrackingRequestThatFailsShowsTheErrorAndClosesTheDialog() {
        TicketDetailsActivity details = open(markosTickets(startApp()), "BT-000001");
        for (String reply : new String[] {"drop", "500", "<html>error</html>"}) {
            // Each pass reuses the same details screen and ticks its box again.
            fault("getTrackingTicket", reply);
            assertEquals(details.getString(R.string.error_try_again), track(details));
            assertFalse(latestDialog().isShowing());
        }
    }

    @Test
    public void withoutLocationPermissionTheTimetableClosesItsDialog() {
        // Location is not granted here; the timetable's dialog still ends up closed.
        open(markosTickets(startApp()), "BT-000001");
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void aTimetableWithoutCoordinatesCannotBeTracked() {
        grantLocation();
        MainActivity main = booked("ana15", ComebackTest.KOTOR);
        // Every station is given a latitude and longitude of 1000, outside the valid ranges of ±90
        // and ±180.
        fault("getTicketTimeTable", "[{\"station\": \"AS Podgorica\", \"departure_time\": \"07:00\", \"latitude\": 1000, \"longitude\": 1000},"
                + " {\"station\": \"AS Kotor\", \"departure_time\": \"09:15\", \"latitude\": 1000, \"longitude\": 1000}]");
        TicketDetailsActivity details = open(tickets(main, 0), "AS Kotor");
        // With no usable coordinates, ticking gives the track_error toast, the box stays unticked
        // and no service is started.
        assertEquals(details.getString(R.string.track_error), track(details));
        assertFalse(((CheckBox) details.findViewById(R.id.trip_track)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void untickingTheTrackBoxLeavesTheTicketUntrackedWhenReopened() {
        grantLocation();
        MainActivity main = booked("mia15", ComebackTest.KOTOR);
        TicketDetailsActivity details = open(tickets(main, 0), "AS Kotor");
        tick(details);
        // The box is unticked on the same screen that ticked it.
        details.findViewById(R.id.trip_track).performClick();
        // A freshly opened details screen for the same ticket shows the box unticked, and the row
        // is not marked.
        assertFalse(((CheckBox) open(tickets(main, 0), "AS Kotor").findViewById(R.id.trip_track)).isChecked());
        assertFalse(marked(tickets(main, 0), "AS Kotor"));
    }

    @Test
    public void savingTheStateOfATicketScreenOpenedOfflineIsNoCrash() {
        ListView all = markosTickets(startApp());
        // The app goes offline before the ticket screen is opened.
        SeatTest.offline();
        // The screen is paused, stopped and its state saved; the test passes if nothing throws.
        details(all, "BT-000001").pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void trackingStartedWithGpsOffStopsTheService() {
        grantLocation();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before the service starts.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The intent carries AS Kotor's coordinates, the same ones used as the last station above.
        Intent kotor = new Intent(RuntimeEnvironment.getApplication(), MyAlarmService.class)
                .putExtra("last_station_latitude", 42.4254).putExtra("last_station_longitude", 18.7712);
        MyAlarmService alarm = Robolectric.buildService(MyAlarmService.class, kotor).create().startCommand(0, 1).get();
        // With GPS off, the started service stops itself.
        assertTrue(shadowOf(alarm).isStoppedBySelf());
    }
}
