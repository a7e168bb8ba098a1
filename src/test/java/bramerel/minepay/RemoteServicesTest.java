/*
 * Runs the plug-in against a local RemoteServices instance that answers link, order, release and
 * Discord requests on one free port. The static initialiser points the plug-in's API and release
 * URLs at that port through system properties before any test runs. prepare starts the service for
 * each test and writes a config whose Discord URL also points at it. Tests buy items through the
 * menus and then read the orders and Discord posts the service recorded. stopRemote stops the
 * service and requires that the server logged no errors.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import bramerel.minepay.gui.UpdateChecker;
import standin.RemoteServices;
import standin.StandInPlayer;

/** Link, checkout, update notice and Discord against the remote-services stand-in. */
class RemoteServicesTest extends PluginTestBase {
    /**
     * 64 characters; this is the only token the service is started to accept.
     */
    static final String TOKEN = "ab".repeat(32);
    static final int PORT;
    static {
        // Chosen once per class, because the system properties set below keep one port for the
        // whole run.
        try (ServerSocket socket = new ServerSocket(0)) {
            PORT = socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("minepay.api.url", "http://127.0.0.1:" + PORT + "/api");
        System.setProperty("minepay.releases.url", "http://127.0.0.1:" + PORT + "/releases/latest");
    }

    RemoteServices rs;

    @Override
    protected void prepare() throws IOException {
        // The service reports V9.9.9 as the latest release unless a test restarts it with another
        // version.
        rs = RemoteServices.start(PORT, Set.of(TOKEN), "V9.9.9");
        config("http://127.0.0.1:" + PORT + "/discord/hook", false);
        // VIP Rank! costs 4.5 and its Red option adds 2, so its expected total is 6.50. The
        // discord_id option supplies the user id 4242, which is sent with role 123.
        write("categories/ranks.yml", """
                ranks:
                  title: Ranks
                  display: DIAMOND
                  items:
                    - name: "VIP Rank!"
                      price: 4.5
                      slot: 10
                      commands: ["lp user %player% parent add vip_{variable:color}"]
                      discord: {role_to_add: "123"}
                      variables:
                        - {name: color, display_name: Colour, options: [{value: red, display_name: Red, price: 2, slot: 11}]}
                        - {name: discord_id, display_name: Discord, options: [{value: "4242", display_name: Id, slot: 12}]}
                    - {name: Coins, price: 3, slot: 11, commands: ["eco give %player% 100"]}
                    - {name: Gem, price: 1.25, slot: 12, commands: ["give %player% emerald"]}
                """);
    }

    /**
     * Rewrites config.yml with the given Discord URL and sandbox flag. A test that calls this
     * after the server has started must reload.
     */
    private void config(String discordUrl, boolean sandbox) throws IOException {
        write("config.yml", "webhook:\n  port: " + webhookPort + "\nsandbox:\n  enabled: " + sandbox
                + "\ndiscord:\n  enabled: true\n  url: " + discordUrl + "\n");
    }

    @AfterEach
    void stopRemote() {
        rs.stop();
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    /**
     * Fails with the current view when the name is missing, and ticks twice after the click so the
     * next menu is open.
     */
    private void click(StandInPlayer p, String name) {
        int slot = p.slotNamed(name);
        assertTrue(slot >= 0, name + " not in " + p.describeView());
        p.click(slot);
        server.tick(2);
    }

    /** Opens the shop, picks the item and stops at the confirmation menu. */
    private void pick(StandInPlayer p, String item) {
        p.command("/shop");
        click(p, "Ranks");
        click(p, item);
    }

    /**
     * n is 1-based: waits until the service has recorded at least n orders, then returns the n-th.
     */
    private JsonObject order(int n) {
        assertTrue(server.tickUntil(() -> rs.orders().size() >= n, 10000), "no order " + n);
        return rs.orders().get(n - 1);
    }

    @Test
    void linkStoresTheTokenEncryptedAndUnlinkRemovesIt() throws Exception {
        StandInPlayer op = server.join("Admin", true);
        Path tokenFile = dataFolder.resolve("data/token/server_token.dat");
        // A well-formed token that the service does not know is refused, and nothing is stored.
        op.command("/merchant link " + "cd".repeat(32));
        assertTrue(server.tickUntil(() -> op.received("Invalid server token"), 10000), String.join("\n", op.messages()));
        assertFalse(Files.exists(tokenFile));

        op.command("/merchant link " + TOKEN);
        assertTrue(server.tickUntil(() -> op.received("Server successfully linked"), 10000), String.join("\n", op.messages()));
        // The file holds the token, but not as plain text.
        assertFalse(Files.readString(tokenFile).contains(TOKEN), "stored encrypted");
        op.clearMessages();
        op.command("/merchant link " + TOKEN); // a later request carries the stored token
        assertTrue(server.tickUntil(() -> op.received("Server successfully linked"), 10000));
        // Exactly one header was recorded. The first two link requests ran with no token stored;
        // the third ran with TOKEN stored.
        assertEquals(List.of(TOKEN), rs.tokenHeaders());
        op.command("/merchant setup");
        assertTrue(op.received("already linked"));
        op.command("/merchant unlink");
        assertTrue(op.received("unlinked successfully") && !Files.exists(tokenFile));

        // With the service stopped, linking ends as an invalid token and nothing is stored.
        rs.stop();
        op.clearMessages();
        op.command("/merchant link " + TOKEN);
        assertTrue(server.tickUntil(() -> op.received("Invalid server token"), 15000), String.join("\n", op.messages()));
        assertFalse(Files.exists(tokenFile));
    }

    @Test
    void checkoutPostsTheOrderWithResolvedCommandsAndSendsTheApprovalLink() {
        StandInPlayer p = server.join("Buyer", false);
        p.command("/shop");
        click(p, "Ranks");
        click(p, "VIP Rank!");
        // Each variable is opened and its option chosen by name before checkout.
        click(p, "Colour");
        click(p, "Red");
        click(p, "Discord");
        click(p, "Id");
        click(p, "Proceed to Checkout");
        click(p, "Confirm Purchase");
        JsonObject body = order(1).getAsJsonObject("body");
        JsonObject unit = body.getAsJsonArray("purchase_units").get(0).getAsJsonObject();
        // 4.50 + 2.00 for Red = 6.50, both for the order and for its single item.
        assertEquals("6.50", unit.getAsJsonObject("amount").get("value").getAsString());
        JsonObject item = unit.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("6.50", item.getAsJsonObject("unit_amount").get("value").getAsString());
        // The expected sku is the item name lower-cased, with the space as an underscore and the !
        // dropped.
        assertEquals("vip_rank", item.get("sku").getAsString());
        assertTrue(unit.get("custom_id").getAsString().startsWith("user=Buyer;"), unit.toString());
        // {variable:color} is filled with red, while %player% is sent as written.
        assertEquals("[\"lp user %player% parent add vip_red\"]", body.get("commands_list").toString());
        assertEquals(p.getUniqueId().toString(), body.get("player_uuid").getAsString());
        // The discord_id option becomes user_id, and role_to_add is sent as a list.
        assertEquals("{\"user_id\":\"4242\",\"role_to_add\":[\"123\"]}", body.get("discord_data").toString());
        // server_ip is checked to end with the webhook port from config.yml.
        assertTrue(order(1).get("server_ip").getAsString().endsWith(":" + webhookPort));

        assertTrue(server.tickUntil(() -> p.received("Order created! (ID: ORDER1)"), 10000), String.join("\n", p.messages()));
        // The approval link is the only URL the player receives.
        assertEquals(List.of("http://127.0.0.1:" + PORT + "/checkout/ORDER1"), p.urls());
    }

    @Test
    void cartCheckoutSendsEveryItemAndClearsTheCart() {
        StandInPlayer p = server.join("Carter", false);
        pick(p, "Coins");
        // Add More Items keeps Coins in the cart while Gem is picked, and confirming sends both in
        // one order.
        click(p, "Add More Items");
        click(p, "Ranks");
        click(p, "Gem");
        click(p, "Confirm Purchase");
        assertTrue(p.received("Processing cart: 2 items"), String.join("\n", p.messages()));
        JsonObject body = order(1).getAsJsonObject("body");
        JsonObject unit = body.getAsJsonArray("purchase_units").get(0).getAsJsonObject();
        // 3.00 + 1.25 = 4.25, with one entry per item in cart order.
        assertEquals("4.25", unit.getAsJsonObject("amount").get("value").getAsString());
        assertEquals("[{\"name\":\"Coins\",\"quantity\":\"1\",\"unit_amount\":{\"currency_code\":\"USD\",\"value\":\"3.00\"},\"sku\":\"coins\"},"
                + "{\"name\":\"Gem\",\"quantity\":\"1\",\"unit_amount\":{\"currency_code\":\"USD\",\"value\":\"1.25\"},\"sku\":\"gem\"}]",
                unit.get("items").toString());
        assertEquals("[\"eco give %player% 100\",\"give %player% emerald\"]", body.get("commands_list").toString());
        assertTrue(server.tickUntil(() -> p.received("Order created!"), 10000));

        pick(p, "Gem");
        // No Clear Cart button on the next item shows that the cart was emptied after checkout.
        assertEquals(-1, p.slotNamed("Clear Cart"), "cart cleared");
    }

    @Test
    void sandboxModePostsToTheSandboxPathAndTellsThePlayer() throws Exception {
        // Sandbox is switched on after the server has started, so a reload is needed.
        config("http://127.0.0.1:" + PORT + "/discord/hook", true);
        server.console("merchant reload");
        StandInPlayer p = server.join("Tester", false);
        pick(p, "Gem");
        click(p, "Confirm Purchase");
        assertTrue(order(1).get("sandbox").getAsBoolean());
        // The sandbox order asks the service to simulate a successful payment, and the player gets
        // no approval link.
        assertEquals("PAYMENT_SUCCESS", order(1).getAsJsonObject("body").get("simulate").getAsString());
        // Both lines come from the request's own thread, one after the other: wait for the last.
        assertTrue(server.tickUntil(() -> p.received("Commands will execute automatically (sandbox mode)"), 10000), String.join("\n", p.messages()));
        assertTrue(p.received("Sandbox order processed: PAYMENT_SUCCESS") && p.urls().isEmpty());
    }

    @Test
    void anOpIsToldOfANewerReleaseOnly() throws Exception {
        // cachedVersion is a static field, read and reset through reflection. The service is
        // restarted for each case with that case's release version.
        Field cached = UpdateChecker.class.getDeclaredField("cachedVersion");
        cached.setAccessible(true);
        String[][] cases = {{"V9.9.9", "true"}, {"V1.0.0", "false"}, {"V0.9.5", "false"}};
        for (String[] c : cases) {
            rs.stop();
            rs = RemoteServices.start(PORT, Set.of(TOKEN), c[0]);
            cached.set(null, null); // the feed is cached for an hour; each case asks it again
            // A new op joins in each case, and the case waits until the fetched version has been
            // cached.
            StandInPlayer op = server.join("Op" + c[0], true);
            assertTrue(server.tickUntil(() -> {
                try {
                    return c[0].equals(cached.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, 10000), c[0]);
            // The notice is handed to the main thread after the feed is cached; wait for it in full where one is due.
            server.tickUntil(() -> op.received("Update Available"), Boolean.parseBoolean(c[1]) ? 10000 : 500);
            // Only V9.9.9 is expected to count as newer, and for it both the message and a
            // releases link must arrive.
            assertEquals(Boolean.parseBoolean(c[1]), op.received("MinePay Update Available - Click here: " + c[0]), c[0] + ": " + op.messages());
            assertEquals(Boolean.parseBoolean(c[1]), op.urls().stream().anyMatch(u -> u.contains("/releases/")), c[0]);
        }
    }

    @Test
    void paymentsPostTheirDiscordEmbedUnlessTheUrlIsThePlaceholder() throws Exception {
        StandInPlayer p = server.join("Payer", false);
        // Three orders are created, ORDER1 to ORDER3, so one can be paid, one failed and one paid
        // after the URL changes.
        for (int i = 0; i < 3; i++) {
            pick(p, "Coins");
            click(p, "Confirm Purchase");
            order(i + 1);
        }
        rs.pay("ORDER1");
        assertTrue(server.tickUntil(() -> rs.discordMessages().size() == 1, 10000));
        rs.fail("ORDER2", "DECLINED");
        assertTrue(server.tickUntil(() -> rs.discordMessages().size() == 2, 10000));
        String success = rs.discordMessages().get(0), failed = rs.discordMessages().get(1);
        // Coins cost 3, so both embeds show 3.00 USD. Success also names the transaction and
        // order; failure names the order and reason.
        assertTrue(success.contains("\"title\":\"Payment received\"") && success.contains("Payer paid 3.00 USD\\n1x Coins\\nTransaction: TX-")
                && success.contains("Order: ORDER1"), success);
        assertTrue(failed.contains("\"title\":\"Payment failed\"") && failed.contains("Payer failed to pay 3.00 USD\\n1x Coins\\nOrder: ORDER2\\nReason: DECLINED"), failed);
        // No lower-case {word} placeholder may be left unfilled in either message.
        assertFalse((success + failed).matches("(?s).*\\{[a-z_]+\\}.*"), "placeholders left: " + success + failed);

        // The placeholder webhook URL stops Discord posting. The payment still reaches the player,
        // and after a short wait the service still has only two messages.
        config("https://discord.com/api/webhooks/YOUR_WEBHOOK_ID/YOUR_WEBHOOK_TOKEN", false);
        server.console("merchant reload");
        p.clearMessages();
        rs.pay("ORDER3");
        assertTrue(server.tickUntil(() -> p.received("Payment successful"), 10000));
        server.tickUntil(() -> rs.discordMessages().size() > 2, 500);
        assertEquals(2, rs.discordMessages().size());
    }
}
