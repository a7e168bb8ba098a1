package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartTest extends PluginTestBase {

    @Test
    void startSavesTheDefaultFilesAndJoinsEveryPart() throws Exception {
        for (String name : new String[]{"config.yml", "Shop.yml", "Locales.yml", "Variables.yml", "Discounts.yml"}) {
            assertTrue(Files.exists(dataFolder.resolve(name)), name);
        }
        assertTrue(read("config.yml").contains("discord"), "missing keys added to config.yml");

        StandInPlayer op = server.join("Admin", true);
        op.command("/merchant help");
        assertTrue(op.received("/merchant reload"), String.join("\n", op.messages()));

        // the handler answers on the webhook thread; the test thread stays the server's main thread
        CompletableFuture<java.net.http.HttpResponse<String>> health = CompletableFuture.supplyAsync(() -> {
            try {
                return http("GET", "/health", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.tickUntil(health::isDone, 5000);
        assertEquals(200, health.get().statusCode());
        assertTrue(health.get().body().contains("status"), health.get().body());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
