/*
 * Runs the account flows on a started MainActivity: registration, sign-in, a session kept across a
 * restart, server refusals, password reset, leaving a form mid-request, the user data screen and
 * sign-out. The static helpers open drawer rows by position, type into views by id, click, and
 * then wait for a toast or a drawer change. Checks use toast texts, the fragment in
 * relativeLayoutFrag, drawer labels and the default preferences. Positions depend on the session:
 * signed out, row 1 is login; signed in, row 1 is the user's name and row 3 signs out.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class AccountTest extends AppRun {

    /**
     * Clicks the row at position as if tapped, passing a null view and the position as the id.
     */
    static void drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.navList)).performItemClick(null, position, position);
        idle();
    }

    static List<String> drawerItems(MainActivity main) {
        ListAdapter items = ((ListView) main.findViewById(R.id.navList)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares each item's toString, so the labels are exactly what the adapter's items
            // print.
            shown.add(items.getItem(i).toString());
        }
        return shown;
    }

    static void type(MainActivity main, int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    /** Clicks a button and waits for the toast it leads to; returns its text. */
    static String clickForToast(MainActivity main, int id) {
        // Cleared first, so a toast from an earlier step cannot end the wait at once.
        ShadowToast.reset();
        main.findViewById(id).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signed out: opens the registration through the login screen and sends the form. */
    static String register(MainActivity main, String username, String email) {
        // Assumes the user is signed out, where row 1 is the login screen.
        drawer(main, 1);
        main.findViewById(R.id.to_registration).performClick();
        idle();
        type(main, R.id.username, username);
        type(main, R.id.fname, "Ana");
        type(main, R.id.lname, "Perović");
        type(main, R.id.email, email);
        type(main, R.id.phone, "+38269000111");
        type(main, R.id.password, "tajna1");
        type(main, R.id.password_conf, "tajna1");
        return clickForToast(main, R.id.confirm);
    }

    /** Signed out: signs in on the login screen; returns the toast, or null once signed in. */
    static String signIn(final MainActivity main, String username, String password) {
        drawer(main, 1);
        type(main, R.id.login_username, username);
        type(main, R.id.login_password, password);
        ShadowToast.reset();
        main.findViewById(R.id.btn_login).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A refusal ends in a toast and a success in six drawer rows; the wait ends on
                // whichever comes first, and a success returns null.
                return ShadowToast.getTextOfLatestToast() != null || drawerItems(main).size() == 6;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerThenSignInAndTheSessionSurvivesARestart() {
        MainActivity main = startApp();
        // mail_sent is the toast a successful registration shows.
        assertEquals(main.getString(R.string.mail_sent), register(main, "ana1", "ana1@example.com"));
        // Back pops the registration off the back stack and brings the login screen back.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag) instanceof LoginSignup);
        assertEquals(null, signIn(main, "ana1", "tajna1"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag) instanceof HomeFragment);
        // On the home screen, back asks before closing the app.
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.app_closing_msg),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The six signed-in rows; row 1 carries the full name given at registration.
        List<String> signedIn = Arrays.asList(main.getString(R.string.home), "Ana Perović",
                main.getString(R.string.my_tickets), main.getString(R.string.sign_out),
                main.getString(R.string.language) + " (languages)",
                main.getString(R.string.title_activity_terms_and_conditions));
        assertEquals(signedIn, drawerItems(main));
        // A second start restores the session from the preferences, bringing back the same rows
        // and user.
        main = startApp();
        assertEquals(signedIn, drawerItems(main));
        assertEquals("ana1", SplashActivity.user.getUsername());
        // Above 1, so a real id rather than the 0 of a signed-out User.
        assertTrue(SplashActivity.user.getUser_id() > 1);
    }

    @Test
    public void wrongPasswordOrTakenNamesAreRefusedWithTheServersMessage() {
        MainActivity main = startApp();
        drawer(main, 1);
        // With empty fields the request is never sent, and the error is set at once.
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.field_required),
                ((TextView) main.findViewById(R.id.login_username)).getError().toString());
        // The server's message is shown as it arrives.
        assertEquals("Pogrešno korisničko ime ili lozinka.", signIn(main, "marko", "marko124"));
        // Four rows and no saved flag mean the refusal left the session signed out.
        assertEquals(4, drawerItems(main).size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("logged_in", false));

        assertEquals(main.getString(R.string.mail_sent), register(main, "ivan2", "ivan2@example.com"));
        // A taken username and then a taken email are each refused with the server's text.
        assertEquals("Korisničko ime je zauzeto.", register(main, "ivan2", "ivan2b@example.com"));
        assertEquals("Nalog sa ovom e-mail adresom već postoji.", register(main, "ivan2b", "ivan2@example.com"));
    }

    @Test
    public void resetSetsANewPasswordAndAnUnknownEmailGetsTheServersMessage() {
        MainActivity main = startApp();
        register(main, "jovan3", "jovan3@example.com");
        drawer(main, 1);
        main.findViewById(R.id.to_reset_password).performClick();
        idle();
        type(main, R.id.email, "jovan3@example.com");
        assertEquals("Nova lozinka je poslata na vašu e-mail adresu.", clickForToast(main, R.id.confirm));
        type(main, R.id.email, "niko3@example.com");
        assertEquals("Ne postoji nalog sa ovom e-mail adresom.", clickForToast(main, R.id.confirm));
        // The old password stops working after a reset.
        assertEquals("Pogrešno korisničko ime ili lozinka.", signIn(main, "jovan3", "tajna1"));
    }

    @Test
    public void aLostOrUnreadableReplyToTheFormsShowsTryAgain() {
        MainActivity main = startApp();
        String tryAgain = main.getString(R.string.error_try_again);
        fault("doUserRegistration", "drop");
        // Both a dropped reply and a non-JSON body must end in the try-again toast.
        assertEquals(tryAgain, register(main, "lea4", "lea4@example.com"));
        fault("doUserRegistration", "<html>error</html>");
        assertEquals(tryAgain, register(main, "lea4", "lea4@example.com"));
        drawer(main, 1);
        main.findViewById(R.id.to_reset_password).performClick();
        idle();
        type(main, R.id.email, "marko@example.com");
        fault("doPasswordReset", "<html>error</html>");
        assertEquals(tryAgain, clickForToast(main, R.id.confirm));
    }

    @Test
    public void leavingTheFormsBeforeTheReplyArrives() {
        MainActivity main = startApp();
        // The latches are counted down only after back has left each form, so each reply arrives
        // after its fragment is gone.
        CountDownLatch leftRegistration = hold("doUserRegistration");
        CountDownLatch leftReset = hold("doPasswordReset");
        drawer(main, 1);
        main.findViewById(R.id.to_registration).performClick();
        idle();
        RegistrationFragment registration = (RegistrationFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag);
        type(main, R.id.username, "mila5");
        type(main, R.id.fname, "Mila");
        type(main, R.id.lname, "Ilić");
        type(main, R.id.email, "mila5@example.com");
        type(main, R.id.password, "tajna5");
        type(main, R.id.password_conf, "tajna5");
        main.findViewById(R.id.confirm).performClick();
        main.onBackPressed();
        idle();
        leftRegistration.countDown();
        // Waits on the departed fragment's own client before moving on to the next form.
        waitForCalls(registration.client);
        main.findViewById(R.id.to_reset_password).performClick();
        idle();
        ResetPasswordFragment reset = (ResetPasswordFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag);
        type(main, R.id.email, "marko@example.com");
        main.findViewById(R.id.confirm).performClick();
        main.onBackPressed();
        idle();
        leftReset.countDown();
        waitForCalls(reset.client);
        idle();
        // Only survival is checked: the late replies must leave the login screen in place.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag) instanceof LoginSignup);
    }

    @Test
    public void userDataScreenShowsTheSignedInUser() {
        MainActivity main = startApp();
        signIn(main, "marko", "marko123");
        drawer(main, 1);
        // The preset account's name, username, email and phone as the user data screen shows them.
        assertEquals(Arrays.asList("Marko Marković", "marko", "marko@example.com", "+38267111222"),
                Arrays.asList(((TextView) main.findViewById(R.id.name)).getText().toString(),
                        ((TextView) main.findViewById(R.id.username)).getText().toString(),
                        ((TextView) main.findViewById(R.id.email)).getText().toString(),
                        ((TextView) main.findViewById(R.id.phone)).getText().toString()));
    }

    @Test
    public void signOutEmptiesTheSession() {
        MainActivity main = startApp();
        signIn(main, "marko", "marko123");
        drawer(main, 3);
        List<String> signedOut = Arrays.asList(main.getString(R.string.home), main.getString(R.string.login),
                main.getString(R.string.language) + " (languages)",
                main.getString(R.string.title_activity_terms_and_conditions));
        assertEquals(signedOut, drawerItems(main));
        assertFalse(SplashActivity.user.isUser_logged_in());
        // Sign-out empties every preference, not only the session keys.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
        // A restart stays signed out.
        assertEquals(signedOut, drawerItems(startApp()));
    }
}
