/*
 * Part of the stand-in backend (see Backend): a user's tickets, a ticket's timetable and whether
 * it can be tracked (rest_user_data.php), computed from the stored tickets and their routes.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Tickets {

    final Network network;

    Tickets(Network network) {
        this.network = network;
    }

    /** The stored ticket with this id, or null. */
    JSONObject ticket(int id) throws JSONException {
        return Network.byId(network.tickets, "ticket_id", id);
    }

    /** The ticket's departure on its route, from its boarding stop to its destination. */
    Network.Leg leg(JSONObject ticket) throws JSONException {
        JSONObject route = network.route(ticket.getInt("route_id"), ticket.getString("direction"));
        Booking booking = new Booking(network);
        return network.new Leg(route, booking.stop(route, ticket.getInt("from_station")),
                booking.stop(route, ticket.getInt("to_station")), Search.date(ticket.getString("date")));
    }

    String station(Network.Leg leg, int index) throws JSONException {
        return network.find("stations", leg.stop(index).getInt("station_id")).getString("name");
    }

    /**
     * getUserTickets: the user's tickets by departure, "upcomming" only those not yet left from
     * their boarding stop, or one element with "error" when there are none.
     */
    JSONArray getUserTickets(Map<String, String> form) throws JSONException {
        int user = Booking.number(form, "user_id");
        boolean upcoming = "upcomming".equals(form.get("type"));
        List<Map.Entry<LocalDateTime, JSONObject>> found = new ArrayList<>();
        for (int i = 0; i < network.tickets.length(); i++) {
            JSONObject ticket = network.tickets.getJSONObject(i);
            LocalDateTime departure = leg(ticket).departure();
            if (user != 0 && ticket.getInt("user_id") == user && (!upcoming || departure.isAfter(LocalDateTime.now()))) {
                found.add(new AbstractMap.SimpleEntry<>(departure, ticket));
            }
        }
        if (found.isEmpty()) {
            return new JSONArray().put(new JSONObject().put("error", "no tickets"));
        }
        found.sort(Map.Entry.comparingByKey());
        JSONArray result = new JSONArray();
        for (Map.Entry<LocalDateTime, JSONObject> ticket : found) {
            result.put(reply(ticket.getValue()));
        }
        return result;
    }

    /** One ticket as getUserTickets sends it: every value as text. */
    JSONObject reply(JSONObject ticket) throws JSONException {
        Network.Leg leg = leg(ticket);
        JSONObject route = leg.route;
        JSONObject purchase = Network.byId(network.purchases, "kupovina_id", ticket.getInt("kupovina_id"));
        JSONObject discount = network.find("discounts", ticket.getInt("discount_id"));
        String currency = network.find("currencies", route.getInt("currency_id")).getString("code");
        Duration duration = Duration.between(leg.departure(), leg.arrival());
        return new JSONObject()
                .put("ticket_id", ticket.getInt("ticket_id"))
                .put("ticket_number", ticket.getString("ticket_number"))
                .put("departure_time", leg.stop(leg.from).getString("time"))
                .put("departure_date", leg.departure().toLocalDate().format(Network.DATE))
                .put("arrival_time", leg.stop(leg.to).getString("time"))
                .put("arrival_date", leg.arrival().toLocalDate().format(Network.DATE))
                .put("trip_duration", duration.toHours() + "h " + duration.toMinutes() % 60 + "min")
                .put("leaving_from", station(leg, leg.from))
                .put("going_to", station(leg, leg.to))
                .put("carrier", network.find("carriers", route.getInt("carrier_id")).getString("name"))
                .put("price", String.format(Locale.ROOT, "%.2f", ticket.getDouble("price")) + currency)
                .put("seat", String.valueOf(ticket.get("seat")))
                .put("ticket_type", ticket.getString("ticket_type"))
                .put("transaction_created", ticket.getString("created"))
                .put("transaction_id", String.valueOf(ticket.getInt("kupovina_id")))
                .put("passenger_email", purchase == null ? "" : purchase.getString("buyer_email"))
                .put("passenger_name", (ticket.optString("first_name") + " " + ticket.optString("last_name")).trim())
                .put("valid_until", "")
                .put("canceled_ticket", "NE")
                .put("discount", discount == null ? "" : discount.getString("title"))
                .put("discount_percentage", discount == null ? "0" : String.valueOf(discount.getInt("percentage")))
                .put("special_discount_percentage", String.valueOf(route.getInt("special_discount")));
    }

    /**
     * getTicketTimeTable: the stops of the ticket's route from its boarding stop to its
     * destination, with their times and coordinates (1000 where a station has none).
     */
    JSONArray getTicketTimeTable(Map<String, String> form) throws JSONException {
        JSONObject ticket = ticket(Booking.number(form, "karta_id"));
        if (ticket == null) {
            return new JSONArray().put(new JSONObject().put("error", "no ticket"));
        }
        Network.Leg leg = leg(ticket);
        JSONArray result = new JSONArray();
        for (int i = leg.from; i <= leg.to; i++) {
            JSONObject station = network.find("stations", leg.stop(i).getInt("station_id"));
            result.put(new JSONObject()
                    .put("station", station.getString("name"))
                    .put("departure_time", leg.stop(i).getString("time"))
                    .put("latitude", station.getDouble("lat"))
                    .put("longitude", station.getDouble("lng")));
        }
        return result;
    }

    /**
     * getTrackingTicket: success for the user's own ticket whose trip has not yet arrived.
     */
    JSONObject getTrackingTicket(Map<String, String> form) throws JSONException {
        JSONObject ticket = ticket(Booking.number(form, "ticket_id"));
        int user = Booking.number(form, "user_id");
        boolean success = ticket != null && user != 0 && ticket.getInt("user_id") == user
                && leg(ticket).arrival().isAfter(LocalDateTime.now());
        return new JSONObject().put("success", success);
    }
}
