/*
 * Part of the stand-in backend (see Backend): the connections with a change of bus of
 * rest_bus_search.php (doStopoverRouteSearch), computed from the seed routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Stopovers {

    /** How many days after the first leg arrives the second may leave. */
    static final int DAYS_WAIT = 7;

    final Search search;
    final Network network;

    Stopovers(Search search) {
        this.search = search;
        network = search.network;
    }

    /**
     * Connections from one city to another with one change: each leg leaving on the
     * date for a station S of a third city, paired with the legs of other routes from the same
     * station S to the destination on the first day (within a week) that has any leaving after
     * the first leg arrives; [{"error": ...}] when there is none.
     */
    JSONArray doStopoverRouteSearch(Map<String, String> form) throws JSONException {
        int from = Integer.parseInt(form.get("pocetna_stanica"));
        int to = Integer.parseInt(form.get("krajnja_stanica"));
        LocalDate date = Search.date(form.get("datum_polaska"));
        JSONArray result = new JSONArray();
        JSONArray cities = network.seed.getJSONArray("cities");
        for (int c = 0; c < cities.length(); c++) {
            int via = cities.getJSONObject(c).getInt("id");
            if (via == from || via == to) {
                continue;
            }
            for (Network.Leg first : network.legs(from, via, date)) {
                int station = first.stop(first.to).getInt("station_id");
                List<Network.Leg> seconds = new ArrayList<>();
                for (int day = 0; day <= DAYS_WAIT && seconds.isEmpty(); day++) {
                    for (Network.Leg second : network.legs(via, to, first.arrival().toLocalDate().plusDays(day))) {
                        // a change of bus at the same station, in the same currency
                        if (second.route != first.route && second.stop(second.from).getInt("station_id") == station
                                && second.route.getInt("currency_id") == first.route.getInt("currency_id")
                                && second.departure().isAfter(first.arrival())) {
                            seconds.add(second);
                        }
                    }
                }
                for (Network.Leg second : seconds) {
                    Network.Leg[] legs = {first, second};
                    JSONObject[] parts = new JSONObject[2];
                    for (int i = 0; i < 2; i++) {
                        // the trip object of the direct search, with this search's spelling of two keys
                        parts[i] = search.trip(legs[i], false);
                        parts[i].put("departure_date", legs[i].departure().toLocalDate().format(Network.DATE))
                                .put("departure_arrival", parts[i].remove("departarture_arrival"))
                                .put("discount", parts[i].remove("special_discount"));
                    }
                    Duration wait = Duration.between(first.arrival(), second.departure());
                    JSONObject common = new JSONObject()
                            .put("stopover_station_id", station)
                            .put("stopover_station", network.find("stations", station).getString("name"))
                            .put("total_price", Search.round(parts[0].getDouble("trip_price") + parts[1].getDouble("trip_price")))
                            .put("waiting_time", (wait.toDays() > 0 ? wait.toDays() + "d " : "")
                                    + wait.toHours() % 24 + "h " + wait.toMinutes() % 60 + "min")
                            .put("purchase_allowed", parts[0].getBoolean("purchase_allowed")
                                    && parts[1].getBoolean("purchase_allowed"))
                            .put("trip_currency", parts[0].getString("trip_currency"))
                            .put("trip_currency_id", parts[0].getInt("valuta_id"))
                            .put("info_putnika_obavezan", "DA".equals(parts[0].getString("info_putnika_obavezan"))
                                    ? "DA" : parts[1].getString("info_putnika_obavezan"));
                    result.put(new JSONObject().put("stopover", new JSONObject()
                            .put("common_trip_data", new JSONArray().put(common))
                            .put("stopover_data_first", new JSONArray().put(parts[0]))
                            .put("stopover_data_sec", new JSONArray().put(parts[1]))));
                }
            }
        }
        if (result.length() == 0) {
            return new JSONArray().put(new JSONObject().put("error", "Nema linija sa presjedanjem"));
        }
        return result;
    }
}
