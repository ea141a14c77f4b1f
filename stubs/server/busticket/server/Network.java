/*
 * Part of the stand-in backend (see Backend): the seed data of seed.json and what is computed
 * from it (the trips between two cities on a date, their fares and the seats left), plus the
 * users, purchases and tickets the server stores while it runs.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Network {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    final JSONObject seed;
    final JSONArray users;
    final JSONArray tickets;
    final JSONArray purchases;

    Network(JSONObject seed) throws JSONException {
        this.seed = seed;
        users = seed.getJSONArray("users");
        tickets = seed.getJSONArray("tickets");
        purchases = seed.getJSONArray("purchases");
    }

    static Network load() throws IOException {
        try (InputStream in = Network.class.getResourceAsStream("seed.json")) {
            return new Network(new JSONObject(Backend.readBody(in)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static JSONObject byId(JSONArray array, String key, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt(key) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject byName(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject find(String table, int id) throws JSONException {
        return byId(seed.getJSONArray(table), "id", id);
    }

    int cityOf(int stationId) throws JSONException {
        return find("stations", stationId).getInt("city_id");
    }

    /**
     * Every city that has a station, with its state (doCitiesSearch).
     */
    JSONArray cities() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray cities = seed.getJSONArray("cities");
        JSONArray stations = seed.getJSONArray("stations");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (byId(stations, "city_id", city.getInt("id")) == null) {
                continue;
            }
            JSONObject state = find("states", city.getInt("state_id"));
            result.put(new JSONObject()
                    .put("city_id", city.getInt("id"))
                    .put("city_name", city.getString("name"))
                    .put("state_id", state.getInt("id"))
                    .put("state_name", state.getString("name")));
        }
        return result;
    }

    /**
     * Every carrier (doCarriersSearch).
     */
    JSONArray carriers() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray carriers = seed.getJSONArray("carriers");
        for (int i = 0; i < carriers.length(); i++) {
            result.put(new JSONObject()
                    .put("id", carriers.getJSONObject(i).getInt("id"))
                    .put("name", carriers.getJSONObject(i).getString("name")));
        }
        return result;
    }

    /**
     * The route with this id and direction ("A" or "B"), or null.
     */
    JSONObject route(int id, String direction) throws JSONException {
        JSONArray routes = seed.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (route.getInt("id") == id && route.getString("direction").equals(direction)) {
                return route;
            }
        }
        return null;
    }

    /**
     * The departures from one city to another on a date, by departure time: on each route that
     * runs that day, from its first stop in the one city to its next stop in the other.
     */
    List<Leg> legs(int fromCity, int toCity, LocalDate date) throws JSONException {
        List<Leg> legs = new ArrayList<>();
        JSONArray routes = seed.getJSONArray("routes");
        for (int r = 0; r < routes.length(); r++) {
            JSONObject route = routes.getJSONObject(r);
            JSONArray stops = route.getJSONArray("stops");
            int from = -1;
            for (int i = 0; i < stops.length(); i++) {
                int city = cityOf(stops.getJSONObject(i).getInt("station_id"));
                if (from < 0 && city == fromCity) {
                    from = i;
                } else if (from >= 0 && city == toCity) {
                    Leg leg = new Leg(route, from, i, date.minusDays(stops.getJSONObject(from).getInt("day")));
                    if (leg.runs()) {
                        legs.add(leg);
                    }
                    break;
                }
            }
        }
        legs.sort(Comparator.comparing(Leg::departure));
        return legs;
    }

    /**
     * Tickets sold on one departure of a route: its id, direction and the date it leaves its
     * first stop.
     */
    int seatsSold(int routeId, String direction, LocalDate start) throws JSONException {
        int sold = 0;
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            if (ticket.getInt("route_id") == routeId && ticket.getString("direction").equals(direction)
                    && ticket.getString("date").equals(start.format(DATE))) {
                sold++;
            }
        }
        return sold;
    }

    /**
     * One departure of a route between two of its stops.
     */
    class Leg {
        final JSONObject route;
        final int from;
        final int to;
        /** The date the route leaves its first stop. */
        final LocalDate start;

        Leg(JSONObject route, int from, int to, LocalDate start) {
            this.route = route;
            this.from = from;
            this.to = to;
            this.start = start;
        }

        boolean runs() throws JSONException {
            JSONArray days = route.getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                if (days.getInt(i) == start.getDayOfWeek().getValue()) {
                    return true;
                }
            }
            return false;
        }

        JSONObject stop(int index) {
            return route.optJSONArray("stops").optJSONObject(index);
        }

        LocalDateTime at(int index) {
            JSONObject stop = stop(index);
            return start.plusDays(stop.optInt("day")).atTime(LocalTime.parse(stop.optString("time")));
        }

        LocalDateTime departure() {
            return at(from);
        }

        LocalDateTime arrival() {
            return at(to);
        }

        /** The fare of one full-price passenger, before any special discount. */
        double fare() {
            return stop(to).optDouble("fare") - stop(from).optDouble("fare");
        }

        int seatsLeft() throws JSONException {
            return Math.max(0, route.getInt("seats") - seatsSold(route.getInt("id"), route.getString("direction"), start));
        }
    }
}
