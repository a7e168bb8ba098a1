package bramerel.minepay.gui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Health check endpoint handler.
 *
 * <p>Provides a simple health check endpoint that can be used
 * to verify that the webhook server is running and accessible.
 */
final class HealthHandler implements HttpHandler {

    /**
     * Answers any HTTP method. The port and server name let a caller see which instance replied;
     * timestamp is milliseconds since the epoch.
     */
    @Override
    public final void handle(HttpExchange exchange) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", "healthy");
        response.put("server", "MinePay Webhook Server");
        response.put("port", WebhookServer.port);
        response.put("timestamp", System.currentTimeMillis());
        response.put("minecraft_server", Bukkit.getServer().getName());

        WebhookServer.sendOk(exchange, response);
    }
}
