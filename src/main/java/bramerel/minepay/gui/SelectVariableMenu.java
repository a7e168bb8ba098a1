/*
 * Shows a paged admin menu that lists every key under "variables" in the variables config and
 * marks which of them the item's raw "variables" list already names. The constructor passes the
 * sorted key names to PagedGui as its page data and builds a mutable selected set from the item.
 * toggleVariable flips a name in that set and redraws the menu. variableAt maps a clicked slot
 * back to a name, and typeForSlot picks out the save and cancel buttons. The selection lives only
 * in the set that getSelected returns, so writing it back is left to the caller.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

public final class SelectVariableMenu extends PagedGui {
    private final String category;
    private final int itemIndex;
    private final ItemConfig item;
    private final Set<String> selected;

    private SelectVariableMenu(Player player, String category, int itemIndex, ItemConfig item) {
        // The names are loaded by a static method because they must be ready before the superclass
        // constructor runs; the instance fields are assigned only after that.
        super(player, "Select Item Variables", new HashMap<>(), loadVariableNames(), CloseAction.CLOSE_GUI);
        this.category = category;
        this.itemIndex = itemIndex;
        this.item = item;
        this.selected = loadSelected(item);
    }

    /**
     * A missing section gives an empty list. Any exception is logged, and the menu is then built
     * from whatever names were added before the exception.
     */
    private static List<Object> loadVariableNames() {
        List<Object> names = new ArrayList<>();
        try {
            ConfigurationSection section = MinePay.getVariablesConfig()
                    .getConfigurationSection("variables");
            if (section != null) {
                names.addAll(section.getKeys(false));
            }
        } catch (Exception e) {
            DebugLog.debug("Error loading variables: " + e.getMessage());
        }
        // The cast through List<?> lets the list be sorted as strings, which holds because only
        // config keys are ever added. The fixed alphabetical order is what keeps the indices in
        // variableAt stable across redraws.
        Collections.sort((List<String>) (List<?>) names);
        return names;
    }

    /**
     * Entries that are not strings are skipped, duplicates collapse in the set, and a missing or
     * non-list value gives an empty selection.
     */
    private static Set<String> loadSelected(ItemConfig item) {
        Set<String> result = new HashSet<>();
        try {
            Object val = item.rawData.get("variables");
            if (val instanceof List) {
                for (Object o : (List<?>) val) {
                    if (o instanceof String) {
                        result.add((String) o);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.debug("Error loading selected variables: " + e.getMessage());
        }
        return result;
    }

    @Override
    protected void renderItems() {
        // The superclass draws the page items first, then slots 48 to 50 are overwritten with the
        // info, save and cancel buttons.
        super.renderItems();
        setSlotItem(49, makeItem(
                getWritableBook(),
                ColorUtil.colorize("&b&lVariable Selection"),
                Arrays.asList(
                        "",
                        ColorUtil.colorize("&7Select which variables from"),
                        ColorUtil.colorize("&7Variables.yml this item should use"),
                        "",
                        ColorUtil.colorize("&a&lGreen &7= Selected"),
                        ColorUtil.colorize("&c&lRed &7= Not selected"),
                        "",
                        ColorUtil.colorize("&7Total variables: &f" + items.size()),
                        ColorUtil.colorize("&7Selected: &a" + selected.size()))));
        setSlotItem(48, makeItem(
                Material.EMERALD_BLOCK,
                ColorUtil.colorize("&a&l✓ Save Selection"),
                Arrays.asList(
                        "",
                        ColorUtil.colorize("&7Selected variables: &a" + selected.size()),
                        "",
                        ColorUtil.colorize("&aClick to save changes"))));
        setSlotItem(50, makeItem(
                Material.REDSTONE_BLOCK,
                ColorUtil.colorize("&c&l✗ Cancel"),
                Arrays.asList(
                        "",
                        ColorUtil.colorize("&7Discard changes and return"),
                        "",
                        ColorUtil.colorize("&cClick to cancel"))));
    }

    /**
     * Example: with an empty selection, toggling "size" adds it, so the icon turns green and the
     * counters read 1. The whole menu and the back button are then rebuilt so that every count and
     * icon matches the set.
     */
    public void toggleVariable(String varName) {
        if (selected.contains(varName)) {
            selected.remove(varName);
            player.sendMessage(ColorUtil.colorize("&cRemoved variable: &f" + varName));
        } else {
            selected.add(varName);
            player.sendMessage(ColorUtil.colorize("&aAdded variable: &f" + varName));
        }
        buildContents();
        addBackButton();
    }

    /**
     * Every slot other than 48 and 50, including the variable tiles, is classed as DEFAULT.
     */
    public static int typeForSlot(int slot) {
        if (slot == 48)
            return SlotButton.SAVE;
        if (slot == 50)
            return SlotButton.CANCEL;
        return SlotButton.DEFAULT;
    }

    public Set<String> getSelected() {
        return selected;
    }

    public String getCategory() {
        return category;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public ItemConfig getItem() {
        return item;
    }

    // Maps a clicked inventory slot to the variable shown there on the current page.
    public String variableAt(int rawSlot) {
        // The position in the spaced content-slot list is the position on the current page.
        List<Integer> contentSlots = GuiLayout.spaceSlots(GuiLayout.getContentSlots());
        int localIdx = contentSlots.indexOf(rawSlot);
        if (localIdx == -1) {
            return null;
        }
        // Example: if itemsPerPage were 21, then the fourth content slot (localIdx 3) on page 2
        // maps to data index 2 × 21 + 3 = 45.
        int dataIdx = currentPage * itemsPerPage + localIdx;
        // On a partly filled last page, empty content slots fall past the end of the list and give
        // null.
        if (dataIdx < 0 || dataIdx >= items.size()) {
            return null;
        }
        return (String) items.get(dataIdx);
    }

    public static void open(Player player, String category, int itemIndex, ItemConfig item) {
        // Unlike EditVariableMenu, this denial message is fixed text and does not come from the
        // locale file.
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize("&cYou don't have permission to do this!"));
            return;
        }
        new SelectVariableMenu(player, category, itemIndex, item).open();
    }

    @Override
    protected ItemStack createItem(Object data) {
        String varName = (String) data;
        boolean isSelected = selected.contains(varName);
        // The display name falls back to the raw key when the config has no section or no
        // display_name, and only the first description line is shown.
        ConfigurationSection varSection = MinePay.getVariablesConfig().getConfigurationSection("variables." + varName);
        String displayName = varSection != null ? varSection.getString("display_name", varName) : varName;
        String description = "";
        if (varSection != null && varSection.contains("description")) {
            List<String> desc = varSection.getStringList("description");
            if (!desc.isEmpty()) {
                description = desc.get(0);
            }
        }
        // Green means the name is in the selected set and red means it is not, as the info button
        // explains.
        Material icon = (isSelected ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK);
        String title = ColorUtil.colorize((isSelected ? "&a&l✓ " : "&c&l✗ ") + displayName);
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtil.colorize("&7Variable: &f" + varName));
        if (!description.isEmpty()) {
            lore.add("");
            lore.add(ColorUtil.colorize(description));
        }
        lore.add("");
        lore.add(ColorUtil.colorize("&7Status: " + (isSelected ? "&aSelected" : "&cNot selected")));
        lore.add("");

        if (varSection != null) {
            // The options count line appears only when the variable's config has an "options"
            // section.
            ConfigurationSection opts = varSection.getConfigurationSection("options");
            if (opts != null) {
                lore.add(ColorUtil.colorize("&7Options: &f" + opts.getKeys(false).size()));
                lore.add("");
            }
        }
        lore.add(ColorUtil.colorize(isSelected ? "&c➤ Click to deselect" : "&a➤ Click to select"));
        return makeItem(icon, title, lore);
    }
}
