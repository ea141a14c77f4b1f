/*
 * Part of the stand-in backend (see Backend): the boarding points of a chosen trip, the price
 * of one passenger between the chosen stations over every leg of the trip, computed from the
 * seed routes, the booking that stores a purchase with its tickets, and the stand-in of the
 * card-payment service's page (billing, not rebuilt).
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
     * its last leg in the to-city.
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
     * One passenger's price from the pickup to the drop-off station: the outbound leg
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

    /**
     * Books the passengers: one purchase with one ticket per passengerArray entry, each
     * on its leg (outbound, return or connection, told by its route), with the next free seat
     * and the price of its discount category; the amount is this server's sum of those prices,
     * not the app's total_amount. success false and a message when a field is missing or a leg
     * has fewer seats left than passengers.
     */
    JSONObject doInsertTicketData(Map<String, String> form) throws JSONException {
        JSONArray passengers = new JSONArray(form.get("passengerArray"));
        JSONObject common = new JSONObject(form.get("commonDataArray"));
        int pickup = common.optInt("leaving_from");
        int dropoff = common.optInt("going_to");
        int stopover = common.optInt("stopover_station_id");
        if (passengers.length() == 0 || pickup == 0 || dropoff == 0 || common.optInt("route_id") == 0
                || common.optString("buyer_name").trim().isEmpty() || common.optString("buyer_email").trim().isEmpty()) {
            return failure("Nedostaju podaci za kupovinu.");
        }
        // the legs by route and direction, the outbound one first
        Map<String, Network.Leg> legs = new LinkedHashMap<>();
        legs.put(common.optInt("route_id") + common.optString("route_direction"), booked(common.optInt("route_id"),
                common.optString("route_direction"), pickup, common.optInt("stopover_route_id") == 0 ? dropoff : stopover,
                common.optString("departure_date")));
        if (common.optInt("comeback_route_id") != 0) {
            legs.putIfAbsent(common.optInt("comeback_route_id") + common.optString("comeback_route_direction"),
                    booked(common.optInt("comeback_route_id"), common.optString("comeback_route_direction"),
                            dropoff, pickup, common.optString("comeback_departure_date")));
        }
        if (common.optInt("stopover_route_id") != 0) {
            legs.putIfAbsent(common.optInt("stopover_route_id") + common.optString("stopover_route_direction"),
                    booked(common.optInt("stopover_route_id"), common.optString("stopover_route_direction"),
                            stopover, dropoff, common.optString("stopover_departure_date")));
        }
        boolean verification = "da".equals(common.optString("rezervacija_povratka"));
        Map<Network.Leg, Integer> count = new HashMap<>();
        Network.Leg[] entryLegs = new Network.Leg[passengers.length()];
        double[] prices = new double[passengers.length()];
        double amount = 0;
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject passenger = passengers.getJSONObject(i);
            Network.Leg leg = legs.get(passenger.optInt("route_id") + passenger.optString("route_direction"));
            if (leg == null) {
                return failure("Polazak nije pronađen.");
            }
            if (!offered(leg, passenger.optInt("discount_id"))) {
                return failure("Popust nije dostupan na ovoj liniji.");
            }
            if ("DA".equals(leg.route.getString("info_required")) && (passenger.optString("first_name").isEmpty()
                    || passenger.optString("last_name").isEmpty())) {
                return failure("Ime i prezime putnika su obavezni.");
            }
            count.merge(leg, 1, Integer::sum);
            entryLegs[i] = leg;
            prices[i] = price(leg, passenger.optInt("discount_id"), verification);
            amount += prices[i];
        }
        for (Map.Entry<Network.Leg, Integer> entry : count.entrySet()) {
            if (entry.getKey().seatsLeft() < entry.getValue()) {
                return failure("Nema dovoljno slobodnih mjesta (preostalo: " + entry.getKey().seatsLeft() + ").");
            }
        }
        int purchase = next(network.purchases, "kupovina_id");
        int user = common.optInt("user_id");
        network.purchases.put(new JSONObject()
                .put("kupovina_id", purchase)
                .put("user_id", user)
                .put("amount", Search.round(amount))
                .put("buyer_name", common.optString("buyer_name"))
                .put("buyer_email", common.optString("buyer_email"))
                .put("buyer_phone", common.optString("buyer_phone"))
                .put("paid", false));
        String created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject passenger = passengers.getJSONObject(i);
            Network.Leg leg = entryLegs[i];
            int ticket = next(network.tickets, "ticket_id");
            network.tickets.put(new JSONObject()
                    .put("ticket_id", ticket)
                    .put("ticket_number", String.format("BT-%06d", ticket))
                    .put("kupovina_id", purchase)
                    .put("user_id", user)
                    .put("route_id", leg.route.getInt("id"))
                    .put("direction", leg.route.getString("direction"))
                    .put("date", leg.start.format(Network.DATE))
                    .put("from_station", leg.stop(leg.from).getInt("station_id"))
                    .put("to_station", leg.stop(leg.to).getInt("station_id"))
                    .put("seat", freeSeat(leg))
                    .put("discount_id", passenger.optInt("discount_id"))
                    .put("first_name", passenger.optString("first_name"))
                    .put("last_name", passenger.optString("last_name"))
                    .put("price", prices[i])
                    .put("ticket_type", verification ? "verification" : "regular")
                    .put("created", created));
        }
        return new JSONObject().put("success", true).put("ukupno_za_placanje", Search.round(amount)).put("kupovina_id", purchase);
    }

    static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** The leg of a booking, or null when the route has no such stations or does not run that day. */
    Network.Leg booked(int routeId, String direction, int fromStation, int toStation, String date) throws JSONException {
        JSONObject route = network.route(routeId, direction);
        if (route == null || date.isEmpty() || stop(route, fromStation) < 0 || stop(route, toStation) <= stop(route, fromStation)) {
            return null;
        }
        Network.Leg leg = leg(routeId, direction, fromStation, toStation, Search.date(date));
        return leg.runs() ? leg : null;
    }

    boolean offered(Network.Leg leg, int discountId) throws JSONException {
        JSONArray ids = leg.route.getJSONArray("discount_ids");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == discountId) {
                return true;
            }
        }
        return false;
    }

    /** One passenger's price on a leg with the station fee, or the verification fee. */
    double price(Network.Leg leg, int discountId, boolean verification) throws JSONException {
        return verification ? network.seed.getDouble("verification_fee") : Search.round(fare(leg, discountId) + fee(leg));
    }

    /** The lowest seat number no ticket holds on the leg's departure. */
    int freeSeat(Network.Leg leg) throws JSONException {
        Set<Integer> taken = new HashSet<>();
        for (int i = 0; i < network.tickets.length(); i++) {
            JSONObject ticket = network.tickets.getJSONObject(i);
            if (ticket.getInt("route_id") == leg.route.getInt("id") && ticket.getString("direction").equals(leg.route.getString("direction"))
                    && ticket.getString("date").equals(leg.start.format(Network.DATE))) {
                taken.add(ticket.getInt("seat"));
            }
        }
        int seat = 1;
        while (taken.contains(seat)) {
            seat++;
        }
        return seat;
    }

    /** The next id after the highest in a stored table. */
    static int next(JSONArray table, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < table.length(); i++) {
            max = Math.max(max, table.getJSONObject(i).getInt(key));
        }
        return max + 1;
    }

    /**
     * The card-payment service's page (billing, not rebuilt): the purchase number and the amount
     * posted, unpaid; an error page for an unknown purchase (null).
     */
    static String paymentPage(JSONObject purchase, String amount) throws JSONException {
        String body = purchase == null ? "<p>Kupovina nije pronađena.</p>"
                : "<p>Kupovina br. " + purchase.getInt("kupovina_id") + "</p><p>Iznos: " + escape(amount) + "</p>"
                + "<p>Plaćanje nije završeno: kupovina nije plaćena.</p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Plaćanje</title></head><body><h1>Plaćanje</h1>"
                + body + "</body></html>";
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The purchase with this number (text), or null. */
    JSONObject purchase(String id) throws JSONException {
        return id == null || !id.matches("[0-9]{1,9}") ? null : Network.byId(network.purchases, "kupovina_id", Integer.parseInt(id));
    }
}
