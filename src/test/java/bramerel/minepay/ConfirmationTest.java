/*
 * Drives the purchase confirmation menu end to end: each test joins a player, walks /shop to an
 * item with shopItem, then clicks menu slots and answers chat prompts, checking the menu view,
 * chat and server log. The shop has two categories, with 10% off ranks, and coupons that either
 * take the larger discount or stack. Debug logging lets orderRequest read back the order JSON the
 * plug-in tries to send, and assertOrderFails then expects that send to fail. answer ticks after
 * chatting because a prompt's reply is only applied on a server tick.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The confirmation menu (coupons, creator code, gift, cart, decline, confirm) and the chat prompts it asks through. */
class ConfirmationTest extends PluginTestBase {

    @Override
    protected void prepare() throws IOException {
        // debug on: the plug-in logs the order request it sends
        write("config.yml", "webhook:\n  port: " + webhookPort + "\ndebug:\n  enabled: true\n");
        // VIP costs 10.0 and is the main worked case. Kit has a priced variable option, Elite has
        // a requirement (the gift test relies on it), and Coins offers amounts 5 and 2000 so the
        // 1000 limit can be crossed.
        write("Shop.yml", """
                categories:
                  ranks:
                    title: "&6Ranks"
                    items:
                      - {name: "&aVIP", material: DIAMOND, price: 10.0, commands: ["lp user {player} parent add vip"]}
                      - name: "&6Kit"
                        material: CHEST
                        price: 5.0
                        variables:
                          - name: color
                            display_name: Color
                            options:
                              - {value: red, display_name: "&cRed", material: RED_WOOL, price: 2, slot: 11}
                              - {value: blue, display_name: "&9Blue", material: BLUE_WOOL, slot: 12}
                        commands: ["give {player} {variable:color}_wool"]
                      - name: "&cElite"
                        material: NETHERITE_INGOT
                        price: 20.0
                        requirements: [{placeholder: luckperms_primary_group, equals: default}]
                      - {name: "&bCoins", material: GOLD_NUGGET, price: 1.0, submenu: {amounts: [5, 2000]}}
                  misc:
                    title: "&7Misc"
                    items:
                      - {name: "&fStick", material: STICK, price: 4.0, commands: ["give {player} stick"]}
                """);
        // Coupons do not stack with the category discount unless a code sets stack: true. MISC50
        // is limited to the misc category, so it is refused on a ranks item.
        write("Discounts.yml", """
                categories: {ranks: 10, misc: 0}
                coupons:
                  enabled: true
                  stack_with_store_discounts: false
                  codes:
                    SAVE20: 20
                    STACK5: {discount: 5, stack: true}
                    MISC50: {discount: 50, categories: [misc]}
                """);
    }

    /**
     * Clicks the category and then the item by display name. This leaves the player on the item's
     * next menu: the confirmation menu, or the amount menu for Coins. Returns the same player so a
     * further click can be chained.
     */
    private StandInPlayer shopItem(StandInPlayer p, String category, String item) {
        p.command("/shop");
        p.click(p.slotNamed(category));
        p.click(p.slotNamed(item));
        return p;
    }

    /**
     * Joins the view's lines into one string so assertions can search for slot, material and name
     * text such as 4 BARRIER "Gift ✗".
     */
    private String view(StandInPlayer p) {
        return String.join("\n", p.describeView());
    }

    /**
     * Returns null when no inventory is open, which the tests use to see that the menu has closed;
     * otherwise returns the title with colour codes stripped.
     */
    private String title(StandInPlayer p) {
        return p.title() == null ? null : ChatColor.stripColor(p.title());
    }

    /**
     * Sends the chat line and ticks once, so an answer handed to the main thread is applied before
     * the next assertion.
     */
    private void answer(StandInPlayer p, String text) {
        p.chat(text);
        server.tick();
    }

    /**
     * The reduce keeps the last matching log line, so only the newest order request is checked.
     * With no match it returns the empty string, which the limit test uses to show nothing was
     * sent.
     */
    private String orderRequest() {
        return server.output().stream().filter(l -> l.contains("Raw JSON being sent")).reduce("", (a, b) -> b);
    }

    /**
     * Checkout in these tests ends in a failed create-order request. The player must get the
     * failure message within tickUntil's 15000 limit, and the log must show the failed POST.
     */
    private void assertOrderFails(StandInPlayer p) {
        assertTrue(server.tickUntil(() -> p.received("Failed to create PayPal order"), 15000), String.join("\n", p.messages()));
        assertTrue(server.output().stream().anyMatch(l -> l.contains("POST request failed for /paypal/create-order")));
    }

    @Test
    void chatPromptEndsOnCancelAsksAgainOnEmptyAndAnswersPrivatelyOnTheMainThread() {
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer p = shopItem(server.join("Steve", false), "Ranks", "VIP");
        p.chat("hello");
        assertTrue(alex.received("<Steve> hello"), "without a prompt, chat is public");

        // Slot 2 is the creator code button; its prompt closes the menu while the player types.
        p.click(2);
        assertTrue(p.received("Enter Creator Code"));
        assertNull(p.title(), "the menu closes while the player types");
        // Whitespace-only input counts as empty, so the prompt asks again and the menu stays
        // closed.
        answer(p, "   ");
        assertTrue(p.received("Input cannot be empty"));
        assertNull(p.title(), "still asking");
        // Chatting without a tick: the answer is taken, but the menu only reopens on the following
        // tick.
        p.chat("Bram_Code");
        assertNull(p.title(), "handed back only on the main thread");
        server.tick();
        assertEquals("Confirm Purchase", title(p));
        assertTrue(view(p).contains("Creator: Bram_Code"), view(p));
        assertFalse(alex.received("Bram_Code"), "never in public chat");

        // Slot 3 is the coupon button. CANCEL ends the prompt with no coupon set, and chat
        // afterwards is public again.
        p.click(3);
        answer(p, "CANCEL");
        assertTrue(p.received("Input cancelled."));
        assertTrue(view(p).contains("Click to enter coupon code"), view(p));
        p.chat("save20");
        assertTrue(alex.received("<Steve> save20"), "the prompt is over");
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void couponsAreCheckedStackByDiscountManagerAndTheOrderIsAttempted() {
        StandInPlayer p = shopItem(server.join("Carl", false), "Ranks", "VIP");
        // 10.00 less the ranks discount: 10.00 × 0.90 = $9.00.
        assertTrue(view(p).contains("Price: $9.00"), view(p));
        p.click(3);
        // Codes are upper-cased before lookup, as the NOSUCH message shows.
        answer(p, "nosuch");
        assertTrue(p.received("Invalid coupon code: NOSUCH"));
        assertTrue(view(p).contains("Invalid: NOSUCH"), view(p));
        p.click(3);
        answer(p, "misc50");
        assertTrue(p.received("Coupon code MISC50 is not valid for this category"));
        assertTrue(view(p).contains("Not valid for this category: MISC50") && view(p).contains("Price: $9.00"), view(p));
        p.click(3);
        answer(p, "save20"); // plain number, no stacking: the larger of 10% and 20%
        assertTrue(p.received("Coupon code applied: SAVE20 (20% off)"));
        // The shown $9.00 at 20% off: 9.00 × 0.80 = $7.20.
        assertTrue(view(p).contains("Price: $7.20"), view(p));
        p.click(3);
        answer(p, "stack5"); // stack: true adds up, 10% + 5%
        // 9.00 × (1 − 0.15) = 7.65, while the coupon line shows only the code's own 5%.
        assertTrue(view(p).contains("Price: $7.65") && view(p).contains("Coupon: 5% off"), view(p));

        p.click(13); // not a button: the menu and its session stay
        p.click(11);
        // Slot 11 confirms. The order JSON carries the price as a two-decimal string, and the menu
        // closes before the request fails.
        assertTrue(orderRequest().contains("\"value\":\"7.65\""), orderRequest());
        assertNull(p.title());
        assertOrderFails(p);
    }

    @Test
    void giftIsRefusedForRequirementsAndNeedsARecipient() {
        // Elite has a requirement, so slot 4 refuses gifting and shows the gift button as a
        // barrier.
        StandInPlayer p = shopItem(server.join("Dana", false), "Ranks", "Elite");
        p.click(4);
        assertTrue(p.received("Gifting is not available for items with requirements!"));
        assertTrue(view(p).contains("4 BARRIER \"Gift ✗\""), view(p));
        p.click(15); // decline with amount 1: back to the category
        assertEquals("Category: Ranks", title(p));

        // VIP has no requirement, so the gift toggle shows as lime dye and marks the recipient as
        // required.
        p.click(p.slotNamed("VIP"));
        p.click(4);
        assertTrue(view(p).contains("4 LIME_DYE") && view(p).contains("Required for gifts"), view(p));
        // Confirming a gift with no recipient is refused with a message.
        p.click(11);
        assertTrue(p.received("Please specify a gift recipient!"));
        p.click(6); // the menu and its session stay
        answer(p, "Alex");
        assertTrue(view(p).contains("Recipient: Alex"), view(p));
        p.click(11);
        // The gift flag, amount and recipient travel in the order request as semicolon-separated
        // key=value pairs.
        assertTrue(orderRequest().contains("gift=true;amount=1;gift_recipient=Alex"), orderRequest());
        assertOrderFails(p);
    }

    @Test
    void addToCartShowsTheCartClearEmptiesItAndDeclineReturnsToAmounts() throws IOException {
        StandInPlayer p = shopItem(server.join("Erin", false), "Ranks", "VIP");
        // Slot 8 adds the item to the cart; two ticks later the category list is open again.
        p.click(8);
        assertTrue(p.received("Item added to cart!"));
        server.tick(2);
        assertEquals("Shop Categories", title(p));
        // Stick is in misc, which has a 0 discount, so its 4.00 plus the cart's 9.00 gives the
        // final total of 13.00.
        p.click(p.slotNamed("Misc"));
        p.click(p.slotNamed("Stick"));
        String confirm = view(p);
        assertTrue(confirm.contains("Current Cart: 1 items | Cart Total: $9.00"), confirm);
        assertTrue(confirm.contains("Cart Items: 1 | Cart Total: $9.00 | Final Total: $13.00"), confirm);
        assertTrue(confirm.contains("26 BARRIER \"Clear Cart\""), confirm);
        // Slot 26 is shown only while the cart has items. It clears the cart and closes the menu,
        // so a fresh Stick shows no cart lines.
        p.click(26);
        assertTrue(p.received("Your shopping cart has been cleared!"));
        assertNull(p.title());
        shopItem(p, "Misc", "Stick");
        assertFalse(view(p).contains("Cart"), view(p));

        shopItem(p, "Ranks", "Coins");
        // Five coins at 1.00 with 10% off: 5 × 0.90 = $4.50. Declining with an amount above 1 goes
        // back to the amount menu instead of the category.
        p.click(p.slotNamed("Coins x5"));
        assertTrue(view(p).contains("Price: $4.50 | Amount: 5"), view(p));
        p.click(15);
        assertEquals("Select Amount", title(p));

        // with the confirmation section gone from Shop.yml, the cart's clear button keeps its slot
        shopItem(p, "Ranks", "VIP").click(8);
        server.tick(2);
        YamlConfiguration shop = YamlConfiguration.loadConfiguration(dataFolder.resolve("Shop.yml").toFile());
        shop.set("gui.confirmation", null);
        shop.save(dataFolder.resolve("Shop.yml").toFile());
        // The console reload reads the edited Shop.yml before the next menu is built.
        server.console("merchant reload");
        shopItem(p, "Misc", "Stick");
        assertTrue(view(p).contains("26 BARRIER \"Clear Cart\""), view(p));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void overOneThousandIsRefusedAndChosenVariablesGoIntoTheCommands() {
        StandInPlayer p = shopItem(server.join("Finn", false), "Ranks", "Coins");
        // 2000 × 1.00 × 0.90 = 1800, which is above the 1000 limit, so confirming is refused
        // before any request.
        p.click(p.slotNamed("Coins x2000"));
        p.click(11);
        assertTrue(p.received("Order rejected: Total amount ($1,800.00) exceeds maximum limit of $1,000.00"));
        shopItem(p, "Ranks", "VIP").click(8);
        server.tick(2);
        p.click(p.slotNamed("Ranks"));
        p.click(p.slotNamed("Coins"));
        p.click(p.slotNamed("Coins x2000"));
        p.click(11);
        // With VIP's 9.00 in the cart, the checked total is 1800 + 9 = 1809.
        assertTrue(p.received("Order rejected: Cart total ($1,809.00) exceeds maximum limit of $1,000.00"));
        assertEquals("", orderRequest(), "nothing was sent");
        assertFalse(p.received("Processing cart"));

        // After slot 19, Red's configured slot 11 and slot 49, the price is 5.00 + 2.00 = 7.00,
        // less 10% = $6.30.
        shopItem(p, "Ranks", "Kit");
        p.click(19);
        p.click(11); // Red, +2.00
        p.click(49);
        assertTrue(view(p).contains("Price: $6.30"), view(p));
        assertTrue(view(p).contains("Current Cart: 1 items | Cart Total: $9.00"), "VIP stays, without the rejected coins: " + view(p));
        p.click(11);
        // The cart's command comes first, then Kit's command with {variable:color} filled in;
        // {player} is sent as written.
        assertTrue(orderRequest().contains("\"commands_list\":[\"lp user {player} parent add vip\",\"give {player} red_wool\"]"), orderRequest());
        assertTrue(p.received("Processing cart: 2 items"));
        assertOrderFails(p);
    }
}
