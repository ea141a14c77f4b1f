/*
 * Part of the stand-in backend (see Backend): the return-trip search of rest_bus_search.php
 * (doComebackRouteSearch), computed from the seed routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;

public class Comebacks {

    final Network network;
    final Search search;

    Comebacks(Network network, Search search) {
        this.network = network;
        this.search = search;
    }

    /**
     * The trips back from the outbound destination to its origin on the return date,
     * each element a trip object; on the day of the outbound arrival only those leaving after it.
     * With none that day the next later date that has one, or "".
     */
    JSONArray doComebackRouteSearch(Map<String, String> form) throws JSONException {
        int from = Integer.parseInt(form.get("mjesto_izlaska_id"));
        int to = Integer.parseInt(form.get("mjesto_ulaska_id"));
        LocalDate date = Search.date(form.get("datum_povratka"));
        LocalDate arrivalDate = Search.date(form.get("datum_dolaska"));
        LocalTime arrivalTime = LocalTime.parse(form.get("vrijeme_dolaska"));
        JSONArray trips = new JSONArray();
        for (Network.Leg leg : network.legs(from, to, date)) {
            if (!date.equals(arrivalDate) || leg.departure().toLocalTime().isAfter(arrivalTime)) {
                trips.put(search.trip(leg, true));
            }
        }
        // The app never asks for a date before the arrival, so later dates need no time check.
        if (trips.length() == 0) {
            return new JSONArray().put(new JSONObject().put("new_trip_date", search.nextDate(from, to, 0, date)));
        }
        return trips;
    }
}
