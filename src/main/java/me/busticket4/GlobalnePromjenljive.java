package me.busticket4;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The application object: the backend addresses and the state of the search that the screens
 * pass on to each other.
 */
public class GlobalnePromjenljive extends Application {

    /**
     * The backend is set by the system property "busticket.server" and defaults to this
     * machine's loopback. REST calls append "/rest_....php?name=...".
     */
    public static final String ROOT_URL = System.getProperty("busticket.server", "http://127.0.0.1:8088");
    /**
     * The site that holds the payment page, "/payment/init.php".
     */
    public static final String SITE_URL = ROOT_URL;
    /**
     * The host of the Google Maps web calls (directions and static maps), set by the system
     * property "busticket.maps"; the stand-in backend answers them there.
     */
    public static final String MAPS_URL = System.getProperty("busticket.maps", "http://127.0.0.1:8089");

    private static GlobalnePromjenljive instance;

    private String departure_date = new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
    private String comeback_date = "";
    // The return flag is "DA" or "NE", the verification flag "da" or "ne".
    private String return_ticket = "NE";
    private String verification = "ne";
    private String lang = "MNE";
    private String new_trip_date = "";
    private int flag;
    private int scrollToPosition;
    private int tracking_ticket_id;
    private boolean alert_me;
    private boolean alarm_time;
    private double total_trip_price;
    private double ukupno_za_placanje;
    private int kupovina_id;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static GlobalnePromjenljive getInstance() {
        return instance;
    }

    /**
     * The analytics service is not part of this app: the screen name is only logged.
     */
    public void trackScreenView(String screenName) {
        Log.i("BusTicket", "screen: " + screenName);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Takes the interface language saved under "language" (me, en, ru, it), applies its locale as
     * LanguagesFragment.changeLang does and sets the query language by the same mapping.
     */
    public void setAppLanguage(String language) {
        switch (language) {
            case "en":
            case "it":
                lang = "EN";
                break;
            case "ru":
                lang = "RU";
                break;
            default:
                lang = "MNE";
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public String getDeparture_date() {
        return departure_date;
    }

    public void setDeparture_date(String departure_date) {
        this.departure_date = departure_date;
    }

    public String getComeback_date() {
        return comeback_date;
    }

    public void setComeback_date(String comeback_date) {
        this.comeback_date = comeback_date;
    }

    public String getReturn_ticket() {
        return return_ticket;
    }

    public void setReturn_ticket(String return_ticket) {
        this.return_ticket = return_ticket;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getNew_trip_date() {
        return new_trip_date;
    }

    public void setNew_trip_date(String new_trip_date) {
        this.new_trip_date = new_trip_date;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getScrollToPosition() {
        return scrollToPosition;
    }

    public void setScrollToPosition(int scrollToPosition) {
        this.scrollToPosition = scrollToPosition;
    }

    public int getTracking_ticket_id() {
        return tracking_ticket_id;
    }

    public void setTracking_ticket_id(int tracking_ticket_id) {
        this.tracking_ticket_id = tracking_ticket_id;
    }

    public boolean isAlert_me() {
        return alert_me;
    }

    public void setAlert_me(boolean alert_me) {
        this.alert_me = alert_me;
    }

    public void setAlarm_time(boolean alarm_time) {
        this.alarm_time = alarm_time;
    }

    public double getTotal_trip_price() {
        return total_trip_price;
    }

    public void setTotal_trip_price(double total_trip_price) {
        this.total_trip_price = total_trip_price;
    }

    public double getUkupno_za_placanje() {
        return ukupno_za_placanje;
    }

    public void setUkupno_za_placanje(double ukupno_za_placanje) {
        this.ukupno_za_placanje = ukupno_za_placanje;
    }

    public int getKupovina_id() {
        return kupovina_id;
    }

    public void setKupovina_id(int kupovina_id) {
        this.kupovina_id = kupovina_id;
    }
}
