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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Comebacks {

    final Network network;
    final Search search;

    Comebacks(Network network, Search search) {
        this.network = network;
        this.search = search;
    }

    /**
     * The trips back from the outbound destination to its origin on the return date (call 2),
     * each element a trip object; with none that day the next later date that has one, or "".
     */
    JSONArray doComebackRouteSearch(Map<String, String> form) throws JSONException {
        int from = Integer.parseInt(form.get("mjesto_izlaska_id"));
        int to = Integer.parseInt(form.get("mjesto_ulaska_id"));
        LocalDate date = Search.date(form.get("datum_povratka"));
        LocalDate arrivalDate = Search.date(form.get("datum_dolaska"));
        LocalTime arrivalTime = LocalTime.parse(form.get("vrijeme_dolaska"));
        List<Network.Leg> legs = legsBack(from, to, date, arrivalDate, arrivalTime);
        if (legs.isEmpty()) {
            String next = "";
            for (int i = 1; i <= Search.DAYS_AHEAD && next.isEmpty(); i++) {
                if (!legsBack(from, to, date.plusDays(i), arrivalDate, arrivalTime).isEmpty()) {
                    next = date.plusDays(i).format(Network.DATE);
                }
            }
            return new JSONArray().put(new JSONObject().put("new_trip_date", next));
        }
        JSONArray trips = new JSONArray();
        for (Network.Leg leg : legs) {
            trips.put(search.trip(leg, true));
        }
        return trips;
    }

    /**
     * The departures back on a date; on the day of the outbound arrival only those leaving
     * after it.
     */
    List<Network.Leg> legsBack(int from, int to, LocalDate date, LocalDate arrivalDate, LocalTime arrivalTime)
            throws JSONException {
        List<Network.Leg> legs = new ArrayList<>();
        for (Network.Leg leg : network.legs(from, to, date)) {
            if (!date.equals(arrivalDate) || leg.departure().toLocalTime().isAfter(arrivalTime)) {
                legs.add(leg);
            }
        }
        return legs;
    }
}
