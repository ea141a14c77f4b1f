package me.busticket4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import busticket.server.Backend;

/**
 * Runs the app in Robolectric against the stand-in backend, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    /** Runs before the app's classes read the server setting. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.ensureStarted();
    }

    /** What threads other than the test's threw and did not catch: a crash of the app. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void watchThreads() {
        Backend.faults.clear();
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
    }

    @After
    public void noCrashes() {
        Backend.faults.clear();
        if (!crashes.isEmpty()) {
            throw new AssertionError("crashed on another thread", crashes.get(0));
        }
    }

    /** The backend answers this method with this reply until the test ends (see Backend.faults). */
    static void fault(String name, final String reply) {
        Backend.faults.put(name, new Callable<String>() {
            @Override
            public String call() {
                return reply;
            }
        });
    }

    /** The backend holds its replies to this method until the latch is released. */
    static CountDownLatch hold(String method) {
        final CountDownLatch latch = new CountDownLatch(1);
        Backend.faults.put(method, new Callable<String>() {
            @Override
            public String call() throws Exception {
                latch.await(10, TimeUnit.SECONDS);
                return null;
            }
        });
        return latch;
    }

    /** Waits until the client's calls have been answered and their callbacks have returned. */
    static void waitForCalls(final OkHttpClient client) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.getDispatcher().getRunningCallCount() == 0;
            }
        });
    }

    /** Launches the manifest's launcher activity and follows it to the home screen. */
    static MainActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        MainActivity main = follow(MainActivity.class);
        idle();
        return main;
    }

    /** Waits for the app to start an activity of this class, then creates and shows it. */
    static <T extends Activity> T follow(final Class<T> type) {
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                while (next != null && found[0] == null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        found[0] = next;
                    } else {
                        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    }
                }
                return found[0] != null;
            }
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /**
     * Types into a city field and picks the suggestion shown as given, as the drop-down does
     * (Robolectric does not show the field's window as visible, so the drop-down stays closed).
     */
    static void pickCity(Activity activity, int fieldId, String shown) {
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(fieldId);
        field.requestFocus();
        field.setText(shown.substring(0, 3));
        idle();
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(field.getAdapter());
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).toString().equals(shown)) {
                field.setText(shown);
                field.getOnItemClickListener().onItemClick(suggestions, null, i, i);
            }
        }
        idle();
    }

    /** Opens a date field's picker and sets the date in it. */
    static void pickDate(Activity activity, int fieldId, LocalDate date) {
        activity.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** From the home screen: a one-way search between two cities on a date. */
    static SearchResultsActivity search(MainActivity main, String from, String to, LocalDate date) {
        return search(main, from, to, date, null);
    }

    /** From the home screen: a search, with a return ticket when a return date is given. */
    static SearchResultsActivity search(MainActivity main, String from, String to, LocalDate date, LocalDate comeback) {
        pickCity(main, R.id.auto_leaving_from, from);
        pickCity(main, R.id.auto_going_to, to);
        pickDate(main, R.id.datum_polaska, date);
        if (comeback != null) {
            main.findViewById(R.id.returning).performClick();
            pickDate(main, R.id.datum_povratka, comeback);
        }
        main.findViewById(R.id.search_btn).performClick();
        SearchResultsActivity results = follow(SearchResultsActivity.class);
        waitForReply(results);
        return results;
    }

    /** Waits until a list screen shows results or a message. */
    static void waitForReply(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) activity.findViewById(R.id.searchResultsView)).getAdapter() != null
                        || ((ViewGroup) activity.findViewById(R.id.no_result)).getChildCount() > 0;
            }
        });
    }

    static String date(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as replies arrive on other threads. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible text views under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
