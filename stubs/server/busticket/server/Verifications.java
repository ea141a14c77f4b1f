/*
 * Part of the stand-in backend (see Backend): the trip search of one carrier for reserving the
 * way back of an open return ticket (doVerificationSearch), computed from the seed routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Verifications {

    final Search search;

    Verifications(Search search) {
        this.search = search;
    }

    /**
     * The trips of one carrier from one city to another on a date (call 4), with the banners;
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
        List<Network.Leg> legs = legs(from, to, carrier, date);
        if (legs.isEmpty()) {
            String next = "";
            for (int i = 1; i <= Search.DAYS_AHEAD && next.isEmpty(); i++) {
                if (!legs(from, to, carrier, date.plusDays(i)).isEmpty()) {
                    next = date.plusDays(i).format(Network.DATE);
                }
            }
            return new JSONObject().put("success", true).put("new_trip_date", next);
        }
        JSONArray trips = new JSONArray();
        for (Network.Leg leg : legs) {
            trips.put(search.trip(leg, false));
        }
        return new JSONObject().put("success", true).put("search_res", trips).put("baneri", search.banners());
    }

    /** The departures between the two cities on a date on the carrier's routes. */
    List<Network.Leg> legs(int from, int to, int carrier, LocalDate date) throws JSONException {
        List<Network.Leg> legs = new ArrayList<>();
        for (Network.Leg leg : search.network.legs(from, to, date)) {
            if (leg.route.getInt("carrier_id") == carrier) {
                legs.add(leg);
            }
        }
        return legs;
    }
}
