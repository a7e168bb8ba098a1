/*
 * Builds a 54-slot admin inventory for editing one shop item and maps clicks on it back to editor
 * actions. An editor is made either by parsing a raw config map, with a default for each missing
 * key, or by wrapping an existing ItemConfig. buildContents then draws a glass border, a preview
 * of the item in slot 13, property buttons in the middle rows and action buttons in the bottom
 * row. slotToAction turns a clicked slot into an EditorAction, so its slot numbers must match the
 * ones buildContents uses. setItem swaps the edited item and redraws the menu, open checks the
 * admin permission before building anything, and onClose reopens the admin menu for the same
 * category.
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

/**
 * Admin GUI for editing a single shop item.
 */
public final class ItemEditorMenu extends BaseMenu {

    /**
     * Category name, used both as the title placeholder and by onClose to reopen the right admin
     * category.
     */
    private final String category;
    /**
     * Kept only for callers through isNew(); nothing in this class branches on it.
     */
    private final boolean isNew;
    /**
     * Position of the item within its category, exposed through getItemIndex() and not used for
     * layout here.
     */
    private final int itemIndex;
    /**
     * Not final because setItem replaces it; every button's text is read from this field when
     * buildContents runs.
     */
    private ItemConfig item;

    /**
     * The map is raw and its values are cast directly, so each key must hold the expected type or
     * the cast throws: String for name, material, nbt and permission, Number for numeric fields,
     * Boolean for enchanted, and lists for description and commands.
     */
    private ItemEditorMenu(Player player, String category, Map itemData, boolean isNew, int itemIndex) {
        super(player, "admin_item_editor_title", wrapCategory(category), 54, true, CloseAction.CLOSE_GUI);
        this.category = category;
        this.isNew = isNew;
        this.itemIndex = itemIndex;

        // Create ItemConfig from map
        Map<String, Object> data = itemData;
        ItemConfig item = new ItemConfig((String) data.getOrDefault("name", "New Item"));
        // Shallow copy, so putting or removing keys in rawData does not change the caller's map,
        // but nested lists and maps are still shared; buildVariablesButton later reads "variables"
        // from this copy.
        item.rawData = new HashMap<>(data);
        // Material defaults to PAPER; a non-empty 'nbt' value overrides it with an 'nbt-' prefixed id
        item.material = (String) data.getOrDefault("material", "PAPER");
        // For example, material "STONE" with nbt "x" becomes "nbt-x", while a null or empty nbt
        // keeps "STONE".
        if (data.containsKey("nbt")) {
            String nbt = (String) data.get("nbt");
            if (nbt != null && !nbt.isEmpty()) {
                item.material = "nbt-" + nbt;
            }
        }
        // Going through Number accepts both whole and decimal values from the config, so a price
        // of 5 becomes 5.0 and an amount of 2.0 becomes 2.
        item.price = ((Number) data.getOrDefault("price", 1.0)).doubleValue();
        item.amount = ((Number) data.getOrDefault("amount", 1)).intValue();
        // When the key is absent, the list already on ItemConfig is left unchanged; when present,
        // a new list is made so edits do not write into the source map.
        List<String> desc = (List<String>) data.get("description");
        if (desc != null) {
            item.description = new ArrayList<>(desc);
        }
        List<String> cmds = (List<String>) data.get("commands");
        if (cmds != null) {
            item.commands = new ArrayList<>(cmds);
        }
        item.permission = (String) data.getOrDefault("permission", "");
        item.cooldown = ((Number) data.getOrDefault("cooldown", 0)).intValue();
        // True whenever the key exists, even if its value is null; in that case submenu is set to
        // null below.
        item.hasSubmenu = data.containsKey("submenu");
        item.enchanted = (Boolean) data.getOrDefault("enchanted", false);
        // A slot of -1 stands for automatic placement; buildContents shows it as "Auto".
        item.slot = ((Number) data.getOrDefault("slot", -1)).intValue();
        item.page = ((Number) data.getOrDefault("page", 1)).intValue();

        // The submenu map is stored without copying, so it is shared with rawData and the caller's
        // data.
        if (item.hasSubmenu) {
            item.submenu = (Map<String, Object>) data.get("submenu");
        }
        this.item = item;
    }

    /**
     * Takes the given ItemConfig as is, with no copy, so changes made through this editor are seen
     * by whoever passed it in.
     */
    private ItemEditorMenu(Player player, String category, ItemConfig item, boolean isNew, int itemIndex) {
        super(player, "admin_item_editor_title", wrapCategory(category), 54, true, CloseAction.CLOSE_GUI);
        this.category = category;
        this.isNew = isNew;
        this.itemIndex = itemIndex;
        this.item = item;
    }

    /**
     * Wraps the category under the key "category", the placeholder map that the base class
     * receives alongside the title key.
     */
    private static Map<String, String> wrapCategory(String category) {
        Map<String, String> map = new HashMap<>();
        map.put("category", category);
        return map;
    }

    @Override
    protected void buildContents() {
        // Fill border
        ItemStack filler = getGrayGlassPane();
        // The name is set to a single space so the border panes show no item name; if the stack
        // has no meta, the pane keeps its default name.
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        // Top and bottom rows
        for (int i = 0; i < 9; i++) {
            setSlotItem(i, filler);
            setSlotItem(i + 45, filler);
        }
        // Side columns
        for (int row = 9; row < 45; row += 9) {
            setSlotItem(row, filler);
            setSlotItem(row + 8, filler);
        }

        // Clear action button slots
        setSlotItem(45, null);
        setSlotItem(46, null);
        setSlotItem(47, null);
        setSlotItem(49, null);
        setSlotItem(52, null);
        setSlotItem(53, null);

        // === Item Preview ===
        ItemStack preview = createItem(
                item.material,
                ColorUtil.colorize("&e&l" + item.name),
                buildPreviewLore(),
                item.enchanted
        );
        // Slot 13 has no case in slotToAction, so clicking the preview resolves to NONE.
        setSlotItem(13, preview);

        // === Basic Properties ===
        // Edit Name
        setSlotItem(19, makeItem(Material.NAME_TAG,
                ColorUtil.colorize("&e&lEdit Name"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current name: &f" + item.name),
                        "",
                        ColorUtil.colorize("&eClick to change name")
                )));

        // Edit Material
        ItemStack materialItem = createItem(
                item.material,
                ColorUtil.colorize("&6&lEdit Material"),
                new ArrayList<>(Arrays.asList(
                        ColorUtil.colorize("&7Current material: &f" + item.material),
                        "",
                        ColorUtil.colorize("&6Click to change material"),
                        ColorUtil.colorize("&e✦ Drag an item here!")
                )),
                true
        );
        // The last argument is true here regardless of item.enchanted, so the material button
        // always glows.
        setSlotItem(20, materialItem);

        // Edit Price
        setSlotItem(21, makeItem(Material.EMERALD,
                ColorUtil.colorize("&a&lEdit Price"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current price: &a" + CurrencyFormatter.formatAmount(item.price)),
                        "",
                        ColorUtil.colorize("&aClick to change price")
                )));

        // Edit Amount
        setSlotItem(22, makeItem(Material.PAPER,
                ColorUtil.colorize("&b&lEdit Amount"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current amount: &f" + item.amount),
                        ColorUtil.colorize("&7How many items player receives"),
                        "",
                        ColorUtil.colorize("&bClick to change amount")
                )));

        // Edit Description
        List<String> descLore = new ArrayList<>();
        // Each description line is shown after a marker; with an empty description only the
        // header, a blank line and the click hint remain.
        descLore.add(ColorUtil.colorize("&7Current description:"));
        for (String line : item.description) {
            descLore.add(ColorUtil.colorize("&8▸ " + line));
        }
        descLore.add("");
        descLore.add(ColorUtil.colorize("&dClick to edit description"));
        setSlotItem(23, makeItem(Material.BOOK,
                ColorUtil.colorize("&d&lEdit Description"),
                descLore));

        // Variables Selection
        setSlotItem(24, buildVariablesButton());

        // === Advanced Properties ===
        // Edit Commands
        setSlotItem(28, makeItem(getCommandBlock(),
                ColorUtil.colorize("&c&lEdit Commands"),
                Arrays.asList(
                        ColorUtil.colorize("&7Commands executed on purchase:"),
                        ColorUtil.colorize("&f" + item.commands.size() + " commands configured"),
                        "",
                        ColorUtil.colorize("&cClick to edit commands")
                )));

        // Edit Requirements
        setSlotItem(29, makeItem(Material.BARRIER,
                ColorUtil.colorize("&9&lEdit Requirements"),
                Arrays.asList(
                        ColorUtil.colorize("&7Purchase requirements"),
                        ColorUtil.colorize("&7(permissions, money, etc.)"),
                        "",
                        ColorUtil.colorize("&9Click to edit requirements")
                )));

        // Edit Submenu
        setSlotItem(30, makeItem(getChestMinecart(),
                ColorUtil.colorize("&5&lEdit Submenu"),
                Arrays.asList(
                        ColorUtil.colorize("&7Quantity selection options"),
                        ColorUtil.colorize("&7Submenu: " + (item.hasSubmenu ? "&aEnabled" : "&cDisabled")),
                        "",
                        ColorUtil.colorize("&5Click to edit submenu")
                )));

        // Edit Cooldown
        setSlotItem(31, makeItem(getClock(),
                ColorUtil.colorize("&6&lEdit Cooldown"),
                Arrays.asList(
                        ColorUtil.colorize("&7Purchase cooldown time"),
                        ColorUtil.colorize("&7Cooldown: &f" + item.cooldown + " seconds"),
                        "",
                        ColorUtil.colorize("&6Click to edit cooldown")
                )));

        // Edit Permission
        setSlotItem(32, makeItem(Material.ANVIL,
                ColorUtil.colorize("&f&lEdit Permission"),
                Arrays.asList(
                        ColorUtil.colorize("&7Required permission to purchase"),
                        ColorUtil.colorize("&7Permission: &f" + (item.permission.isEmpty() ? "None" : item.permission)),
                        "",
                        ColorUtil.colorize("&fClick to edit permission")
                )));

        // Toggle Enchanted
        setSlotItem(33, makeItem(getEnchantingTable(),
                ColorUtil.colorize("&d&lToggle Enchanted"),
                Arrays.asList(
                        ColorUtil.colorize("&7Add enchanted glow effect"),
                        ColorUtil.colorize("&7Status: " + (item.enchanted ? "&aEnabled" : "&cDisabled")),
                        "",
                        ColorUtil.colorize("&dClick to toggle enchanted glow")
                ),
                item.enchanted));

        // === Position & Management ===
        // Edit Slot Position
        setSlotItem(37, makeItem(Material.ITEM_FRAME,
                ColorUtil.colorize("&f&lEdit Slot"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current slot: &f" + (item.slot == -1 ? "Auto" : String.valueOf(item.slot))),
                        ColorUtil.colorize("&7Set the position in the shop GUI"),
                        "",
                        ColorUtil.colorize("&fClick to change slot position")
                )));

        // Edit Page Number
        setSlotItem(38, makeItem(Material.PAPER,
                ColorUtil.colorize("&b&lEdit Page"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current page: &f" + item.page),
                        ColorUtil.colorize("&7Set which page this item appears on"),
                        ColorUtil.colorize("&7Used when shop spacing is disabled"),
                        "",
                        ColorUtil.colorize("&bClick to change page number")
                )));

        // Save Button
        setSlotItem(45, makeItem(Material.EMERALD_BLOCK,
                ColorUtil.colorize("&a&l✓ Save Item"),
                Arrays.asList(
                        ColorUtil.colorize("&7Save changes to item:"),
                        ColorUtil.colorize("&e" + item.name),
                        "",
                        ColorUtil.colorize("&aClick to save changes")
                )));

        // Cancel Button
        setSlotItem(46, makeItem(Material.REDSTONE_BLOCK,
                ColorUtil.colorize("&c&l✗ Cancel"),
                Arrays.asList(
                        ColorUtil.colorize("&7Discard changes and return"),
                        "",
                        ColorUtil.colorize("&cClick to cancel")
                )));

        // Reset Button
        ItemStack resetBtn = getOrangeWool();
        // Built by hand rather than through makeItem; if the wool stack has no meta it is placed
        // with no custom name or lore.
        ItemMeta resetMeta = resetBtn.getItemMeta();
        if (resetMeta != null) {
            resetMeta.setDisplayName(ColorUtil.colorize("&6&l↻ Reset"));
            resetMeta.setLore(Arrays.asList(
                    ColorUtil.colorize("&7Reset to original values"),
                    "",
                    ColorUtil.colorize("&6Click to reset")
            ));
            resetBtn.setItemMeta(resetMeta);
        }
        setSlotItem(47, resetBtn);

        // Test Item Button
        setSlotItem(49, makeItem(getEnderEye(),
                ColorUtil.colorize("&9&l🧪 Test Item"),
                Arrays.asList(
                        ColorUtil.colorize("&7Test purchase this item"),
                        ColorUtil.colorize("&7(simulated purchase)"),
                        "",
                        ColorUtil.colorize("&9Click to test")
                )));

        // Duplicate Button
        setSlotItem(52, makeItem(getStructureVoid(),
                ColorUtil.colorize("&b&l📋 Duplicate"),
                Arrays.asList(
                        ColorUtil.colorize("&7Create a copy of this item"),
                        "",
                        ColorUtil.colorize("&bClick to duplicate")
                )));

        // Delete Button
        setSlotItem(53, makeItem(Material.TNT,
                ColorUtil.colorize("&4&l🗑 Delete"),
                Arrays.asList(
                        ColorUtil.colorize("&7Permanently delete this item"),
                        "&c&lWARNING: This cannot be undone!",
                        "",
                        ColorUtil.colorize("&4Click to delete")
                )));
    }

    /**
     * Lore order is the price, a blank line, each description line colorized as given, a blank
     * line and a footer; an empty description leaves two blank lines next to each other.
     */
    private List<String> buildPreviewLore() {
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtil.colorize("&7Price: &a" + CurrencyFormatter.formatAmount(item.price)));
        lore.add("");
        for (String line : item.description) {
            lore.add(ColorUtil.colorize(line));
        }
        lore.add("");
        lore.add(ColorUtil.colorize("&7This is how the item will appear"));
        return lore;
    }

    /**
     * Reads "variables" from rawData, not from typed ItemConfig fields, so only variables stored
     * in the raw map are counted.
     */
    private ItemStack buildVariablesButton() {
        // Get current variables from item config
        List<String> currentVars = new ArrayList<>();
        // count goes up every time a name is added, so it always equals currentVars.size(); for
        // ["a", {name: b}, {x: 1}] it ends at 2 because the map without "name" is skipped.
        int count = 0;
        
        // A map whose "name" value is not a String makes the cast throw; the names collected up to
        // that point are still shown.
        try {
            Object varsObj = item.rawData.get("variables");
            // Any other type under "variables", or a missing key, leaves count at 0, which selects
            // the "No variables selected" branch.
            if (varsObj instanceof List) {
                List<Object> varsList = (List<Object>) varsObj;
                for (Object varObj : varsList) {
                    if (varObj instanceof String) {
                        currentVars.add((String) varObj);
                        count++;
                    } else if (varObj instanceof Map) {
                        Map<String, Object> varMap = (Map<String, Object>) varObj;
                        if (varMap.containsKey("name")) {
                            currentVars.add((String) varMap.get("name"));
                            count++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.debug("Variables field is not in expected format: " + e.getMessage());
        }

        String name = ColorUtil.colorize("&b&lSelect Variables");
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtil.colorize("&7Choose variables from Variables.yml"));
        lore.add(ColorUtil.colorize("&7Selected: &f" + count));
        lore.add("");
        
        if (count > 0) {
            lore.add(ColorUtil.colorize("&7Currently selected:"));
            for (String var : currentVars) {
                lore.add(ColorUtil.colorize("&a✓ &f" + var));
            }
            lore.add("");
        } else {
            lore.add(ColorUtil.colorize("&7No variables selected"));
            lore.add("");
        }
        
        lore.add(ColorUtil.colorize("&bClick to select variables"));

        return makeItem(getWritableBook(), name, lore);
    }

    // ===== Action Handling =====

    public static EditorAction slotToAction(int slot) {
        // Every case here must match a slot filled in buildContents; border slots, the preview and
        // filler slots 48, 50 and 51 fall through to NONE.
        return switch (slot) {
            case 19 -> EditorAction.EDIT_NAME;
            case 20 -> EditorAction.EDIT_MATERIAL;
            case 21 -> EditorAction.EDIT_PRICE;
            case 22 -> EditorAction.EDIT_AMOUNT;
            case 23 -> EditorAction.EDIT_DESCRIPTION;
            case 24 -> EditorAction.EDIT_VARIABLES;
            case 28 -> EditorAction.EDIT_COMMANDS;
            case 29 -> EditorAction.EDIT_REQUIREMENTS;
            case 30 -> EditorAction.EDIT_SUBMENU;
            case 31 -> EditorAction.EDIT_COOLDOWN;
            case 32 -> EditorAction.EDIT_PERMISSION;
            case 33 -> EditorAction.EDIT_ENCHANTED;
            case 37 -> EditorAction.EDIT_SLOT;
            case 38 -> EditorAction.EDIT_PAGE;
            case 45 -> EditorAction.SAVE;
            case 46 -> EditorAction.CANCEL;
            case 47 -> EditorAction.RESET;
            case 49 -> EditorAction.TEST;
            case 52 -> EditorAction.DUPLICATE;
            case 53 -> EditorAction.DELETE;
            default -> EditorAction.NONE;
        };
    }

    // ===== Getters/Setters =====

    public ItemConfig getItem() {
        return item;
    }

    /**
     * Redraws right away, so every button and the preview show the new item's values.
     */
    public void setItem(ItemConfig item) {
        this.item = item;
        // Rebuild contents with updated item
        buildContents();
    }

    public String getCategory() {
        return category;
    }

    public boolean isNew() {
        return isNew;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    // ===== Open =====

    public static void open(Player player, String category, Map itemData, boolean isNew, int itemIndex) {
        // Both open overloads run the same check; a player without it gets the localized message
        // and no editor is made.
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        // Parses the map into a new ItemConfig through the map constructor before opening.
        new ItemEditorMenu(player, category, itemData, isNew, itemIndex).open();
    }

    public static void open(Player player, String category, ItemConfig item, boolean isNew, int itemIndex) {
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        // Opens on the passed ItemConfig itself, so changes go straight into that object.
        new ItemEditorMenu(player, category, item, isNew, itemIndex).open();
    }

    /**
     * Final, so subclasses cannot change it; whenever it is called it sends the player to the
     * category's admin menu.
     */
    @Override
    public final void onClose() {
        // Return to the admin menu for this category
        AdminMenu.openCategory(player, category);
    }
}
