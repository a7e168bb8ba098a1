/*
 * Builds a 54-slot admin screen that lists an item's variables, read from the item's raw data, as
 * paper icons inside a gray pane border, with header, add, save and back buttons. openEditor
 * checks permission and calls BaseMenu.open, which runs buildContents. getSlotAction and
 * slotToVariableIndex map a clicked slot back to a button or list position, and setVariables swaps
 * the list and redraws. The grid shows at most 21 variables; later entries stay in the list
 * without an icon.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class VariableEditorMenu extends BaseMenu{
    private final String category;
    private final int itemIndex;
    private final ItemConfig item;
    /**
     * Not final, because setVariables replaces it; getVariables returns this same list, so a
     * caller's edits show on the next redraw.
     */
    private List<Map<String, Object>> variables;

    private VariableEditorMenu(Player player, String category, int itemIndex, ItemConfig item) {
        // The true flag makes BaseMenu.open put its own back button in slot 0 after buildContents,
        // covering the gray pane there.
        super(player, "Manage Item Variables", new HashMap<>(), 54, true, CloseAction.CLOSE_GUI);
        this.category = category;
        this.itemIndex = itemIndex;
        this.item = item;
        this.variables = loadVariables();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadVariables() {
        List<Map<String, Object>> vars = new ArrayList<>();

        try {
            Object varsObj = item.rawData.get("variables");

            // Anything other than a List under the variables key leaves the result empty.
            if (varsObj instanceof List) {
                List<Object> varList = (List<Object>) varsObj;
                for (Object v : varList) {
                    // List entries that are neither maps nor strings are skipped.
                    if (v instanceof Map) {
                        // Map entries are added by reference, so edits to them change the maps
                        // inside the item's raw data.
                        vars.add((Map<String, Object>) v);
                    } else if (v instanceof String) {
                        // This is a reference to Variables.yml
                        Map<String, Object> refVar = new HashMap<>();
                        // A plain string entry becomes a synthetic map; for example "color" gives
                        // {ref=color, name=color, type=reference}, which buildContents draws
                        // without the edit hint.
                        refVar.put("ref", (String) v);
                        refVar.put("name", (String) v);
                        refVar.put("type", "reference");
                        vars.add(refVar);
                    }
                }
            }
        } catch (Exception e) {
            // Variables field not in expected format
            DebugLog.debug("Variables field is not in expected format: " + e.getMessage());
        }

        return vars;
    }

    @Override
    protected final void buildContents() {
        // Fill borders with gray glass panes
        ItemStack grayGlassPane = getGrayGlassPane();
        ItemMeta paneMeta = grayGlassPane.getItemMeta();
        if (paneMeta != null) {
            // A single-space name replaces the default item name on every border pane.
            paneMeta.setDisplayName(" ");
            grayGlassPane.setItemMeta(paneMeta);
        }

        // Top and bottom borders
        for (int i = 0; i < 9; i++) {
            setSlotItem(i, grayGlassPane);
            // Row 0 is slots 0-8, and row 5 is slots 45-53.
            setSlotItem(45 + i, grayGlassPane);
        }

        // Left and right borders
        for (int i = 9; i < 45; i += 9) {
            // Fills slots 9r and 9r+8 for rows 1 to 4, from 9 and 17 down to 36 and 44.
            setSlotItem(i, grayGlassPane);
            setSlotItem(i + 8, grayGlassPane);
        }

        // Clear the header and button slots
        setSlotItem(4, null);
        // Slots 4, 45, 49 and 53 lose their border pane; each gets its button later in this
        // method.
        setSlotItem(45, null);
        setSlotItem(49, null);
        setSlotItem(53, null);

        // Header item
        ItemStack header = makeItem(getWritableBook(),
            ColorUtil.colorize("&b&lVariable Management"),
            Arrays.asList(
                ColorUtil.colorize("&7Total variables: &f" + variables.size()),
                "",
                ColorUtil.colorize("&7Variables allow users to customize"),
                ColorUtil.colorize("&7item properties at purchase time"),
                "",
                ColorUtil.colorize("&eLeft-click a variable to edit"),
                ColorUtil.colorize("&cRight-click a variable to delete")
            ));
        setSlotItem(4, header);

        // Add variable slots (center area)
        int maxSlots = 3 * 7; // 3 rows, 7 columns per row

        for (int i = 0; i < variables.size() && i < maxSlots; i++) {
            // Index i maps to rows 2-4 and columns 1-7: i=0 gives slot 19, i=6 gives 25, i=7 gives
            // 28 and i=20 gives 43. Row 1 (slots 10-16) stays empty.
            int row = 2 + (i / 7);
            int col = 1 + (i % 7);
            int currentSlot = row * 9 + col;

            Map<String, Object> variable = variables.get(i);
            // A map without a name shows "null" in the label; a non-String name fails the cast.
            String varName = (String) variable.get("name");
            boolean isReference = "reference".equals(variable.get("type"));

            String description = (String) variable.getOrDefault("description",
                isReference ? "Reference to Variables.yml" : "No description");
            // Entries made from plain strings always have the type "reference"; maps without a
            // type show "input".
            String type = (String) variable.getOrDefault("type", "input");
            // Options are listed only for non-reference variables, and only each option's name
            // entry is shown.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> options = (List<Map<String, Object>>) variable.get("options");

            String displayName = ColorUtil.colorize(isReference ? "&b&l" + varName + " &7(Reference)" : "&e&l" + varName);

            List<String> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("&7Type: &f" + type));
            lore.add(ColorUtil.colorize("&7Description: &f" + description));

            if (isReference) {
                lore.add("");
                lore.add(ColorUtil.colorize("&7This variable references Variables.yml"));
                lore.add(ColorUtil.colorize("&7Edit Variables.yml to modify options"));
            } else {

                if (options != null && !options.isEmpty()) {
                    lore.add("");
                    lore.add(ColorUtil.colorize("&7Options:"));
                    for (Map<String, Object> option : options) {
                        String optName = (String) option.get("name");
                        lore.add(ColorUtil.colorize("&8 • &f" + optName));
                    }
                }
            }

            lore.add("");
            if (!isReference) {
                lore.add(ColorUtil.colorize("&eLeft-click to edit"));
            }
            lore.add(ColorUtil.colorize("&cRight-click to delete"));

            // makeItem colorizes again and passes each lore line through PlaceholderParser for the
            // viewing player.
            ItemStack varItem = makeItem(Material.PAPER, displayName, lore);
            setSlotItem(currentSlot, varItem);
        }

        // Add new variable button
        ItemStack addButton = makeItem(getLimeDye(),
            ColorUtil.colorize("&a&l+ Add Variable"),
            Arrays.asList(
                ColorUtil.colorize("&7Add a new variable to this item"),
                "",
                ColorUtil.colorize("&aClick to add variable")
            ));
        setSlotItem(45, addButton);

        // Save button
        ItemStack saveButton = makeItem(Material.EMERALD_BLOCK,
            ColorUtil.colorize("&a&l✓ Save & Return"),
            Arrays.asList(
                ColorUtil.colorize("&7Save variables and return to item editor"),
                "",
                ColorUtil.colorize("&aClick to save")
            ));
        setSlotItem(49, saveButton);

        // Back button
        ItemStack backButton = makeItem(Material.BARRIER,
            ColorUtil.colorize("&c&l← Back"),
            Arrays.asList(
                ColorUtil.colorize("&7Return without saving"),
                "",
                ColorUtil.colorize("&cClick to go back")
            ));
        setSlotItem(53, backButton);
    }

    public final int getSlotAction(int slot) {
        // Fixed button slots are checked before the grid test.
        if (slot == 4) return SlotType.SLOT_HEADER;
        if (slot == 45) return SlotType.SLOT_ADD;
        if (slot == 49) return SlotType.SLOT_SAVE;
        if (slot == 53) return SlotType.SLOT_BACK;

        int row = slot / 9;
        int col = slot % 9;

        // Check if it's a variable slot
        if (row >= 2 && row <= 4 && col >= 1 && col <= 7) {
            // Reverses the layout in buildContents: slot 28 gives row 3, column 1 and index 7.
            int varIndex = (row - 2) * 7 + (col - 1);
            if (varIndex < variables.size()) {
                return SlotType.SLOT_VARIABLE;
            }
        }

        // Border slots, empty grid cells past the list's end and out-of-range slots such as
        // negative ones all fall here.
        return SlotType.SLOT_DEFAULT;
    }

    /**
     * Uses the same grid math, but with no button check and no size check, so the index can exceed
     * the list; -1 means outside the grid, and callers must bounds-check before get.
     */
    public static int slotToVariableIndex(int slot) {
        int row = slot / 9;
        int col = slot % 9;

        if (row >= 2 && row <= 4 && col >= 1 && col <= 7) {
            return (row - 2) * 7 + (col - 1);
        }

        return -1;
    }

    public final List<Map<String, Object>> getVariables() {
        return variables;
    }

    public final void setVariables(List<Map<String, Object>> variables) {

        // Stored as given, not copied.
        this.variables = variables;

        // Cleared first, because buildContents redraws only current entries.
        inventory.clear();
        buildContents();
    }

    public final String getCategory() {
        return category;
    }

    public final int getItemIndex() {
        return itemIndex;
    }

    public final ItemConfig getItem() {
        return item;
    }

    /**
     * Static method to open the variable editor for an item.
     */
    public static void openEditor(Player player, String category, int itemIndex, ItemConfig item) {
        // Players without realmmerchant.admin get the localized admin_no_permission message and no
        // menu.
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        // open builds the contents, adds the base back button at slot 0 and records this menu as
        // the player's open menu.
        new VariableEditorMenu(player, category, itemIndex, item).open();
    }
}
