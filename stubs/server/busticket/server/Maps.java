/*
 * Stand-in for the Google Maps web services the ticket screen calls (Directions and Static Maps),
 * on a host of its own that the setting busticket.maps (GlobalnePromjenljive.MAPS_URL) names.
 * Maps are not rendered: directions give the straight line between the two points as an encoded
 * polyline, a static map is a plain placeholder PNG of the requested size. A plain socket server,
 * as the app sends "|" unencoded in the static map's query, which the JDK's HTTP server refuses.
 */
package busticket.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Maps {

    /** The setting the app reads the maps host from. */
    public static final String SETTING = "busticket.maps";

    /** Starts the server on the loopback (port 0: any free port) and returns its address. */
    public static String start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "maps");
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Reads one GET request and answers it. */
    static void answer(Socket socket) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = Backend.parseForm(q < 0 ? "" : target.substring(q + 1));
        OutputStream out = socket.getOutputStream();
        if (path.equals("/maps/api/directions/json")) {
            String points = polyline(query.get("origin").split(","), query.get("destination").split(","));
            JSONObject route = new JSONObject().put("overview_polyline", new JSONObject().put("points", points));
            reply(out, "200 OK", "application/json; charset=utf-8",
                    new JSONObject().put("routes", new JSONArray().put(route)).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/maps/api/staticmap")) {
            String[] size = query.get("size").split("x");
            reply(out, "200 OK", "image/png", Backend.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), "#E8E4D8"));
        } else {
            reply(out, "404 Not Found", "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The points ("lat", "lng" each) in Google's encoded polyline format. */
    static String polyline(String[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (String[] point : points) {
            long lat = Math.round(Double.parseDouble(point[0]) * 1e5);
            long lng = Math.round(Double.parseDouble(point[1]) * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
