package bramerel.minepay.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Base class for all GUI menus.
 *
 * Provides common functionality for creating and managing inventory-based menus.
 *
 */
public abstract class BaseMenu {

    // Track open menus per player (for close handling)
    private static final Map<String, BaseMenu> openMenus = new HashMap<>();

    // Player viewing this menu
    protected final Player player;

    // Menu title and size
    private String title;
    private int size;
    protected Inventory inventory;

    // Whether this menu shows a back button
    private boolean showBackButton;
    private CloseAction closeAction;

    public BaseMenu(Player player, String title, int size) {
        this(player, title, size, false, CloseAction.CLOSE_GUI);
    }

    public BaseMenu(Player player, String title, int size, boolean showBackButton, CloseAction closeAction) {
        this.player = player;
        // Translate color codes
        this.title = ColorUtil.colorize(Locales.getMessage(title));
        this.size = size;
        this.showBackButton = showBackButton;
        this.closeAction = closeAction;
        // The inventory is created once here with this title; the title cannot be changed later.
        this.inventory = Bukkit.createInventory(null, size, this.title);
    }

    public BaseMenu(Player player, String title, Map<String, String> placeholders, int size, boolean showBackButton, CloseAction closeAction) {
        this.player = player;
        // Translate color codes and apply placeholders
        this.title = ColorUtil.colorize(Locales.formatMessage(title, placeholders));
        this.size = size;
        this.showBackButton = showBackButton;
        this.closeAction = closeAction;
        this.inventory = Bukkit.createInventory(null, size, this.title);
    }

    /**
     * Helper method to create an ItemStack with custom name and lore.
     */
    protected final ItemStack makeItem(Material material, String name, List<String> lore) {
        return makeItem(material, name, lore, false);
    }

    /**
     * Create an ItemStack with custom name and lore, optionally with an enchantment glint.
     */
    protected final ItemStack makeItem(Material material, String name, List<String> lore, boolean enchanted) {
        // Assumes the material has item meta. Materials such as AIR give null, and the calls below
        // would throw.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (name != null) {
            meta.setDisplayName(ColorUtil.colorize(name));
        }

        if (lore != null && !lore.isEmpty()) {
            // External placeholders are applied per viewing player before colour codes are
            // translated.
            meta.setLore(lore.stream()
                .map(line -> PlaceholderParser.applyExternalPlaceholders(player, line))
                .map(ColorUtil::colorize)
                .collect(Collectors.toList()));
        }

        // Hide tooltip components using multiple platform-compatible approaches
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addItemFlags(ItemFlag.HIDE_DESTROYS);
        meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);

        // Try to hide all additional tooltips if the flag exists
        try {
            // Looked up by name so the code still loads on servers whose ItemFlag enum lacks this
            // constant.
            meta.addItemFlags(ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP"));
        } catch (IllegalArgumentException e) {
            // Flag doesn't exist in this Minecraft version, continue
        }

        // Apply enchantment glint if requested
        if (enchanted) {
            Enchantment glintEnchant;
            try {
                // Tries the newer enchantment name first. The catch and null check fall back to
                // the older name.
                glintEnchant = Enchantment.getByName("UNBREAKING");
            } catch (Exception e) {
                glintEnchant = Enchantment.getByName("DURABILITY");
            }
            if (glintEnchant == null) {
                // Fallback: try the other name (older versions use DURABILITY)
                glintEnchant = Enchantment.getByName("DURABILITY");
            }
            if (glintEnchant != null) {
                // The final true allows level 1 even if it breaks the enchantment's normal rules;
                // only the glint is wanted.
                meta.addEnchant(glintEnchant, 1, true);
            }
            // Hides the enchantment line so only the glint shows.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Static helper method to create an ItemStack using the item factory.
     */
    protected static ItemStack createItem(String material, String name, List<String> lore) {
        return createItem(material, name, lore, false);
    }

    /**
     * Create an ItemStack using the item factory, optionally with an enchantment glint.
     */
    protected static ItemStack createItem(String material, String name, List<String> lore, boolean enchanted) {
        // Unlike makeItem, no player is available in this static method, so external placeholders
        // are not applied.
        List<String> coloredLore = null;
        if (lore != null && !lore.isEmpty()) {
            coloredLore = lore.stream()
                    .map(ColorUtil::colorize)
                    .collect(Collectors.toList());
        }

        ItemStack item = ItemFactory.createItem(material, name != null ? ColorUtil.colorize(name) : null, coloredLore);
        ItemMeta meta = item.getItemMeta();
        // ItemFactory may return an item without meta; then flags and glint are skipped.
        if (meta != null) {
            // Hide tooltip components using multiple platform-compatible approaches
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);      // Attributes
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);      // "Unbreakable"
            meta.addItemFlags(ItemFlag.HIDE_DESTROYS);         // Destroys/Breaks
            meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);        // Place on

            // Try to hide all additional tooltips if the flag exists
            try {
                meta.addItemFlags(ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP"));
            } catch (IllegalArgumentException e) {
                // Flag doesn't exist in this Minecraft version, continue
            }

            // Apply enchantment glint if requested
            if (enchanted) {
                Enchantment glintEnchant;
                try {
                    glintEnchant = Enchantment.getByName("UNBREAKING");
                } catch (Exception e) {
                    glintEnchant = Enchantment.getByName("DURABILITY");
                }
                if (glintEnchant == null) {
                    glintEnchant = Enchantment.getByName("DURABILITY");
                }
                if (glintEnchant != null) {
                    meta.addEnchant(glintEnchant, 1, true);
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }

        // Debug: Log what the final item looks like
        if (material != null && (material.startsWith("basehead-") || material.startsWith("playerhead-"))) {
            DebugLog.debugf("Creating custom item for: %s", material);
            DebugLog.debugf("Item type: %s", item.getType());
            if (item.getItemMeta() instanceof SkullMeta) {
                SkullMeta finalMeta = (SkullMeta) item.getItemMeta();
                DebugLog.debugf("Final skull has owner: %s", finalMeta.hasOwner());
                try {
                    // Try to get owner profile info using reflection (cross-version compatible)
                    Object skullOwner = finalMeta.getClass().getMethod("getOwnerProfile").invoke(finalMeta);
                    if (skullOwner != null) {
                        Object profileName = skullOwner.getClass().getMethod("getName").invoke(skullOwner);
                        Object profileUuid = skullOwner.getClass().getMethod("getUniqueId").invoke(skullOwner);
                        DebugLog.debugf("Final skull profile name: %s", profileName);
                        DebugLog.debugf("Final skull profile UUID: %s", profileUuid);

                        // Try to get the texture property
                        Object textures = skullOwner.getClass().getMethod("getTextures").invoke(skullOwner);
                        if (textures != null) {
                            Object skin = textures.getClass().getMethod("getSkin").invoke(textures);
                            if (skin != null) {
                                DebugLog.debugf("Final skull has skin texture: %s", skin);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fallback to the owning player
                    if (finalMeta.getOwningPlayer() != null) {
                        DebugLog.debugf("Final skull owning player: %s", finalMeta.getOwningPlayer().getName());
                    }
                }
                if (finalMeta.getDisplayName() != null) {
                    DebugLog.debugf("Final skull display name: %s", finalMeta.getDisplayName());
                }
            }
        }

        return item;
    }

    /**
     * Get WRITABLE_BOOK material with a legacy fallback.
     */
    protected static Material getWritableBook() {
        try {
            // Each material helper tries the modern enum name first and falls back to the
            // pre-flattening name.
            return Material.valueOf("WRITABLE_BOOK");
        } catch (IllegalArgumentException e) {
            // Fallback: WRITABLE_BOOK doesn't exist, use BOOK_AND_QUILL
            return Material.valueOf("BOOK_AND_QUILL");
        }
    }

    /**
     * Get GRAY_DYE material with a legacy fallback.
     */
    protected static Material getGrayDye() {
        try {
            return Material.valueOf("GRAY_DYE");
        } catch (IllegalArgumentException e) {
            // Fallback: GRAY_DYE doesn't exist, use INK_SACK
            return Material.valueOf("INK_SACK");
        }
    }

    /**
     * Get LIME_DYE material with a legacy fallback.
     */
    protected static Material getLimeDye() {
        try {
            return Material.valueOf("LIME_DYE");
        } catch (IllegalArgumentException e) {
            // Fallback: LIME_DYE doesn't exist, use INK_SACK
            return Material.valueOf("INK_SACK");
        }
    }

    /**
     * Get CHEST_MINECART material with a legacy fallback.
     */
    protected static Material getChestMinecart() {
        try {
            return Material.valueOf("CHEST_MINECART");
        } catch (IllegalArgumentException e) {
            // Fallback: CHEST_MINECART doesn't exist, use STORAGE_MINECART
            return Material.valueOf("STORAGE_MINECART");
        }
    }

    /**
     * Get GREEN_WOOL (or WOOL with green color) for different Minecraft versions
     */
    protected static ItemStack getGreenWool() {
        try {
            Material greenWool = Material.valueOf("GREEN_WOOL");
            // Legacy wool is one material with colour stored as data value: 5 green, 14 red, 7
            // gray, 1 orange.
            return new ItemStack(greenWool);
        } catch (IllegalArgumentException e) {
            // Legacy: WOOL with green color (5)
            ItemStack wool = new ItemStack(Material.valueOf("WOOL"));
            wool.setDurability((short) 5); // Green wool
            return wool;
        }
    }

    /**
     * Get RED_WOOL (or WOOL with red color) for different Minecraft versions
     */
    protected static ItemStack getRedWool() {
        try {
            Material redWool = Material.valueOf("RED_WOOL");
            return new ItemStack(redWool);
        } catch (IllegalArgumentException e) {
            // Legacy: WOOL with red color (14)
            ItemStack wool = new ItemStack(Material.valueOf("WOOL"));
            wool.setDurability((short) 14); // Red wool
            return wool;
        }
    }

    /**
     * Get GRAY_WOOL (or WOOL with gray color) for different Minecraft versions
     */
    protected static ItemStack getGrayWool() {
        try {
            Material grayWool = Material.valueOf("GRAY_WOOL");
            return new ItemStack(grayWool);
        } catch (IllegalArgumentException e) {
            // Legacy: WOOL with gray color (7)
            ItemStack wool = new ItemStack(Material.valueOf("WOOL"));
            wool.setDurability((short) 7); // Gray wool
            return wool;
        }
    }

    /**
     * Get ORANGE_WOOL (or WOOL with orange color) for different Minecraft versions
     */
    protected static ItemStack getOrangeWool() {
        try {
            Material orangeWool = Material.valueOf("ORANGE_WOOL");
            return new ItemStack(orangeWool);
        } catch (IllegalArgumentException e) {
            // Legacy: WOOL with orange color (1)
            ItemStack wool = new ItemStack(Material.valueOf("WOOL"));
            wool.setDurability((short) 1);
            return wool;
        }
    }

    /**
     * Get PLAYER_HEAD with a legacy fallback.
     */
    public static Material getPlayerHead() {
        try {
            return Material.valueOf("PLAYER_HEAD");
        } catch (IllegalArgumentException e) {
            // Fallback: PLAYER_HEAD doesn't exist, use SKULL_ITEM
            return Material.valueOf("SKULL_ITEM");
        }
    }

    /**
     * RED_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getRedGlassPane() {
        try {
            Material pane = Material.valueOf("RED_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Red = durability 14 (same as WOOL red color)
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 14); // Red color
            return pane;
        }
    }

    /**
     * LIME_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getLimeGlassPane() {
        try {
            Material pane = Material.valueOf("LIME_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Lime = durability 5
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 5); // Lime color
            return pane;
        }
    }

    /**
     * YELLOW_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getYellowGlassPane() {
        try {
            Material pane = Material.valueOf("YELLOW_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Yellow = durability 4
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 4); // Yellow color
            return pane;
        }
    }

    /**
     * GRAY_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getGrayGlassPane() {
        try {
            Material pane = Material.valueOf("GRAY_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Gray = durability 7 (same as WOOL gray color)
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 7); // Gray color
            return pane;
        }
    }

    /**
        BLACK_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getBlackGlassPane() {
        try {
            Material pane = Material.valueOf("BLACK_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Black = durability 15
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 15); // Black color
            return pane;
        }
    }

    /**
        CYAN_STAINED_GLASS_PANE with a legacy fallback.
     */
    public static ItemStack getCyanGlassPane() {
        try {
            Material pane = Material.valueOf("CYAN_STAINED_GLASS_PANE");
            return new ItemStack(pane);
        } catch (IllegalArgumentException e) {
            // Legacy fallback
            // Cyan = durability 9
            ItemStack pane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"));
            pane.setDurability((short) 9); // Cyan color
            return pane;
        }
    }

    /**
        LIME_SHULKER_BOX with a CHEST fallback.
     */
    protected static Material getLimeShulkerBox() {
        try {
            return Material.valueOf("LIME_SHULKER_BOX");
        } catch (IllegalArgumentException e) {
            // Plain CHEST is used where no coloured equivalent exists.
            return Material.CHEST;
        }
    }

    /**
     ORANGE_SHULKER_BOX with a CHEST fallback.
     */
    protected static Material getOrangeShulkerBox() {
        try {
            return Material.valueOf("ORANGE_SHULKER_BOX");
        } catch (IllegalArgumentException e) {
            return Material.CHEST;
        }
    }

    /**
        LIGHT_BLUE_SHULKER_BOX with a CHEST fallback.
     */
    protected static Material getLightBlueShulkerBox() {
        try {
            return Material.valueOf("LIGHT_BLUE_SHULKER_BOX");
        } catch (IllegalArgumentException e) {
            return Material.CHEST;
        }
    }

    /**
     * KNOWLEDGE_BOOK with a BOOK fallback.
     */
    protected static Material getKnowledgeBook() {
        try {
            return Material.valueOf("KNOWLEDGE_BOOK");
        } catch (IllegalArgumentException e) {
            return Material.BOOK;
        }
    }

    /**
     * ENDER_EYE with an EYE_OF_ENDER fallback.
     */
    protected static Material getEnderEye() {
        try {
            return Material.valueOf("ENDER_EYE");
        } catch (IllegalArgumentException e) {
            // ENDER_EYE doesn't exist, use EYE_OF_ENDER
            return Material.valueOf("EYE_OF_ENDER");
        }
    }

    /**
     * STRUCTURE_VOID with a BARRIER fallback.
     */
    protected static Material getStructureVoid() {
        try {
            return Material.valueOf("STRUCTURE_VOID");
        } catch (IllegalArgumentException e) {
           // Fallback to BARRIER
            return Material.BARRIER;
        }
    }

    /**
     * ENCHANTING_TABLE with a legacy fallback.
     */
    protected static Material getEnchantingTable() {
        try {
            return Material.valueOf("ENCHANTING_TABLE");
        } catch (IllegalArgumentException e) {
            // Older name: ENCHANTMENT_TABLE
            return Material.valueOf("ENCHANTMENT_TABLE");
        }
    }

    /**
     * COMMAND_BLOCK with a NOTE_BLOCK fallback.
     */
    protected static Material getCommandBlock() {
        try {
            return Material.valueOf("COMMAND_BLOCK");
        } catch (IllegalArgumentException e) {
            // Fallback to NOTE_BLOCK as placeholder
            return Material.NOTE_BLOCK;
        }
    }

    /**
     * CLOCK with a legacy fallback.
     */
    protected static Material getClock() {
        try {
            return Material.valueOf("CLOCK");
        } catch (IllegalArgumentException e) {
            // CLOCK doesn't exist, use WATCH
            return Material.valueOf("WATCH");
        }
    }

    /**
     * OAK_SIGN with a legacy fallback.
     */
    protected static Material getOakSign() {
        try {
            return Material.valueOf("OAK_SIGN");
        } catch (IllegalArgumentException e) {
            // OAK_SIGN doesn't exist, use SIGN
            return Material.valueOf("SIGN");
        }
    }

    /**
     * Set an item in a specific slot.
     */
    protected final void setSlotItem(int slot, ItemStack item) {
        // Out-of-range slots are silently ignored, so grid code need not check bounds.
        if (slot >= 0 && slot < size) {
            inventory.setItem(slot, item);
        }
    }

    /**
     * Create a back button (barrier).
     */
    protected ItemStack createBackButton() {
        return makeItem(Material.BARRIER,
                        Locales.getMessage("back_button_name"),
                        Arrays.asList(Locales.getMessage("back_button_lore")));
    }

    /**
     * Text Input Function.
     */
    protected final void promptText(String prompt, String defaultValue, Consumer<String> callback) {
        // After text input completes, the menu reopens and rebuilds its contents.
        new TextInputPrompt(
                player,
                prompt,
                defaultValue,
                callback,
                () -> open()
        ).send();
    }

    /**
     * Add back button to the top-left slot.
     */
    protected final void addBackButton() {
        if (showBackButton) {
            // Slot 0 is overwritten after buildContents, so a menu's own item there is replaced.
            setSlotItem(0, createBackButton());
        }
    }

    /**
     * Handle menu close action.
     */
    public void onClose() {
        // Only the two listed actions are handled; any other leaves the GUI as it is.
        switch (closeAction) {
            case CLOSE_GUI:
                // Just close the GUI
                player.closeInventory();
                break;
            case OPEN_CATEGORIES:
                // Return to category selection
                ShopCategoryMenu.open(player);
                break;
        }
    }

    /**
     * Open this menu for the player.
     */
    public final void open() {
        // Build menu contents
        buildContents();

        // Add back button if enabled
        addBackButton();

        // Open the menu
        player.openInventory(inventory);

        // Track open menu
        openMenus.put(player.getUniqueId().toString(), this);
    }

    /**
     * Get the currently open menu for a player.
     */
    public static BaseMenu getOpenMenu(Player player) {
        return openMenus.get(player.getUniqueId().toString());
    }

    /**
     * Clear the open menu tracking for a player.
     */
    public static void clearOpenMenu(Player player) {
        openMenus.remove(player.getUniqueId().toString());
    }

    /**
     * Override this method to populate the menu with items.
     */
    protected abstract void buildContents();

    /**
     * Check if a slot is the back button.
     */
    public final boolean isBackButtonSlot(int slot) {
        // Tied to showBackButton, which matches what addBackButton placed.
        return showBackButton && slot == 0;
    }
}
