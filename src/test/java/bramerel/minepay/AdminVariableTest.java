/*
 * Tests the global variable manager and its editor, both reached from the admin panel, by reading
 * Variables.yml from disk after each save. admin() joins the player into the shared op field and
 * clicks a panel button. The helpers answer, lore and title all use op, so each test calls admin
 * first. lore and title strip colour codes before comparison.
 */
package bramerel.minepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Global variables: the variable list and the variable editor, reached from /merchant admin. */
class AdminVariableTest extends PluginTestBase {
    /**
     * duration has a full gui section and two options in list form, while mob has only a name, a
     * display name and required false.
     */
    private static final String VARIABLES = "variables:\n"
            + "  duration:\n    name: duration\n    display_name: '&eRank Duration'\n    required: true\n"
            + "    description:\n    - Pick how long\n"
            + "    gui:\n      title: '&6Choose Duration'\n      size: 27\n      fill_empty: true\n      fill_material: GRAY_STAINED_GLASS_PANE\n"
            + "    options:\n    - {value: '30', display_name: '&a30 days', material: CLOCK, slot: 11, price: 5.0}\n"
            + "    - {value: '90', display_name: '&a90 days', material: CLOCK, slot: 15, price: 12.0}\n"
            + "  mob:\n    name: mob\n    display_name: '&cMob'\n    required: false\n";

    private StandInPlayer op;

    @Override
    protected void prepare() throws IOException {
        write("Variables.yml", VARIABLES);
    }

    private void answer(String text) {
        op.chat(text);
        // Two ticks are given for each chat answer before the view is checked.
        server.tick(2);
    }

    private String lore(int slot) {
        // Joins the lore lines with '|' and strips colours, so contains checks can span the whole
        // lore.
        return ChatColor.stripColor(String.join("|", op.item(slot).getItemMeta().getLore()));
    }

    private String title() {
        return ChatColor.stripColor(op.title());
    }

    private YamlConfiguration variables() {
        // Loaded fresh on each call, so only what was saved to disk counts.
        return YamlConfiguration.loadConfiguration(dataFolder.resolve("Variables.yml").toFile());
    }

    /** Opens the admin panel and clicks one of its buttons. */
    private void admin(int slot) {
        op = server.join("Admin", true);
        op.command("/merchant admin");
        op.click(slot);
        server.tick(2);
    }

    @Test
    void listShowsEachVariableWithItsOptionsAndCreatesANewOne() throws Exception {
        // In the manager, slot 1 is duration and slot 3 is mob, and 49 holds the emerald create
        // button.
        admin(13); // variables management
        assertTrue(title().contains("Global Variables Manager"), title());
        assertTrue(lore(1).contains("Variable ID: duration") && lore(1).contains("Options: 2"), lore(1));
        assertTrue(lore(3).contains("Variable ID: mob"), lore(3));
        assertEquals(Material.EMERALD, op.item(49).getType(), "create button, not the page indicator");

        // A right click only answers "coming soon", and mob stays in the file.
        op.click(3, ClickType.RIGHT);
        server.tick(2);
        assertTrue(op.received("Variable deletion coming soon!"));
        assertTrue(variables().contains("variables.mob"));

        op.click(49);
        assertTrue(op.received("Enter Variable Name"));
        // Saving a new variable stores defaults: name "value", the typed id as display name,
        // required true, gui size 27 with title '&6Choose Option', and an empty options list.
        answer("rank");
        assertTrue(title().contains("Edit Variable: rank"), title());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, op.item(49).getType(), "no delete for a new variable");
        op.click(48);
        server.tick(2);
        assertTrue(op.received("Variable saved successfully!"));
        assertTrue(title().contains("Global Variables Manager"), title());
        YamlConfiguration file = variables();
        assertEquals("value", file.getString("variables.rank.name"));
        assertEquals("rank", file.getString("variables.rank.display_name"));
        assertTrue(file.getBoolean("variables.rank.required"));
        assertEquals(27, file.getInt("variables.rank.gui.size"));
        assertEquals("&6Choose Option", file.getString("variables.rank.gui.title"));
        assertTrue(file.getList("variables.rank.options").isEmpty());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void newVariableAndEditVariableButtonsOfTheAdminPanel() {
        // Panel slot 22 asks for a name. Cancel at 50 discards the new variable, so it never
        // reaches the file.
        admin(22); // new variable
        assertTrue(op.received("Creating new variable..."));
        answer("species");
        assertTrue(title().contains("Edit Variable: species"), title());
        op.click(50); // cancel
        server.tick(2);
        assertTrue(op.received("Changes discarded"));
        assertTrue(title().contains("Global Variables Manager"), title());
        assertFalse(variables().contains("variables.species"));

        op.command("/merchant admin");
        // Panel slot 31 opens the manager, and the editor's slot 24 lore shows duration's two
        // options.
        op.click(31); // edit variable
        assertTrue(title().contains("Global Variables Manager"), title());
        op.click(1);
        assertTrue(title().contains("Edit Variable: duration"), title());
        assertTrue(lore(24).contains("Options: 2"), lore(24));
    }

    @Test
    void editorChangesEveryFieldOfAnExistingVariableAndSavesThem() {
        admin(13);
        op.click(1);
        // Slots 19 and 20 set the name and display name, and 21 flips required to optional. Slot
        // 22 splits the description on '|' and trims each part.
        op.click(19);
        answer("length");
        op.click(20);
        answer("&dLength");
        op.click(21);
        op.click(22);
        answer("One | Two");
        op.click(28);
        answer("&bNew Title");
        op.click(29);
        // The size must be one of the listed multiples of 9. Both 20 and "abc" are refused before
        // 36 is accepted.
        answer("20");
        assertTrue(op.received("Invalid size! Must be 9, 18, 27, 36, 45, or 54"));
        op.click(29);
        answer("abc");
        assertTrue(op.received("Invalid number!"));
        op.click(29);
        answer("36");
        // Slot 30 turns fill_empty off, and 31 stores the typed material in upper case.
        op.click(30);
        op.click(31);
        answer("black_stained_glass_pane");
        op.click(24);
        assertTrue(op.received("Options management coming soon!"));
        op.click(25);
        assertTrue(op.received("Option creation coming soon!"));
        assertTrue(lore(29).contains("36 slots") && lore(21).contains("Optional"), lore(29) + lore(21));

        op.click(48);
        server.tick(2);
        assertTrue(title().contains("Global Variables Manager"), title());
        YamlConfiguration file = variables();
        // The entry stays under the key duration even though its name field becomes "length", and
        // its two options are kept.
        assertEquals("length", file.getString("variables.duration.name"));
        assertEquals("&dLength", file.getString("variables.duration.display_name"));
        assertFalse(file.getBoolean("variables.duration.required"));
        assertEquals(java.util.List.of("One", "Two"), file.getStringList("variables.duration.description"));
        assertEquals("&bNew Title", file.getString("variables.duration.gui.title"));
        assertEquals(36, file.getInt("variables.duration.gui.size"));
        assertFalse(file.getBoolean("variables.duration.gui.fill_empty"));
        assertEquals("BLACK_STAINED_GLASS_PANE", file.getString("variables.duration.gui.fill_material"));
        assertEquals(2, file.getList("variables.duration.options").size());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    @Test
    void deleteNeedsConfirm() {
        admin(13);
        // Mob's editor asks for confirmation before deleting. Any other answer cancels and leaves
        // the editor open.
        op.click(3);
        op.click(49);
        assertTrue(op.received("Type confirm to delete"));
        answer("nope");
        assertTrue(op.received("Deletion cancelled"));
        assertTrue(title().contains("Edit Variable: mob"), title());
        assertTrue(variables().contains("variables.mob"));

        op.click(49);
        // "CONFIRM" in capitals is accepted, so this check ignores case. Only mob is removed, and
        // the manager reopens.
        answer("CONFIRM");
        assertTrue(op.received("Variable deleted successfully!"));
        assertNull(variables().get("variables.mob"));
        assertTrue(variables().contains("variables.duration"));
        assertTrue(title().contains("Global Variables Manager"), title());
    }
}
