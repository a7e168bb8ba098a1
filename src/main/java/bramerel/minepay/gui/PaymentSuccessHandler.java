/*
 * Answers the payment-success webhook. It reads a JSON POST body, pulls out player_name,
 * transaction_id and amount, and queues WebhookServer.processPaymentSuccess on the main server
 * thread with the whole object. The reply goes out at once, before that task runs, so a success
 * status means the payment was accepted for processing, not that rewards were given. Other methods
 * get 405, a missing player_name gets 400, and any read or parse error gets 500.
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
 * Payment success endpoint handler.
 *
 * <p>Processes POST requests to /payment-success and hands
 * completed payments on to the reward processing.
 */
final class PaymentSuccessHandler implements HttpHandler {

    @Override
    public final void handle(HttpExchange exchange) {
        // Only accept POST requests
        if (!"POST".equals(exchange.getRequestMethod())) {
            // Checked before the body is read; for example, a GET gets 405.
            WebhookServer.sendJson(exchange, 405, "Method not allowed. Use POST.");
            return;
        }
        
        try {
            // Read request body
            String body = WebhookServer.readBody(exchange.getRequestBody());
            DebugLog.debugf("Received payment success webhook: %s", body);
            
            // Parse JSON
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            
            // Extract required fields
            String playerName = json.has("player_name") ? 
                json.get("player_name").getAsString() : null;
            
            // Optional: a missing id stays null and is echoed as null.
            String transactionId = json.has("transaction_id") ? 
                json.get("transaction_id").getAsString() : null;
            
            // A missing amount becomes 0.0; a non-numeric one throws and ends as a 500.
            double amount = json.has("amount") ? 
                json.get("amount").getAsDouble() : 0.0;
            
            // Validate required fields
            if (playerName == null) {
                // player_name is the only field whose absence is rejected.
                WebhookServer.sendJson(exchange, 400, "Missing required field: player_name");
                return;
            }
            
            // Process the payment on the main thread
            CompletableFuture.runAsync(() -> {
                // runTask queues the processing for a coming tick on the main server thread, where
                // Bukkit calls run.
                Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
                    WebhookServer.processPaymentSuccess(playerName, transactionId, amount, json);
                });
            });
            
            // Send success response
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");
            response.put("message", "Payment success webhook received");
            response.put("transaction_id", transactionId);
            response.put("player", playerName);
            WebhookServer.sendOk(exchange, response);
            
        } catch (Exception e) {
            // Reached by unreadable bodies or bodies that are not a JSON object, among other
            // errors.
            DebugLog.debugf("Error processing payment success webhook: %s", e.getMessage());
            e.printStackTrace();
            WebhookServer.sendJson(exchange, 500, "Internal server error: " + e.getMessage());
        }
    }
}
