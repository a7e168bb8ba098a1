/*
 * Runs an embedded JDK HTTP server that receives payment webhooks and turns them into in-game
 * rewards, chat messages and DiscordWebhook notifications. startServer picks a port (the
 * configured one, then a fixed list, then random tries), caches the external IP, registers five
 * path contexts on a four-thread pool and schedules a console status banner. The static fields
 * server, executor, running, port and externalAddress are written by startServer and read by the
 * getters and stopServer. readBody, sendJson, sendOk and sendError handle request and response
 * bytes. processPaymentSuccess, processPaymentFailure and processWebhookEvent turn parsed JSON
 * payloads into console commands, pending rewards and messages.
 */
package bramerel.minepay.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import bramerel.minepay.MinePay;

/**
 * All members are static, so there is one webhook server per plugin runtime and no instances are
 * created.
 */
public final class WebhookServer {
    /**
     * Null until startServer reaches HttpServer.create; stopServer checks it before stopping.
     */
    private static HttpServer server;
    /**
     * Becomes true only after server.start() returns, so a failed start leaves it false and a
     * later startServer call can retry.
     */
    private static boolean running = false;
    private static final Gson gson = new Gson();
    /**
     * Package-private and set by startServer before the server is bound; it reads 0 until the
     * first start.
     */
    static int port;
    /**
     * Stays null until startServer runs, so getAddress falls back to a live lookup before then.
     */
    private static String externalAddress; // Cache the external IP address
    /**
     * Kept so stopServer can shut down the worker threads after the HTTP server stops.
     */
    private static ThreadPoolExecutor executor;
    
    /**
     * Get the external address of the webhook server
     * @return The cached external address, or detect it if not cached
     */
    public static String getAddress() {
        // When nothing is cached, each call makes a fresh network lookup that can block for up to
        // about ten seconds (5 s connect plus 5 s read) and does not store its result.
        return externalAddress != null ? externalAddress : detectExternalIp();
    }

    /**
     * Start the webhook server
     */
    public static void startServer() {
        // Repeated calls are ignored while running, which prevents a second bind on the same port.
        if (running) {
            DebugLog.debug("Webhook server already running");
            return;
        }
        try {
            final FileConfiguration cfg = MinePay.getInstance().getConfig();
            // Falls back to 8080 when webhook.port is missing from config.yml.
            int configuredPort = cfg.getInt("webhook.port", 8080);

            // Try configured port first
            if (isPortFree(configuredPort)) {
                port = configuredPort;
            } else {
                // Try alternative ports
                int[] alternativePorts = {8081, 8082, 8083, 9000, 9001, 9002, 3000, 3001};
                boolean foundPort = false;
                
                for (int altPort : alternativePorts) {
                    if (isPortFree(altPort)) {
                        DebugLog.debugf("Configured port %d unavailable, using port %d", configuredPort, altPort);
                        // Persisting the alternative means a later restart starts from this port
                        // instead of the busy configured one.
                        updatePortInConfig(altPort);
                        port = altPort;
                        foundPort = true;
                        break;
                    }
                }
                
                if (!foundPort) {
                    // Try random port in range 8000-9999
                    for (int i = 0; i < 10; i++) {
                        // Math.random() is in [0, 1), so the offset is 0 to 1999 and ports span
                        // 8000 to 9999; for example 0.4567 gives 913 and port 8913. Ten tries are
                        // made, and a port may come up twice.
                        int randomPort = 8000 + (int)(Math.random() * 2000);
                        if (isPortFree(randomPort)) {
                            DebugLog.debugf("Using random available port: %d", randomPort);
                            updatePortInConfig(randomPort);
                            port = randomPort;
                            foundPort = true;
                            break;
                        }
                    }
                    
                    if (!foundPort) {
                        // Fallback to configured port and let it fail naturally
                        DebugLog.debugf("No available ports found, attempting to use configured port %d", configuredPort);
                        // When nothing else is free, the bind in HttpServer.create is expected to
                        // throw; the catch below logs it and running stays false.
                        port = configuredPort;
                    }
                }
            }

            // Resolved before the server is created so the delayed banner can print it; this call
            // can hold up startup for up to about ten seconds.
            externalAddress = detectExternalIp();
            // Create HTTP server
            server = HttpServer.create(new InetSocketAddress(port), 0);
            
            // Newly created on each successful start, with four worker threads handling requests
            // in parallel.
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
            server.setExecutor(executor);
            
            // Create handlers
            server.createContext("/payment-success", new PaymentSuccessHandler());
            server.createContext("/payment-failed", new PaymentFailedHandler());
            server.createContext("/webhook", new GenericWebhookHandler());
            server.createContext("/health", new HealthHandler());
            server.createContext("/info", new InfoHandler());
            
            // Start server
            server.start();
            // Set only after start succeeds; any exception before this point skips it.
            running = true;

            // Display server status after a delay
            Bukkit.getScheduler().runTaskLater(MinePay.getInstance(), () -> {
                final boolean authenticated = ServerToken.hasToken();
                final String authStatus = authenticated ? "✓ Authenticated" : "✗ No Token";
                // Minecraft section-sign colour codes: green for a present token, red otherwise.
                final String statusColor = authenticated ? "§a" : "§c";
                
                DebugLog.info(" ");
                DebugLog.info("\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
                DebugLog.info("§b  MinePay §7Webhook Server");
                DebugLog.info("\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
                // Shows the cached address, which is "localhost" when detection failed, together
                // with the port actually bound.
                DebugLog.info(String.format("§7  Address:  §f%s:%d", externalAddress, port));
                DebugLog.info(String.format("§7  Status:   %s%s", statusColor, authStatus));
                DebugLog.info("\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
                DebugLog.info(" ");
            }, 250L);
        } catch (Exception e) {
            // Startup errors are only logged and printed, never rethrown, so the plugin keeps
            // loading without a webhook server.
            DebugLog.debugf("Failed to start webhook server: %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stop the webhook server
     */
    public static void stopServer() {
        // Does nothing if the server was never started or the start failed.
        if (running && server != null) {
            try {
                // Waits up to 2 seconds for in-flight exchanges before closing the listener.
                server.stop(2);
                if (executor != null) {
                    // shutdown() lets queued tasks finish but takes no new ones, and it does not
                    // wait for them.
                    executor.shutdown();
                }
                // Cleared only after stop succeeds; if stop throws, the catch logs it and running
                // stays true.
                running = false;
                DebugLog.info("Webhook server stopped gracefully");
            } catch (Exception e) {
                DebugLog.debugf("Error stopping webhook server: %s", e.getMessage());
            }
        }
    }
    
    /**
     * Update the webhook port in the configuration
     */
    private static void updatePortInConfig(final int newPort) {
        try {
            // Changes the in-memory config and then writes config.yml. Failures are only logged,
            // and the caller still uses the new port for this run.
            MinePay.getInstance().getConfig().set("webhook.port", newPort);
            MinePay.getInstance().saveConfig();
            DebugLog.info(String.format("Updated webhook.port in config.yml to: %d", newPort));
        } catch (Exception e) {
            DebugLog.debugf("Failed to update config with new port: %s", e.getMessage());
        }
    }

    /**
     * Check if a port is available
     */
    private static boolean isPortFree(final int candidate) {
        try {
            // Binding a ServerSocket on all interfaces is the availability test: success means
            // free, and any IOException, such as a bind failure, means taken.
            var socket = new ServerSocket(candidate);
            socket.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Get the current webhook server port
     */
    public static int getPort() {
        // Returns 0 before the first startServer call.
        return port;
    }

    /**
     * Check if the webhook server is running
     */
    public static boolean isRunning() {
        return running;
    }
    
    /**
     * Helper method to send JSON response
     */
    @SneakyThrows
    static void sendJson(final HttpExchange exchange, final int statusCode, final Object data) {
        // Gson serializes any object, so a Map becomes a JSON object. IOExceptions from the header
        // or write calls below are rethrown unchecked through @SneakyThrows.
        final String json = gson.toJson(data);
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Allows browser pages from any origin to read the response.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // The length must be the UTF-8 byte count, not the character count, or multibyte text
        // would be truncated or leave the client waiting.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        
        // Closing the response body in try-with-resources completes the exchange.
        try (final OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
    
    /**
     * Detect the external IP address of the server
     */
    private static String detectExternalIp() {
        try {
            // Ask a public service for the external IP
            URL url = new URL("https://api.ipify.org");
            // The public ipify service answers with the caller's IPv4 address as plain text.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            // Any status other than 200 skips the body and falls through to the localhost
            // fallback.
            if (conn.getResponseCode() == 200) {
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, length);
                    }
                    baos.flush();
                    // trim() strips surrounding whitespace such as a trailing newline from the
                    // response body.
                    String ip = new String(baos.toByteArray(), StandardCharsets.UTF_8).trim();
                    DebugLog.debugf("Detected external IP: %s", ip);
                    return ip;
                }
            }
        } catch (Exception e) {
            DebugLog.debugf("Failed to detect external IP: %s", e.getMessage());
        }
        
        // Fall back to localhost
        DebugLog.debug("Using localhost as fallback IP");
        // Also reached after any exception, so callers always get a non-null string.
        return  "localhost";
    }

    /**
     * Send a JSON error response
     */
    static void sendError(final HttpExchange exchange, final int statusCode, final String message) {
        // For example, sendError(ex, 400, "Missing field") sends status 400 with
        // {"error":true,"message":"Missing field","status_code":400}; key order follows HashMap
        // and is not fixed.
        Map<String, Object> body = new HashMap<>();
        body.put("error", Boolean.TRUE);
        body.put("message", message);
        body.put("status_code", statusCode);
        sendJson(exchange, statusCode, body);
    }

    /**
     * Read a whole request body as UTF-8 text
     */
    static String readBody(final InputStream is) throws IOException {
        // Reads in 1 KB chunks until end of stream and does not close the stream; closing it is
        // left to the caller.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, length);
        }
        baos.flush();
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Send a JSON response with status 200
     */
    static void sendOk(final HttpExchange exchange, final Object data) {
        // Shorthand for sendJson with status 200.
        sendJson(exchange, 200, data);
    }

    /**
     * Handle a successful payment: run or store the reward commands and notify the players
     */
    static void processPaymentSuccess(final String playerName, final String transactionId, final double amount,
            final JsonObject payload) {
        // playerName is the purchaser, and rewards go to targetName, which differs only for gifts.
        DebugLog.debugf("Processing payment success for player: %s, transaction: %s", playerName, transactionId);
        String targetName = playerName;
        // A missing is_gift key counts as not a gift.
        boolean isGift = payload.has("is_gift") && payload.get("is_gift").getAsBoolean();
        // A gift with no gift_player_name, or a JSON null one, is delivered to the purchaser
        // instead.
        if (isGift && payload.has("gift_player_name") && !payload.get("gift_player_name").isJsonNull()) {
            targetName = payload.get("gift_player_name").getAsString();
            DebugLog.debugf("Gift purchase detected - Target player: %s (purchaser: %s)", targetName, playerName);
        }
        // getPlayerExact matches the full name and returns null for players who are not online.
        Player purchaser = Bukkit.getPlayerExact(playerName);
        Player target = Bukkit.getPlayerExact(targetName);
        // Without a commands array nothing is run or stored, but the item summary and
        // notifySuccess below still run.
        if (payload.has("commands") && payload.get("commands").isJsonArray()) {
            JsonArray commandArray = payload.getAsJsonArray("commands");
            int commandCount = commandArray.size();
            DebugLog.debugf("Processing %d commands for player %s", commandCount, targetName);
            List<String> commands = new ArrayList<>();
            for (int i = 0; i < commandArray.size(); i++) {
                // All three placeholders become the target's name; for example "give %player%
                // diamond {amount}" for target Steve becomes "give Steve diamond {amount}".
                String command = commandArray.get(i).getAsString().replace("%player%", targetName)
                        .replace("{player}", targetName).replace("%recipient%", targetName);
                // {amount} always takes the first item's quantity, even for later commands: with
                // items [{"quantity":3}] the example becomes "give Steve diamond 3".
                if (payload.has("items") && payload.get("items").isJsonArray()) {
                    JsonArray items = payload.getAsJsonArray("items");
                    if (items.size() > 0) {
                        JsonObject firstItem = items.get(0).getAsJsonObject();
                        if (firstItem.has("quantity")) {
                            command = command.replace("{amount}", firstItem.get("quantity").getAsString());
                        }
                    }
                }
                commands.add(command);
            }
            // Online targets either get commands run now or get them stored, depending on free
            // inventory space; offline targets go to the else branch below.
            if (target != null && target.isOnline()) {
                int freeSlots = InventoryUtils.countEmptySlots(target);
                // The threshold is 5 empty slots: a target with 4 free slots gets the rewards
                // stored, and one with 5 gets them executed now.
                if (freeSlots < 5) {
                    DebugLog.debugf("Target player %s is online but has insufficient inventory space (%d slots), storing as pending",
                            targetName, freeSlots);
                    // The online player's own UUID is used, so the pending entry ties to the
                    // account and not just the name.
                    UUID targetId = target.getUniqueId();
                    JsonObject extraData = new JsonObject();
                    if (payload.has("items")) {
                        extraData.add("items", payload.get("items"));
                    }
                    // The stored commands already have their placeholders substituted, and only
                    // the items array is saved alongside them.
                    PendingRewards.addPendingReward(targetName, targetId, transactionId, commands, extraData);
                    if (purchaser != null && purchaser.isOnline()) {
                        purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("payment_success_pending_title")
                                .replace("{transaction_id}", transactionId)));
                        purchaser.sendMessage(ColorUtil.colorize("&f"));
                        if (isGift) {
                            purchaser.sendMessage(ColorUtil.colorize("&aGift will be delivered to &e" + targetName
                                    + "&a when they have space!"));
                        } else {
                            purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("payment_success_pending_ready")));
                            purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("pending_rewards_no_space")));
                            purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("pending_rewards_auto_deliver")));
                        }
                        purchaser.sendMessage(ColorUtil.colorize("&f"));
                    }
                    // The target is told only for gifts to someone other than the purchaser; a
                    // gift to oneself produces only the purchaser messages.
                    if (isGift && target != null && target.isOnline() && !targetName.equals(playerName)) {
                        target.sendMessage(ColorUtil.colorize("&d&l✉ Gift Received!"));
                        target.sendMessage(ColorUtil.colorize("&f"));
                        target.sendMessage(ColorUtil.colorize("&e" + playerName + "&7 sent you a gift!"));
                        target.sendMessage(ColorUtil.colorize("&7Your gift is pending due to insufficient inventory space."));
                        target.sendMessage(ColorUtil.colorize("&7It will be delivered automatically when you have space!"));
                        target.sendMessage(ColorUtil.colorize("&f"));
                    }
                } else {
                    DebugLog.debugf("Target player %s is online with %d free slots, executing %d commands immediately",
                            targetName, freeSlots, commands.size());
                    for (String command : commands) {
                        // Each command becomes its own task on the main thread and is dispatched
                        // as the console sender, so it runs with console permissions. A failing
                        // command is logged without stopping the others.
                        Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
                            try {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                                DebugLog.debugf("Executed command: %s", command);
                            } catch (Exception e) {
                                DebugLog.debugf("Failed to execute command '%s': %s", command, e.getMessage());
                            }
                        });
                    }
                    // The purchaser's confirmation mentions only the first item.
                    if (purchaser != null && purchaser.isOnline()) {
                        purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("payment_success_title")
                                .replace("{transaction_id}", transactionId)));
                        if (payload.has("items") && payload.get("items").isJsonArray()) {
                            JsonArray items = payload.getAsJsonArray("items");
                            if (items.size() > 0) {
                                JsonObject firstItem = items.get(0).getAsJsonObject();
                                String itemName = firstItem.has("name") ? firstItem.get("name").getAsString() : "items";
                                String quantity = firstItem.has("quantity") ? firstItem.get("quantity").getAsString() : "1";
                                // Removes & or § followed by a colour or format code character
                                // (0-9, a-f, k-o, r); for example "&6Gold §lSword" becomes "Gold
                                // Sword".
                                String plainName = itemName.replaceAll("[&§][0-9a-fk-or]", "");
                                if (isGift) {
                                    purchaser.sendMessage(ColorUtil.colorize("&aSuccessfully sent &e" + quantity + "x "
                                            + plainName + "&a to &e" + targetName + "&a!"));
                                } else {
                                    purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("payment_success_received")
                                            .replace("{quantity}", quantity).replace("{item}", plainName)));
                                }
                            }
                        }
                    }
                    if (isGift && target != null && target.isOnline() && !targetName.equals(playerName)) {
                        target.sendMessage(ColorUtil.colorize("&d&l✉ Gift Received!"));
                        target.sendMessage(ColorUtil.colorize("&f"));
                        target.sendMessage(ColorUtil.colorize("&e" + playerName + "&7 sent you a gift!"));
                        if (payload.has("items") && payload.get("items").isJsonArray()) {
                            JsonArray items = payload.getAsJsonArray("items");
                            if (items.size() > 0) {
                                JsonObject firstItem = items.get(0).getAsJsonObject();
                                String itemName = firstItem.has("name") ? firstItem.get("name").getAsString() : "items";
                                String quantity = firstItem.has("quantity") ? firstItem.get("quantity").getAsString() : "1";
                                String plainName = itemName.replaceAll("[&§][0-9a-fk-or]", "");
                                target.sendMessage(ColorUtil.colorize("&aYou received: &e" + quantity + "x " + plainName));
                            }
                        }
                        target.sendMessage(ColorUtil.colorize("&f"));
                    }
                }
            } else {
                // Reached when the target is not online, so the rewards are stored for later
                // delivery.
                DebugLog.debugf("Target player %s is offline, storing %d pending rewards", targetName, commands.size());
                UUID targetId = null;
                // Gifts read the recipient's UUID field, and normal purchases read the buyer's.
                String uuidField = isGift ? "gift_player_uuid" : "player_uuid";
                if (payload.has(uuidField)) {
                    try {
                        // A malformed UUID string is logged and leaves targetId null, which
                        // triggers the name-based lookup below.
                        targetId = UUID.fromString(payload.get(uuidField).getAsString());
                    } catch (Exception e) {
                        DebugLog.debugf("Failed to parse player UUID from payload field %s: %s", uuidField, e.getMessage());
                    }
                }
                if (targetId == null) {
                    // Falls back to the server's name-to-UUID lookup for the target name.
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                    if (offlinePlayer != null) {
                        targetId = offlinePlayer.getUniqueId();
                    }
                }
                if (targetId != null) {
                    JsonObject extraData = new JsonObject();
                    if (payload.has("items")) {
                        extraData.add("items", payload.get("items"));
                    }
                    PendingRewards.addPendingReward(targetName, targetId, transactionId, commands, extraData);
                    DebugLog.debugf("Stored pending rewards for offline player %s", targetName);
                    if (purchaser != null && purchaser.isOnline()) {
                        purchaser.sendMessage(ColorUtil.colorize(Locales.getMessage("payment_success_title")
                                .replace("{transaction_id}", transactionId)));
                        if (isGift) {
                            purchaser.sendMessage(ColorUtil.colorize("&aGift will be delivered to &e" + targetName
                                    + "&a when they log in!"));
                            if (payload.has("items") && payload.get("items").isJsonArray()) {
                                JsonArray items = payload.getAsJsonArray("items");
                                if (items.size() > 0) {
                                    JsonObject firstItem = items.get(0).getAsJsonObject();
                                    String itemName = firstItem.has("name") ? firstItem.get("name").getAsString() : "items";
                                    String quantity = firstItem.has("quantity") ? firstItem.get("quantity").getAsString()
                                            : "1";
                                    String plainName = itemName.replaceAll("[&§][0-9a-fk-or]", "");
                                    purchaser.sendMessage(ColorUtil.colorize("&7Gift: &e" + quantity + "x " + plainName));
                                }
                            }
                        } else {
                            purchaser.sendMessage(ColorUtil.colorize("&aYour purchase will be delivered when you log in!"));
                        }
                    }
                } else {
                    // Without a UUID the commands are neither run nor stored; only this log line
                    // records the loss.
                    DebugLog.debugf("ERROR: Could not determine UUID for offline player %s, commands will not be stored",
                            targetName);
                }
            }
            // Logs the received command count whether the commands were executed, stored or
            // dropped.
            DebugLog.debugf("Queued %d commands for execution", commandCount);
        } else {
            DebugLog.debug("No commands found in webhook payload");
        }
        // Unlike the chat messages, the summary lists every item, not just the first.
        List<String> itemSummaries = new ArrayList<>();
        if (payload.has("items") && payload.get("items").isJsonArray()) {
            JsonArray items = payload.getAsJsonArray("items");
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                String itemName = item.has("name") ? item.get("name").getAsString() : "Unknown Item";
                String quantity = item.has("quantity") ? item.get("quantity").getAsString() : "1";
                // This strip removes § or & followed by any character, so "Rock & Roll" becomes
                // "Rock Roll", which differs from the narrower pattern used for chat.
                String plainName = itemName.replaceAll("§.", "").replaceAll("&.", "");
                itemSummaries.add(quantity + "x " + plainName);
            }
        }
        // Payloads without a currency field are reported as USD.
        String currency = "USD";
        if (payload.has("currency")) {
            currency = payload.get("currency").getAsString();
        }
        String orderId = null;
        if (payload.has("order_id")) {
            orderId = payload.get("order_id").getAsString();
        }
        // Reports the purchaser's name, not the gift target, along with the transaction and
        // optional order id.
        DiscordWebhook.notifySuccess(playerName, amount, currency, itemSummaries, transactionId, orderId);
        DebugLog.debugf("Payment processed successfully for %s: $%.2f (Transaction: %s)", playerName, amount, transactionId);
    }

    /**
     * Handle a failed payment: notify the player and record the failure
     */
    static void processPaymentFailure(final String playerName, final String transactionId, final String reason,
            final double amount, final JsonObject payload) {
        DebugLog.debugf("Processing payment failure for player: %s, transaction: %s, reason: %s", playerName,
                transactionId, reason);
        // Only the purchaser is notified, and only while online; gift recipients hear nothing of a
        // failure.
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            player.sendMessage(ColorUtil.colorize("&c&l✗ Payment Failed"));
            player.sendMessage(ColorUtil.colorize("&f"));
            if (payload.has("items") && payload.get("items").isJsonArray()) {
                JsonArray items = payload.getAsJsonArray("items");
                if (items.size() > 0) {
                    JsonObject firstItem = items.get(0).getAsJsonObject();
                    String itemName = firstItem.has("name") ? firstItem.get("name").getAsString() : "items";
                    String quantity = firstItem.has("quantity") ? firstItem.get("quantity").getAsString() : "1";
                    String plainName = itemName.replaceAll("[&§][0-9a-fk-or]", "");
                    player.sendMessage(ColorUtil.colorize("&cFailed to purchase: &f" + quantity + "x " + plainName));
                }
            }
            player.sendMessage(ColorUtil.colorize("&f"));
            String reasonText;
            if (reason == null) {
                reasonText = "Unknown error occurred";
            } else {
                // Matching is case-insensitive, so "declined" maps to the bank-declined text.
                // "UNKNOWN" and any unlisted code get the generic text, while a null reason gets
                // its own message above.
                switch (reason.toUpperCase()) {
                    case "DECLINED":
                        reasonText = "Payment was declined by your bank";
                        break;
                    case "INSUFFICIENT_FUNDS":
                        reasonText = "Insufficient funds in your account";
                        break;
                    case "INVALID_ACCOUNT":
                        reasonText = "Invalid PayPal account";
                        break;
                    case "TRANSACTION_REFUSED":
                        reasonText = "Transaction was refused";
                        break;
                    case "EXPIRED_CARD":
                        reasonText = "Your payment method has expired";
                        break;
                    case "CARD_TYPE_NOT_SUPPORTED":
                        reasonText = "Card type not supported";
                        break;
                    case "LIMIT_EXCEEDED":
                        reasonText = "Payment limit exceeded";
                        break;
                    case "PAYER_CANNOT_PAY":
                        reasonText = "Unable to process payment with this account";
                        break;
                    case "TRANSACTION_BLOCKED_BY_PAYEE":
                        reasonText = "Payment blocked by seller";
                        break;
                    case "UNKNOWN":
                    default:
                        reasonText = "Payment could not be processed";
                        break;
                }
            }
            player.sendMessage(ColorUtil.colorize("&eReason: &f" + reasonText));
            // The transaction line is shown only when an id was supplied.
            if (transactionId != null) {
                player.sendMessage(ColorUtil.colorize("&7Transaction ID: " + transactionId));
            }
            player.sendMessage(ColorUtil.colorize("&f"));
            player.sendMessage(ColorUtil.colorize("&7Please try again or contact support if the issue persists."));
        } else {
            DebugLog.debugf("Player %s is not online to receive payment failure notification", playerName);
        }
        // The same all-items summary as the success path, with the same broad colour-code strip.
        List<String> itemSummaries = new ArrayList<>();
        if (payload.has("items") && payload.get("items").isJsonArray()) {
            JsonArray items = payload.getAsJsonArray("items");
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                String itemName = item.has("name") ? item.get("name").getAsString() : "Unknown Item";
                String quantity = item.has("quantity") ? item.get("quantity").getAsString() : "1";
                String plainName = itemName.replaceAll("§.", "").replaceAll("&.", "");
                itemSummaries.add(quantity + "x " + plainName);
            }
        }
        String currency = "USD";
        if (payload.has("currency")) {
            currency = payload.get("currency").getAsString();
        }
        String orderId = null;
        if (payload.has("order_id")) {
            orderId = payload.get("order_id").getAsString();
        }
        // The raw reason code, not the friendly text, is passed on; the transaction id is not
        // passed and appears only in the log line below.
        DiscordWebhook.notifyFailed(playerName, amount, currency, itemSummaries, orderId, reason);
        DebugLog.debugf("Payment failed for %s: $%.2f (Transaction: %s, Reason: %s)", playerName, amount,
                transactionId, reason);
    }

    /**
     * Handle a generic webhook event
     */
    static void processWebhookEvent(final String eventType, final JsonObject payload) {
        DebugLog.debugf("Processing webhook event: %s", eventType);
        // Event names are matched case-insensitively, so "PAYMENT_FAILED" takes the payment_failed
        // branch.
        switch (eventType.toLowerCase()) {
            case "player_registered":
                // Accepted event types that need no action here; they return without logging.
                return;
            case "payment_failed": {
                String playerName = payload.has("player_name") ? payload.get("player_name").getAsString() : null;
                // A payment_failed event without player_name breaks out and ends with no message
                // and no log.
                if (playerName != null) {
                    Player player = Bukkit.getPlayerExact(playerName);
                    if (player != null) {
                        player.sendMessage("§c✗ Payment failed. Please try again.");
                    }
                    return;
                }
                break;
            }
            case "server_maintenance":
                return;
            default:
                // Unknown event types are only logged; nothing else happens and no error is
                // raised.
                DebugLog.debugf("Unknown webhook event type: %s", eventType);
                break;
        }
    }
}
