/*
 * Exercises the plug-in's HTTP endpoints the way the payment backend calls them. Each test posts a
 * JSON order, ticks the server until an effect appears, then checks the console commands run, the
 * messages players got and the reward queue in data/orders/pending_orders.json. A buyer who is
 * offline, or who has fewer than five free slots, gets the reward queued under their UUID for
 * delivery after a later join with room. Other tests cover gifts, failure reasons, the status
 * endpoints and moving to another port when the configured one is taken.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** The plug-in's webhook server, fed the JSON the payment backend posts. */
class WebhookTest extends PluginTestBase {

    /**
     * Derives the name-based UUID an offline-mode server gives a player from "OfflinePlayer:" plus
     * the name, so a payload's player_uuid matches the player the test joins under that name.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The backend's payload for a paid (reason null) or failed order, as RemoteServices builds it. */
    private static String payload(String buyer, String recipient, String tx, String item, String quantity, String reason,
            String... commands) {
        // is_gift and gift_player_name appear only with a recipient and failure_reason only with a
        // reason, and quantity is written unquoted as a JSON number; values are spliced in
        // unescaped, so they must hold no quotes or backslashes.
        return "{\"player_name\":\"" + buyer + "\",\"is_gift\":" + (recipient != null)
                + (recipient != null ? ",\"gift_player_name\":\"" + recipient + "\"" : "")
                + ",\"player_uuid\":\"" + uuid(buyer) + "\",\"transaction_id\":\"" + tx + "\",\"order_id\":\"ORDER1\""
                + ",\"amount\":4.99,\"currency\":\"USD\",\"items\":[{\"name\":\"" + item + "\",\"quantity\":" + quantity + "}]"
                + ",\"commands\":[" + (commands.length == 0 ? "" : "\"" + String.join("\",\"", commands) + "\"") + "]"
                + (reason != null ? ",\"failure_reason\":\"" + reason + "\"" : "") + "}";
    }

    /**
     * Each post here must be accepted with 200; otherwise the response body becomes the failure
     * message.
     */
    private void post(String path, String body) throws Exception {
        HttpResponse<String> answer = httpTicking("POST", path, body);
        assertEquals(200, answer.statusCode(), answer.body());
    }

    /**
     * Matches the line the server prints for each console command it dispatches, so the argument
     * is the command with placeholders already filled in.
     */
    private boolean ran(String line) {
        return server.output().contains("[server] ran: " + line);
    }

    private String pending() throws Exception {
        return read("data/orders/pending_orders.json");
    }

    /** Whether the queue file (as far as it is written yet) holds every transaction. */
    private boolean pendingHolds(String... transactions) {
        // While the server works, the queue file may not exist yet or may be partly written, so
        // any read failure counts as not yet holding the transactions and tickUntil keeps polling.
        try {
            String text = pending();
            return Arrays.stream(transactions).allMatch(text::contains);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * %player% and {player} both become the buyer, {amount} becomes the quantity, %recipient%
     * falls back to the buyer without a gift, and colour codes are stripped from the item name in
     * messages.
     */
    @Test
    void paymentSuccessRunsTheCommandsWithSpaceAndKeepsThemPendingWithout() throws Exception {
        StandInPlayer steve = server.join("Steve", false);
        post("/payment-success", payload("Steve", null, "TX-1", "&aDiamond", "3", null,
                "give %player% diamond {amount}", "say {player} thanks %recipient%"));
        assertTrue(server.tickUntil(() -> ran("say Steve thanks Steve"), 5000), server.output().toString());
        assertTrue(ran("give Steve diamond 3"));
        assertTrue(steve.received("Payment successful! (ID: TX-1)") && steve.received("You received: 3x Diamond"),
                steve.messages().toString());

        StandInPlayer alex = server.join("Alex", false);
        // 2304 − 256 = 2048 stones fill 32 of the 36 slots, leaving 4 free, one short of the five
        // the delivery needs.
        alex.give(Material.STONE, 36 * 64 - 64 * 4);
        post("/payment-success", payload("Alex", null, "TX-2", "Gold", "1", null, "give %player% gold_ingot 1"));
        assertTrue(server.tickUntil(() -> alex.received("at least 5 free inventory slots"), 5000), alex.messages().toString());
        assertTrue(alex.received("Payment received! (ID: TX-2)") && alex.received("inventory is too full"));
        // Extra ticks show the command is held back; the queue stores it already resolved to Alex,
        // together with Alex's UUID.
        server.tick(5);
        assertFalse(ran("give Alex gold_ingot 1"));
        assertTrue(pending().contains("\"give Alex gold_ingot 1\"") && pending().contains(uuid("Alex")), pending());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    /**
     * %recipient% resolves to the gift's recipient, Bob, and the buyer and the recipient each get
     * their own message.
     */
    @Test
    void giftIsDeliveredToTheRecipientAndBothAreTold() throws Exception {
        StandInPlayer steve = server.join("Steve", false);
        StandInPlayer bob = server.join("Bob", false);
        post("/payment-success", payload("Steve", "Bob", "TX-3", "Emerald", "5", null, "give %recipient% emerald {amount}"));
        assertTrue(server.tickUntil(() -> ran("give Bob emerald 5"), 5000), server.output().toString());
        assertTrue(steve.received("Successfully sent 5x Emerald to Bob!"), steve.messages().toString());
        assertTrue(bob.received("Steve sent you a gift!") && bob.received("You received: 5x Emerald"), bob.messages().toString());
    }

    /**
     * Notch's order must not reach the online NotchFan despite the shared name prefix, Alex's must
     * wait because his inventory is full on join, and TX-6 stays queued because its UUID differs
     * from the joining Steve's.
     */
    @Test
    void offlineBuyersRewardsWaitByUuidAndComeOnJoinWhenThereIsSpace() throws Exception {
        StandInPlayer fan = server.join("NotchFan", false); // online, and the offline buyer's name starts his
        post("/payment-success", payload("Notch", null, "TX-4", "Apple", "2", null, "give %player% apple {amount}"));
        post("/payment-success", payload("Alex", null, "TX-5", "Gold", "1", null, "give %player% gold_ingot 1"));
        // queued for an earlier holder of the name Steve, under that player's UUID
        post("/payment-success", payload("Steve", null, "TX-6", "Iron", "1", null, "give %player% iron_ingot 1")
                .replace(uuid("Steve"), UUID.randomUUID().toString()));
        assertTrue(server.tickUntil(() -> pendingHolds("TX-5", "TX-4", "TX-6"), 5000));
        // The queue is written pretty-printed, with a space after the colon, and Notch's entry
        // holds his UUID.
        assertTrue(pending().contains("\"player_uuid\": \"" + uuid("Notch") + "\""), pending());

        assertFalse(fan.received("Payment"), fan.messages().toString());
        StandInPlayer notch = server.join("Notch", false);
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer steve = server.join("Steve", false);
        alex.give(Material.STONE, 36 * 64);
        // One tick after joining, the reward has still not run, so delivery waits for a delay
        // after the join.
        server.tick();
        assertFalse(ran("give Notch apple 2"), "delivered only after the delay");
        assertTrue(server.tickUntil(() -> ran("give Notch apple 2"), 5000), server.output().toString());
        assertTrue(notch.received("You received: 2x Apple (ID: TX-4)") && notch.received("1 pending reward delivered."),
                notch.messages().toString());
        assertTrue(alex.received("You have 1 pending reward waiting.") && alex.received("at least 5 free inventory slots"),
                alex.messages().toString());
        assertFalse(pending().contains("TX-4"), pending());
        assertTrue(pending().contains("TX-5") && !ran("give Alex gold_ingot 1"), pending());
        assertTrue(pending().contains("TX-6") && !ran("give Steve iron_ingot 1") && !steve.received("TX-6"), pending());

        // an unreadable queue is kept aside, not overwritten by the next reward
        write("data/orders/pending_orders.json", "not json");
        post("/payment-success", payload("Herobrine", null, "TX-7", "Bow", "1", null, "give %player% bow 1"));
        assertTrue(server.tickUntil(() -> pendingHolds("TX-7"), 5000));
        try (Stream<Path> files = Files.list(dataFolder.resolve("data/orders"))) {
            Path kept = files.filter(f -> f.getFileName().toString().startsWith("pending_orders.json.unreadable-")).findFirst().orElseThrow();
            assertEquals("not json", Files.readString(kept));
        }
    }

    /**
     * Each known failure code maps to its own reason text and an unknown code falls back to a
     * generic one; messages are cleared each round so a check cannot match an earlier reason, and
     * a body without player_name gets 400 naming the field.
     */
    @Test
    void paymentFailedTellsTheReasonAndNeedsAPlayerName() throws Exception {
        StandInPlayer steve = server.join("Steve", false);
        Map<String, String> reasons = Map.ofEntries(Map.entry("DECLINED", "Payment was declined by your bank"),
                Map.entry("INSUFFICIENT_FUNDS", "Insufficient funds in your account"),
                Map.entry("INVALID_ACCOUNT", "Invalid PayPal account"),
                Map.entry("TRANSACTION_REFUSED", "Transaction was refused"),
                Map.entry("EXPIRED_CARD", "Your payment method has expired"),
                Map.entry("CARD_TYPE_NOT_SUPPORTED", "Card type not supported"),
                Map.entry("LIMIT_EXCEEDED", "Payment limit exceeded"),
                Map.entry("PAYER_CANNOT_PAY", "Unable to process payment with this account"),
                Map.entry("TRANSACTION_BLOCKED_BY_PAYEE", "Payment blocked by seller"),
                Map.entry("SOMETHING_NEW", "Payment could not be processed"));
        for (Map.Entry<String, String> reason : reasons.entrySet()) {
            steve.clearMessages();
            post("/payment-failed", payload("Steve", null, "TX-" + reason.getKey(), "&aDiamond", "3", reason.getKey()));
            assertTrue(server.tickUntil(() -> steve.received("Reason: " + reason.getValue()), 5000),
                    reason.getKey() + ": " + steve.messages());
            assertTrue(steve.received("Failed to purchase: 3x Diamond") && steve.received("Transaction ID: TX-" + reason.getKey()));
        }
        HttpResponse<String> missing = httpTicking("POST", "/payment-failed", "{\"transaction_id\":\"TX-9\",\"failure_reason\":\"DECLINED\"}");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("player_name"), missing.body());
    }

    /**
     * The generic /webhook endpoint understands a payment_failed event, /health reports its
     * listening port, /info lists endpoints and version, and each POST-only path answers GET with
     * 405.
     */
    @Test
    void otherEndpointsAnswer() throws Exception {
        StandInPlayer steve = server.join("Steve", false);
        post("/webhook", "{\"event\":\"payment_failed\",\"player_name\":\"Steve\"}");
        assertTrue(server.tickUntil(() -> steve.received("Payment failed. Please try again."), 5000), steve.messages().toString());

        HttpResponse<String> health = httpTicking("GET", "/health", null);
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("\"status\":\"healthy\"") && health.body().contains("\"port\":" + webhookPort), health.body());
        HttpResponse<String> info = httpTicking("GET", "/info", null);
        assertTrue(info.body().contains("\"POST /payment-success\"") && info.body().contains("\"version\":\"1.0.0\""), info.body());
        for (String path : new String[]{"/payment-success", "/payment-failed", "/webhook"}) {
            assertEquals(405, httpTicking("GET", path, null).statusCode(), path);
        }
    }

    /**
     * The plug-in restarts while a ServerSocket holds its configured port for the whole try block;
     * it must choose another port and write it to webhook.port in config.yml.
     */
    @Test
    void aTakenPortGivesWayToAFreeOneWrittenToTheConfig() throws Exception {
        server.stop();
        try (ServerSocket taken = new ServerSocket(webhookPort)) {
            server = StandInServer.start(serverDir);
            int port = YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile()).getInt("webhook.port");
            assertNotEquals(webhookPort, port);
            // Updated before the request below, which must reach the plug-in on the port it chose.
            webhookPort = port;
            HttpResponse<String> health = httpTicking("GET", "/health", null);
            assertTrue(health.body().contains("\"port\":" + port), health.body());
        }
    }
}
