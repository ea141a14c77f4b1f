/*
 * Part of the stand-in backend (see Backend): the trip search of one carrier for reserving the
 * way back of an open return ticket (doVerificationSearch), computed from the seed routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class Verifications {

    final Search search;

    Verifications(Search search) {
        this.search = search;
    }

    /**
     * The trips of one carrier from one city to another on a date, with the banners;
     * with none that day the next date that has one, or "" when none is found; success false
     * for a request without the cities, the date or the carrier.
     */
    JSONObject doVerificationSearch(Map<String, String> form) throws JSONException {
        int from = Booking.number(form, "pocetno_mjesto_id");
        int to = Booking.number(form, "krajnje_mjesto_id");
        int carrier = Booking.number(form, "prevoznik_id");
        LocalDate date;
        try {
            date = Search.date(form.get("datum_polaska"));
        } catch (RuntimeException e) {
            date = null;
        }
        if (from == 0 || to == 0 || carrier == 0 || date == null) {
            return new JSONObject().put("success", false);
        }
        List<Network.Leg> legs = search.legs(from, to, carrier, date);
        if (legs.isEmpty()) {
            return new JSONObject().put("success", true).put("new_trip_date", search.nextDate(from, to, carrier, date));
        }
        JSONArray trips = new JSONArray();
        for (Network.Leg leg : legs) {
            trips.put(search.trip(leg, false));
        }
        return new JSONObject().put("success", true).put("search_res", trips).put("baneri", search.banners());
    }
}
