/*
 * Stand-in for the app's backend at siteURL (R.string.siteURL), which is not in this repository:
 * a small HTTP server on this machine that keeps its users in memory, seeded from
 * stubs/backend/seed.json, and answers the endpoints the app calls. Unknown tokens and wrong
 * passwords answer 401; success of /subscribe, /unsubscribe and /notify is 200 with a plain-text
 * body, as the app's error listeners expect.
 * The README names the command that starts it alone.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BackendServer {

    private final JSONArray users;
    private final HttpServer server;

    public BackendServer(int port, String seedFile) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8))
                .getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[]{"/login", "/refresh-settings", "/subscribe", "/unsubscribe", "/notify"}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            JSONObject user = path.equals("/login") ? login(request) : find(users, "token", request.optString("token"));
            if (user == null) {
                status = 401;
                body = "Unauthorized";
            } else {
                status = 200;
                body = answer(path, user, request);
            }
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage();
        } catch (Refused e) {
            status = e.status;
            body = "Refused";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user with that email and password, who keeps the device token; null otherwise. */
    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject user = find(users, "email", request.getString("email"));
        if (user == null || !user.getString("password").equals(request.getString("password"))) {
            return null;
        }
        user.put("device-token", request.optString("device-token"));
        return user;
    }

    private String answer(String path, JSONObject user, JSONObject request) throws JSONException {
        switch (path) {
            case "/login":
                JSONObject response = new JSONObject()
                        .put("token", user.getString("token"))
                        .put("type", user.getString("type"))
                        .put("subscription_status", user.getInt("subscription_status"));
                for (String key : new String[]{"notifications", "alerts", "settings"}) {
                    response.putOpt(key, user.optJSONArray(key));
                }
                return response.toString();
            case "/refresh-settings":
                return new JSONObject().put("settings", list(user, "settings")).toString();
            case "/subscribe":
                JSONObject setting = found(find(list(user, "settings"), "setting-id", request.getInt("item_id")));
                setting.put("setting-status", setting.getInt("setting-status") ^ 1);
                return "Subscription changed";
            case "/unsubscribe":
                found(find(list(user, "notifications"), "item-id", request.getInt("item_id"))).put("item-sub", 0);
                return "Unsubscribed";
            default:
                JSONObject alert = find(list(user, "alerts"), "alert-id", request.getInt("alert_id"));
                if (alert == null) {
                    throw new Refused(403);
                }
                notifyCustomers(alert);
                return "Notification sent";
        }
    }

    /** Each customer following the alert's product at its store gets a new notification of it. */
    private void notifyCustomers(JSONObject alert) throws JSONException {
        String name = alert.getString("alert-name");
        String location = alert.getString("alert-location");
        for (int i = 0; i < users.length(); i++) {
            JSONObject customer = users.getJSONObject(i);
            JSONArray settings = list(customer, "settings");
            for (int j = 0; j < settings.length(); j++) {
                JSONObject setting = settings.getJSONObject(j);
                if (setting.getString("setting-name").equals(name)
                        && setting.getString("setting-location").equals(location)
                        && setting.getInt("setting-status") == 1) {
                    customer.put("notifications", list(customer, "notifications").put(new JSONObject()
                            .put("item-id", nextItemId())
                            .put("item-name", name)
                            .put("item-location", location)
                            .put("item-time", System.currentTimeMillis() / 1000)
                            .put("item-map", "geo:0,0?q=" + URLEncoder.encode(location, StandardCharsets.UTF_8))
                            .put("item-sub", 1)));
                }
            }
        }
    }

    private int nextItemId() throws JSONException {
        int max = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONArray notifications = list(users.getJSONObject(i), "notifications");
            for (int j = 0; j < notifications.length(); j++) {
                max = Math.max(max, notifications.getJSONObject(j).getInt("item-id"));
            }
        }
        return max + 1;
    }

    /** The user's array under that key, or a new empty one when the user has none. */
    private static JSONArray list(JSONObject user, String key) {
        JSONArray array = user.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (String.valueOf(value).equals(entry.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject found(JSONObject entry) {
        if (entry == null) {
            throw new Refused(404);
        }
        return entry;
    }

    /** Ends a request with this status. */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new BackendServer(port, "stubs/backend/seed.json");
        System.out.println("Backend stand-in on http://localhost:" + port);
    }
}
