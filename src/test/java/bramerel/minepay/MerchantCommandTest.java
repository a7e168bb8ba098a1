/*
 * Checks the /merchant command, also reached as /minepay, as a set of permission-gated
 * subcommands: help and tab completion, reload, admin, setup, link, unlink and migrate. Each test
 * issues commands from players or the console and reads the replies from player messages or
 * console output. Permission nodes are granted one at a time to show which node each subcommand
 * checks. The shop has two categories, and the reload test changes the ranks discount of 10.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import bramerel.minepay.gui.ServerToken;
import standin.StandInPlayer;

class MerchantCommandTest extends PluginTestBase {
    /**
     * 64 lower-case hexadecimal characters, the shape the link command accepts.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Override
    protected void prepare() throws java.io.IOException {
        write("Shop.yml", "admin_gui_enabled: true\ncategories:\n"
                + "  ranks:\n    display: DIAMOND\n    title: \"&bRanks\"\n    slot: 1\n"
                + "    items:\n      - display: GOLD_INGOT\n        title: \"&6VIP\"\n        price: 5.0\n"
                + "  keys:\n    display: TRIPWIRE_HOOK\n    title: \"&eKeys\"\n    slot: 2\n"
                + "    items:\n      - display: TRIPWIRE_HOOK\n        price: 1.0\n");
        // Ranks is at 10%, so the reload test can see the change to 25% on the category view.
        write("Discounts.yml", "global_discount: 0\ncategories:\n  ranks: 10\n");
    }

    /**
     * True when any console message so far contains the text. Messages are not cleared here, so
     * earlier output also matches.
     */
    private boolean console(String text) {
        return server.consoleMessages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void helpUsesTheTypedLabelAndTabCompletionFollowsPermissions() {
        StandInPlayer op = server.join("Admin", true);
        // Help lists subcommands under the label that was typed, so /merchant help must not
        // mention /minepay.
        op.command("/minepay");
        assertTrue(op.received("/minepay reload") && op.received("/minepay link {token}"), op.messages().toString());
        op.clearMessages();
        op.command("/merchant help");
        assertTrue(op.received("/merchant migrate") && !op.received("/minepay"), op.messages().toString());
        // An unknown subcommand is named in the reply, which points to the help.
        server.console("minepay bogus");
        assertTrue(console("Unknown subcommand: bogus") && console("/minepay help"), server.consoleMessages().toString());

        // An op sees every subcommand in this order, and a prefix narrows the list. A player with
        // no nodes gets none until granted minepay.reload.
        assertEquals(List.of("setup", "reload", "admin", "link", "unlink", "migrate", "help"), op.tab("merchant "));
        assertEquals(List.of("unlink"), op.tab("minepay un"));
        StandInPlayer user = server.join("User", false);
        assertEquals(List.of(), user.tab("merchant "));
        user.grant("minepay.reload");
        assertEquals(List.of("reload"), user.tab("merchant "));
    }

    @Test
    void reloadRereadsShopLocalesAndDiscounts() throws Exception {
        StandInPlayer user = server.join("User", false);
        user.command("/merchant reload");
        // The refusal comes before the files change, so the later reload is the one that reads the
        // edits.
        assertTrue(user.received("You don't have permission"), user.messages().toString());
        String locales = read("Locales.yml");
        write("Shop.yml", read("Shop.yml").replace("&bRanks", "&bRenamed Ranks"));
        write("Discounts.yml", read("Discounts.yml").replace("ranks: 10", "ranks: 25"));
        write("Locales.yml", locales.replace("&6&lMinePay Commands", "&6Changed Header"));
        try {
            user.grant("minepay.reload");
            user.command("/merchant reload");
            // After one reload, the new help header, category name and 25% discount all show, so
            // locales, shop and discounts are all read again.
            assertTrue(user.received("Configuration reloaded"), user.messages().toString());
            user.command("/merchant");
            assertTrue(user.received("Changed Header"), user.messages().toString());
            user.command("/shop");
            user.click(user.slotNamed("Renamed Ranks"));
            assertTrue(String.join("\n", user.describeView()).contains("25% OFF"), user.describeView().toString());
        } finally {
            // Locales is loaded once per JVM: put the shared messages back for the other tests
            write("Locales.yml", locales);
            server.console("merchant reload");
        }
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void adminOpensThePanelForPlayersOnlyUnlessDisabled() throws Exception {
        // The console is refused because the panel is an inventory menu.
        server.console("merchant admin");
        assertTrue(console("Only players can use this command!"), server.consoleMessages().toString());
        StandInPlayer user = server.join("User", false);
        user.command("/merchant admin");
        // Without the node, no inventory opens.
        assertTrue(user.received("You don't have permission") && user.getOpenInventory() == null);
        user.grant("minepay.admin");
        user.grant("realmmerchant.admin"); // the admin menus check their own node
        user.command("/merchant admin");
        assertTrue(user.title().endsWith("MinePay Admin"), user.title());
        user.close();

        // With the GUI turned off in Shop.yml and reloaded, even an op is refused and nothing
        // opens.
        write("Shop.yml", read("Shop.yml").replace("admin_gui_enabled: true", "admin_gui_enabled: false"));
        server.console("merchant reload");
        StandInPlayer op = server.join("Admin", true);
        op.command("/merchant admin");
        assertTrue(op.received("The admin GUI is disabled"), op.messages().toString());
        assertEquals(null, op.getOpenInventory());
    }

    @Test
    void setupLinkAndUnlinkFollowTheStoredToken() throws Exception {
        ServerToken.deleteToken(); // the token is cached statically; start each run without one
        File tokenDir = dataFolder.resolve("data/token").toFile();
        // The console gets the guide as text. A player with minepay.admin alone is refused and
        // also needs minepay.admin.setup; the guide then arrives with a clickable URL.
        server.console("merchant setup");
        assertTrue(console("MinePay Setup Guide") && console("https://paycloud.example"), server.consoleMessages().toString());
        StandInPlayer user = server.join("User", false);
        user.grant("minepay.admin");
        user.command("/merchant setup");
        assertTrue(user.received("You don't have permission") && !user.received("Setup Guide"));
        user.grant("minepay.admin.setup");
        user.command("/merchant setup");
        assertTrue(user.urls().contains("https://paycloud.example"), user.messages().toString());

        user.clearMessages();
        // link needs its own node, and with no argument it prints the usage line.
        user.command("/merchant link");
        assertTrue(user.received("You don't have permission"), user.messages().toString());
        user.grant("minepay.admin.link");
        user.command("/merchant link");
        assertTrue(user.received("Usage: /merchant link {token}"), user.messages().toString());
        // Same length, but the last character is replaced by g, which is not hexadecimal, so the
        // format check rejects it.
        user.command("/merchant link " + TOKEN.substring(1) + "g");
        assertTrue(user.received("Invalid token format!"), user.messages().toString());
        // A well-formed token is sent for validation. Either an invalid answer or a connection
        // failure is accepted here, and neither may write the token file.
        user.command("/merchant link " + TOKEN);
        assertTrue(user.received("Validating server token..."));
        assertTrue(server.tickUntil(() -> user.received("Invalid server token!") || user.received("Connection failed!"), 10000),
                user.messages().toString());
        assertFalse(new File(tokenDir, "server_token.dat").exists());

        // With no stored token, unlink says so. saveToken then stores one directly, so setup
        // reports the server as linked and unlink removes it, leaving the token folder empty.
        server.console("merchant unlink");
        assertTrue(console("No server token found!"), server.consoleMessages().toString());
        ServerToken.saveToken(TOKEN);
        user.command("/merchant setup");
        assertTrue(user.received("already linked"), user.messages().toString());
        user.grant("minepay.admin.unlink");
        user.command("/merchant unlink");
        assertTrue(user.received("Server unlinked successfully!"), user.messages().toString());
        assertEquals(0, tokenDir.list().length);
    }

    @Test
    void migrateWritesEachCategoryToItsOwnFileAndSkipsExistingOnes() throws Exception {
        // A category file that already exists must be skipped, with its content kept.
        write("categories/keys.yml", "keys:\n  display: CHEST\n  title: \"&eOld Keys\"\n");
        StandInPlayer user = server.join("User", false);
        user.grant("minepay.admin");
        user.command("/merchant migrate");
        assertTrue(user.received("You don't have permission") && !user.received("Migration"), user.messages().toString());
        user.grant("minepay.admin.migrate");
        user.command("/merchant migrate");
        // ranks is written to its own file with the category key at the top and its items copied,
        // and keys counts as skipped.
        assertTrue(user.received("Migrated: 1") && user.received("Skipped: 1"), user.messages().toString());
        YamlConfiguration ranks = YamlConfiguration.loadConfiguration(dataFolder.resolve("categories/ranks.yml").toFile());
        assertEquals(List.of("ranks"), List.copyOf(ranks.getKeys(false)));
        assertEquals("&bRanks", ranks.getString("ranks.title"));
        assertEquals(5.0, ((java.util.Map<?, ?>) ranks.getList("ranks.items").get(0)).get("price"));
        assertTrue(read("categories/keys.yml").contains("Old Keys"));

        // A second run skips both categories, since both files now exist.
        server.console("merchant migrate");
        assertTrue(console("Migrated: 0") && console("Skipped: 2"), server.consoleMessages().toString());
        File shopFile = dataFolder.resolve("Shop.yml").toFile();
        YamlConfiguration shop = YamlConfiguration.loadConfiguration(shopFile);
        // Shop.yml's categories are replaced with an empty section and reloaded. Both categories
        // still show, so the shop reads the per-category files.
        shop.createSection("categories");
        shop.save(shopFile);
        server.console("merchant reload");
        StandInPlayer op = server.join("Admin", true);
        op.command("/shop");
        assertTrue(op.slotNamed("Ranks") >= 0 && op.slotNamed("Old Keys") >= 0, op.describeView().toString());
        assertTrue(Files.exists(dataFolder.resolve("categories/ranks.yml")));
    }
}
