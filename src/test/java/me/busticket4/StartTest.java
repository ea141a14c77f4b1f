/*
 * Checks the home screen that the app's start leads to: the server's cities offered by both
 * fields, the error on an empty search, the swap control, the question asked before closing, and
 * the drawer seen while signed out. Each test calls startApp from AppRun and then finds, taps and
 * reads views by id on the MainActivity it returns.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppRun {

    @Test
    public void homeScreenSuggestsTheServersCities() {
        MainActivity main = startApp();
        // Both fields are read through their adapters, which hold the server's cities as "Name
        // (Country)" strings.
        AutoCompleteTextView from = (AutoCompleteTextView) main.findViewById(R.id.auto_leaving_from);
        AutoCompleteTextView to = (AutoCompleteTextView) main.findViewById(R.id.auto_going_to);
        // Ten cities fill the leaving field. Index 0 of one field and index 9 of the other tie the
        // order to the server's list.
        assertEquals(10, from.getAdapter().getCount());
        assertEquals("Podgorica (Crna Gora)", from.getAdapter().getItem(0).toString());
        assertEquals("Dubrovnik (Hrvatska)", to.getAdapter().getItem(9).toString());
    }

    @Test
    public void searchWithAnEmptyFieldShowsFieldRequired() {
        MainActivity main = startApp();
        main.findViewById(R.id.search_btn).performClick();
        assertEquals(main.getString(R.string.field_required),
                ((TextView) main.findViewById(R.id.auto_leaving_from)).getError().toString());
    }

    /**
     * Reads a TextView's current text by id, so two fields can be compared as plain strings after
     * a swap.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theSwapControlExchangesTheChosenCities() {
        MainActivity main = startApp();
        pickCity(main, R.id.auto_leaving_from, "Podgorica (Crna Gora)");
        pickCity(main, R.id.auto_going_to, "Kotor (Crna Gora)");
        // With a city picked on each side, the swap exchanges the two texts.
        main.findViewById(R.id.exchange).performClick();
        assertEquals("[Kotor (Crna Gora), Podgorica (Crna Gora)]",
                Arrays.asList(text(main, R.id.auto_leaving_from), text(main, R.id.auto_going_to)).toString());

        // a form restored without its destination: a typed destination is not a chosen city
        Intent restore = new Intent(main, MainActivity.class).setAction("app_reset").putExtra("povratna", "NE")
                .putExtra("leaving_from_obj", new SplashActivity.CitiesList(1, "Podgorica", "Crna Gora", 1));
        // setup() runs create, start and resume, so the form is built only from the intent's
        // extras: a leaving city object and "povratna" set to "NE", with no destination object.
        MainActivity form = Robolectric.buildActivity(MainActivity.class, restore).setup().get();
        ((TextView) form.findViewById(R.id.auto_going_to)).setText("Kotor");
        form.findViewById(R.id.exchange).performClick();
        // The texts come out as they were before the tap: only a chosen city takes part in the
        // swap, so the typed "Kotor" stays where it is.
        assertEquals("[Podgorica (Crna Gora), Kotor]",
                Arrays.asList(text(form, R.id.auto_leaving_from), text(form, R.id.auto_going_to)).toString());
    }

    @Test
    public void backOnTheHomeScreenAsksBeforeClosing() {
        MainActivity main = startApp();
        // Back opens an AlertDialog instead of finishing. idle lets the looper show it before
        // latestDialog reads it.
        main.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.app_closing_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Until the positive button is tapped, the activity is not finishing.
        assertTrue(!main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerShowsTheSignedOutItems() {
        MainActivity main = startApp();
        // Items are read from the adapter, not from the list's laid-out children.
        ListAdapter items = ((ListView) main.findViewById(R.id.navList)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItem(i).toString());
        }
        // Exactly four items in this order; the language item's text is followed by "
        // (languages)".
        assertEquals(Arrays.asList(main.getString(R.string.home), main.getString(R.string.login),
                main.getString(R.string.language) + " (languages)",
                main.getString(R.string.title_activity_terms_and_conditions)), shown);
    }
}
