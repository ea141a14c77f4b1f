/*
 * Stand-in for the app's PHP backend, which is not part of this project: a small HTTP server
 * (the JDK's) that answers the calls the app makes, computed from the seed data in seed.json.
 * Run alone: see the README; tests start it in-process with Backend.ensureStarted().
 */
package busticket.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {

    /** The setting the app reads its server address from (GlobalnePromjenljive.ROOT_URL). */
    public static final String SETTING = "busticket.server";

    /** The last form each method received, by name; kept only for tests to inspect. */
    public static final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();

    /**
     * Faults that tests put in place of a method's answer, by name. The hook runs before the
     * method (it may wait) and returns null for the method's own answer, "drop" to close the
     * connection unanswered, three digits for that HTTP status, or other text for a body.
     */
    public static final Map<String, Callable<String>> faults = new ConcurrentHashMap<>();

    final Network network;
    final String base;
    final Search search;
    final Booking booking;

    Backend(Network network, String base) {
        this.network = network;
        this.base = base;
        search = new Search(network, base);
        booking = new Booking(network);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        System.out.println("BusTicket backend at " + start(port));
        System.out.println("Maps stand-in at " + Maps.start(port + 1));
    }

    /**
     * Starts a server on the loopback (port 0: any free port) and returns its address.
     */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final Backend backend = new Backend(Network.load(), base);
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                backend.reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return base;
    }

    /**
     * Starts one server (and one maps stand-in) for the whole JVM and points the app's settings
     * at them; the settings are read when the app's classes load, so this runs before the app
     * starts.
     */
    public static synchronized String ensureStarted() throws IOException {
        if (System.getProperty(SETTING) == null) {
            System.setProperty(SETTING, start(0));
            System.setProperty(Maps.SETTING, Maps.start(0));
        }
        return System.getProperty(SETTING);
    }

    void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        Object result = null;
        if (path.equals("/rest_bus_search.php") || path.equals("/rest_user_data.php")) {
            String fault = fault(query.get("name"));
            if (fault != null) {
                if (!fault.equals("drop")) {
                    reply(exchange, fault.matches("\\d{3}") ? Integer.parseInt(fault) : 200, "text/html; charset=utf-8", fault);
                }
                return;
            }
            result = call(query.get("name"), form);
        } else if (path.startsWith("/banners/")) {
            JSONObject banner = Network.byName(network.seed.getJSONArray("banners"), "image", path.substring(9).replace(".png", ""));
            if (banner != null) {
                replyPng(exchange, 600, 150, banner.getString("color"));
                return;
            }
        } else if (path.equals("/payment/init.php")) {
            // the card-payment service's page, posted (or queried) the purchase number and amount
            query.putAll(form);
            JSONObject purchase = booking.purchase(query.get("kupovina_id"));
            reply(exchange, purchase == null ? 404 : 200, "text/html; charset=utf-8",
                    Booking.paymentPage(purchase, query.get("ukupna_vrijednost")));
            return;
        }
        if (result == null) {
            reply(exchange, 404, "text/plain; charset=utf-8", "not found");
        } else {
            reply(exchange, 200, "application/json; charset=utf-8", result.toString());
        }
    }

    static String fault(String name) throws IOException {
        Callable<String> hook = faults.get(String.valueOf(name));
        try {
            return hook == null ? null : hook.call();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Answers one REST method: a JSONObject or JSONArray, or null for an unknown name.
     */
    Object call(String name, Map<String, String> form) throws JSONException {
        lastForms.put(String.valueOf(name), form);
        if ("doCitiesSearch".equals(name)) {
            return network.cities();
        }
        if ("doCarriersSearch".equals(name)) {
            return network.carriers();
        }
        if ("doBusesSearch".equals(name)) {
            return search.doBusesSearch(form);
        }
        if ("doBoardingPointsSearch".equals(name)) {
            return booking.doBoardingPointsSearch(form);
        }
        if ("doBoardingPointsPriceSearch".equals(name)) {
            return booking.doBoardingPointsPriceSearch(form);
        }
        if ("doInsertTicketData".equals(name)) {
            return booking.doInsertTicketData(form);
        }
        if ("doUserLogin".equals(name)) {
            return new Accounts(network).login(form);
        }
        if ("doUserRegistration".equals(name)) {
            return new Accounts(network).register(form);
        }
        if ("doPasswordReset".equals(name)) {
            return new Accounts(network).resetPassword(form);
        }
        if ("doStopoverRouteSearch".equals(name)) {
            return new Stopovers(search).doStopoverRouteSearch(form);
        }
        if ("doVerificationSearch".equals(name)) {
            return new Verifications(search).doVerificationSearch(form);
        }
        if ("doComebackRouteSearch".equals(name)) {
            return new Comebacks(network, search).doComebackRouteSearch(form);
        }
        if ("getUserTickets".equals(name)) {
            return new Tickets(network).getUserTickets(form);
        }
        if ("getTicketTimeTable".equals(name)) {
            return new Tickets(network).getTicketTimeTable(form);
        }
        if ("getTrackingTicket".equals(name)) {
            return new Tickets(network).getTrackingTicket(form);
        }
        return null;
    }

    void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A plain placeholder image: one solid colour. */
    void replyPng(HttpExchange exchange, int width, int height, String color) throws IOException {
        byte[] png = png(width, height, color);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Form fields of an x-www-form-urlencoded body or query; the app sends a null as "null".
     */
    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }
}
