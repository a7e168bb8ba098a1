/*
 * Tests the item side of a category: the item list for ranks, the item editor, the commands editor
 * and variable selection. Results are read back from categories/ranks.yml on disk. prepare gives
 * ranks three items in the order VIP, MVP, Bulk. VIP has a command and the duration variable, MVP
 * has neither, and Bulk has 30 commands. It also writes two global variables. Editors change the
 * item in memory. As the tests show, the file changes only when the item editor's slot 45 saves,
 * and slot 46 discards. Items are found through slotNamed, so the checks do not depend on where
 * the list places them.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The items of a category: item list, item editor, commands editor and variable selection. */
class AdminItemTest extends PluginTestBase {

    @Override
    protected void prepare() throws IOException {
        // Thirty commands ("say cmd1" to "say cmd30") overflow one page of the commands editor.
        StringBuilder bulk = new StringBuilder();
        for (int i = 1; i <= 30; i++) bulk.append("    - say cmd").append(i).append('\n');
        // The item order here is the index the item editor saves back to: VIP 0, MVP 1, Bulk 2.
        write("categories/ranks.yml", "ranks:\n  title: '&6Ranks'\n  items:\n"
                + "  - name: VIP\n    price: 10\n    material: GOLD_INGOT\n    description:\n    - VIP rank\n"
                + "    commands:\n    - lp user %player% parent add vip\n    variables:\n    - duration\n"
                + "  - name: MVP\n    price: 25.5\n    material: DIAMOND\n"
                + "  - name: Bulk\n    price: 1\n    material: STONE\n    commands:\n" + bulk);
        // duration has one option and server has none.
        write("Variables.yml", "variables:\n  duration:\n    display_name: '&eDuration'\n    options:\n      month: {}\n"
                + "  server:\n    display_name: '&bServer'\n");
    }

    /** /merchant admin -> category management -> shift-left ranks: its item list. */
    private StandInPlayer itemList() {
        StandInPlayer p = server.join("Admin", true);
        p.command("/merchant admin");
        p.click(11);
        // The ranks button is located by name and shift-left opens its item list.
        p.click(p.slotNamed("ranks"), ClickType.SHIFT_LEFT);
        assertEquals("ranks Items", p.describeView().get(0));
        return p;
    }

    /** The view's line for one slot, as "inv" prints it, or null. */
    private String slot(StandInPlayer p, int slot) {
        // The trailing space in the prefix keeps slot 1 from matching lines for slots 10 to 19.
        return p.describeView().stream().filter(l -> l.startsWith(slot + " ")).findFirst().orElse(null);
    }

    /**
     * Each text is sent as its own chat message followed by a tick, so a prompt chain such as name
     * then price gets exactly one answer per step.
     */
    private void say(StandInPlayer p, String... texts) {
        for (String text : texts) {
            p.chat(text);
            server.tick();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> storedItems() {
        // getList returns List<?>, hence the double cast. The file is loaded fresh on each call,
        // so assertions see only what was written to disk.
        return (List<Map<String, Object>>) (List<?>) YamlConfiguration
                .loadConfiguration(dataFolder.resolve("categories/ranks.yml").toFile()).getList("ranks.items");
    }

    private Map<String, Object> stored(String name) {
        // Returns the first stored item with that exact name, or null if there is none.
        return storedItems().stream().filter(i -> name.equals(i.get("name"))).findFirst().orElse(null);
    }

    @Test
    void itemListCreatesDeletesDuplicatesAndShowsInfo() {
        StandInPlayer p = itemList();
        // An integer price of 10 is shown with two decimals.
        assertTrue(p.describeView().contains("1 GOLD_INGOT \"VIP\" | Price: $10.00 | Material: GOLD_INGOT |  | ▶ Left Click: Edit item"
                + " | ▶ Right Click: Delete item | ▶ Shift Click: Duplicate item"), p.describeView().toString());
        // a negative or non-numeric price is refused
        for (String price : new String[]{"-5", "abc", "NaN"}) {
            p.click(p.slotNamed("Create New Item"));
            say(p, "Sword", price);
            assertEquals("ranks Items", p.title().substring(4));
        }
        assertTrue(p.received("Price cannot be negative!") && p.received("Invalid price format!"), p.messages().toString());
        assertEquals(3, storedItems().size());
        p.click(p.slotNamed("Create New Item"));
        say(p, "Sword", "12.5");
        // A valid price is stored as a double, 12.5.
        assertEquals(12.5, stored("Sword").get("price"));
        assertTrue(p.slotNamed("Sword") > 0);

        // right click deletes only after the exact text
        p.click(p.slotNamed("MVP"), ClickType.RIGHT);
        // The lowercase "mvp" does not match, so the deletion is cancelled and MVP stays.
        say(p, "confirm delete mvp");
        assertTrue(p.received("cancelled") && stored("MVP") != null, p.messages().toString());
        p.click(p.slotNamed("MVP"), ClickType.RIGHT);
        say(p, "confirm delete MVP");
        assertEquals(null, stored("MVP"));
        // slotNamed gives -1 once no button carries the name.
        assertEquals(-1, p.slotNamed("MVP"));

        // shift-left duplicates under a new name; another click prints the info (an integer price too)
        p.click(p.slotNamed("VIP"), ClickType.SHIFT_LEFT);
        say(p, "VIP Plus");
        assertEquals(List.of("lp user %player% parent add vip"), stored("VIP Plus").get("commands"));
        // Clearing the messages makes the next received checks see only the info printout.
        p.clearMessages();
        p.click(p.slotNamed("VIP"), ClickType.MIDDLE);
        assertTrue(p.received("Item: VIP") && p.received("Price: $10.00") && p.received("▸ VIP rank"), p.messages().toString());

        p.click(p.slotNamed("VIP"));
        assertEquals("Edit Item: ranks", p.describeView().get(0));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void itemEditorActionsAreSavedAtTheItemsIndex() {
        StandInPlayer p = itemList();
        // MVP is at index 1, so its edits must land back at index 1.
        p.click(p.slotNamed("MVP"));
        p.click(19);
        say(p, "&bMVP Gold");
        p.click(20);
        say(p, "notamaterial");
        assertTrue(p.received("Invalid material: NOTAMATERIAL"), p.messages().toString());
        p.click(20);
        // A "playerhead-" form is accepted as typed and not checked as a material name.
        say(p, "playerhead-Notch"); // a custom form is kept as typed
        assertTrue(p.received("Material updated to: playerhead-Notch"), p.messages().toString());
        p.click(20);
        say(p, "diamond_sword");
        assertTrue(p.describeView().contains("20 DIAMOND_SWORD \"Edit Material\" | Current material: DIAMOND_SWORD |  | Click to change material"
                + " | ✦ Drag an item here!"), p.describeView().toString());
        // from the cursor: a plain item gives its material, an item with custom data an nbt- key
        p.click(20, ClickType.LEFT, new ItemStack(Material.EMERALD));
        assertTrue(p.received("Material updated to: EMERALD"), p.messages().toString());
        ItemStack named = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Star");
        named.setItemMeta(meta);
        p.click(20, ClickType.LEFT, named);
        assertTrue(p.received("Material updated with NBT data!"), p.messages().toString());
        p.click(21);
        say(p, "19.99");
        p.click(22);
        say(p, "16");
        p.click(23);
        say(p, "Line one|&7Line two");
        // Slots 29, 30 and 49 only send "not implemented" messages.
        for (int notYet : new int[]{29, 30, 49}) p.click(notYet);
        assertTrue(p.received("Requirements editing is not implemented yet") && p.received("Submenu editing is not implemented yet")
                && p.received("Test purchase functionality is not implemented yet"), p.messages().toString());
        p.click(31);
        say(p, "60");
        p.click(32);
        say(p, "shop.buy.mvp");
        // Slot 33 is the enchanted toggle, saved as true.
        p.click(33);
        p.click(37);
        say(p, "12");
        p.click(38);
        say(p, "2");
        assertEquals("Edit Item: ranks", p.describeView().get(0));
        p.click(45);
        assertEquals("ranks Items", p.describeView().get(0));

        // MVP was edited in place at index 1, and the item count stays 3.
        Map<String, Object> item = storedItems().get(1);
        assertEquals("&bMVP Gold", item.get("name"));
        assertTrue(((String) item.get("material")).startsWith("nbt-"), item.toString());
        assertEquals(19.99, item.get("price"));
        assertEquals(List.of("Line one", "&7Line two"), item.get("description"));
        // amount, cooldown, slot and page are stored as integers, the permission as a string and
        // the toggle as a boolean.
        assertEquals(List.of(16, 60, "shop.buy.mvp", true, 12, 2),
                List.of(item.get("amount"), item.get("cooldown"), item.get("permission"), item.get("enchanted"), item.get("slot"), item.get("page")));
        assertEquals(3, storedItems().size());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void itemEditorResetCancelDuplicateAndDelete() {
        StandInPlayer p = itemList();
        p.click(p.slotNamed("VIP"));
        p.click(21);
        say(p, "99");
        // Slot 47 resets the unsaved price of 99 back to the stored $10.00.
        p.click(47);
        assertTrue(p.describeView().contains("21 EMERALD \"Edit Price\" | Current price: $10.00 |  | Click to change price"), p.describeView().toString());
        p.click(21);
        say(p, "99");
        // Slot 46 leaves without saving, so the stored price stays the integer 10 from prepare.
        p.click(46);
        assertEquals("ranks Items", p.describeView().get(0));
        assertEquals(10, stored("VIP").get("price"));

        // the copy opens as a new item: it cannot be deleted, and saving appends it
        p.click(p.slotNamed("VIP"));
        // Slot 52 opens a copy as a new item, and saving with 45 appends it at index 3 while VIP
        // stays at index 0.
        p.click(52);
        assertEquals("VIP (Copy)", slot(p, 13).split("\"")[1]);
        p.click(45);
        assertEquals(4, storedItems().size());
        assertEquals("VIP (Copy)", storedItems().get(3).get("name"));
        assertEquals("VIP", storedItems().get(0).get("name"));

        p.click(p.slotNamed("MVP"));
        // Slot 53 deletes only after "DELETE" in capitals; the lowercase answer cancels.
        p.click(53);
        say(p, "delete");
        assertTrue(p.received("Deletion cancelled") && stored("MVP") != null, p.messages().toString());
        p.click(53);
        say(p, "DELETE");
        assertEquals(null, stored("MVP"));
        assertEquals("ranks Items", p.describeView().get(0));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void commandsEditorEditsPagesAndSavesIntoItsItem() {
        StandInPlayer p = itemList();
        p.click(p.slotNamed("VIP"));
        p.click(28);
        // The regex drops each '§' and the character after it, leaving the plain title.
        assertEquals("Edit Commands: VIP", p.title().replaceAll("§.", ""));
        // Slot 49 adds a command, and the leading '/' is dropped when it is stored. Slot 10 edits
        // the first command. As the final list and message show, shift-left at 11 leaves a third
        // command at 12, and the right click deletes it.
        p.click(49);
        say(p, "/give %player% diamond 1");
        p.click(10);
        say(p, "/lp user %player% parent add gold");
        p.click(11, ClickType.SHIFT_LEFT);
        p.click(12, ClickType.RIGHT);
        assertTrue(p.received("Deleted: give %player% diamond 1"), p.messages().toString());
        assertEquals(null, p.item(12));
        // Slot 53 returns to the item editor, and the commands reach the file only after its save
        // at 45.
        p.click(53);
        assertEquals("Edit Item: ranks", p.describeView().get(0));
        p.click(45);
        assertEquals(List.of("lp user %player% parent add gold", "give %player% diamond 1"), stored("VIP").get("commands"));

        // 30 commands: page 2 holds the last two; back leaves the item as it was
        p.click(p.slotNamed("Bulk"));
        p.click(28);
        // Slot 50 shows page 2, which starts at command 29 and holds only two, so a page shows 28.
        // Slot 48 goes back to page 1.
        p.click(50);
        assertTrue(slot(p, 10).startsWith("10 COMMAND_BLOCK \"Command #29\""), p.describeView().toString());
        assertEquals(null, p.item(12));
        p.click(48);
        assertTrue(slot(p, 10).startsWith("10 COMMAND_BLOCK \"Command #1\""), p.describeView().toString());
        // The deletion and the editor's back button at 45 are followed by cancel at 46, so Bulk
        // still has 30 commands.
        p.click(10, ClickType.RIGHT);
        p.click(45);
        assertEquals("Edit Item: ranks", p.describeView().get(0));
        p.click(46);

        // a copy made in the editor keeps being a new item through the commands editor
        p.click(p.slotNamed("MVP"));
        // The copy keeps its new-item state through the commands editor. Its save appends "MVP
        // (Copy)" with only "say copy", and MVP keeps no commands.
        p.click(52);
        p.click(28);
        p.click(49);
        say(p, "say copy");
        p.click(53);
        p.click(45);
        assertEquals(List.of("say copy"), stored("MVP (Copy)").get("commands"));
        assertEquals(30, ((List<?>) stored("Bulk").get("commands")).size());
        assertFalse(stored("MVP").containsKey("commands"));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void variableSelectionTogglesSavesAndCancels() {
        StandInPlayer p = itemList();
        p.click(p.slotNamed("VIP"));
        // Slot 24 opens the selection, with VIP's stored duration shown as selected in slot 1 and
        // server in slot 3.
        p.click(24);
        assertEquals("Select Item Variables", p.describeView().get(0));
        assertTrue(slot(p, 1).startsWith("1 EMERALD_BLOCK \"✓ Duration\" | Variable: duration"), p.describeView().toString());
        // Server is toggled on, then cancel at 50 discards it, so the editor still shows one
        // selected variable.
        p.click(3);
        p.click(50);
        assertTrue(p.received("Changes discarded"), p.messages().toString());
        assertTrue(p.describeView().contains("24 WRITABLE_BOOK \"Select Variables\" | Choose variables from Variables.yml | Selected: 1 |  | "
                + "Currently selected: | ✓ duration |  | Click to select variables"), p.describeView().toString());
        p.click(24);
        // Duration is toggled off and server on. Save at 48 writes the item's variables list, and
        // 45 saves the item.
        p.click(1);
        p.click(3);
        assertTrue(slot(p, 3).startsWith("3 EMERALD_BLOCK \"✓ Server\""), p.describeView().toString());
        p.click(48);
        p.click(45);
        assertEquals(List.of("server"), stored("VIP").get("variables"));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
