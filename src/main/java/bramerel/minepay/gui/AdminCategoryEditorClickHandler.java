/*
 * Routes clicks in the admin category editor menu to actions that edit a CategoryConfig held by
 * the open AdminCategoryEditorGUI, then write it to the shop config. handleClick first checks that
 * the editor is the player's open menu, cancels clicks in its 45 slots, maps the slot to a
 * ButtonType and dispatches. Text edits close the inventory, ask for input through
 * TextInputPrompt, change the same config object in the callback and reopen the editor with that
 * config. Edits therefore build up across reopenings until handleSave writes them under
 * categories.<name> and hands that section to CategoryStorage.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

/**
 * Handles click events for AdminCategoryEditorGUI
 */
public final class AdminCategoryEditorClickHandler {
    
    /**
     * Handle clicks in the admin category editor GUI
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        // The code treats raw slots 0-44 as the editor's own slots; 45 and above belong to the
        // player's inventory shown below it.
        int slot = event.getRawSlot();
        DebugLog.debugf("AdminCategoryEditorClickHandler.handle called - slot: %d", slot);
        
        // Use BaseMenu.getOpenMenu to check if this GUI is open
        BaseMenu openMenu = BaseMenu.getOpenMenu(player);
        // When another menu or no menu is open, this returns before any cancel, so the event is
        // left untouched.
        if (!(openMenu instanceof AdminCategoryEditorGUI)) {
            DebugLog.debugf("Active GUI is not AdminCategoryEditorGUI: %s", openMenu != null ? openMenu.getClass().getSimpleName() : "null");
            return;
        }
        
        AdminCategoryEditorGUI gui = (AdminCategoryEditorGUI) openMenu;

        // Only handle clicks in the GUI area (0-44)
        if (slot >= 45) {
            // Allow normal inventory interactions outside GUI area
            DebugLog.debugf("Allowing inventory click at slot %d", slot);
            // Returning before setCancelled lets the player move items in their own inventory
            // while the editor is open, which is how they pick up an item to drop onto a button.
            return;
        }

        DebugLog.debugf("Processing GUI click at slot %d", slot);

        // Button types not listed in the switch fall to default, so such a click is only cancelled
        // and does nothing else.
        ButtonType button = AdminCategoryEditorGUI.buttonAt(slot);

        // Special handling for EDIT_MATERIAL with cursor item
        if (button == ButtonType.EDIT_MATERIAL && event.getCursor() != null && event.getCursor().getType() != Material.AIR) {
            // Player is dragging an item to set material
            event.setCancelled(true);
            // The event is cancelled first so the held item is not placed into the editor slot and
            // stays on the cursor; only its key is copied into the config.
            handleEditMaterialWithItem(player, event, gui);
            return;
        }

        // Every click in slots 0-44 is cancelled from here on, so editor buttons can never be
        // taken out or replaced with items.
        event.setCancelled(true);
        DebugLog.debugf("AdminCategoryEditor click at slot %d", slot);
        DebugLog.debugf("Button type for slot %d: %s", slot, button);

        // EDIT_BACKGROUND_FILLER is the only case given the event, because it also reads the
        // cursor item; the other handlers need only the player and the editor.
        switch (button) {
            case EDIT_NAME:
                handleEditName(player, gui);
                break;

            case EDIT_TITLE:
                handleEditTitle(player, gui);
                break;

            case EDIT_LORE:
                handleEditLore(player, gui);
                break;

            case EDIT_MATERIAL:
                handleEditMaterial(player, gui);
                break;

            case EDIT_SLOT:
                handleEditSlot(player, gui);
                break;

            case EDIT_PAGE:
                handleEditPage(player, gui);
                break;

            case EDIT_BACKGROUND_FILLER:
                handleEditBackgroundFiller(player, event, gui);
                break;

            case TOGGLE_ENABLED:
                handleToggleEnabled(player, gui);
                break;

            case TOGGLE_ENCHANTED:
                handleToggleEnchanted(player, gui);
                break;

            case TOGGLE_ADMIN_ONLY:
                handleToggleAdminOnly(player, gui);
                break;

            case BROWSE_ITEMS:
                handleBrowseItems(player, gui);
                break;

            case SAVE:
                handleSave(player, gui);
                break;

            case CANCEL:
                handleCancel(player);
                break;

            case RESET:
                handleReset(player, gui);
                break;

            case PREVIEW:
                handlePreview(player);
                break;

            default:
                break;
        }
    }

    private static void handleEditName(Player player, AdminCategoryEditorGUI gui) {
        // For a category that is still being created, the name is only shown and the editor stays
        // open; only an existing category reaches the rename prompt below.
        if (gui.isNewCategory()) {
            player.sendMessage(ColorUtil.colorize("&7Category name: &e" + gui.getCategoryName()));
            player.sendMessage(ColorUtil.colorize("&cCategory name cannot be changed after creation!"));
            return;
        }

        // For existing categories, show warning
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&cWarning: This will rename the category and its file!"));
        player.sendMessage(ColorUtil.colorize("&7Current name: &f" + gui.getCategoryName()));

        // The callback runs after the inventory has been closed, and every branch of it reopens
        // the editor, so the admin is not left without a menu.
        TextInputPrompt.prompt(player, "Change Category Name",
                "Enter new category name:",
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        player.sendMessage(ColorUtil.colorize("&cInvalid name!"));
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }

                    // Only surrounding whitespace is removed; the name is otherwise used as typed,
                    // both for the file lookup and for the categories.<name> path at save time.
                    String newName = input.trim();

                    // Check if new name already exists
                    if (CategoryStorage.getCategoryFile(newName).exists()) {
                        player.sendMessage(ColorUtil.colorize("&cA category with that name already exists!"));
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }

                    // Set the new name in config, but keep track of old name for saving
                    // Don't create GUI here - reopen() will create it with the config
                    CategoryConfig config = gui.getConfig();
                    // Captured before the overwrite because config.name is the only record here of
                    // the name the category was last saved under.
                    String oldName = config.name;
                    config.name = newName;
                    // oldName marks a pending rename; handleSave copies the old section to the new
                    // key and then deletes the old file and section. A second rename before saving
                    // keeps the saved name as oldName.
                    config.oldName = config.oldName != null ? config.oldName : oldName; // Store old name for file operations

                    // Reopened under the new name with isNewCategory passed as false and the same
                    // config object, so handleSave later writes to categories.<newName> and still
                    // sees oldName.
                    AdminCategoryEditorGUI.reopen(player, newName, false, config);
                });
    }

    /**
     * Replaces the title with the trimmed input; null or blank input reopens through the form that
     * is not handed the config, and nothing is written to it.
     */
    private static void handleEditTitle(Player player, AdminCategoryEditorGUI gui) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&bEditing category title"));
        player.sendMessage(ColorUtil.colorize("&7Current: " + gui.getConfig().title));
        player.sendMessage(ColorUtil.colorize("&7You can use color codes like &e&e&f for yellow or &c&c&f for red"));
        
        TextInputPrompt.prompt(player, "Change Title", 
                "Enter display title with color codes:", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    CategoryConfig config = gui.getConfig();
                    // The title is stored as typed, with its & color codes left untranslated.
                    config.title = input.trim();
                    player.sendMessage(ColorUtil.colorize("&aTitle updated!"));
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    private static void handleEditLore(Player player, AdminCategoryEditorGUI gui) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&dEditing category description"));
        player.sendMessage(ColorUtil.colorize("&7Current description:"));
        
        // Prints the current lines before the prompt so the admin can retype them; lore is
        // iterated directly, so it must not be null here.
        for (String line : gui.getConfig().lore) {
            player.sendMessage(ColorUtil.colorize("&8▸ " + line));
        }
        
        player.sendMessage(ColorUtil.colorize("&7Enter new description (use | to separate lines):"));
        player.sendMessage(ColorUtil.colorize("&7Example: &7Browse weapons|&aClick to see items"));
        
        TextInputPrompt.prompt(player, "Change Description", 
                "Enter description lines separated by | character:", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    List<String> newLore = new ArrayList<>();
                    // The argument is a regex, so the pipe is escaped. For example "Browse weapons
                    // | &aClick" gives ["Browse weapons", "&aClick"], and "a||b" keeps an empty
                    // middle line, while split drops trailing empties, so "a|b|" gives just ["a",
                    // "b"].
                    for (String line : input.split("\\|")) {
                        newLore.add(line.trim());
                    }
                    
                    CategoryConfig config = gui.getConfig();
                    // The whole list is replaced, not appended to.
                    config.lore = newLore;
                    player.sendMessage(ColorUtil.colorize("&aDescription updated!"));
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    /**
     * The typed value is stored trimmed, with no check against Material, so keys such as CHEST or
     * playerhead-<name> pass through as written and handleSave puts them under display.
     */
    private static void handleEditMaterial(Player player, AdminCategoryEditorGUI gui) {
        DebugLog.debugf("handleEditMaterial called for player %s", player.getName());
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&6Editing category material"));
        player.sendMessage(ColorUtil.colorize("&7Current: &f" + gui.getConfig().material));
        player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(ColorUtil.colorize("&eTip: &7You can also drag an item from"));
        player.sendMessage(ColorUtil.colorize("&7your inventory onto the button!"));
        player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(ColorUtil.colorize("&7Examples: CHEST, DIAMOND_SWORD, EMERALD, BOOK"));
        player.sendMessage(ColorUtil.colorize("&7Custom: playerhead-<name>, basehead-<texture>, itemsadder:<id>"));
        
        TextInputPrompt.prompt(player, "Change Material", 
                "Enter material name (e.g., CHEST, DIAMOND_SWORD):", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    String material = input.trim();
                    CategoryConfig config = gui.getConfig();
                    config.material = material;
                    player.sendMessage(ColorUtil.colorize("&aMaterial updated to: " + material));
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    private static void handleEditSlot(Player player, AdminCategoryEditorGUI gui) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&fEditing slot position"));
        // A slot of -1 means automatic placement throughout this editor.
        player.sendMessage(ColorUtil.colorize("&7Current slot: " + (gui.getConfig().slot == -1 ? "Auto" : gui.getConfig().slot)));
        player.sendMessage(ColorUtil.colorize("&7Enter slot number (0-26) or 'auto' for automatic positioning"));
        
        TextInputPrompt.prompt(player, "Change Slot Position", 
                "Enter slot number (0-26) or 'auto':", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    // Lowercased so that "AUTO" or "Auto" also select automatic placement.
                    String value = input.trim().toLowerCase();
                    CategoryConfig config = gui.getConfig();
                    
                    if (value.equals("auto")) {
                        config.slot = -1;
                        player.sendMessage(ColorUtil.colorize("&aSlot set to automatic"));
                    } else {
                        try {
                            int slot = Integer.parseInt(value);
                            // The accepted range is 0-26 inclusive. "5" sets slot 5, while "27" or
                            // "-3" fall back to -1, and "abc" reaches the NumberFormatException
                            // branch, also -1; invalid input never keeps the previous slot.
                            if (slot >= 0 && slot <= 26) {
                                config.slot = slot;
                                player.sendMessage(ColorUtil.colorize("&aSlot set to: " + slot));
                            } else {
                                player.sendMessage(ColorUtil.colorize("&cSlot must be between 0 and 26!"));
                                config.slot = -1;
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid number! Using automatic slot."));
                            config.slot = -1;
                        }
                    }
                    
                    // Reached for every non-blank input, so a fallback value of -1 is kept in the
                    // config and shown on reopen.
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    private static void handleEditPage(Player player, AdminCategoryEditorGUI gui) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&fEditing page number"));
        player.sendMessage(ColorUtil.colorize("&7Current page: " + gui.getConfig().page));
        player.sendMessage(ColorUtil.colorize("&7Enter page number (1-99) for manual pagination"));
        player.sendMessage(ColorUtil.colorize("&7Used when shop spacing is disabled"));
        
        TextInputPrompt.prompt(player, "Change Page Number", 
                "Enter page number (1-99):", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    String value = input.trim();
                    CategoryConfig config = gui.getConfig();
                    
                    try {
                        int page = Integer.parseInt(value);
                        // Pages run from 1 to 99. "0", "100" or non-numeric text reset the page to
                        // 1 instead of keeping the previous value.
                        if (page > 0 && page <= 99) {
                            config.page = page;
                            player.sendMessage(ColorUtil.colorize("&aPage set to: " + page));
                        } else {
                            player.sendMessage(ColorUtil.colorize("&cPage must be between 1 and 99!"));
                            config.page = 1;
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ColorUtil.colorize("&cInvalid number! Using page 1."));
                        config.page = 1;
                    }
                    
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    private static void handleEditBackgroundFiller(Player player, InventoryClickEvent event, AdminCategoryEditorGUI gui) {
        ItemStack cursorItem = event.getCursor();
        
        // A click while holding an item sets the filler at once, without closing the inventory or
        // prompting; an empty hand falls through to the typed prompt below.
        if (cursorItem != null && cursorItem.getType() != Material.AIR) {
            // Player is dragging item to set background filler
            String fillerKey = ItemFactory.getMaterialKey(cursorItem);
            CategoryConfig config = gui.getConfig();
            config.backgroundFiller = fillerKey;
            
            if (fillerKey.startsWith("nbt-")) {
                player.sendMessage(ColorUtil.colorize("&a✓ Background filler updated with NBT data!"));
                player.sendMessage(ColorUtil.colorize("&7All custom properties will be preserved"));
            } else {
                player.sendMessage(ColorUtil.colorize("&a✓ Background filler set to: &f" + cursorItem.getType().name()));
            }
            AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
            return;
        }
        
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&fEditing background filler material"));
        // An empty string means no filler, and handleSave removes background_filler for it.
        player.sendMessage(ColorUtil.colorize("&7Current: &f" + (gui.getConfig().backgroundFiller.isEmpty() ? "None" : gui.getConfig().backgroundFiller)));
        player.sendMessage(ColorUtil.colorize("&7This material fills empty slots in the shop GUI"));
        player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(ColorUtil.colorize("&eTip: &7Drag an item onto the button or"));
        player.sendMessage(ColorUtil.colorize("&7enter a material name below"));
        player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(ColorUtil.colorize("&7Enter material name or 'clear' to remove:"));
        
        TextInputPrompt.prompt(player, "Change Background Filler", 
                "Enter material name or 'clear':", 
                (input) -> {
                    if (input == null || input.trim().isEmpty()) {
                        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
                        return;
                    }
                    
                    String value = input.trim();
                    CategoryConfig config = gui.getConfig();
                    
                    // "clear" matches in any case and stores the empty string.
                    if (value.equalsIgnoreCase("clear")) {
                        config.backgroundFiller = "";
                        player.sendMessage(ColorUtil.colorize("&aBackground filler cleared"));
                    } else {
                        // Typed names are uppercased, so "stone" is stored as STONE; dragged keys
                        // are stored unchanged because they come straight from getMaterialKey.
                        config.backgroundFiller = value.toUpperCase();
                        player.sendMessage(ColorUtil.colorize("&aBackground filler set to: " + value.toUpperCase()));
                    }
                    
                    AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
                });
    }

    /**
     * Each toggle flips one boolean on the shared config, passes it back with setConfig and
     * reopens with it; this class writes nothing to the shop config until handleSave.
     */
    private static void handleToggleEnabled(Player player, AdminCategoryEditorGUI gui) {
        CategoryConfig config = gui.getConfig();
        config.enabled = !config.enabled;
        gui.setConfig(config);
        player.sendMessage(ColorUtil.colorize("&bCategory " + (config.enabled ? "&aenabled" : "&cdisabled")));
        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
    }

    private static void handleToggleEnchanted(Player player, AdminCategoryEditorGUI gui) {
        CategoryConfig config = gui.getConfig();
        config.enchanted = !config.enchanted;
        gui.setConfig(config);
        player.sendMessage(ColorUtil.colorize("&dEnchanted glow: " + (config.enchanted ? "&aEnabled" : "&cDisabled")));
        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
    }

    /**
     * adminOnly is saved under the key admin_only.
     */
    private static void handleToggleAdminOnly(Player player, AdminCategoryEditorGUI gui) {
        CategoryConfig config = gui.getConfig();
        config.adminOnly = !config.adminOnly;
        gui.setConfig(config);
        player.sendMessage(ColorUtil.colorize("&cAdmin Only: " + (config.adminOnly ? "&aEnabled" : "&cDisabled")));
        player.sendMessage(ColorUtil.colorize("&7Permission required: &eminepay.admin"));
        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
    }

    /**
     * Only the category name is passed to AdminMenu; the config edited in this session is not
     * handed along.
     */
    private static void handleBrowseItems(Player player, AdminCategoryEditorGUI gui) {
        DebugLog.debugf("handleBrowseItems called for player %s, category %s", player.getName(), gui.getCategoryName());
        
        // Close the editor GUI
        player.closeInventory();
        
        // Open the items list for this category
        AdminMenu.openCategory(player, gui.getCategoryName());
    }

    /**
     * Writes the edited values into the shop config under categories.<name>, saves that section
     * through CategoryStorage, and finishes any pending rename.
     */
    private static void handleSave(Player player, AdminCategoryEditorGUI gui) {
        DebugLog.debugf("handleSave called for player %s, category %s", player.getName(), gui.getCategoryName());
        CategoryConfig config = gui.getConfig();

        try {
            // Check if name changed (rename operation)
            boolean isRename = config.oldName != null && !config.oldName.equals(config.name);

            // Save all config values to the category section
            String categoryPath = "categories." + config.name;

            // If this is a rename, we need to move all data from old location
            if (isRename) {
                // Get the old section
                ConfigurationSection oldSection = MinePay.getShopConfig().getConfigurationSection("categories." + config.oldName);
                // Only the top-level keys are copied (getKeys(false)); the fields written below
                // then overwrite any copied values with the same names.
                if (oldSection != null) {
                    // Copy all existing data from old section (including items if they exist)
                    for (String key : oldSection.getKeys(false)) {
                        MinePay.getShopConfig().set(categoryPath + "." + key, oldSection.get(key));
                    }
                }
            }

            // Save material with NBT data
            if (config.material.startsWith("nbt-")) {
                // A material starting with "nbt-" carries a serialized item after the prefix
                String[] parts = config.material.split("-", 2);

                // split with limit 2 cuts only at the first dash, so "nbt-a-b" gives ["nbt",
                // "a-b"] and dashes inside the serialized data survive.
                if (parts.length == 2) {
                    try {
                        String serialized = parts[1];
                        // If deserializing throws or returns null, display falls back to the whole
                        // nbt- key and any nbt entry is removed.
                        ItemStack parsedItem = ItemFactory.deserializeItem(serialized);

                        // A parsed item stores its type name under display, and the serialized
                        // text, without the prefix, under nbt.
                        if (parsedItem != null) {
                            // Set the display key to the item type
                            MinePay.getShopConfig().set(categoryPath + ".display", parsedItem.getType().name());

                            // Keep the serialized item so its NBT data is preserved
                            MinePay.getShopConfig().set(categoryPath + ".nbt", serialized);
                        } else {
                            // Fallback to plain material key
                            MinePay.getShopConfig().set(categoryPath + ".display", config.material);
                            MinePay.getShopConfig().set(categoryPath + ".nbt", null);
                        }
                    } catch (Exception e) {
                        // Fallback to plain material key
                        MinePay.getShopConfig().set(categoryPath + ".display", config.material);
                        MinePay.getShopConfig().set(categoryPath + ".nbt", null);
                    }
                } else {
                    // Malformed NBT key, use as-is
                    MinePay.getShopConfig().set(categoryPath + ".display", config.material);
                    MinePay.getShopConfig().set(categoryPath + ".nbt", null);
                }
            } else {
                // Not NBT format, use as-is
                MinePay.getShopConfig().set(categoryPath + ".display", config.material);
                // Setting null removes a key from a Bukkit configuration, so an old nbt entry does
                // not survive a change to a plain material.
                MinePay.getShopConfig().set(categoryPath + ".nbt", null);
            }

            // Update all other properties
            MinePay.getShopConfig().set(categoryPath + ".title", config.title);
            MinePay.getShopConfig().set(categoryPath + ".lore", config.lore);
            MinePay.getShopConfig().set(categoryPath + ".slot", config.slot);
            MinePay.getShopConfig().set(categoryPath + ".page", config.page);
            MinePay.getShopConfig().set(categoryPath + ".enabled", config.enabled);
            MinePay.getShopConfig().set(categoryPath + ".enchanted", config.enchanted);
            MinePay.getShopConfig().set(categoryPath + ".admin_only", config.adminOnly);

            // Save background filler if specified
            if (config.backgroundFiller != null && !config.backgroundFiller.isEmpty()) {
                MinePay.getShopConfig().set(categoryPath + ".background_filler", config.backgroundFiller);
            } else {
                // An empty or null filler removes the key instead of saving an empty string.
                MinePay.getShopConfig().set(categoryPath + ".background_filler", null);
            }

            // A new category starts with an empty items section
            if (gui.isNewCategory()) {
                // Only new categories get an empty items list; an existing or renamed category
                // keeps the items already in its section or copied from the old one.
                MinePay.getShopConfig().set(categoryPath + ".items", new ArrayList<>());
            }

            // Get the full category section from modified config
            ConfigurationSection categorySection = MinePay.getShopConfig().getConfigurationSection("categories." + config.name);

            // Use CategoryStorage to save the category
            CategoryStorage.saveCategory(config.name, categorySection);

            // If renaming, delete the old file and remove old section from the shop config
            if (isRename) {
                // The old file and section are dropped only after the new section is saved; if
                // saving throws, control jumps to the catch first and the old category stays in
                // place.
                CategoryStorage.deleteCategory(config.oldName);
                MinePay.getShopConfig().set("categories." + config.oldName, null);
                player.sendMessage(ColorUtil.colorize("&a✓ Category renamed successfully!"));
                player.sendMessage(ColorUtil.colorize("&7From: &e" + config.oldName + " &7To: &e" + config.name));
            } else {
                player.sendMessage(ColorUtil.colorize("&a✓ Category saved successfully!"));
                player.sendMessage(ColorUtil.colorize("&7Category: &e" + config.name));
            }

            // On success the editor is replaced by the category list; on an exception the catch
            // below reopens the editor instead.
            player.closeInventory();
            CategoryManagementGUI.open(player);

        } catch (Exception e) {
            // Reports the exception message and reopens the editor without passing the edited
            // config.
            player.sendMessage(ColorUtil.colorize("&c✗ Failed to save category: " + e.getMessage()));
            AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
        }
    }

    /**
     * Leaves without writing anything to the shop config, so edits held only in the editor's
     * config are not saved.
     */
    private static void handleCancel(Player player) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&7Changes cancelled"));
        CategoryManagementGUI.open(player);
    }

    /**
     * Reopens through the form that is not handed the edited config, unlike the edit handlers,
     * which all pass it.
     */
    private static void handleReset(Player player, AdminCategoryEditorGUI gui) {
        player.sendMessage(ColorUtil.colorize("&6Settings reset to original values"));
        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory());
    }

    private static void handlePreview(Player player) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&9Opening shop preview..."));
        // Opens the general shop menu, not this category; the hint is sent after the menu has
        // opened.
        ShopCategoryMenu.open(player);
        player.sendMessage(ColorUtil.colorize("&7You can see how your category appears in the shop"));
    }

    /**
     * Handle material editing when player drags an item
     */
    private static void handleEditMaterialWithItem(Player player, InventoryClickEvent event, AdminCategoryEditorGUI gui) {
        // Reached only when handleClick has seen a non-air item on the cursor, so cursorItem is
        // not null here.
        ItemStack cursorItem = event.getCursor();
        String materialKey = ItemFactory.getMaterialKey(cursorItem);

        // Update the config
        CategoryConfig config = gui.getConfig();
        config.material = materialKey;

        // An nbt- key keeps the whole serialized item, which handleSave stores under nbt; any
        // other key is a plain name written to display.
        if (materialKey.startsWith("nbt-")) {
            player.sendMessage(ColorUtil.colorize("&a✓ Material updated with NBT data!"));
            player.sendMessage(ColorUtil.colorize("&7All custom properties (enchants, lore, etc.) will be preserved"));
        } else {
            player.sendMessage(ColorUtil.colorize("&a✓ Material updated to: &f" + cursorItem.getType().name()));
            player.sendMessage(ColorUtil.colorize("&7Drag items onto the button or click for manual entry"));
        }

        // Reopen GUI with new config
        AdminCategoryEditorGUI.reopen(player, gui.getCategoryName(), gui.isNewCategory(), config);
    }
}
