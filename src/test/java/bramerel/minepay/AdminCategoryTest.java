/*
 * Drives the admin GUI through a simulated server and player, covering the admin panel's buttons,
 * the paged category list and the category editor. Each test checks chat messages, the open view,
 * files in the data folder and the loaded shop config. prepare writes the fixture files, and each
 * test starts from admin(), which joins a player and opens the panel. Chat answers go through say,
 * which ticks the server once so the reply is handled before the next assertion. Every test ends
 * by asserting that the server logged no errors.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The admin panel (/merchant admin), the category list and the category editor. */
class AdminCategoryTest extends PluginTestBase {

    /** 22 categories in Shop.yml fill the first page of the list, so ranks (from its file) is first on page 2. */
    @Override
    protected void prepare() throws IOException {
        // Shop.yml gets 22 categories, c1 to c22. Together with ranks from its own file that makes
        // the 23 the panel's info button reports.
        StringBuilder shop = new StringBuilder("currency: eur\ncategories:\n");
        // For i = 1 this appends "  c1:\n    display: STONE\n", so every category sits directly
        // under "categories".
        for (int i = 1; i <= 22; i++) shop.append("  c").append(i).append(":\n    display: STONE\n");
        write("Shop.yml", shop.toString());
        // ranks exists only in categories/ranks.yml and holds one item, so its list entry reads
        // "Items: 1". It comes after the 22 shop categories, which puts it first on page 2.
        write("categories/ranks.yml", "ranks:\n  title: '&6Ranks'\n  display: DIAMOND\n  lore:\n  - Buy ranks\n"
                + "  items:\n  - name: VIP\n    price: 5.0\n    material: GOLD_INGOT\n");
    }

    /**
     * The first entry of describeView is the view's title, which the later checks compare against.
     */
    private StandInPlayer admin() {
        StandInPlayer p = server.join("Admin", true);
        p.command("/merchant admin");
        assertEquals("MinePay Admin", p.describeView().get(0));
        return p;
    }

    /**
     * The single tick after chatting is what lets the prompt consume the answer before the caller
     * asserts on the result.
     */
    private void say(StandInPlayer p, String text) {
        p.chat(text);
        server.tick();
    }

    /** Opens the list, turns to page 2 and returns its first button, the ranks category. */
    private void openRanksList(StandInPlayer p) {
        // Slot 11 of the panel opens the category list, and slot 53 turns it to the next page.
        p.command("/merchant admin");
        p.click(11);
        p.click(53);
        // On page 2 there is a Previous Page arrow at 45 and the create button at 49.
        assertTrue(p.describeView().contains("45 ARROW \"Previous Page\" | Click to go to the previous page")
                && p.describeView().stream().anyMatch(l -> l.startsWith("49 EMERALD_BLOCK \"+ Create New Category\"")),
                p.describeView().toString());
        // The third description line is slot 1's button, which must be ranks with its one item and
        // DIAMOND icon.
        assertTrue(p.describeView().get(2).startsWith("1 DIAMOND \"ranks\" | Category: ranks | Items: 1 | Icon: DIAMOND"),
                p.describeView().toString());
    }

    @Test
    void panelButtonsViewBackupReloadPreviewAndVariables() throws Exception {
        StandInPlayer p = admin();
        // Slot 24 prints the shop info to chat; the count of 23 includes ranks from its file.
        p.click(24);
        assertTrue(p.received("Categories: 23") && p.received("Currency: EUR"), p.messages().toString());

        // backup: the YAML files (config.yml too) and categories/, and at most 10 folders kept
        File backups = dataFolder.resolve("backups").toFile();
        // Ten old folders get modification times of 1000 to 10000 ms, which makes old0 the oldest.
        for (int i = 0; i < 10; i++) {
            File old = new File(backups, "old" + i);
            assertTrue(old.mkdirs());
            old.setLastModified(1000L * (i + 1));
        }
        p.command("/merchant admin");
        // Slot 33 makes a backup. With the new folder there would be 11, so the oldest, old0, must
        // be removed to leave 10.
        p.click(33);
        assertTrue(p.received("Backup created successfully"), p.messages().toString());
        File[] kept = backups.listFiles();
        assertEquals(10, kept.length, Arrays.toString(kept));
        assertFalse(new File(backups, "old0").exists());
        // The new backup is the only folder whose name does not start with "old".
        File made = Arrays.stream(kept).filter(f -> !f.getName().startsWith("old")).findFirst().orElseThrow();
        for (String name : new String[]{"config.yml", "Shop.yml", "Locales.yml", "Variables.yml", "Discounts.yml", "categories/ranks.yml"}) {
            assertTrue(new File(made, name).isFile(), name);
        }

        // reload: files are read again and the panel reopens after 10 ticks
        write("categories/extra.yml", "extra:\n  display: STONE\n");
        p.command("/merchant admin");
        p.click(15);
        assertTrue(p.received("Configuration reloaded"), p.messages().toString());
        // A null title means the reload closed the inventory.
        assertNull(p.title());
        // Eleven ticks pass the 10-tick delay before the panel reopens.
        server.tick(11);
        assertEquals("MinePay Admin", p.describeView().get(0));
        assertTrue(MinePay.getShopConfig().isConfigurationSection("categories.extra"));

        p.click(49);
        assertEquals("Shop Categories", p.describeView().get(0));
        p.command("/merchant admin");
        // Panel slots 13 and 31 both open the variables manager.
        p.click(13);
        assertEquals("Global Variables Manager", p.describeView().get(0));
        p.command("/merchant admin");
        p.click(31);
        assertEquals("Global Variables Manager", p.describeView().get(0));
        p.command("/merchant admin");
        // Slot 22 prompts for a variable name, and the answer opens that variable's editor.
        p.click(22);
        say(p, "rank_time");
        assertEquals("Edit Variable: rank_time", p.describeView().get(0));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void newCategoryFromPanelAndListThenEditorButtonsAndSave() throws Exception {
        StandInPlayer p = admin();
        // Slot 29 opens Category Management and sends the hint about deleting with a typed
        // confirmation.
        p.click(29);
        assertEquals("Category Management", p.describeView().get(0));
        assertTrue(p.received("Right-click a category and type confirm delete <name>"), p.messages().toString());

        // a blank name is refused and the prompt stays; a name opens the editor
        p.command("/merchant admin");
        // Slot 20 prompts for a new category name. A blank answer is refused with no view opened,
        // and the prompt keeps waiting, so the next answer "tools" is taken.
        p.click(20);
        say(p, "   ");
        assertTrue(p.received("Input cannot be empty"), p.messages().toString());
        assertNull(p.title());
        say(p, "tools");
        assertEquals("Edit Category: tools", p.describeView().get(0));
        // A category that was never saved keeps its name: slot 10 only refuses.
        p.click(10);
        assertTrue(p.received("Category name cannot be changed after creation!"));
        // Slot 37 goes back without saving, which is why creating tools again from slot 49 is
        // accepted below.
        p.click(37);
        assertEquals("Category Management", p.describeView().get(0));

        // slot 49 of the list is the create button; an existing name is refused
        p.click(49);
        say(p, "ranks");
        assertTrue(p.received("Category ranks already exists!"), p.messages().toString());
        p.click(49);
        say(p, "tools");
        assertEquals("Edit Category: tools", p.describeView().get(0));
        // Editor prompts: 11 title, 12 lore with '|' between lines, 13 material, 14 slot, 15 page,
        // 16 background filler. Slots 20, 22 and 24 are toggles which, as the saved file shows,
        // end with enabled false and enchanted and admin_only true.
        p.click(11);
        say(p, "&bTools");
        p.click(12);
        say(p, "Pick| &aClick me");
        p.click(13);
        say(p, "IRON_PICKAXE");
        p.click(14);
        say(p, "5");
        p.click(15);
        say(p, "2");
        p.click(16);
        say(p, "glass");
        p.click(20);
        p.click(22);
        p.click(24);
        // Slot 4 previews the category with its colour codes removed.
        assertTrue(p.describeView().contains("4 IRON_PICKAXE \"Tools\" | Pick | Click me"), p.describeView().toString());
        p.click(36);
        assertTrue(p.received("Category saved successfully!"));
        assertEquals("Category Management", p.describeView().get(0));
        // The lore "Pick| &aClick me" is stored as two lines without the space after '|', and the
        // lowercase "glass" is stored as GLASS. The new category starts with an empty item list.
        assertEquals("tools:\n  display: IRON_PICKAXE\n  title: '&bTools'\n  lore:\n  - Pick\n  - '&aClick me'\n  slot: 5\n  page: 2\n"
                + "  enabled: false\n  enchanted: true\n  admin_only: true\n  background_filler: GLASS\n  items: []\n", read("categories/tools.yml"));
        // Saving writes the file and also updates the in-memory shop config.
        assertEquals("IRON_PICKAXE", MinePay.getShopConfig().getString("categories.tools.display"));
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void editorMaterialDropResetRenameAndOtherButtons() throws Exception {
        StandInPlayer p = admin();
        openRanksList(p);
        p.click(1);
        assertEquals("Edit Category: ranks", p.describeView().get(0));
        // The title is changed to "Changed", then slot 38 resets the editor to the stored
        // '&6Ranks', shown as "Ranks".
        p.click(11);
        say(p, "Changed");
        p.click(38);
        assertTrue(p.describeView().contains("11 OAK_SIGN \"Edit Title\" | Current title: Ranks |  | Click to change title"),
                p.describeView().toString());
        // Slot 31 opens the category's item list.
        p.click(31);
        assertEquals("ranks Items", p.describeView().get(0));

        openRanksList(p);
        p.click(1);
        p.click(40);
        assertEquals("Shop Categories", p.describeView().get(0));

        // a plain item dropped gives its material name; one with custom data an nbt- key
        openRanksList(p);
        p.click(1);
        // Clicking slot 13 with an item on the cursor sets the material from that item.
        p.click(13, ClickType.LEFT, new ItemStack(Material.EMERALD));
        assertTrue(p.describeView().contains("13 EMERALD \"Edit Material\" | Current material: EMERALD |  | Click to change material | ✦ Drag an item here!"));
        ItemStack gem = new ItemStack(Material.DIAMOND);
        ItemMeta meta = gem.getItemMeta();
        meta.setDisplayName("Gem");
        gem.setItemMeta(meta);
        // A display name counts as custom data, so the material becomes an nbt- key, and the saved
        // file gets an nbt entry.
        p.click(13, ClickType.LEFT, gem);
        assertTrue(p.received("Material updated with NBT data!"), p.messages().toString());
        // Dropping a pane on slot 16 sets the background filler from its material.
        p.click(16, ClickType.LEFT, new ItemStack(Material.BLACK_STAINED_GLASS_PANE));

        // a rename moves the data (items too) and the file on save, also when renamed twice before it
        p.click(10);
        say(p, "vip0");
        p.click(10);
        say(p, "vip");
        assertEquals("Edit Category: vip", p.describeView().get(0));
        p.click(36);
        assertTrue(p.received("From: ranks To: vip"), p.messages().toString());
        assertFalse(Files.exists(dataFolder.resolve("categories/ranks.yml")) || Files.exists(dataFolder.resolve("categories/vip0.yml")));
        String vip = read("categories/vip.yml");
        // The renamed file keeps the original key order, with title before display.
        assertTrue(vip.startsWith("vip:\n  title: '&6Ranks'\n  display: DIAMOND\n"), vip);
        assertTrue(vip.contains("  nbt: ") && vip.contains("background_filler: BLACK_STAINED_GLASS_PANE") && vip.contains("- name: VIP"), vip);
        assertFalse(MinePay.getShopConfig().contains("categories.ranks"));
        assertEquals(1, MinePay.getShopConfig().getList("categories.vip.items").size());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void listClicksPagesDeleteItemsAndHelp() throws Exception {
        StandInPlayer p = admin();
        openRanksList(p);
        // Slot 45 goes back to page 1, where c1 comes first and a Next Page arrow sits at 53.
        p.click(45);
        assertTrue(p.describeView().get(2).startsWith("1 STONE \"c1\"") && p.describeView().contains("53 ARROW \"Next Page\" | Click to go to the next page"),
                p.describeView().toString());
        p.click(53);

        // A middle click prints the category help, and a shift-left opens its items.
        p.click(1, ClickType.MIDDLE);
        assertTrue(p.received("Category: ranks") && p.received("Shift Click: Manage items"), p.messages().toString());
        p.click(1, ClickType.SHIFT_LEFT);
        assertEquals("ranks Items", p.describeView().get(0));

        // only the exact text deletes
        openRanksList(p);
        // A right click asks for "confirm delete ranks". The match is case-sensitive, so "RANKS"
        // cancels and the file stays.
        p.click(1, ClickType.RIGHT);
        assertTrue(p.received("Type confirm delete ranks to confirm deletion"));
        say(p, "confirm delete RANKS");
        assertTrue(p.received("Category deletion cancelled."));
        assertTrue(Files.exists(dataFolder.resolve("categories/ranks.yml")));
        openRanksList(p);
        p.click(1, ClickType.RIGHT);
        say(p, "confirm delete ranks");
        assertTrue(p.received("Category ranks deleted!"), p.messages().toString());
        assertFalse(Files.exists(dataFolder.resolve("categories/ranks.yml")));
        assertFalse(MinePay.getShopConfig().contains("categories.ranks"));
        // After the deletion the list reopens, and its help book at 45 reports the 22 remaining
        // categories.
        assertTrue(p.describeView().stream().anyMatch(l -> l.startsWith("45 BOOK \"How to Use\"") && l.endsWith("Total Categories: 22")),
                p.describeView().toString());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
