/*
 * Starts the plug-in and checks that it came up whole: each default YAML file exists in the data
 * folder, config.yml mentions discord, an operator's /merchant help lists the reload command, and
 * GET /health answers 200 with a status field, all without server errors.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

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

        java.net.http.HttpResponse<String> health = httpTicking("GET", "/health", null);
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("status"), health.body());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
