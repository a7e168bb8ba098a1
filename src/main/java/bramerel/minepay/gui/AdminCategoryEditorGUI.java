/*
 * Shows a 45-slot admin inventory for editing one shop category: a gray-pane border, a preview in
 * slot 4, property buttons and three toggles. It also has a browse-items button and save, cancel,
 * reset and preview buttons on the bottom row. The values come from a CategoryConfig that open
 * reads from the merged shop config, or that the four-argument reopen and setConfig take from the
 * caller so unsaved edits survive a redraw. buttonAt turns a clicked slot back into a ButtonType
 * and must agree with the layout in buildContents. Every way of opening passes through the
 * permission check in the four-argument reopen, and closing returns to the category list.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import bramerel.minepay.MinePay;

/**
 * Admin GUI for editing a shop category's settings. 45 slots, so raw slots 45 and up are the
 * player's own inventory (the click handler lets those through for dragging items onto buttons).
 */
public final class AdminCategoryEditorGUI extends BaseMenu {

    /**
     * The name the editor was opened with; a rename changes config.name, not this field.
     */
    private final String categoryName;
    /**
     * Decides whether loadConfig reads the stored section and which hint the name button shows.
     */
    private final boolean isNew;
    /**
     * Not final, because setConfig swaps it for edited values.
     */
    private CategoryConfig config;

    /**
     * The placeholder constructor always shows BaseMenu's back button in slot 0, which leads to
     * onClose.
     */
    private AdminCategoryEditorGUI(Player player, String categoryName, boolean isNew, CategoryConfig config) {
        // The map passes the category name under the key "category" for the title text.
        super(player, "admin_category_editor_title", wrapCategory(categoryName), 45, true, CloseAction.CLOSE_GUI);
        this.categoryName = categoryName;
        this.isNew = isNew;
        this.config = config;
    }

    /**
     * Builds a mutable one-entry map, for example {category=tools}.
     */
    private static Map<String, String> wrapCategory(String category) {
        Map<String, String> map = new HashMap<>();
        map.put("category", category);
        return map;
    }

    /**
     * Reads categories.<name> back into a CategoryConfig, the reverse of handleSave. A new category,
     * or one with no section, keeps CategoryConfig's defaults.
     */
    private static CategoryConfig loadConfig(String categoryName, boolean isNew) {
        CategoryConfig config = new CategoryConfig();
        // The title starts as the name (tools is titled tools) until a stored title is read.
        config.name = categoryName;
        config.title = categoryName;
        // Reads the merged view, so a category kept in categories/<name>.yml loads like one
        // defined in Shop.yml.
        ConfigurationSection section = MinePay.getShopConfig().getConfigurationSection("categories." + categoryName);
        // isNew is checked first, so a new category whose name matches a stored one still starts
        // from the defaults.
        if (isNew || section == null) {
            return config;
        }
        config.title = section.getString("title", categoryName);
        // Without a lore key, the description stays the empty default list.
        if (section.contains("lore")) {
            config.lore = new ArrayList<>(section.getStringList("lore"));
        }
        // Each read falls back to CategoryConfig's default, for example CHEST when display is
        // missing.
        config.material = section.getString("display", config.material);
        // A non-empty "nbt" value replaces the material with an "nbt-" prefixed key.
        String nbt = section.getString("nbt", "");
        if (nbt != null && !nbt.isEmpty()) {
            // For example, nbt: sword1 gives the material nbt-sword1, whatever display said.
            config.material = "nbt-" + nbt;
        }
        // A missing slot stays -1 (automatic) and a missing page stays 1.
        config.slot = section.getInt("slot", config.slot);
        config.page = section.getInt("page", config.page);
        // Falls back to the empty string, which the filler button shows as None.
        config.backgroundFiller = section.getString("background_filler", "");
        config.enabled = section.getBoolean("enabled", config.enabled);
        config.enchanted = section.getBoolean("enchanted", config.enchanted);
        // enabled defaults to true, while enchanted and admin_only default to false.
        config.adminOnly = section.getBoolean("admin_only", config.adminOnly);
        return config;
    }

    @Override
    protected void buildContents() {
        // Fill border
        ItemStack filler = getGrayGlassPane();
        // A single space as the name hides the pane's item name on hover.
        ItemMeta fillerMeta = filler.getItemMeta();
        // getItemMeta can return null, so the blank name is applied only when meta exists.
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        // Top and bottom rows
        for (int i = 0; i < 9; i++) {
            // Covers rows 0-8 and 36-44. The buttons placed later on slots 4, 36, 37, 38 and 40
            // overwrite these panes, so the border must be drawn first.
            setSlotItem(i, filler);
            setSlotItem(i + 36, filler);
        }
        // Side columns
        for (int row = 9; row < 36; row += 9) {
            setSlotItem(row, filler);
            setSlotItem(row + 8, filler);
        }

        // === Category Preview ===
        // Slot 4 has no action, so clicking the preview does nothing.
        setSlotItem(4, createItem(config.material, ColorUtil.colorize(config.title), config.lore, config.enchanted));

        // === Display Properties ===
        setSlotItem(10, makeItem(Material.NAME_TAG,
                ColorUtil.colorize("&e&lEdit Name"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current name: &f" + config.name),
                        "",
                        ColorUtil.colorize(isNew ? "&7Set when the category was created" : "&eClick to rename category")
                )));

        setSlotItem(11, makeItem(getOakSign(),
                ColorUtil.colorize("&b&lEdit Title"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current title: &f" + config.title),
                        "",
                        ColorUtil.colorize("&bClick to change title")
                )));

        // Each stored line gets a dark ▸ prefix; an empty lore leaves only the header, a blank
        // line and the click hint.
        List<String> descriptionLore = new ArrayList<>();
        descriptionLore.add(ColorUtil.colorize("&7Current description:"));
        for (String line : config.lore) {
            descriptionLore.add(ColorUtil.colorize("&8▸ " + line));
        }
        descriptionLore.add("");
        descriptionLore.add(ColorUtil.colorize("&dClick to edit description"));
        setSlotItem(12, makeItem(Material.BOOK,
                ColorUtil.colorize("&d&lEdit Description"),
                descriptionLore));

        // The last argument is always true, so this button glows whatever the enchanted toggle
        // says.
        setSlotItem(13, createItem(config.material,
                ColorUtil.colorize("&6&lEdit Material"),
                new ArrayList<>(Arrays.asList(
                        ColorUtil.colorize("&7Current material: &f" + config.material),
                        "",
                        ColorUtil.colorize("&6Click to change material"),
                        ColorUtil.colorize("&e✦ Drag an item here!")
                )),
                true));

        // A slot of -1 shows as Auto; slot 12 shows as 12.
        setSlotItem(14, makeItem(Material.ITEM_FRAME,
                ColorUtil.colorize("&f&lEdit Slot"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current slot: &f" + (config.slot == -1 ? "Auto" : String.valueOf(config.slot))),
                        ColorUtil.colorize("&7Set the position in the shop GUI"),
                        "",
                        ColorUtil.colorize("&fClick to change slot position")
                )));

        setSlotItem(15, makeItem(Material.PAPER,
                ColorUtil.colorize("&b&lEdit Page"),
                Arrays.asList(
                        ColorUtil.colorize("&7Current page: &f" + config.page),
                        ColorUtil.colorize("&7Set which page this category appears on"),
                        "",
                        ColorUtil.colorize("&bClick to change page number")
                )));

        // With no filler set, the button shows a plain border pane.
        ItemStack fillerButton = config.backgroundFiller.isEmpty()
                ? getGrayGlassPane()
                : createItem(config.backgroundFiller, null, null);
        // The name and lore are set over whatever createItem produced, so the label stays the same
        // whichever filler item is chosen.
        ItemMeta fillerButtonMeta = fillerButton.getItemMeta();
        if (fillerButtonMeta != null) {
            fillerButtonMeta.setDisplayName(ColorUtil.colorize("&7&lBackground Filler"));
            fillerButtonMeta.setLore(Arrays.asList(
                    ColorUtil.colorize("&7Current: &f" + (config.backgroundFiller.isEmpty() ? "None" : config.backgroundFiller)),
                    ColorUtil.colorize("&7Fills empty slots in the shop GUI"),
                    "",
                    ColorUtil.colorize("&7Click to change filler"),
                    ColorUtil.colorize("&e✦ Drag an item here!")
            ));
            fillerButton.setItemMeta(fillerButtonMeta);
        }
        setSlotItem(16, fillerButton);

        // === Toggles ===
        setSlotItem(20, makeItem(config.enabled ? getLimeDye() : getGrayDye(),
                ColorUtil.colorize("&a&lToggle Enabled"),
                Arrays.asList(
                        ColorUtil.colorize("&7Show this category in the shop"),
                        ColorUtil.colorize("&7Status: " + (config.enabled ? "&aEnabled" : "&cDisabled")),
                        "",
                        ColorUtil.colorize("&aClick to toggle")
                )));

        // The last argument passes the current setting, so this button glows only while the glow
        // is on.
        setSlotItem(22, makeItem(getEnchantingTable(),
                ColorUtil.colorize("&d&lToggle Enchanted"),
                Arrays.asList(
                        ColorUtil.colorize("&7Add enchanted glow effect"),
                        ColorUtil.colorize("&7Status: " + (config.enchanted ? "&aEnabled" : "&cDisabled")),
                        "",
                        ColorUtil.colorize("&dClick to toggle enchanted glow")
                ),
                config.enchanted));

        // Uses the same lime or gray dye pattern as the enabled toggle.
        setSlotItem(24, makeItem(config.adminOnly ? getLimeDye() : getGrayDye(),
                ColorUtil.colorize("&c&lToggle Admin Only"),
                Arrays.asList(
                        ColorUtil.colorize("&7Only admins see this category"),
                        ColorUtil.colorize("&7Status: " + (config.adminOnly ? "&aEnabled" : "&cDisabled")),
                        "",
                        ColorUtil.colorize("&cClick to toggle")
                )));

        // === Items ===
        setSlotItem(31, makeItem(Material.CHEST,
                ColorUtil.colorize("&6&lBrowse Items"),
                Arrays.asList(
                        ColorUtil.colorize("&7Add, edit and delete the items"),
                        ColorUtil.colorize("&7of this category"),
                        "",
                        ColorUtil.colorize("&6Click to browse items")
                )));

        // === Actions ===
        setSlotItem(36, makeItem(Material.EMERALD_BLOCK,
                ColorUtil.colorize("&a&l✓ Save Category"),
                Arrays.asList(
                        ColorUtil.colorize("&7Save changes to category:"),
                        ColorUtil.colorize("&e" + config.name),
                        "",
                        ColorUtil.colorize("&aClick to save changes")
                )));

        setSlotItem(37, makeItem(Material.REDSTONE_BLOCK,
                ColorUtil.colorize("&c&l✗ Cancel"),
                Arrays.asList(
                        ColorUtil.colorize("&7Discard changes and return"),
                        "",
                        ColorUtil.colorize("&cClick to cancel")
                )));

        // The name and lore are set on the wool's meta directly; nothing is set when the meta is
        // null.
        ItemStack resetBtn = getOrangeWool();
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
        setSlotItem(38, resetBtn);

        setSlotItem(40, makeItem(getEnderEye(),
                ColorUtil.colorize("&9&lPreview Shop"),
                Arrays.asList(
                        ColorUtil.colorize("&7See how categories appear"),
                        ColorUtil.colorize("&7in the shop"),
                        "",
                        ColorUtil.colorize("&9Click to preview")
                )));
    }

    /**
     * The slot numbers here must match the slots used in buildContents. Any other slot maps to
     * NONE.
     */
    public static ButtonType buttonAt(int slot) {
        // For example, slot 22 gives TOGGLE_ENCHANTED, while slot 4 (the preview), slot 0 and
        // every border pane give NONE.
        switch (slot) {
            case 10: return ButtonType.EDIT_NAME;
            case 11: return ButtonType.EDIT_TITLE;
            case 12: return ButtonType.EDIT_LORE;
            case 13: return ButtonType.EDIT_MATERIAL;
            case 14: return ButtonType.EDIT_SLOT;
            case 15: return ButtonType.EDIT_PAGE;
            case 16: return ButtonType.EDIT_BACKGROUND_FILLER;
            case 20: return ButtonType.TOGGLE_ENABLED;
            case 22: return ButtonType.TOGGLE_ENCHANTED;
            case 24: return ButtonType.TOGGLE_ADMIN_ONLY;
            case 31: return ButtonType.BROWSE_ITEMS;
            case 36: return ButtonType.SAVE;
            case 37: return ButtonType.CANCEL;
            case 38: return ButtonType.RESET;
            case 40: return ButtonType.PREVIEW;
            default: return ButtonType.NONE;
        }
    }

    // ===== Getters/Setters =====

    public boolean isNewCategory() {
        return isNew;
    }

    public String getCategoryName() {
        // May differ from getConfig().name once the category has been renamed in the editor.
        return categoryName;
    }

    public CategoryConfig getConfig() {
        // Returns the live object, not a copy; changes to it appear in the buttons only after
        // setConfig redraws them.
        return config;
    }

    /**
     * Replaces the edited values and redraws every slot so the buttons show them.
     */
    public void setConfig(CategoryConfig config) {
        this.config = config;
        // buildContents repaints slot 0 with a border pane, so the back button has to be added
        // again afterwards.
        buildContents();
        addBackButton();
    }

    // ===== Open =====

    /**
     * Opens the editor with the stored values, or the defaults for a new category.
     */
    public static void open(Player player, String categoryName, boolean isNew) {
        // Loads first and then delegates, so the permission check lives only in the four-argument
        // reopen.
        reopen(player, categoryName, isNew, loadConfig(categoryName, isNew));
    }

    /**
     * Reopens with the stored values again, dropping unsaved edits.
     */
    public static void reopen(Player player, String categoryName, boolean isNew) {
        open(player, categoryName, isNew);
    }

    /**
     * Reopens keeping the edited values.
     */
    public static void reopen(Player player, String categoryName, boolean isNew, CategoryConfig config) {
        // Checked on every open and reopen, since both paths end here.
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        // A new menu instance is built each time; the previous one is not reused.
        new AdminCategoryEditorGUI(player, categoryName, isNew, config).open();
    }

    @Override
    public final void onClose() {
        // Return to the category list, as Cancel does
        CategoryManagementGUI.open(player);
    }
}
