/*
 * Robolectric tests that a chosen language reaches the language screen, the drawer and the jezik
 * field of a registration form, and that all of it holds after a restart. choose runs that cycle
 * for one language and returns the restarted activity, so a second choice can be chained onto it.
 */
package me.busticket4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import busticket.server.Backend;

public class LanguageTest extends AppRun {

    /**
     * Returns the root view of whatever fragment relativeLayoutFrag holds; callers open drawer
     * item 2 first, so it is the language screen.
     */
    static View languageScreen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutFrag).getView();
    }

    /**
     * A restart is a new process: the app's resources are back on the device's locale, here one
     * the app has no texts for, until the app applies the saved language.
     */
    static MainActivity restart() {
        RuntimeEnvironment.setQualifiers("de");
        return startApp();
    }

    static void registrationSends(MainActivity main, String jezik, String username) {
        // Clearing the old entry makes a registration that sends nothing fail with a
        // NullPointerException, instead of passing on an earlier form's jezik.
        Backend.lastForms.remove("doUserRegistration");
        AccountTest.register(main, username, username + "@example.com");
        assertEquals(jezik, Backend.lastForms.get("doUserRegistration").get("jezik"));
    }

    /**
     * Chooses a language on the language screen and checks the screen, the drawer and the jezik a
     * registration sends, then the same after a restart, which it returns. words: home, login,
     * language, terms, the greeting and the four buttons, in that language.
     */
    static MainActivity choose(MainActivity main, int button, String jezik, String username, String... words) {
        // words holds nine strings. Entries 0 to 3 are the drawer items, with the language item
        // given a fixed " (languages)" suffix. subList(4, 9) takes the greeting and the four
        // buttons for the screen.
        List<String> drawer = Arrays.asList(words[0], words[1], words[2] + " (languages)", words[3]);
        List<String> screen = Arrays.asList(words).subList(4, 9);
        AccountTest.drawer(main, 2);
        main.findViewById(button).performClick();
        idle();
        assertEquals(screen, texts(languageScreen(main)));
        assertEquals(drawer, AccountTest.drawerItems(main));
        // The a and b suffixes give the registrations before and after the restart distinct users,
        // e.g. lang_ena and lang_enb.
        registrationSends(main, jezik, username + "a");
        // After the restart the device locale is German, so texts still in the chosen language can
        // only come from the saved choice.
        main = restart();
        assertEquals(drawer, AccountTest.drawerItems(main));
        AccountTest.drawer(main, 2);
        assertEquals(screen, texts(languageScreen(main)));
        registrationSends(main, jezik, username + "b");
        return main;
    }

    @Test
    public void englishHoldsAfterARestart() {
        MainActivity main = choose(startApp(), R.id.btn_en, "EN", "lang_en", "Home", "Log in", "Language",
                "Terms and conditions", "Welcome! Choose the app's language.", "Montenegrin", "English", "Russian",
                "Italian");
        AccountTest.drawer(main, 0);
        assertEquals("Search", ((TextView) main.findViewById(R.id.search_btn)).getText().toString());
        AccountTest.drawer(main, 3);
        TextView terms = follow(TermsAndConditionsActivity.class).findViewById(R.id.terms_text);
        assertTrue(terms.getText().toString().startsWith("General terms of sale for bus tickets"));
    }

    @Test
    public void russianThenMontenegrinHoldAfterARestart() {
        MainActivity main = choose(startApp(), R.id.btn_ru, "RU", "lang_ru", "Главная", "Вход", "Язык",
                "Условия использования", "Добро пожаловать! Выберите язык приложения.",
                "Черногорский", "Английский", "Русский", "Итальянский");
        // Runs on the activity the Russian round returned, so Montenegrin has to replace a saved
        // choice.
        choose(main, R.id.btn_me, "MNE", "lang_me", "Početna", "Prijava", "Jezik", "Uslovi korišćenja",
                "Dobro došli! Izaberite jezik aplikacije.", "Crnogorski", "Engleski", "Ruski", "Italijanski");
    }

    @Test
    public void termsOpenFromTheDrawerAndUpReturns() {
        MainActivity main = startApp();
        AccountTest.drawer(main, 3);
        TermsAndConditionsActivity terms = follow(TermsAndConditionsActivity.class);
        assertEquals(terms.getString(R.string.terms_text),
                ((TextView) terms.findViewById(R.id.terms_text)).getText().toString());
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());
    }
}
