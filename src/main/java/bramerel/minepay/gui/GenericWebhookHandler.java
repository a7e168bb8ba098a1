/*
 * Accepts JSON webhook bodies sent by POST and reads an optional "event" string from them. It
 * passes that event type and the whole object to WebhookServer.processWebhookEvent on the Bukkit
 * main thread. The reply goes out right after the task is scheduled, so the caller learns the
 * request was received, not how processing went.
 */
package bramerel.minepay.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

import bramerel.minepay.MinePay;

/**
 * Generic webhook endpoint handler.
 */
final class GenericWebhookHandler implements HttpHandler {

    @Override
    public final void handle(HttpExchange exchange) {
        // The check is case-sensitive, so any method other than exactly "POST" gets a 405 before
        // the body is read.
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebhookServer.sendJson(exchange, 405, "Method not allowed. Use POST.");
            return;
        }
        
        try {
            String body = WebhookServer.readBody(exchange.getRequestBody());
            DebugLog.debugf("Received generic webhook: %s", body);
            
            // A body that is not a JSON object, such as an array, a primitive, empty text or
            // malformed text, throws here and ends in the 500 reply below.
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            
            // Event type, or "unknown" when the payload has none
            String eventType = json.has("event") ? json.get("event").getAsString() : "unknown";
            
            // Handle the event on the main server thread
            CompletableFuture.runAsync(() -> {
                // The scheduler queues the processing on the server's main thread, so game-side
                // work does not run on the HTTP thread.
                Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
                    WebhookServer.processWebhookEvent(eventType, json);
                });
            });
            
            // Send success response
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");
            response.put("message", "Webhook received");
            response.put("event", eventType);
            WebhookServer.sendOk(exchange, response);
            
        } catch (Exception e) {
            DebugLog.debugf("Error processing generic webhook: %s", e.getMessage());
            WebhookServer.sendJson(exchange, 500, "Internal server error: " + e.getMessage());
        }
    }
}
