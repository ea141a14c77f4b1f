/*
 * A fragment of language buttons: a tap switches the app locale, relabels the greeting and
 * buttons, stores the choice under "language" in the default shared preferences, sets a
 * query-language code on the application object and asks the host MainActivity to rebuild its
 * drawer items. Like InitPHPActivity, it saves SplashActivity's city and carrier lists in its
 * state bundle and, when recreated, restores them and restarts MainActivity with action
 * "self_reset". Views are found through the activity in onActivityCreated, after this fragment's
 * layout is attached.
 */
package me.busticket4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class LanguagesFragment extends Fragment implements View.OnClickListener {
    private Button btn_me, btn_en, btn_ru, btn_it;
    private TextView txt_hello;
    private Locale myLocale;
    GlobalnePromjenljive globalne_promjenljive;

    /**
     * Saves the static lists so that onActivityCreated can put them back after the process or
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
        // save the instance variables
        savedInstanceState.putSerializable("cities", (Serializable) SplashActivity.getList());
        savedInstanceState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_languages, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Buttons and text are looked up in the whole activity hierarchy, which contains this
        // fragment's view by now.
        globalne_promjenljive = (GlobalnePromjenljive)getActivity().getApplicationContext();
        getActivity().getIntent();


        btn_it = (Button) getActivity().findViewById(R.id.btn_it);
        btn_it.setOnClickListener(this);
        btn_me = (Button) getActivity().findViewById(R.id.btn_me);
        btn_me.setOnClickListener(this);



        btn_ru = (Button) getActivity().findViewById(R.id.btn_ru);
        btn_ru.setOnClickListener(this);
        btn_en = (Button) getActivity().findViewById(R.id.btn_en);
        btn_en.setOnClickListener(this);
        txt_hello = (TextView) getActivity().findViewById(R.id.txt_hello);
        if(savedInstanceState!=null){
            Intent i = new Intent(getContext(), MainActivity.class);
            i.setAction("self_reset");
            SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
            startActivity(i);
        }
    }

    /**
     * An empty code returns with no change; otherwise the default Locale and the Resources
     * configuration are replaced, and updateTexts refreshes views already on screen, which would
     * otherwise keep the old strings.
     */
    public void changeLang(String lang)
    {

        if (lang.equalsIgnoreCase(""))
            return;
        myLocale = new Locale(lang);
        saveLocale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getContext().getResources().updateConfiguration(config,getContext().getResources().getDisplayMetrics());
        updateTexts();
    }

    public void saveLocale(String lang)
    {

    }

    public void loadLocale()
    {

    }

    /**
     * Each view is given its string resource again so that it resolves against the newly set
     * locale.
     */
    private void updateTexts()
    {
        txt_hello.setText(R.string.hello_world);
        btn_en.setText(R.string.btn_en);
        btn_ru.setText(R.string.btn_ru);
        btn_me.setText(R.string.btn_me);
        btn_it.setText(R.string.btn_it);
    }

    @Override
    public void onClick(View v) {
        // Two codes are chosen per button: lang for the Locale and jezik_za_upite for setLang; the
        // Italian button gives "it" but "EN". An unmatched id keeps the defaults "en" and "MNE".
        String lang = "en";
        String jezik_za_upite = "MNE";
        switch (v.getId()) {
            case R.id.btn_me:
                lang = "me";
                jezik_za_upite = "MNE";
                break;
            case R.id.btn_en:
                lang = "en";
                jezik_za_upite = "EN";
                break;
            case R.id.btn_ru:
                lang = "ru";
                jezik_za_upite = "RU";
                break;
            case R.id.btn_it:
                lang = "it";
                jezik_za_upite = "EN";
                break;
        }
        changeLang(lang);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language",lang);
        // commit writes synchronously, so the choice is stored before the drawer is rebuilt.
        editor.commit();

        // The cast below needs the host activity to be a MainActivity, or a ClassCastException is
        // thrown.
        globalne_promjenljive.setLang(jezik_za_upite);
        ((MainActivity) getActivity()).addDrawerItems();
    }
}
