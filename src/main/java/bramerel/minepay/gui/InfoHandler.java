/*
 * Answers any request, whatever its method, with a JSON description of the webhook server: its
 * name, a fixed version string, the configured port, and a map of endpoint routes with short
 * descriptions.
 */
package bramerel.minepay.gui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Info endpoint handler.
 *
 * <p>Provides information about the webhook server and available endpoints.
 */
final class InfoHandler implements HttpHandler {

    @Override
    public final void handle(HttpExchange exchange) {
        Map<String, Object> info = new HashMap<>();
        info.put("server", "MinePay Webhook Server");
        info.put("version", "1.0.0");
        info.put("port", WebhookServer.port);

        // This is a HashMap, so its iteration order does not follow the order of these puts.
        Map<String, Object> endpoints = new HashMap<>();
        endpoints.put("POST /payment-success", "Payment completion webhooks");
        endpoints.put("POST /payment-failed", "Payment failure webhooks");
        endpoints.put("POST /webhook", "Generic webhook events");
        endpoints.put("GET /health", "Health check endpoint");
        endpoints.put("GET /info", "This endpoint information");

        info.put("endpoints", endpoints);

        WebhookServer.sendOk(exchange, info);
    }
}
