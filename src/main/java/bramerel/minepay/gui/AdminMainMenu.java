/*
 * Builds the 54-slot admin panel: a gray and black glass frame, a header in the top middle, three
 * columns of buttons for categories, variables and config with cyan panes between them, and a shop
 * preview button at the bottom. Instances are created only through open, which first checks the
 * admin permission. Clicks are routed separately: actionForSlot turns a clicked slot back into an
 * AdminAction, so its cases and the slots used in buildContents must be changed together.
 */
package bramerel.minepay.gui;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Main admin panel for managing categories and configuration.
 */
public final class AdminMainMenu extends BaseMenu {

    /**
     * Private, so code outside this class gets a menu only from open, after its permission check.
     */
    private AdminMainMenu(Player player) {
        super(player, "admin_main_title", 54, false, CloseAction.CLOSE_GUI);
    }

    /**
     * Places items in layers: background first, then buttons, then accents. A 54-slot inventory is
     * six rows of nine, so slot = row * 9 + column; for example, 11 is row 1, column 2, and 49 is
     * row 5, column 4.
     */
    @Override
    protected void buildContents() {
        // Background
        ItemStack bg = getGrayGlassPane();
        // Two frame styles: gray panes for the body and black panes for the corners.
        ItemStack dark = getBlackGlassPane();
        ItemMeta bgMeta = bg.getItemMeta();
        ItemMeta darkMeta = dark.getItemMeta();
        // getItemMeta can return null, so each pane's name is set only when it has meta; the name
        // is a single space.
        if (bgMeta != null) { bgMeta.setDisplayName(" "); bg.setItemMeta(bgMeta); }
        if (darkMeta != null) { darkMeta.setDisplayName(" "); dark.setItemMeta(darkMeta); }
        
        // Gray pane in every slot from 0 to 53, so no slot is left empty; later calls put other
        // items into some of these slots.
        for (int i = 0; i < 54; i++) setSlotItem(i, bg);
        // Two dark panes at each end of the top row (0, 1, 7, 8) and of the bottom row (45, 46,
        // 52, 53).
        for (int slot : new int[]{0, 1, 7, 8, 45, 46, 52, 53}) setSlotItem(slot, dark);

        // Header
        setSlotItem(4, makeItem(Material.NETHER_STAR, ColorUtil.colorize("&b&l\u2699 &f&lADMIN PANEL &b&l\u2699"), 
            Arrays.asList(
                ColorUtil.colorize("&7Manage your shop configuration"), 
                ColorUtil.colorize("&7and content from this panel")
            )));

        // Category Manager
        setSlotItem(11, makeItem(getLimeShulkerBox(),
            ColorUtil.colorize("&a&l\uD83D\uDCC1 " + Locales.getMessage("admin_category_management_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_category_management_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_category_management_lore2")), 
                "", 
                ColorUtil.colorize("&8\u2503 &a&lCATEGORY SECTION"), 
                "", 
                ColorUtil.colorize("&a\u27A4 &fClick to manage categories")
            ), true));

        // New Category
        setSlotItem(20, makeItem(Material.EMERALD_BLOCK,
            ColorUtil.colorize("&a&l\u2726 " + Locales.getMessage("admin_new_category_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_new_category_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_new_category_lore2")), 
                "", 
                ColorUtil.colorize("&a\u27A4 &fClick to create new category")
            )));

        // Delete Category
        setSlotItem(29, makeItem(Material.BARRIER,
            ColorUtil.colorize("&c&l\u2716 " + Locales.getMessage("admin_delete_category_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_delete_category_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_delete_category_lore2")), 
                "", 
                ColorUtil.colorize("&c\u27A4 &fClick to delete category")
            )));

        // Variables Manager
        setSlotItem(13, makeItem(getOrangeShulkerBox(),
            ColorUtil.colorize("&6&l\uD83D\uDCDD Manage Variables"),
            Arrays.asList("", 
                ColorUtil.colorize("&7View and manage all global"), 
                ColorUtil.colorize("&7variables from Variables.yml"), 
                "", 
                ColorUtil.colorize("&8\u2503 &6&lVARIABLES SECTION"), 
                "", 
                ColorUtil.colorize("&7Variables allow customizable"), 
                ColorUtil.colorize("&7item options like Pokemon species,"), 
                ColorUtil.colorize("&7rank durations, and more!"), 
                "", 
                ColorUtil.colorize("&6\u27A4 &fClick to manage variables")
            ), true));

        // New Variable
        setSlotItem(22, makeItem(Material.GOLD_BLOCK,
            ColorUtil.colorize("&a&l+ Add New Variable"),
            Arrays.asList("", 
                ColorUtil.colorize("&7Create a new global variable"), 
                ColorUtil.colorize("&7in Variables.yml"), 
                "", 
                ColorUtil.colorize("&7Variables can be referenced"), 
                ColorUtil.colorize("&7by multiple items across"), 
                ColorUtil.colorize("&7different categories"), 
                "", 
                ColorUtil.colorize("&a\u27A4 &fClick to create variable")
            )));

        // Edit Variable
        setSlotItem(31, makeItem(Material.ANVIL,
            ColorUtil.colorize("&e&l\u270E Edit Variable"),
            Arrays.asList("", 
                ColorUtil.colorize("&7Modify variable options,"), 
                ColorUtil.colorize("&7pricing, display names,"), 
                ColorUtil.colorize("&7or delete variables"), 
                "", 
                ColorUtil.colorize("&7Changes affect all items"), 
                ColorUtil.colorize("&7that reference this variable"), 
                "", 
                ColorUtil.colorize("&e\u27A4 &fClick to edit variable")
            )));

        // Reload Config
        setSlotItem(15, makeItem(getLightBlueShulkerBox(),
            ColorUtil.colorize("&b&l\u27F2 " + Locales.getMessage("admin_reload_config_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_reload_config_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_reload_config_lore2")), 
                "", 
                ColorUtil.colorize("&8\u2503 &b&lCONFIG SECTION"), 
                "", 
                ColorUtil.colorize("&b\u27A4 &fClick to reload configuration")
            ), true));

        // View Config
        setSlotItem(24, makeItem(getKnowledgeBook(),
            ColorUtil.colorize("&3&l\uD83D\uDCD6 " + Locales.getMessage("admin_view_config_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_view_config_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_view_config_lore2")), 
                "", 
                ColorUtil.colorize("&3\u27A4 &fClick to view configuration")
            )));

        // Backup
        setSlotItem(33, makeItem(Material.ENDER_CHEST,
            ColorUtil.colorize("&d&l\uD83D\uDCBE " + Locales.getMessage("admin_backup_config_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_backup_config_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_backup_config_lore2")), 
                "", 
                ColorUtil.colorize("&d\u27A4 &fClick to create backup")
            ), true));

        // Shop Preview
        setSlotItem(49, makeItem(getEnderEye(),
            ColorUtil.colorize("&5&l\uD83D\uDC41 " + Locales.getMessage("admin_preview_shop_name")),
            Arrays.asList("", 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_preview_shop_lore1")), 
                ColorUtil.colorize("&7" + Locales.getMessage("admin_preview_shop_lore2")), 
                "", 
                ColorUtil.colorize("&8[&d&l!&8] &dTest your shop as a player"), 
                "", 
                ColorUtil.colorize("&5\u27A4 &fClick to preview shop")
            ), true));

        // Decorative borders
        ItemStack accent = getCyanGlassPane();
        ItemMeta accentMeta = accent.getItemMeta();
        // The accent pane gets the same blank name as the frame panes.
        if (accentMeta != null) { accentMeta.setDisplayName(" "); accent.setItemMeta(accentMeta); }
        // Cyan panes sit in columns 3 and 5 of rows 1 to 3, between the button columns 2, 4 and 6;
        // for example, 12 lies between the category button at 11 and the variables button at 13.
        for (int slot : new int[]{12, 14, 21, 23, 30, 32}) setSlotItem(slot, accent);
    }

    /**
     * Entry point for the panel. A player without realmmerchant.admin gets the localized
     * admin_no_permission message, and no menu is built.
     */
    public static void open(Player player) {
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        // A new menu instance is built on each call that passes the check.
        new AdminMainMenu(player).open();
    }

    /**
     * Maps a clicked slot to its action. The ten cases are the ten button slots used in
     * buildContents; for example, 29 holds the barrier button and gives DELETE_CATEGORY.
     */
    public static AdminAction actionForSlot(int slot) {
        switch (slot) {
            case 11: return AdminAction.CATEGORY_MANAGEMENT;
            case 13: return AdminAction.VARIABLES_MANAGEMENT;
            case 15: return AdminAction.RELOAD_CONFIG;
            case 20: return AdminAction.NEW_CATEGORY;
            case 22: return AdminAction.NEW_VARIABLE;
            case 24: return AdminAction.VIEW_CONFIG;
            case 29: return AdminAction.DELETE_CATEGORY;
            case 31: return AdminAction.EDIT_VARIABLE;
            case 33: return AdminAction.BACKUP_CONFIG;
            case 49: return AdminAction.PREVIEW_SHOP;
            // The header at 4, the frame and accent panes, and any number outside 0 to 53 all land
            // here and give NONE.
            default: return AdminAction.NONE;
        }
    }
}
