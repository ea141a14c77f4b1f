/*
 * Part of the stand-in backend (see Backend): the boarding points of a chosen trip and the price
 * of one passenger between the chosen stations over every leg of the trip, computed from the
 * seed routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

public class Booking {

    final Network network;

    Booking(Network network) {
        this.network = network;
    }

    /** A form's int, with "null", "" and "0" as 0. */
    static int number(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null || value.isEmpty() || value.equals("null") ? 0 : Integer.parseInt(value);
    }

    /**
     * The pickup stations of the trip's first leg in the from-city and the drop-off stations of
     * its last leg in the to-city (call 5).
     */
    JSONArray doBoardingPointsSearch(Map<String, String> form) throws JSONException {
        JSONObject first = network.route(number(form, "linija_id"), form.get("smjer"));
        JSONObject last = number(form, "presijedanje_linija_id") == 0 ? first
                : network.route(number(form, "presijedanje_linija_id"), form.get("smjer_linije_presijedanja"));
        return new JSONArray().put(new JSONObject()
                .put("pickup_points", points(first, number(form, "mjesto_ulaska_id")))
                .put("dropoff_points", points(last, number(form, "mjesto_izlaska_id"))));
    }

    /** The route's stops in a city, with the route's time there. */
    JSONArray points(JSONObject route, int city) throws JSONException {
        JSONArray points = new JSONArray();
        JSONArray stops = route.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            JSONObject station = network.find("stations", stops.getJSONObject(i).getInt("station_id"));
            if (station.getInt("city_id") == city) {
                points.put(new JSONObject()
                        .put("station_name", station.getString("name"))
                        .put("station_id", station.getInt("id"))
                        .put("time", stops.getJSONObject(i).getString("time")));
            }
        }
        return points;
    }

    /**
     * One passenger's price from the pickup to the drop-off station (call 6): the outbound leg
     * (to the stopover station for a connection), plus the return leg from the drop-off city
     * back, or the connection's second leg. Per leg: the station fee, the travel-order date and
     * the discount categories; in the verification flow only the verification fee is paid.
     */
    JSONObject doBoardingPointsPriceSearch(Map<String, String> form) throws JSONException {
        int pickup = number(form, "pocetna_stanica_id");
        int dropoff = number(form, "krajnja_stanica_id");
        int comeback = number(form, "povratna_linija_id");
        int second = number(form, "presijedanje_linija_id");
        int stopover = second == 0 ? dropoff : number(form, "stanica_presijedanja_id");
        Map<String, Network.Leg> legs = new LinkedHashMap<>();
        legs.put("polazak", leg(number(form, "linija_id"), form.get("smjer"), pickup, stopover,
                Search.date(form.get("datum_polaska"))));
        if (comeback != 0) {
            legs.put("povratak", leg(comeback, form.get("smjer_povratne_linije"), dropoff, pickup,
                    Search.date(form.get("datum_povratka"))));
        }
        if (second != 0) {
            legs.put("presjedanje", leg(second, form.get("smjer_linije_presijedanja"), stopover, dropoff,
                    Search.date(form.get("datum_presijedanja"))));
        }
        JSONObject reply = new JSONObject();
        JSONObject fees = new JSONObject();
        JSONObject dates = new JSONObject();
        double basic = 0;
        double fee = 0;
        for (Map.Entry<String, Network.Leg> entry : legs.entrySet()) {
            Network.Leg leg = entry.getValue();
            basic += Search.fare(leg, 0);
            fee += fee(leg);
            fees.put(entry.getKey(), fee(leg));
            dates.put(entry.getKey(), leg.start.format(Network.DATE));
            reply.put("popusti_" + entry.getKey(), discounts(leg));
        }
        if ("da".equals(form.get("verification"))) {
            basic = 0;
            fee = network.seed.getDouble("verification_fee");
            fees.put("polazak", fee);
        }
        int currency = legs.get("polazak").route.getInt("currency_id");
        return reply
                .put("osnovna_cijena", Search.round(basic))
                .put("ukupne_stanicne_takse", Search.round(fee))
                .put("ukupno_za_placanje", Search.round(basic + fee))
                .put("kurs", network.find("currencies", currency).getDouble("kurs"))
                .put("station_fees", new JSONArray().put(fees))
                .put("datum_putnog_naloga", new JSONArray().put(dates));
    }

    /**
     * The departure of a route that is at the boarding station on a date, from that station to
     * the alighting one (each else the route's first stop in the station's city).
     */
    Network.Leg leg(int routeId, String direction, int fromStation, int toStation, LocalDate date) throws JSONException {
        JSONObject route = network.route(routeId, direction);
        int from = stop(route, fromStation);
        return network.new Leg(route, from, stop(route, toStation),
                date.minusDays(route.getJSONArray("stops").getJSONObject(from).getInt("day")));
    }

    /** The index of a station among the route's stops, else of its first stop in that city, or -1. */
    int stop(JSONObject route, int stationId) throws JSONException {
        JSONArray stops = route.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONObject(i).getInt("station_id") == stationId) {
                return i;
            }
        }
        for (int i = 0; i < stops.length(); i++) {
            if (network.cityOf(stops.getJSONObject(i).getInt("station_id")) == network.cityOf(stationId)) {
                return i;
            }
        }
        return -1;
    }

    /** The station fee one passenger pays on a leg: that of its boarding stop. */
    static double fee(Network.Leg leg) throws JSONException {
        return leg.stop(leg.from).getDouble("fee");
    }

    /** What one passenger of a discount category pays for a leg, before the station fee. */
    double fare(Network.Leg leg, int discountId) throws JSONException {
        return Search.fare(leg, network.find("discounts", discountId).getDouble("percentage"));
    }

    /** The route's discount categories with their price on the leg, as the seed lists them (full fare first). */
    JSONArray discounts(Network.Leg leg) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray ids = leg.route.getJSONArray("discount_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject discount = network.find("discounts", ids.getInt(i));
            result.put(new JSONObject()
                    .put("discount_id", discount.getInt("id"))
                    .put("discount_title", discount.getString("title"))
                    .put("discount", fare(leg, discount.getInt("id")))
                    .put("discount_percentage", discount.getDouble("percentage")));
        }
        return result;
    }
}
