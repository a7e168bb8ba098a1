/*
 * Drives the player-facing shop end to end through a joined player. Commands open menus, clicks at
 * slot numbers move between them, and each step is checked against the menu's text rendering, item
 * lore, messages and sounds. The three YAML files written in prepare hold the shared catalogue:
 * two visible categories, one disabled and one admin-only category, an item with variables, two
 * items with requirements, one item with an amount submenu, and a 20% discount on keys. Tests that
 * need another layout rewrite Shop.yml and call MinePay.loadConfigs before joining, and after
 * every test the server error log must be empty.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Sound;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The player's shop: /shop, categories, items, requirements, variables and amounts, up to the confirmation. */
class ShopTest extends PluginTestBase {

    /**
     * Writes the catalogue each test uses unless it rewrites a file itself; the slots, prices and
     * messages asserted below all follow from these values, so a change here must be matched in
     * the expectations.
     */
    @Override
    protected void prepare() throws IOException {
        // Hat draws its variables in three ways, Legend's requirement is expected to show as
        // unmet, and Starter's is expected to pass; hidden is disabled and staff is admin_only, so
        // neither is shown to an ordinary player.
        write("Shop.yml", """
                gui:
                  size: {type: single}
                  spacing: {enabled: true, amount: 1}
                  sorting: {order: alphabetical}
                categories:
                  ranks:
                    title: "&bRanks"
                    display: DIAMOND
                    background_filler: BLACK_STAINED_GLASS_PANE
                    items:
                      - {name: "&aVIP", material: EMERALD, price: 10.0, lore: ["&7The VIP rank"], commands: ["lp user {player} parent add vip"]}
                      - name: "&6Hat"
                        material: LEATHER_HELMET
                        price: 5
                        variables:
                          - color
                          - ref: size
                          - name: engraving
                            display_name: "&fEngraving"
                            required: false
                            options: [{slot: 11, value: "yes", display_name: Engrave, material: NAME_TAG, price: 2}]
                        commands: ["give {player} leather_helmet {variable:color}"]
                      - name: "&dLegend"
                        material: NETHER_STAR
                        price: 50
                        requirements: [{placeholder: vault_eco_balance, greater_than: 100, fail_message: "Need 100 coins"}]
                      - name: "&eStarter"
                        material: IRON_SWORD
                        price: 3
                        requirements: [{placeholder: "%luckperms_primary_group%", equals: default}]
                  keys:
                    title: "&eKeys"
                    display: TRIPWIRE_HOOK
                    items:
                      - name: "&eCrate Key"
                        material: TRIPWIRE_HOOK
                        price: 2.5
                        submenu: {amounts: [1, 5, 10], prices: {"5": 10.0, 10: 18}}
                        commands: ["crate give {player} vote {amount}"]
                  hidden: {enabled: false, title: "&7Hidden", items: [{name: Secret, price: 1}]}
                  staff: {admin_only: true, title: "&cStaff", display: COMMAND_BLOCK, items: [{name: Tool, price: 1}]}
                """);
        // Red has no price and adds nothing, Gold adds 3 and Large adds 1; these are the extras
        // the variable test sums.
        write("Variables.yml", """
                variables:
                  color:
                    name: color
                    display_name: "&fColor"
                    gui: {title: "&6&lSelect: Color", size: 27}
                    options:
                      - {slot: 11, value: red, display_name: Red, material: RED_WOOL}
                      - {slot: 13, value: gold, display_name: Gold, material: GOLD_INGOT, price: 3}
                  size:
                    name: size
                    display_name: "&fSize"
                    options: [{slot: 12, value: large, display_name: Large, material: STONE, price: 1}]
                """);
        // Only keys is discounted: 20% turns the 2.50 unit price into 2.00, and the table prices
        // 10 and 18 into 8.00 and 14.40, while ranks at 0 keeps plain prices.
        write("Discounts.yml", """
                global_discount: 0
                categories: {keys: 20, ranks: 0}
                coupons:
                  enabled: true
                  codes: {SAVE10: 10, KEYS5: {discount: 5, categories: [keys], stack: true}}
                """);
    }

    /**
     * Runs after each test, so a test that passes its own checks still fails if the server logged
     * any error; the error list becomes the failure message.
     */
    @AfterEach
    void noErrors() {
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    /**
     * Joins the rendered lines (the title first, then one line per filled slot giving slot,
     * material, name and lore parts separated by " | ") so a test can compare or search the whole
     * menu at once.
     */
    private static String view(StandInPlayer p) {
        return String.join("\n", p.describeView());
    }

    /**
     * With colour codes left in, &bRanks would sort before &eKeys; with them stripped, Keys comes
     * first at slot 1 and Ranks at 3, and the admin's extra category Staff takes the next spaced
     * slot, 5.
     */
    @Test
    void shopOpensEnabledCategoriesSortedAndAdminOnlyForAdmins() {
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        // alphabetical by title without colour codes, spaced one slot apart; disabled and admin_only left out
        assertEquals("Shop Categories\n1 TRIPWIRE_HOOK \"Keys\"\n3 DIAMOND \"Ranks\"\n22 PAPER \"Page 1/1\" | 2 entries", view(steve));
        StandInPlayer admin = server.join("Admin", true);
        admin.command("/shop");
        assertEquals(1, admin.slotNamed("Keys"));
        assertEquals(3, admin.slotNamed("Ranks"));
        assertEquals(5, admin.slotNamed("Staff"));
        admin.click(5);
        assertEquals("Category: Staff", admin.describeView().get(0));
        // The console has no player to open a menu for, so the command must answer with the
        // refusal instead.
        server.console("shop");
        assertTrue(server.consoleMessages().toString().contains("Only players can use this command!"), server.consoleMessages().toString());
    }

    /**
     * With spacing off, categories and items sit at their own slot and page values; slot 26 turns
     * to the next page and slot 0 leads back to the category list, as the clicks trace through
     * both levels.
     */
    @Test
    void categoriesLaidOutBySlotAndPageTurnPages() throws IOException {
        write("Shop.yml", """
                gui: {size: {type: single}, spacing: {enabled: false}}
                categories:
                  one: {title: One, display: STONE, slot: 2, items: [{name: A, price: 1, slot: 5}]}
                  two: {title: Two, display: DIRT, slot: 4, page: 2, items: [{name: B, price: 1, slot: 6}, {name: C, price: 2, slot: 7, page: 2}]}
                """);
        // Reloads after the rewrite so the new Shop.yml replaces the one from prepare before the
        // player opens the shop.
        MinePay.loadConfigs();
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        assertEquals("Shop Categories\n2 STONE \"One\"\n22 PAPER \"Page 1/2\" | 2 entries\n26 ARROW \"Next Page\" | Click to go to the next page", view(steve));
        steve.click(26);
        assertEquals(4, steve.slotNamed("Two"));
        assertEquals(-1, steve.slotNamed("One"));
        steve.click(4);
        assertEquals("Category: Two", steve.describeView().get(0));
        assertEquals("B", steve.item(6).getItemMeta().getDisplayName());
        steve.click(26);
        assertEquals("C", steve.item(7).getItemMeta().getDisplayName());
        assertNull(steve.item(6));
        steve.click(0);
        assertEquals("Shop Categories", steve.describeView().get(0));
    }

    /**
     * Shopt.yml here sets no spacing, yet the expected slots are spaced, and ten categories
     * overflow one page.
     */
    @Test
    void spacedCategoriesSortInReverseAndPage() throws IOException {
        StringBuilder shop = new StringBuilder("gui: {size: {type: single}, sorting: {order: reverse_alphabetical}}\ncategories:\n");
        for (int i = 0; i < 10; i++) {
            // Each title carries the &a colour code, while the assertions look categories up by
            // the bare text.
            shop.append("  k").append(i).append(": {title: \"&aCat ").append(i).append("\", items: [{name: Item").append(i).append(", price: 1}]}\n");
        }
        write("Shop.yml", shop.toString());
        MinePay.loadConfigs();
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        // nine spaced slots a page: Cat 9 .. Cat 1 on page 1, Cat 0 on page 2
        assertEquals(1, steve.slotNamed("Cat 9"));
        // Starting at slot 1 and stepping by two, the ninth category, Cat 1, lands at 1 + 2 × 8 =
        // 17.
        assertEquals(17, steve.slotNamed("Cat 1"));
        assertTrue(view(steve).contains("22 PAPER \"Page 1/2\" | 10 entries"), view(steve));
        steve.click(26);
        assertEquals(1, steve.slotNamed("Cat 0"));
        steve.click(1);
        assertEquals("Category: Cat 0", steve.describeView().get(0));
    }

    /**
     * Keys is discounted and Ranks is not, so one pass covers both price styles; Ranks items keep
     * their file order (VIP 1, Hat 3, Legend 5, Starter 7) although categories are sorted, and the
     * filler fills free slots such as 2.
     */
    @Test
    void categoryShowsItemsDiscountRequirementsAndFiller() {
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        steve.click(1);
        assertEquals("Category: Keys", steve.describeView().get(0));
        // the category discount strikes the old price through and labels the new one
        assertEquals("[, §7§m$2.50, §aPrice: §e$2.00 §c§l20% OFF]", steve.item(1).getItemMeta().getLore().toString());
        steve.click(0);
        steve.click(3);
        String ranks = view(steve);
        assertTrue(ranks.contains("1 EMERALD \"VIP\" | The VIP rank |  | Price: $10.00"), ranks);
        assertTrue(ranks.contains("2 BLACK_STAINED_GLASS_PANE \" \""), ranks);
        // Legend's status line carries the configured fail message plus a note that placeholders
        // could not be resolved.
        assertTrue(ranks.contains("5 NETHER_STAR \"Legend\" |  | Price: $50.00 | ✗ Requirements not met |   ✗ Need 100 coins (PlaceholderAPI not installed)"), ranks);
        assertTrue(ranks.contains("7 IRON_SWORD \"Starter\" |  | Price: $3.00 | ✓ You meet all requirements"), ranks);
        steve.click(0);
        assertEquals("Shop Categories", steve.describeView().get(0));
    }

    /**
     * A failed requirement keeps the player in the category and answers with a sound and a
     * message, while Starter goes straight to confirmation at amount 1.
     */
    @Test
    void failedRequirementRefusesAndLuckPermsDefaultPasses() {
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        steve.click(3);
        steve.click(5);
        assertEquals("Category: Ranks", steve.describeView().get(0));
        assertTrue(steve.sounds().contains(Sound.valueOf("ENTITY_VILLAGER_NO")));
        assertTrue(steve.received("You do not meet the requirements for this item!"));
        steve.click(7);
        assertEquals("Confirm Purchase", steve.describeView().get(0));
        assertTrue(view(steve).contains("\"Starter x1\" |  | Price: $3.00 | Amount: 1"), view(steve));
    }

    /**
     * Proceed at slot 49 with a required variable unset refuses and closes the menu, so the test
     * reopens the shop; choosing Gold and Large then gives 5 + 3 + 1 = 9, and the optional
     * engraving left unset adds nothing.
     */
    @Test
    void variablesResolveRecordChoicesAndRequireTheRequiredOnes() {
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        steve.click(3);
        steve.click(3);
        // by name (color), by ref (size) and inline (engraving)
        String menu = view(steve);
        assertTrue(menu.startsWith("Configure Item"), menu);
        assertTrue(menu.contains("19 RED_STAINED_GLASS_PANE \"Color\" |  | ✗ Required - Not Selected"), menu);
        assertTrue(menu.contains("20 RED_STAINED_GLASS_PANE \"Size\""), menu);
        assertTrue(menu.contains("21 YELLOW_STAINED_GLASS_PANE \"Engraving\" |  | ⚠ Optional - Not Selected"), menu);
        steve.click(49);
        assertTrue(steve.received("You must select all required variables before proceeding!"));
        assertNull(steve.getOpenInventory());

        steve.command("/shop");
        steve.click(3);
        steve.click(3);
        steve.click(19);
        // The selection title is the variable's gui title with its colour codes removed.
        assertEquals("Select: Color", steve.describeView().get(0));
        steve.click(13);
        assertTrue(steve.received("Selected Gold for Color"));
        menu = view(steve);
        assertTrue(menu.contains("Base Price: $5.00 | Variables: +$3.00 | Total: $8.00"), menu);
        assertTrue(menu.contains("19 LIME_STAINED_GLASS_PANE \"Color\" |  | ✓ Selected: gold (+$3.00)"), menu);
        // Reopening the colour menu marks the stored choice; slot 0 then returns to Configure Item
        // for the size choice.
        steve.click(19);
        assertTrue(view(steve).contains("13 GOLD_INGOT \"Gold\" | ✓ Selected"), view(steve));
        steve.click(0);
        steve.click(20);
        steve.click(12);
        steve.click(49);
        assertEquals("Confirm Purchase", steve.describeView().get(0));
        assertTrue(view(steve).contains("\"Hat x1\" |  | Price: $9.00 | Amount: 1"), view(steve));
    }

    /**
     * Crate Key's amounts fill slots 10 to 12 in listed order, and picking 10 carries 18 × 0.8 =
     * 14.40 into confirmation without an Invalid amount message.
     */
    @Test
    void amountsArePricedFromTheTableOrPerUnitWithTheDiscount() {
        StandInPlayer steve = server.join("Steve", false);
        steve.command("/shop");
        steve.click(1);
        steve.click(1);
        String amounts = view(steve);
        assertTrue(amounts.startsWith("Select Amount"), amounts);
        // 1: 2.50 each; "5" (string key): 10.00; 10 (number key): 18.00; all 20% off
        assertTrue(amounts.contains("10 TRIPWIRE_HOOK \"Crate Key x1\" | $2.50 | Price: $2.00 20% OFF | Click to buy 1x"), amounts);
        assertTrue(amounts.contains("11 TRIPWIRE_HOOK \"Crate Key x5\" | $10.00 | Price: $8.00 20% OFF"), amounts);
        assertTrue(amounts.contains("12 TRIPWIRE_HOOK \"Crate Key x10\" | $18.00 | Price: $14.40 20% OFF"), amounts);
        steve.click(12);
        assertEquals("Confirm Purchase", steve.describeView().get(0));
        assertTrue(view(steve).contains("\"Crate Key x10\" |  | Price: $14.40 | Amount: 10"), view(steve));
        assertFalse(steve.received("Invalid amount"));
    }
}
