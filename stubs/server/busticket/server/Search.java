/*
 * Part of the stand-in backend (see Backend): the trip searches of rest_bus_search.php,
 * computed from the seed routes.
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

public class Search {

    /** How far ahead a search looks for the next date with a trip. */
    static final int DAYS_AHEAD = 60;

    final Network network;
    final String base;

    Search(Network network, String base) {
        this.network = network;
        this.base = base;
    }

    static LocalDate date(String text) {
        return LocalDate.parse(text, Network.DATE);
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * Direct trips from one city to another on a date: one element with the trips and
     * the banners; with none that day the next date that has one, or "" when none is found.
     */
    JSONArray doBusesSearch(Map<String, String> form) throws JSONException {
        int from = Integer.parseInt(form.get("pocetno_mjesto_id"));
        int to = Integer.parseInt(form.get("krajnje_mjesto_id"));
        LocalDate date = date(form.get("datum_polaska"));
        boolean open = "DA".equals(form.get("povratna"));
        List<Network.Leg> legs = network.legs(from, to, date);
        if (legs.isEmpty()) {
            return new JSONArray().put(new JSONObject().put("new_trip_date", nextDate(from, to, 0, date)));
        }
        JSONArray trips = new JSONArray();
        for (Network.Leg leg : legs) {
            JSONObject trip = trip(leg, open);
            if (trip.getBoolean("purchase_allowed")) {
                trip.put("popusti", discounts(leg)).put("akcijski_popusti", offers(leg, trip.getDouble("trip_price")));
            }
            trips.put(trip);
        }
        return new JSONArray().put(new JSONObject().put("search_res", trips).put("baneri", banners()));
    }

    /**
     * The next date after this one with a trip between the two cities (of this carrier; 0: of
     * any), or "".
     */
    String nextDate(int from, int to, int carrier, LocalDate date) throws JSONException {
        for (int i = 1; i <= DAYS_AHEAD; i++) {
            if (!legs(from, to, carrier, date.plusDays(i)).isEmpty()) {
                return date.plusDays(i).format(Network.DATE);
            }
        }
        return "";
    }

    /** The departures between the two cities on a date, on the carrier's routes (0: on all). */
    List<Network.Leg> legs(int from, int to, int carrier, LocalDate date) throws JSONException {
        List<Network.Leg> legs = new ArrayList<>();
        for (Network.Leg leg : network.legs(from, to, date)) {
            if (carrier == 0 || leg.route.getInt("carrier_id") == carrier) {
                legs.add(leg);
            }
        }
        return legs;
    }

    /**
     * The trip object of the direct, return and verification searches; trip_price is what one
     * full-price passenger pays from the first stop in the city.
     */
    JSONObject trip(Network.Leg leg, boolean returnTicket) throws JSONException {
        JSONObject route = leg.route;
        JSONObject carrier = network.find("carriers", route.getInt("carrier_id"));
        JSONObject currency = network.find("currencies", route.getInt("currency_id"));
        Duration duration = Duration.between(leg.departure(), leg.arrival());
        JSONArray features = new JSONArray();
        for (int i = 0; i < route.getJSONArray("features").length(); i++) {
            features.put(new JSONObject().put("k", route.getJSONArray("features").getString(i)));
        }
        return new JSONObject()
                .put("departure_time", leg.stop(leg.from).getString("time"))
                .put("arrival_time", leg.stop(leg.to).getString("time"))
                .put("arrival_date", leg.arrival().toLocalDate().format(Network.DATE))
                .put("trip_duration", duration.toHours() + "h " + duration.toMinutes() % 60 + "min")
                .put("trip_carrier", carrier.getString("name"))
                .put("trip_carrier_id", carrier.getInt("id"))
                .put("trip_price", price(leg))
                .put("trip_currency", currency.getString("code"))
                .put("valuta_id", currency.getInt("id"))
                .put("available_seats_num", leg.seatsLeft())
                .put("route_id", route.getInt("id"))
                .put("purchase_allowed", route.getBoolean("purchase_allowed"))
                .put("departarture_arrival", route.getString("direction"))
                .put("special_discount", route.getDouble("special_discount"))
                .put("valid_until", returnTicket ? leg.departure().toLocalDate()
                        .plusMonths(network.seed.getInt("open_return_months")).format(Network.DATE) : "")
                .put("ocjena", carrier.getDouble("rating"))
                .put("info_putnika_obavezan", route.getString("info_required"))
                .put("bus_characteristics", features);
    }

    /** The leg's fare for a discount category, less the route's special discount. */
    static double fare(Network.Leg leg, double percentage) throws JSONException {
        return round(leg.fare() * (100 - percentage) / 100 * (100 - leg.route.getDouble("special_discount")) / 100);
    }

    /** The full fare plus the fee of the boarding station. */
    static double price(Network.Leg leg) throws JSONException {
        return round(fare(leg, 0) + leg.stop(leg.from).getDouble("fee"));
    }

    /** The route's discount categories with their price and the station fee (popusti). */
    JSONArray discounts(Network.Leg leg) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray ids = leg.route.getJSONArray("discount_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject discount = network.find("discounts", ids.getInt(i));
            result.put(new JSONObject()
                    .put("naziv", discount.getString("title"))
                    .put("opis", discount.opt("note"))
                    .put("cijena_karte", fare(leg, discount.getDouble("percentage")))
                    .put("stanicne_takse", leg.stop(leg.from).getDouble("fee")));
        }
        return result;
    }

    /** The route's special offers (akcijski_popusti), with the price a percentage gives. */
    JSONArray offers(Network.Leg leg, double price) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray offers = leg.route.getJSONArray("special_offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = new JSONObject(offers.getJSONObject(i).toString());
            double percent = offer.getDouble("procenat");
            result.put(offer.put("nova_cijena", percent == 0 ? 0 : round(price * (100 - percent) / 100)));
        }
        return result;
    }

    /** The banners, whose images this server draws (see Backend). */
    JSONArray banners() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray banners = network.seed.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            result.put(new JSONObject()
                    .put("link", base + "/banners/" + banner.getString("image") + ".png")
                    .put("onclick", banner.getString("onclick")));
        }
        return result;
    }
}
