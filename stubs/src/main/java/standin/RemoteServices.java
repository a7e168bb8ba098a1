/*
 * Stand-in for the remote services the MinePay plug-in talks to: the remote payment backend
 * (ApiClient), the release feed (UpdateChecker) and the Discord webhook endpoint (DiscordWebhook).
 * None of them can be had here; this plays all three on 127.0.0.1 and answers only from what it
 * was started with and what it is sent. No payment is canned: an order stays unpaid until a person
 * at this console (or a test's own call) pays or fails it; then it calls the plug-in's webhook
 * server the way the backend would.
 *
 * Usage: RemoteServices PORT [--token TOKEN]... [--tag TAG]
 *   PORT   port on 127.0.0.1 (0 picks a free one)
 *   TOKEN  a server token the backend knows (repeatable); GET /api/server/TOKEN accepts only these
 *   TAG    the tag_name the release feed answers (no tag: the feed answers 404)
 * Point the plug-in at it with -Dminepay.api.url=http://127.0.0.1:PORT/api,
 * -Dminepay.releases.url=http://127.0.0.1:PORT/releases/latest and the config.yml Discord webhook
 * URL http://127.0.0.1:PORT/discord/ANY.
 * Console lines (standard input): "pay ORDER", "fail ORDER REASON". An order whose webhook could not be
 * reached stays unpaid, so it can be paid again once the plug-in is up.
 *
 * Endpoints:
 *   GET  /api/server/{token}                         200 {"data":{...}} for a known token, else 404 {"message":...}
 *   POST /api/paypal/create-order?server_ip=H:P      keeps the order (body, server_ip, X-Server-Token), answers
 *   POST /api/paypal/sandbox/create-order?server_ip= {"data":{"id","status":"CREATED","links":[approve]}}
 *   GET  /checkout/ORDER                             the stored order (where the approve link points)
 *   POST /checkout/ORDER/pay                         pays it: posts to http://SERVER_IP/payment-success
 *   POST /checkout/ORDER/fail?reason=R               fails it: posts to http://SERVER_IP/payment-failed
 *   GET  /releases/latest                            {"tag_name": TAG}
 *   POST /discord/{anything}                         prints and keeps the message, answers 204
 *
 * In-process (tests): start(port, tokens, tag), port(), stop(), orders(), pay(id), fail(id, reason),
 * discordMessages(), tokenHeaders().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteServices {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Set<String> tokens;
    private final String tag;
    private final Map<String, JsonObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> discord = Collections.synchronizedList(new ArrayList<>());
    private final List<String> tokenHeaders = Collections.synchronizedList(new ArrayList<>());
    private int nextOrder = 1;

    private RemoteServices(int port, Set<String> tokens, String tag) throws IOException {
        this.tokens = new HashSet<>(tokens);
        this.tag = tag;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "remote-services");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RemoteServices start(int port, Set<String> tokens, String tag) throws IOException {
        RemoteServices rs = new RemoteServices(port, tokens, tag);
        log("listening on http://127.0.0.1:" + rs.port() + " (tokens: " + tokens.size() + ", tag: " + tag + ")");
        return rs;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Each order: id, status (CREATED, PAID, FAILED), body, server_ip, sandbox, token (the X-Server-Token header or null). */
    public List<JsonObject> orders() {
        synchronized (orders) { return new ArrayList<>(orders.values()); }
    }

    public List<String> discordMessages() { synchronized (discord) { return new ArrayList<>(discord); } }

    public List<String> tokenHeaders() { synchronized (tokenHeaders) { return new ArrayList<>(tokenHeaders); } }

    /** Pays the order: posts to SERVER_IP/payment-success; returns the webhook's answer ("STATUS BODY", or the failure). */
    public String pay(String orderId) { return settle(orderId, null); }

    /** Fails the order with REASON: posts to SERVER_IP/payment-failed; returns the webhook's answer. */
    public String fail(String orderId, String reason) { return settle(orderId, reason); }

    private String settle(String orderId, String reason) {
        JsonObject order = orders.get(orderId);
        String refused = order == null ? "no order " + orderId
                : "CREATED".equals(order.get("status").getAsString()) ? null
                : "order " + orderId + " is already " + order.get("status").getAsString();
        if (refused != null) {
            log(refused);
            return refused;
        }
        String status = reason == null ? "PAID" : "FAILED";
        JsonObject body = order.getAsJsonObject("body");
        JsonObject unit = body.has("purchase_units") ? body.getAsJsonArray("purchase_units").get(0).getAsJsonObject() : new JsonObject();
        Map<String, String> custom = new LinkedHashMap<>();
        if (unit.has("custom_id")) {
            for (String part : unit.get("custom_id").getAsString().split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) custom.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        JsonObject payload = new JsonObject();
        if (custom.containsKey("user")) payload.addProperty("player_name", custom.get("user"));
        payload.addProperty("is_gift", Boolean.parseBoolean(custom.get("gift")));
        if (custom.containsKey("gift_recipient")) payload.addProperty("gift_player_name", custom.get("gift_recipient"));
        if (body.has("player_uuid")) payload.add("player_uuid", body.get("player_uuid"));
        payload.addProperty("transaction_id", "TX-" + UUID.randomUUID());
        payload.addProperty("order_id", orderId);
        if (unit.has("amount")) {
            JsonObject amount = unit.getAsJsonObject("amount");
            payload.addProperty("amount", new BigDecimal(amount.get("value").getAsString()));
            payload.addProperty("currency", amount.get("currency_code").getAsString());
        }
        JsonArray items = new JsonArray();
        if (unit.has("items")) {
            for (JsonElement e : unit.getAsJsonArray("items")) {
                JsonObject item = new JsonObject();
                item.add("name", e.getAsJsonObject().get("name"));
                item.add("quantity", e.getAsJsonObject().get("quantity"));
                items.add(item);
            }
        }
        payload.add("items", items);
        payload.add("commands", body.has("commands_list") ? body.get("commands_list") : new JsonArray());
        if (reason != null) payload.addProperty("failure_reason", reason);

        String url = "http://" + order.get("server_ip").getAsString() + (reason == null ? "/payment-success" : "/payment-failed");
        log("order " + orderId + " " + status + ": POST " + url + " " + payload);
        String answer;
        try {
            HttpURLConnection c = (HttpURLConnection) new URI(url).toURL().openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Settled once the webhook answered; an unreached webhook leaves it open to try again.
            order.addProperty("status", status);
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            answer = code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            c.disconnect();
        } catch (Exception e) {
            answer = "webhook not reached: " + e;
        }
        log("webhook answered: " + answer);
        return answer;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = ex.getRequestHeaders().getFirst("X-Server-Token");
            log(method + " " + path + (query == null ? "" : "?" + query) + (token == null ? "" : "  X-Server-Token: " + token));
            if (token != null) tokenHeaders.add(token);
            Map<String, String> params = new LinkedHashMap<>();
            if (query != null) {
                for (String p : query.split("&")) {
                    int eq = p.indexOf('=');
                    params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : java.net.URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String[] seg = path.substring(1).split("/");

            if (path.startsWith("/api/server/") && seg.length == 3) {
                if (!method.equals("GET")) { send(ex, 405, message("Method not allowed")); return; }
                if (tokens.contains(seg[2])) {
                    JsonObject data = new JsonObject();
                    data.addProperty("token", seg[2]);
                    data.addProperty("status", "linked");
                    JsonObject r = new JsonObject();
                    r.add("data", data);
                    send(ex, 200, r);
                } else {
                    send(ex, 404, message("Server token not found"));
                }
            } else if (path.equals("/api/paypal/create-order") || path.equals("/api/paypal/sandbox/create-order")) {
                if (!method.equals("POST")) { send(ex, 405, message("Method not allowed")); return; }
                log("  body: " + body);
                if (!params.containsKey("server_ip")) { send(ex, 400, message("Missing server_ip")); return; }
                JsonObject parsed;
                try {
                    parsed = JsonParser.parseString(body).getAsJsonObject();
                } catch (Exception e) {
                    send(ex, 400, message("Invalid JSON body")); return;
                }
                String id;
                JsonObject order = new JsonObject();
                synchronized (orders) {
                    id = "ORDER" + (nextOrder++);
                    order.addProperty("id", id);
                    order.addProperty("status", "CREATED");
                    order.add("body", parsed);
                    order.addProperty("server_ip", params.get("server_ip"));
                    order.addProperty("sandbox", path.contains("/sandbox/"));
                    order.addProperty("token", token);
                    orders.put(id, order);
                }
                JsonObject link = new JsonObject();
                link.addProperty("rel", "approve");
                link.addProperty("method", "GET");
                link.addProperty("href", "http://127.0.0.1:" + port() + "/checkout/" + id);
                JsonArray links = new JsonArray();
                links.add(link);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                data.addProperty("status", "CREATED");
                data.add("links", links);
                JsonObject r = new JsonObject();
                r.add("data", data);
                log("  order " + id + " kept (unpaid); pay it with: pay " + id + "   or fail it with: fail " + id + " REASON");
                send(ex, 200, r);
            } else if (path.startsWith("/checkout/") && (seg.length == 2 || seg.length == 3)) {
                JsonObject order = orders.get(seg[1]);
                if (order == null) { send(ex, 404, message("No order " + seg[1])); return; }
                if (seg.length == 2) {
                    if (!method.equals("GET")) { send(ex, 405, message("Method not allowed")); return; }
                    send(ex, 200, order);
                    return;
                }
                if (!method.equals("POST") || !(seg[2].equals("pay") || seg[2].equals("fail"))) {
                    send(ex, seg[2].equals("pay") || seg[2].equals("fail") ? 405 : 404, message("Use POST /checkout/ORDER/pay or /fail?reason=R"));
                    return;
                }
                if (!"CREATED".equals(order.get("status").getAsString())) { send(ex, 409, message("Order " + seg[1] + " is already " + order.get("status").getAsString())); return; }
                String answer = seg[2].equals("pay") ? pay(seg[1]) : fail(seg[1], params.getOrDefault("reason", "UNKNOWN"));
                JsonObject r = new JsonObject();
                r.addProperty("order_id", seg[1]);
                r.addProperty("webhook_answer", answer);
                send(ex, 200, r);
            } else if (path.equals("/releases/latest")) {
                if (!method.equals("GET")) { send(ex, 405, message("Method not allowed")); return; }
                if (tag == null) { send(ex, 404, message("No release")); return; }
                JsonObject r = new JsonObject();
                r.addProperty("tag_name", tag);
                send(ex, 200, r);
            } else if (path.startsWith("/discord/")) {
                // Any path under /discord/ and any body are kept and answered 204, whereas
                // Discord's webhook endpoint checks the webhook id and token in the path and
                // answers 400 to a message with no content, embeds or file, so a wrong URL or
                // empty message passes here.
                if (!method.equals("POST")) { send(ex, 405, message("Method not allowed")); return; }
                log("  discord message: " + body);
                discord.add(body);
                send(ex, 204, null);
            } else {
                send(ex, 404, message("Not found"));
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, message(String.valueOf(e.getMessage())));
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[remote] " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length % 2 == 0) {
            System.err.println("Usage: RemoteServices PORT [--token TOKEN]... [--tag TAG]");
            System.exit(2);
        }
        Set<String> tokens = new HashSet<>();
        String tag = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--token")) tokens.add(args[i + 1]);
            else if (args[i].equals("--tag")) tag = args[i + 1];
            else { System.err.println("Unknown option " + args[i]); System.exit(2); }
        }
        RemoteServices rs = start(Integer.parseInt(args[0]), tokens, tag);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            if (w[0].equals("pay") && w.length == 2) rs.pay(w[1]);
            else if (w[0].equals("fail") && w.length == 3) rs.fail(w[1], w[2]);
            else log("console lines: pay ORDER | fail ORDER REASON");
        }
        // Standard input closed: keep serving until the process is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
