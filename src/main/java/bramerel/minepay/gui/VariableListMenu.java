package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

/**
 * Shows all global variables from Variables.yml in a paginated GUI.
 * Click an entry to edit it.
 */
public final class VariableListMenu extends PagedGui {

    private VariableListMenu(Player player) {
        super(player,
            "&6&lGlobal Variables Manager",
            new HashMap<>(),
            getVariableList(),
            CloseAction.CLOSE_GUI);
    }

    private static List<String> getVariableList() {
        List<String> variables = new ArrayList<>();
        ConfigurationSection vars = MinePay.getVariablesConfig().getConfigurationSection("variables");
        if (vars != null) {
            variables.addAll(vars.getKeys(false));
        }
        return variables;
    }

    @Override
    protected void addNavigationButtons() {
        // The create button is set after the navigation buttons, so it replaces the page indicator
        // in slot 49. This must stay in step with isCreateSlot.
        super.addNavigationButtons();

        // Add "Create New Variable" button in center of bottom row
        setSlotItem(49, makeItem(Material.EMERALD,
            ColorUtil.colorize("&a&l+ Create New Variable"),
            Arrays.asList(
                "",
                ColorUtil.colorize("&7Click to create a new"),
                ColorUtil.colorize("&7global variable in Variables.yml"),
                "",
                ColorUtil.colorize("&a➤ Click to create")
            ), true));
    }

    @Override
    protected ItemStack createItem(Object modelObj) {
        String variableName = (String) modelObj;
        ConfigurationSection varSection = MinePay.getVariablesConfig().getConfigurationSection("variables." + variableName);
        // A name whose key holds a value rather than a section is shown as a barrier instead of
        // failing.
        if (varSection == null) {
            return makeItem(Material.BARRIER,
                ColorUtil.colorize("&cInvalid Variable"),
                null);
        }

        String displayName = ColorUtil.colorize("&6&l" + varSection.getString("display_name", variableName));

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(ColorUtil.colorize("&7Variable ID: &f" + variableName));

        // Description if available
        if (varSection.contains("description")) {
            List<String> desc = varSection.getStringList("description");
            if (!desc.isEmpty()) {
                lore.add("");
                lore.add(ColorUtil.colorize("&7Description:"));
                for (String line : desc) {
                    lore.add(ColorUtil.colorize("  " + line));
                }
            }
        }

        // Options count
        List<?> options = varSection.getList("options");
        if (options != null) {
            int optionCount = options.size();
            lore.add("");
            lore.add(ColorUtil.colorize("&7Options: &e" + optionCount));
        }

        // Required status
        boolean required = varSection.getBoolean("required", false);
        if (required) {
            lore.add(ColorUtil.colorize("&7Required: &aYes"));
        }

        lore.add("");
        lore.add(ColorUtil.colorize("&e➤ &fLeft-click to edit"));
        lore.add(ColorUtil.colorize("&c➤ &fRight-click to delete"));

        // Use writable book icon for variables with options
        Material icon = options != null && !options.isEmpty()
            ? getWritableBook()
            : Material.PAPER;

        return makeItem(icon, displayName, lore, true);
    }

    /**
     * Get the variable at a specific inventory slot.
     */
    public String getVariableAt(int slot) {
        // This must use the same spaced slot layout as the paged rendering, or clicks would map to
        // the wrong variable.
        List<Integer> contentSlots = GuiLayout.spaceSlots(GuiLayout.getContentSlots());
        int slotIndex = contentSlots.indexOf(Integer.valueOf(slot));
        if (slotIndex == -1) return null;

        // Each earlier page holds itemsPerPage items. For example, with 21 per page, slot index 3
        // on page 2 gives item 45.
        int itemIndex = currentPage * itemsPerPage + slotIndex;
        if (itemIndex >= 0 && itemIndex < items.size()) {
            return (String) items.get(itemIndex);
        }
        return null;
    }

    /**
     * Check if slot is the create button.
     */
    public static boolean isCreateSlot(int slot) {
        return slot == 49;
    }

    /**
     * Open the variable list menu for a player.
     */
    public static void open(Player player) {
        new VariableListMenu(player).open();
    }
}
