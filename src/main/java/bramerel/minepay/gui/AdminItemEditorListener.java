/*
 * Handles clicks in the admin item editor menu. A click in the top 54-slot inventory is mapped to
 * an EditorAction, and the matching case edits one field of the editor's ItemConfig. Text-entry
 * actions close the inventory, ask for input through TextInputPrompt, then validate or clamp the
 * reply. Their callbacks store the result and reopen the editor. Save and delete rewrite the
 * category's item list in the shop config, persist the category through CategoryStorage and return
 * to AdminMenu's category view. reopenEditor carries the editor state (category, item, isNew flag,
 * item index) into each new menu, so that state survives the close, prompt and reopen cycle.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

/**
 * Has only static members. The ItemEditorMenu read at the start of a click is captured by the
 * prompt callbacks, which read it again when the reply arrives.
 */
public final class AdminItemEditorListener {

    /**
     * Receives a click made by a player. The steps run in a fixed order: confirm the open menu is
     * an item editor, drop clicks outside the top inventory, handle an item dragged onto the
     * material button, then cancel the click and dispatch on the slot's action.
     */
    public static void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        DebugLog.debugf("AdminItemEditor click at slot %d", slot);
        // If the open menu is not an item editor, or there is none, the click is only logged and
        // left untouched, not even cancelled.
        BaseMenu gui = BaseMenu.getOpenMenu(player);
        if (!(gui instanceof ItemEditorMenu)) {
            DebugLog.debugf("Active GUI is not AdminItemEditorGUI: %s", gui != null ? gui.getClass().getSimpleName() : "null");
            return;
        }
        
        ItemEditorMenu editor = (ItemEditorMenu) gui;
        
        // Raw slots 0–53 belong to the 54-slot editor, and higher numbers are the player's own
        // inventory. Returning before any setCancelled lets those clicks go through normally,
        // which is how the admin picks up an item for the drag-to-material feature.
        if (slot >= 54) return; // Ignore player inventory clicks
        
        // slotToAction decides which field a slot edits. The switch below has a case for each
        // handled action, and default covers any other.
        EditorAction button = ItemEditorMenu.slotToAction(slot);
        
        // Handle material drag-and-drop FIRST (before any button processing)
        if (button == EditorAction.EDIT_MATERIAL && event.getCursor() != null && event.getCursor().getType() != Material.AIR) {
            // Cancelling keeps the cursor item from being placed into the menu slot, so the admin
            // keeps holding it.
            event.setCancelled(true);
            ItemStack cursor = event.getCursor();
            // The key comes from ItemFactory and may start with "nbt-". The branch below uses that
            // prefix to tell the admin that the item's extra data was captured.
            String materialString = ItemFactory.getMaterialKey(cursor);
            
            ItemConfig item = editor.getItem();
            // Every edit in this method follows the same pattern: read the editor's item, change
            // one field, then pass it back through setItem before the menu is redrawn.
            item.material = materialString;
            editor.setItem(item);
            
            if (materialString.startsWith("nbt-")) {
                player.sendMessage(ColorUtil.colorize("&a✓ Material updated with NBT data!"));
                player.sendMessage(ColorUtil.colorize("&7All custom properties (enchants, lore, etc.) will be preserved"));
            } else {
                // For a key without the "nbt-" prefix, the message shows the plain Material name
                // of the dragged item.
                player.sendMessage(ColorUtil.colorize("&a✓ Material updated to: &f" + cursor.getType().name()));
                player.sendMessage(ColorUtil.colorize("&7Drag items onto the button or click for manual entry"));
            }
            
            // Reopening redraws the editor so the material button shows the new value.
            reopenEditor(player, editor);
            return;
        }
        
        // Cancel all other clicks
        event.setCancelled(true);
        DebugLog.debugf("Item editor button type for slot %d: %s", slot, button);
        
        switch (button) {
            case EDIT_NAME: {
                // The inventory is closed first so the player can type into the prompt. The lambda
                // runs later with the entered text and reopens the editor itself, so every path
                // through it ends with the menu open again.
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&eEditing item name"));
                player.sendMessage(ColorUtil.colorize("&7Current name: " + editor.getItem().name));
                player.sendMessage(ColorUtil.colorize("&7You can use color codes like &a&a&f for green"));
                
                TextInputPrompt.prompt(player, "Change Item Name", "Enter new item name with color codes:", (newName) -> {
                    // A null or blank reply leaves the name unchanged and reports an error.
                    // Otherwise the trimmed text is stored as typed, color codes included.
                    if (newName != null && !newName.trim().isEmpty()) {
                        ItemConfig item = editor.getItem();
                        item.name = newName.trim();
                        editor.setItem(item);
                        player.sendMessage(ColorUtil.colorize("&aItem name updated!"));
                    } else {
                        player.sendMessage(ColorUtil.colorize("&cName cannot be empty!"));
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_MATERIAL: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&6Editing item material"));
                player.sendMessage(ColorUtil.colorize("&7Current: &f" + editor.getItem().material));
                player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                player.sendMessage(ColorUtil.colorize("&eTip: &7Drag an item from your inventory"));
                player.sendMessage(ColorUtil.colorize("&7onto the button to preserve all NBT data!"));
                player.sendMessage(ColorUtil.colorize("&7(enchants, lore, custom names, etc.)"));
                player.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                player.sendMessage(ColorUtil.colorize("&7Examples: DIAMOND_SWORD, EMERALD, GOLDEN_APPLE"));
                player.sendMessage(ColorUtil.colorize("&7Custom: playerhead-<name>, basehead-<texture>, itemsadder:<id>"));
                
                TextInputPrompt.prompt(player, "Change Material", "Enter material name (e.g., DIAMOND_SWORD, EMERALD):", (newMaterial) -> {
                    // A null or blank reply changes nothing and only reopens the editor.
                    if (newMaterial != null && !newMaterial.trim().isEmpty()) {
                        // Input is upper-cased because Material constants are upper case;
                        // "diamond_sword" becomes DIAMOND_SWORD. The custom forms are kept as typed.
                        String material = newMaterial.trim();
                        // The three prefixes mark custom materials that are not Material
                        // constants, so they skip both upper-casing and validation.
                        // "playerhead-abc" is stored exactly as typed.
                        boolean custom = material.startsWith("playerhead-") || material.startsWith("basehead-") || material.startsWith("itemsadder:");
                        if (!custom) material = material.toUpperCase();
                        
                        // Material.valueOf throws IllegalArgumentException for an unknown name,
                        // and the catch turns that into PAPER. For example, "stone_swrd" becomes
                        // "STONE_SWRD", fails, and the item gets PAPER instead of keeping its old
                        // material.
                        try {
                            // Validate material (simple check)
                            if (!custom) Material.valueOf(material);
                            
                            ItemConfig item = editor.getItem();
                            item.material = material;
                            editor.setItem(item);
                            player.sendMessage(ColorUtil.colorize("&aMaterial updated to: " + material));
                        } catch (IllegalArgumentException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid material: " + material));
                            player.sendMessage(ColorUtil.colorize("&7Using default material: PAPER"));
                            ItemConfig item = editor.getItem();
                            item.material = "PAPER";
                            editor.setItem(item);
                        }
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_PRICE: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&bEditing item price"));
                player.sendMessage(ColorUtil.colorize("&7Current price: &f" + editor.getItem().price));
                player.sendMessage(ColorUtil.colorize("&7Enter price as a number (e.g., 10.50, 100)"));
                
                TextInputPrompt.prompt(player, "Change Price", "Enter price (decimal numbers allowed):", (newPrice) -> {
                    // A blank reply keeps the old price. Negative numbers are clamped to 0 with a
                    // warning, and text that is not a number sets 1.0. So "-5" stores 0.0, "12.5"
                    // stores 12.5 and "ten" stores 1.0.
                    if (newPrice != null && !newPrice.trim().isEmpty()) {
                        try {
                            double price = Double.parseDouble(newPrice.trim());
                            if (price < 0) {
                                player.sendMessage(ColorUtil.colorize("&cPrice cannot be negative!"));
                                price = 0;
                            }
                            
                            ItemConfig item = editor.getItem();
                            item.price = price;
                            editor.setItem(item);
                            player.sendMessage(ColorUtil.colorize("&aPrice updated to: " + price));
                        } catch (NumberFormatException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid price! Using 1.0"));
                            ItemConfig item = editor.getItem();
                            item.price = 1.0;
                            editor.setItem(item);
                        }
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_AMOUNT: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&3Editing item amount"));
                player.sendMessage(ColorUtil.colorize("&7Current amount: &f" + editor.getItem().amount));
                player.sendMessage(ColorUtil.colorize("&7Enter amount as a whole number (e.g., 1, 16, 64)"));
                
                TextInputPrompt.prompt(player, "Change Amount", "Enter item amount (1-64):", (newAmount) -> {
                    if (newAmount != null && !newAmount.trim().isEmpty()) {
                        try {
                            // The amount is held to 1–64. "0" becomes 1 and "100" becomes 64.
                            // "2.5" and "ten" fail parseInt and become 1. A blank reply keeps the
                            // old amount.
                            int amount = Integer.parseInt(newAmount.trim());
                            if (amount <= 0) {
                                player.sendMessage(ColorUtil.colorize("&cAmount must be at least 1!"));
                                amount = 1;
                            } else if (amount > 64) {
                                player.sendMessage(ColorUtil.colorize("&cAmount cannot exceed 64!"));
                                amount = 64;
                            }
                            
                            ItemConfig item = editor.getItem();
                            item.amount = amount;
                            editor.setItem(item);
                            player.sendMessage(ColorUtil.colorize("&aAmount updated to: " + amount));
                        } catch (NumberFormatException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid amount! Using 1"));
                            ItemConfig item = editor.getItem();
                            item.amount = 1;
                            editor.setItem(item);
                        }
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_DESCRIPTION: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&dEditing item description"));
                player.sendMessage(ColorUtil.colorize("&7Current description:"));
                // Each stored line is shown on its own, so the admin can see the current split
                // before typing a replacement.
                for (String line : editor.getItem().description) {
                    player.sendMessage(ColorUtil.colorize("&8▸ " + line));
                }
                player.sendMessage(ColorUtil.colorize("&7Enter new description (use | to separate lines):"));
                player.sendMessage(ColorUtil.colorize("&7Example: &fA powerful sword|&7Deals extra damage"));
                
                TextInputPrompt.prompt(player, "Change Description", "Enter description lines separated by | character:", (newDescription) -> {
                    // A blank reply keeps the old description. Otherwise the whole list is
                    // replaced, never appended to.
                    if (newDescription != null && !newDescription.trim().isEmpty()) {
                        List<String> lines = new ArrayList<>();
                        // The pipe is escaped because split takes a regular expression, in which a
                        // bare | means alternation. "A sword | Sharp" gives ["A sword", "Sharp"]
                        // after trimming. "A||B" keeps an empty middle line, while split drops
                        // trailing empties, so "A|" gives just ["A"].
                        for (String line : newDescription.split("\\|")) {
                            lines.add(line.trim());
                        }
                        
                        ItemConfig item = editor.getItem();
                        item.description = lines;
                        editor.setItem(item);
                        player.sendMessage(ColorUtil.colorize("&aDescription updated!"));
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_VARIABLES: {
                player.closeInventory();
                // Open SelectVariableMenu with item data
                SelectVariableMenu.open(player, editor.getCategory(), editor.getItemIndex(), editor.getItem());
                break;
            }
                
            case EDIT_COMMANDS: {
                player.closeInventory();
                // Create an item map for command editor
                Map<String, Object> itemMap = editor.getItem().getMap();
                // Open the command editor
                CommandEditorGUI.open(player, editor.getCategory(), itemMap, editor.getItemIndex());
                break;
            }
                
            case EDIT_REQUIREMENTS: {
                // This case, submenu and test each only send their messages and reopen the editor
                // with the item unchanged.
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&cRequirements editing is not implemented yet"));
                player.sendMessage(ColorUtil.colorize("&7Please edit the config file manually for now"));
                reopenEditor(player, editor);
                break;
            }
                
            case EDIT_SUBMENU: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&eSubmenu editing is not implemented yet"));
                player.sendMessage(ColorUtil.colorize("&7Please edit the config file manually for now"));
                reopenEditor(player, editor);
                break;
            }
                
            case EDIT_COOLDOWN: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&fEditing purchase cooldown"));
                player.sendMessage(ColorUtil.colorize("&7Current cooldown: &f" + editor.getItem().cooldown + " seconds"));
                player.sendMessage(ColorUtil.colorize("&7Enter cooldown in seconds (0 for no cooldown)"));
                
                TextInputPrompt.prompt(player, "Change Cooldown", "Enter cooldown in seconds (0 for none):", (newCooldown) -> {
                    // The cooldown is in seconds. Negative input stores 0 with a warning,
                    // unparseable input also stores 0, and a blank reply keeps the old value. A
                    // value of 0 is what the prompt offers for no cooldown.
                    if (newCooldown != null && !newCooldown.trim().isEmpty()) {
                        try {
                            int cooldown = Integer.parseInt(newCooldown.trim());
                            if (cooldown < 0) {
                                player.sendMessage(ColorUtil.colorize("&cCooldown cannot be negative!"));
                                cooldown = 0;
                            }
                            
                            ItemConfig item = editor.getItem();
                            item.cooldown = cooldown;
                            editor.setItem(item);
                            player.sendMessage(ColorUtil.colorize("&aCooldown updated to: " + cooldown + " seconds"));
                        } catch (NumberFormatException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid number! Using 0"));
                            ItemConfig item = editor.getItem();
                            item.cooldown = 0;
                            editor.setItem(item);
                        }
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_PERMISSION: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&5Editing purchase permission"));
                // An empty permission string is displayed as "None".
                player.sendMessage(ColorUtil.colorize("&7Current permission: &f" + (editor.getItem().permission.isEmpty() ? "None" : editor.getItem().permission)));
                player.sendMessage(ColorUtil.colorize("&7Enter permission node (leave empty for none)"));
                player.sendMessage(ColorUtil.colorize("&7Example: shop.buy.weapons"));
                
                TextInputPrompt.prompt(player, "Change Permission", "Enter permission node (empty for none):", (newPermission) -> {
                    // Unlike the other prompts, this one accepts blank input. A null reply stores
                    // "", which the display above shows as "None". Any other reply is trimmed and
                    // stored, so a blank one also ends up as "".
                    ItemConfig item = editor.getItem();
                    item.permission = newPermission == null ? "" : newPermission.trim();
                    editor.setItem(item);
                    player.sendMessage(ColorUtil.colorize("&aPermission updated!"));
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_ENCHANTED: {
                // Toggling needs no typed input, so the inventory is not closed. Reopening redraws
                // the button with the new state.
                ItemConfig item = editor.getItem();
                item.enchanted = !item.enchanted;
                editor.setItem(item);
                player.sendMessage(ColorUtil.colorize("&dEnchanted glow: " + (item.enchanted ? "&aEnabled" : "&cDisabled")));
                reopenEditor(player, editor);
                break;
            }
                
            case EDIT_SLOT: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&fEditing slot position"));
                // A slot of -1 means automatic placement and is displayed as "Auto".
                player.sendMessage(ColorUtil.colorize("&7Current slot: " + (editor.getItem().slot == -1 ? "Auto" : editor.getItem().slot)));
                player.sendMessage(ColorUtil.colorize("&7Enter slot number (0-44) or 'auto' for automatic positioning"));
                player.sendMessage(ColorUtil.colorize("&7Slots are numbered left-to-right, top-to-bottom"));
                
                TextInputPrompt.prompt(player, "Change Slot Position", "Enter slot number (0-44) or 'auto':", (newSlot) -> {
                    // A blank reply reopens the editor without changing the slot.
                    if (newSlot == null || newSlot.trim().isEmpty()) {
                        reopenEditor(player, editor);
                        return;
                    }
                    
                    // Lower-casing lets "AUTO" and "Auto" match. Out-of-range and non-numeric
                    // input fall back to -1, automatic placement, just as "auto" does. So "12"
                    // stores 12, while "45" and "x" store -1.
                    String slotInput = newSlot.trim().toLowerCase();
                    ItemConfig item = editor.getItem();
                    
                    if (slotInput.equals("auto")) {
                        item.slot = -1;
                        player.sendMessage(ColorUtil.colorize("&aSlot set to automatic"));
                    } else {
                        try {
                            int parsedSlot = Integer.parseInt(slotInput);
                            if (parsedSlot >= 0 && parsedSlot <= 44) {
                                item.slot = parsedSlot;
                                player.sendMessage(ColorUtil.colorize("&aSlot set to: " + parsedSlot));
                            } else {
                                player.sendMessage(ColorUtil.colorize("&cSlot must be between 0 and 44!"));
                                item.slot = -1;
                            }
                        } catch (NumberFormatException e) {
                            player.sendMessage(ColorUtil.colorize("&cInvalid number! Using automatic slot."));
                            item.slot = -1;
                        }
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case EDIT_PAGE: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&bEditing page number"));
                player.sendMessage(ColorUtil.colorize("&7Current page: " + editor.getItem().page));
                player.sendMessage(ColorUtil.colorize("&7Enter page number (1-99) for manual pagination"));
                player.sendMessage(ColorUtil.colorize("&7Used when shop spacing is disabled"));
                
                TextInputPrompt.prompt(player, "Change Page Number", "Enter page number (1-99):", (newPage) -> {
                    // Pages run from 1 to 99. "0", "100" and "two" reset the page to 1, and a
                    // blank reply reopens the editor unchanged.
                    if (newPage == null || newPage.trim().isEmpty()) {
                        reopenEditor(player, editor);
                        return;
                    }
                    
                    String pageInput = newPage.trim();
                    ItemConfig item = editor.getItem();
                    
                    try {
                        int page = Integer.parseInt(pageInput);
                        if (page > 0 && page <= 99) {
                            item.page = page;
                            player.sendMessage(ColorUtil.colorize("&aPage set to: " + page));
                        } else {
                            player.sendMessage(ColorUtil.colorize("&cPage must be between 1 and 99!"));
                            item.page = 1;
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ColorUtil.colorize("&cInvalid number! Using page 1."));
                        item.page = 1;
                    }
                    
                    reopenEditor(player, editor);
                });
                break;
            }
                
            case SAVE: {
                // Saving reads the whole list under categories.<category>.items, changes one entry
                // and writes the list back before the category is persisted. For category
                // "weapons" at index 2, the third entry of categories.weapons.items is replaced by
                // the item's map.
                try {
                    ItemConfig item = editor.getItem();
                    String basePath = "categories." + editor.getCategory();
                    
                    // Get current items list
                    List<Object> currentItems = (List<Object>) MinePay.getShopConfig().getList(basePath + ".items");
                    // A category with no items list yet starts from an empty list, so the first
                    // new item can be appended.
                    if (currentItems == null) {
                        currentItems = new ArrayList<>();
                    }
                    
                    // Convert item to map
                    Map<String, Object> itemMap = item.getMap();
                    
                    // Update or add item
                    if (editor.isNew()) {
                        // Adding new item
                        currentItems.add(itemMap);
                        player.sendMessage(ColorUtil.colorize("&a✓ New item added successfully!"));
                    } else {
                        // Updating existing item
                        int itemIndex = editor.getItemIndex();
                        // An existing item's index must still point into the list. If it does not,
                        // for example because the list shrank since the editor opened, nothing is
                        // written, the error is shown and the editor stays open.
                        if (itemIndex >= 0 && itemIndex < currentItems.size()) {
                            currentItems.set(itemIndex, itemMap);
                            player.sendMessage(ColorUtil.colorize("&a✓ Item updated successfully!"));
                        } else {
                            player.sendMessage(ColorUtil.colorize("&cError: Invalid item index"));
                            reopenEditor(player, editor);
                            return;
                        }
                    }
                    
                    // Save back to config
                    MinePay.getShopConfig().set(basePath + ".items", currentItems);
                    
                    // Save category to disk
                    ConfigurationSection categorySection = MinePay.getShopConfig().getConfigurationSection("categories." + editor.getCategory());
                    CategoryStorage.saveCategory(editor.getCategory(), categorySection);
                    
                    // Return to category menu
                    player.closeInventory();
                    player.sendMessage(ColorUtil.colorize("&7Item: &e" + item.name));
                    // After a successful save the editor session ends and the category view opens.
                    AdminMenu.openCategory(player, editor.getCategory());
                    
                } catch (Exception e) {
                    // Any exception while reading, writing or persisting is reported with its
                    // message. The editor is then reopened with the same state.
                    player.sendMessage(ColorUtil.colorize("&c✗ Failed to save item: " + e.getMessage()));
                    reopenEditor(player, editor);
                }
                break;
            }
                
            case CANCEL: {
                // Cancel writes nothing to the shop config, so the editor's changes are simply
                // dropped when the category view opens.
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&7Changes cancelled"));
                // Return to category menu
                AdminMenu.openCategory(player, editor.getCategory());
                break;
            }
                
            case RESET: {
                player.sendMessage(ColorUtil.colorize("&6Settings reset to original values"));
                // The stored item is read again; an item not saved yet has none, so it stays as it is
                List<?> stored = MinePay.getShopConfig().getList("categories." + editor.getCategory() + ".items");
                // The item is rebuilt from its stored map with isNew false and the same index. If
                // the index does not fit the stored list, the current edits are redrawn instead.
                if (stored != null && editor.getItemIndex() >= 0 && editor.getItemIndex() < stored.size()) {
                    ItemEditorMenu.open(player, editor.getCategory(), (Map) stored.get(editor.getItemIndex()), false, editor.getItemIndex());
                    break;
                }
                reopenEditor(player, editor);
                break;
            }
                
            case TEST: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&9Test purchase functionality is not implemented yet"));
                player.sendMessage(ColorUtil.colorize("&7This would simulate purchasing the item"));
                reopenEditor(player, editor);
                break;
            }
                
            case DUPLICATE: {
                // Create a duplicate of the current item
                ItemConfig originalItem = editor.getItem();
                // The copy gets " (Copy)" appended to its name, so "Iron Sword" becomes "Iron
                // Sword (Copy)". Every other field comes from the current editor item, including
                // edits that were never saved.
                originalItem.name = originalItem.name + " (Copy)";
                
                // The copy opens as a new item (isNew true, index -1), so saving it appends
                // rather than replacing the original's entry.
                ItemEditorMenu.open(player, editor.getCategory(), originalItem.getMap(), true, -1);
                player.sendMessage(ColorUtil.colorize("&aItem duplicated! Edit and save as new item."));
                break;
            }
                
            case DELETE: {
                // Only allow deletion if editing an existing item
                if (editor.isNew()) {
                    player.closeInventory();
                    player.sendMessage(ColorUtil.colorize("&7Cannot delete unsaved item"));
                    // Return to category menu
                    AdminMenu.openCategory(player, editor.getCategory());
                } else {
                    player.closeInventory();
                    player.sendMessage(ColorUtil.colorize("&cAre you sure you want to delete this item?"));
                    player.sendMessage(ColorUtil.colorize("&7Type &fDELETE &7to confirm or anything else to cancel"));
                    
                    TextInputPrompt.prompt(player, "Confirm Deletion", "Type DELETE to confirm deletion:", (confirmation) -> {
                        // The confirmation must equal "DELETE" exactly. Case matters and nothing
                        // is trimmed, so "delete" or "DELETE " cancels the deletion and reopens
                        // the editor.
                        if ("DELETE".equals(confirmation)) {
                            try {
                                // Delete the item from the category
                                String basePath = "categories." + editor.getCategory();
                                List<?> currentItems = MinePay.getShopConfig().getList(basePath + ".items");
                                
                                // The index is checked against the current list before removing.
                                // Removal shifts every later item down one place, so their stored
                                // indices change.
                                if (currentItems != null && editor.getItemIndex() >= 0 && editor.getItemIndex() < currentItems.size()) {
                                    currentItems.remove(editor.getItemIndex());
                                    MinePay.getShopConfig().set(basePath + ".items", currentItems);
                                    
                                    // Save category to disk
                                    ConfigurationSection categorySection = MinePay.getShopConfig().getConfigurationSection("categories." + editor.getCategory());
                                    // As in Save, the list is set first so the persisted section
                                    // reflects the removal.
                                    CategoryStorage.saveCategory(editor.getCategory(), categorySection);
                                    
                                    player.sendMessage(ColorUtil.colorize("&a✓ Item deleted successfully!"));
                                    // Return to category menu
                                    AdminMenu.openCategory(player, editor.getCategory());
                                } else {
                                    player.sendMessage(ColorUtil.colorize("&cError: Could not delete item"));
                                    reopenEditor(player, editor);
                                }
                            } catch (Exception e) {
                                player.sendMessage(ColorUtil.colorize("&cError deleting item: " + e.getMessage()));
                                reopenEditor(player, editor);
                            }
                        } else {
                            player.sendMessage(ColorUtil.colorize("&7Deletion cancelled"));
                            reopenEditor(player, editor);
                        }
                    });
                }
                break;
            }
            // Any other action does nothing more, since the click was already cancelled above.
            default:
                break;
        }
    }
    
    /**
     * Builds a fresh editor from the current one's category, item, isNew flag and index. Carrying
     * isNew and the index forward lets a later Save still append a new item or replace the right
     * existing entry.
     */
    private static void reopenEditor(Player player, ItemEditorMenu editor) {
        ItemEditorMenu.open(player, editor.getCategory(), editor.getItem(), editor.isNew(), editor.getItemIndex());
    }
}
