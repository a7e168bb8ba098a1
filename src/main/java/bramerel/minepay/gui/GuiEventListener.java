/*
 * Routes Bukkit inventory clicks, drags, closes and chat to the plugin's menus. A click is taken
 * when the view's top inventory is the one BaseMenu has registered for the player, or when the
 * view title matches one of the title tests at the bottom. Such clicks are cancelled, except
 * bottom-inventory clicks in the two editor menus. A named barrier in slot 0 sends the player to
 * the previous screen, and any other click goes to a per-menu handler; both choose by menu type
 * first and by title as a fallback. Closing the registered inventory drops its registration, and
 * chat goes to TextInputPrompt only while PendingInputs holds an entry for the player.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Routes inventory and chat events to the plugin's GUIs
 */
public final class GuiEventListener implements Listener {

    // ================================ EVENT HANDLERS ================================

    @EventHandler
    public final void onInventoryClick(InventoryClickEvent event) {
        // Only players have registered menus, so clicks by any other HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // The title is the only way to recognise a menu when no registered menu matches this view.
        String title = event.getView().getTitle();

        BaseMenu activeGUI = BaseMenu.getOpenMenu(player);
        // isActive needs the registration and the view's top inventory to match, so a registration
        // left over from another view does not steer this click.
        boolean isActive = activeGUI != null && event.getView().getTopInventory().equals(activeGUI.inventory);
        boolean isKnownGUI = isKnownGuiTitle(title);

        // If it's our GUI title but not active GUI, still process it
        if (!isActive && !isKnownGUI) return;

        // Raw slots count the top inventory first and then the player's own inventory, so any
        // value at or above the top size is a bottom-inventory slot.
        int slot = event.getRawSlot();

        // Prevent moving items in most GUIs
        boolean isEditGUI = activeGUI instanceof AdminCategoryEditorGUI || activeGUI instanceof ItemEditorMenu;
        // This is false when no menu is registered, so a click matched only by title is always
        // cancelled below.
        boolean isBottomInv = activeGUI != null && slot >= activeGUI.inventory.getSize();

        // Cancels unless both hold: the menu is an editor and the click is in the bottom
        // inventory. For example, with a 54-slot ItemEditorMenu, raw slot 60 is left uncancelled
        // so the player can pick items from their own inventory.
        if (!isEditGUI || !isBottomInv) {
            event.setCancelled(true);
        }

        ItemStack clicked = event.getCurrentItem();
        // Cancellation has already been applied above, so returning here on an empty slot still
        // blocks item movement.
        if (clicked == null) {
            return;
        }

        // Debug quantity selection clicks
        if (isSelectAmountTitle(title)) {
            // Logs quantity-menu clicks only, to compare the slot and display name with what
            // QuantityClickHandler expects.
            DebugLog.debugf("Quantity GUI click - Slot: %d, Item: %s", slot, event.getCurrentItem().getType());
            if (event.getCurrentItem().hasItemMeta() && event.getCurrentItem().getItemMeta().hasDisplayName()) {
                DebugLog.debugf("Item display name: '%s'", event.getCurrentItem().getItemMeta().getDisplayName());
            }
        }

        // Check for back button click (barrier in slot 0)
        boolean isBackButton = false;
        // A back button needs slot 0, a barrier item and a display name equal to the colorized
        // "back_button_name" message. Any other item in slot 0 falls through to the normal routing
        // below.
        if (slot == 0 && clicked != null && clicked.getType() != Material.AIR && clicked.getType() == Material.BARRIER && clicked.hasItemMeta() &&  clicked.getItemMeta().hasDisplayName()) {
            String displayName = clicked.getItemMeta().getDisplayName();
            String expectedName = ColorUtil.colorize(Locales.getMessage("back_button_name"));
            DebugLog.debugf("Back button check - Display: '%s', Expected: '%s', Match: %s", displayName, expectedName, displayName.equals(expectedName));
            // The match is exact, so a back button built from a different message or colour codes
            // is routed as an ordinary click.
            isBackButton = displayName.equals(expectedName);
        }

        // Back handling ends with a return, so a back-button click never also reaches the per-menu
        // handlers.
        if (isBackButton) {
            DebugLog.debugf("Back button clicked in GUI: %s", title);
            // Close current GUI and open previous one
            try {
                // Only the active menu counts; it is null when only the title matched, which
                // sends it to the title-based branches further down.
                BaseMenu currentGUI = isActive ? activeGUI : null;
                
                // Variable selection GUI -> Configure Item
                if (currentGUI instanceof OptionGui) {
                    OptionGui variableGUI = (OptionGui) currentGUI;
                    // Builds a fresh configuration menu from the option menu's item and category,
                    // rather than reopening an earlier instance.
                    new ConfigureItemMenu(player, variableGUI.getItem(), variableGUI.getCategoryId()).open();
                }
                // Configure Item -> Category
                else if (currentGUI instanceof ConfigureItemMenu) {
                    ConfigureItemMenu configGUI = (ConfigureItemMenu) currentGUI;
                    String categoryId = configGUI.getCategoryId();
                    
                    // Without a category id there is no product list to go back to, so the
                    // top-level category list opens instead.
                    if (categoryId != null) {
                        CategoryGui.open(player, categoryId);
                    } else {
                        new ShopCategoryMenu(player).open();
                    }
                }
                // Admin GUIs -> Previous screen
                else if (currentGUI instanceof CommandEditorGUI) {
                    ((CommandEditorGUI) currentGUI).onClose();
                }
                else if (currentGUI instanceof ItemEditorMenu) {
                    ((ItemEditorMenu) currentGUI).onClose();
                }
                else if (currentGUI instanceof AdminCategoryEditorGUI) {
                    ((AdminCategoryEditorGUI) currentGUI).onClose();
                }
                else if (currentGUI instanceof AdminMenu) {
                    ((AdminMenu) currentGUI).onClose();
                }
                else if (currentGUI instanceof CategoryManagementGUI) {
                    ((CategoryManagementGUI) currentGUI).onClose();
                }
                else if (currentGUI instanceof VariableEditorMenu) {
                    ((VariableEditorMenu) currentGUI).onClose();
                }
                else if (currentGUI instanceof EditVariableMenu) {
                    ((EditVariableMenu) currentGUI).onClose();
                }
                // Fallback using title detection
                else if (isCategoryTitle(title)) {
                    // From here on the branches rely on the title, which covers clicks where
                    // currentGUI is null because only the title matched.
                    new ShopCategoryMenu(player).open();
                }
                else if (isSelectAmountTitle(title)) {
                    // From quantity selection - go back to category
                    ShopItemContext context = ItemContextRegistry.find(player.getUniqueId());
                    // The quantity screen keeps its category in ItemContextRegistry, so that
                    // record decides which product list to reopen.
                    if (context != null && context.category != null) {
                        CategoryGui.open(player, context.category);
                    } else {
                        new ShopCategoryMenu(player).open();
                    }
                }
                else if (isConfirmationTitle(title)) {
                        // From confirmation - go back to previous order step
                    SessionData session = SessionRegistry.find(player.getUniqueId());
                    // A quantity above 1 returns to amount selection, otherwise to the product
                    // list. The session is then unregistered, so the order starts over from that
                    // screen.
                    if (session != null) {
                        if (session.quantity > 1) {
                            AmountSelectGui.open(player, session.itemData, session.categoryId);
                        } else {
                            CategoryGui.open(player, session.categoryId);
                        }
                        // Clear all order data when going back
                        SessionRegistry.unregister(player.getUniqueId());
                    } else {
                        new ShopCategoryMenu(player).open();
                    }
                }
                else if (isConfigureItemTitle(title)) {
                    // Let's only handle what we have in the registry
                    if (currentGUI instanceof ConfigureItemMenu) {
                        ConfigureItemMenu config = (ConfigureItemMenu) currentGUI;
                        String categoryId = config.getCategoryId();
                        if (categoryId != null) {
                            CategoryGui.open(player, categoryId);
                        } else {
                            new ShopCategoryMenu(player).open();
                        }
                    } else {
                        new ShopCategoryMenu(player).open();
                    }
                }
                else if (isSelectTitle(title)) {
                    // From variable selection - go back to variables
                    if (currentGUI instanceof OptionGui) {
                        OptionGui variableGUI = (OptionGui) currentGUI;
                        new ConfigureItemMenu(player, variableGUI.getItem(), variableGUI.getCategoryId()).open();
                    } else {
                        new ShopCategoryMenu(player).open();
                    }
                }
                // Admin cases - fallback
                else if (currentGUI instanceof ItemEditorMenu) {
                    ItemEditorMenu itemEditor = (ItemEditorMenu) currentGUI;
                    itemEditor.onClose();
                }
                else if (currentGUI instanceof AdminCategoryEditorGUI) {
                    AdminCategoryEditorGUI editor = (AdminCategoryEditorGUI) currentGUI;
                    editor.onClose();
                }
                else if (currentGUI instanceof AdminMenu) {
                    AdminMenu menu = (AdminMenu) currentGUI;
                    menu.onClose();
                }
                else if (currentGUI instanceof CategoryManagementGUI) {
                    CategoryManagementGUI mgmt = (CategoryManagementGUI) currentGUI;
                    mgmt.onClose();
                }
                else {
                    // Default fallback - close GUI
                    player.closeInventory();
                }
            } catch (Exception e) {
                // Any exception while building the previous screen is logged and the inventory
                // closed, so the player is not left in a menu whose clicks are all cancelled.
                DebugLog.error("Error handling back button click", e);
                player.closeInventory();
            }
            return;
        } // otherwise the click is routed below
        
        // Handler routing
        if (isActive) {
            // Type checks come first because several menus share title formats. The first matching
            // instanceof wins, so a subclass listed after its parent type would never be reached
            // here.
            DebugLog.debugf("Active GUI type: %s, Title: %s", activeGUI.getClass().getSimpleName(), title);
            // Priority 1: Active GUI type (most reliable)
            if (activeGUI instanceof OptionGui) {
                DebugLog.debug("Handling as VariableSelectionGUI");
                handleVariableSelectionClick(player, event);
            } else if (activeGUI instanceof ConfigureItemMenu) {
                DebugLog.debug("Handling as VariablesConfigGUI");
                handleVariablesConfigClick(player, event);
            } else if (activeGUI instanceof AmountSelectGui) {
                // Amount selection, confirmation, products, categories and command editing are
                // delegated whole; each handler reads the slot and item from the event itself.
                QuantityClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof ConfirmationMenu) {
                ConfirmationClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof CategoryGui) {
                ItemClickHandler.handleItemClick(player, event);
            } else if (activeGUI instanceof ShopCategoryMenu) {
                ShopCategoryClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof CommandEditorGUI) {
                CommandEditorClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof EditVariableMenu) {
                VariableMenuListener.handleClick(player, event);
            } else if (activeGUI instanceof VariableEditorMenu) {
                // Handle VariableEditorMenu clicks directly
                ClickType clickType = event.getClick();
                
                // Get the open menu instance
                BaseMenu openMenu = BaseMenu.getOpenMenu(player);
                // Reads the same registration as activeGUI again, so this branch always finds a
                // VariableEditorMenu here.
                if (openMenu instanceof VariableEditorMenu) {
                    VariableEditorMenu editor = (VariableEditorMenu) openMenu;
                    
                    // Get the action for this slot
                    int action = editor.getSlotAction(slot);
                    
                    // Always cancel the event to prevent taking items
                    event.setCancelled(true);
                    
                    // Handle the action based on slot type
                    switch (action) {
                        // Action codes come from editor.getSlotAction: 1 for a variable slot, 2
                        // for add, 3 for save and 4 for cancel. Any other code does nothing
                        // because the switch has no default.
                        case 1: // Variable slot
                            // Left click edits and right click deletes; other click types, such as
                            // a middle click, fall through without effect.
                            if (clickType.isLeftClick()) {
                                // Left-click Open EditVariableMenu
                                int variableIndex = VariableEditorMenu.slotToVariableIndex(slot);
                                // The bounds check keeps slots past the last variable from
                                // indexing the list. For example, with 3 variables, an index of 3
                                // is ignored.
                                if (variableIndex >= 0 && variableIndex < editor.getVariables().size()) {
                                    // Check if it's a reference variable
                                    Map<String, Object> variable = editor.getVariables().get(variableIndex);
                                    Object varType = variable.get("type");
                                    
                                    // Variables of type "reference" are refused here and the
                                    // editor stays open, because the return comes before
                                    // closeInventory.
                                    if ("reference".equals(varType)) {
                                        // Can't edit reference variables
                                        player.sendMessage(ColorUtil.colorize("&cCannot edit reference variables. Edit Variables.yml instead."));
                                        return;
                                    }
                                    
                                    // The variable editor is closed before EditVariableMenu opens;
                                    // the last argument false marks it as editing an existing
                                    // entry.
                                    player.closeInventory();
                                    EditVariableMenu.open(player, editor.getCategory(), editor.getItemIndex(), 
                                        editor.getItem(), editor.getVariables(), variableIndex, false);
                                }
                            } else if (clickType.isRightClick()) {
                                // Right-click: Delete variable
                                int variableIndex = VariableEditorMenu.slotToVariableIndex(slot);
                                if (variableIndex >= 0 && variableIndex < editor.getVariables().size()) {
                                    // The name is read before removal so the confirmation message
                                    // can show it. The removal works on the list from
                                    // getVariables, and setVariables is then called with that same
                                    // list.
                                    String varName = (String) editor.getVariables().get(variableIndex).get("name");
                                    List<Map<String, Object>> variables = editor.getVariables();
                                    variables.remove(variableIndex);
                                    editor.setVariables(variables);
                                    player.sendMessage(ColorUtil.colorize("&c✗ Variable deleted: &f" + varName));
                                }
                            }
                            break;
                            
                        // Add does not put the template map into the list. It passes the list and
                        // an index equal to its size, with true marking a new entry; with 3
                        // existing variables the new index is 3.
                        case 2: // Add variable slot
                            player.closeInventory();
                            // Create new variable
                            Map<String, Object> newVariable = new HashMap<>();
                            newVariable.put("name", "new_variable");
                            newVariable.put("description", "Variable description");
                            newVariable.put("type", "input");
                            newVariable.put("options", new ArrayList<>());
                            
                            List<Map<String, Object>> currentVariables = editor.getVariables();
                            // The index is taken from the current size, so it points one past the
                            // last existing variable.
                            int newIndex = currentVariables.size();
                            EditVariableMenu.open(player, editor.getCategory(), editor.getItemIndex(), 
                                editor.getItem(), currentVariables, newIndex, true);
                            break;
                            
                        case 3: // Save button
                            // Save writes the variable list into the item's rawData under
                            // "variables" before returning to the item editor.
                            editor.getItem().rawData
                                .put("variables", editor.getVariables());
                            player.closeInventory();
                            // An item index of -1 is passed to ItemEditorMenu as its new-item
                            // flag, together with the index itself.
                            player.sendMessage(ColorUtil.colorize("&a✓ Variables saved!"));
                            // Return to item editor
                            ItemEditorMenu.open(player, editor.getCategory(), editor.getItem(), 
                                editor.getItemIndex() == -1, editor.getItemIndex());
                            break;
                            
                        case 4: // Cancel button
                            player.closeInventory();
                            // Cancel does not write rawData, and returns to the item editor with
                            // the same arguments as save.
                            player.sendMessage(ColorUtil.colorize("&7Changes discarded"));
                            // Return to item editor
                            ItemEditorMenu.open(player, editor.getCategory(), editor.getItem(), 
                                editor.getItemIndex() == -1, editor.getItemIndex());
                            break;
                    }
                }
            } else if (activeGUI instanceof SelectVariableMenu) {
                // The variable picker, the variable list and the global variable editor are each
                // handled by their own class.
                SelectVariableClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof VariableListMenu) {
                VariableListClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof GlobalVariableEditorMenu) {
                MenuClickHandler.handleVariableEditorClick(player, event);
            }
            // Admin GUIs
            else if (activeGUI instanceof ItemEditorMenu) {
                // The admin branches follow the shop ones, so an admin menu that is also one of
                // the shop types above would be handled as that shop type.
                AdminItemEditorListener.onClick(player, event);
            } else if (activeGUI instanceof AdminCategoryEditorGUI) {
                AdminCategoryEditorClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof AdminMenu) {
                AdminItemClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof CategoryManagementGUI) {
                CategoryClickHandler.handleClick(player, event);
            } else if (activeGUI instanceof AdminMainMenu) {
                AdminClickHandler.handleClick(player, event);
            }
            // Priority 2: Title-based detection fallback
        } else {
            // Title fallback: the first test that matches wins, so a title that matches several
            // tests goes to the earliest one.
            if (isShopCategoriesTitle(title)) {
                ShopCategoryClickHandler.handleClick(player, event);
            } else if (isCategoryTitle(title)) { // products
                ItemClickHandler.handleItemClick(player, event);
            } else if (isConfigureItemTitle(title)) {
                handleVariablesConfigClick(player, event);
            } else if (isSelectTitle(title)) { // variables
                handleVariableSelectionClick(player, event);
            } else if (isSelectAmountTitle(title)) {
                QuantityClickHandler.handleClick(player, event);
            } else if (isConfirmationTitle(title)) {
                ConfirmationClickHandler.handleClick(player, event);
            } else if (isAdminMainTitle(title)) {
                AdminClickHandler.handleClick(player, event);
            } else if (isAdminCategoryManagementTitle(title)) {
                CategoryClickHandler.handleClick(player, event);
            } else if (isItemsTitle(title)) {
                AdminItemClickHandler.handleClick(player, event);
            } else if (isAdminCategoryEditorTitle(title)) {
                AdminCategoryEditorClickHandler.handleClick(player, event);
            } else if (isAdminItemEditorTitle(title)) {
                AdminItemEditorListener.onClick(player, event);
            }
        }
    }
    
    @EventHandler
    public final void onInventoryDrag(InventoryDragEvent event) {
        // Drag events never consult the registered menu; only the title decides.
        String title = event.getView().getTitle();
        boolean isShopGUI = isKnownGuiTitle(title);
        // isAdminGUI is only logged, because isKnownGuiTitle already includes the admin title
        // tests.
        boolean isAdminGUI = isAdminGuiTitle(title);
        
        DebugLog.debugf("Drag event in '%s' - isShopGUI: %s, isAdminGUI: %s", 
            title, isShopGUI, isAdminGUI);
        
        // Any drag in a shop or admin title is cancelled, including drags that touch only the
        // bottom inventory.
        if (isShopGUI) {
            // Cancel drag events for shop GUIs to prevent item movement
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public final void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        BaseMenu activeGUI = BaseMenu.getOpenMenu(player);
        
        // Clears the registration only when the closing view's top inventory is the registered
        // one, so closing some other inventory leaves it in place.
        if (activeGUI != null && event.getView().getTopInventory().equals(activeGUI.inventory)) {
            BaseMenu.clearOpenMenu(player);
            DebugLog.debugf("Unregistered GUI for player %s on close", player.getName());
        }
    }
    
    
    @EventHandler
    public final void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        
        // AsyncPlayerChatEvent can fire off the main server thread. Chat is passed on only while
        // PendingInputs has an entry for the player; otherwise it proceeds untouched.
        if (PendingInputs.get(player.getUniqueId()) != null) {
            // Let TextInputPrompt handle the chat
            TextInputPrompt.handleChat(player, event);
        }
    }
    
    // ================================ TITLE DETECTION ================================
    
    private boolean isKnownGuiTitle(String title) {
        // Shop titles are tested first, then the admin titles through isAdminGuiTitle, and every
        // test must succeed or fail for any String.
        return isShopCategoriesTitle(title) ||
               isCategoryTitle(title) ||
               isConfigureItemTitle(title) ||
               isSelectTitle(title) ||
               isSelectAmountTitle(title) ||
               isConfirmationTitle(title) ||
               isAdminGuiTitle(title);
    }
    
    private static boolean isAdminGuiTitle(String title) {
        return isAdminMainTitle(title) ||
               isAdminCategoryManagementTitle(title) ||
               isItemsTitle(title) ||
               isAdminCategoryEditorTitle(title) ||
               isAdminItemEditorTitle(title);
    }
    
    private static boolean isShopCategoriesTitle(String title) {
        // Exact comparison against the colorized message, so the title must match it character for
        // character, colour codes included.
        return title.equals(ColorUtil.colorize(Locales.getMessage("shop_categories_title")));
    }
    
    private static boolean isCategoryTitle(String title) {
        // Formats the template with an empty category and removes any "{category}" left over. The
        // result is the text before the category name, and a title is then a category view if it
        // starts with that text.
        String prefix = ColorUtil.colorize(Locales.formatMessageWith("category_title", "category", "")).replace("{category}", "");
        return title.startsWith(prefix);
    }
    
    private static boolean isSelectAmountTitle(String title) {
        return title.equals(ColorUtil.colorize(Locales.getMessage("select_amount_title")));
    }
    
    private static boolean isConfirmationTitle(String title) {
        return title.equals(ColorUtil.colorize(Locales.getMessage("confirmation_title")));
    }
    
    private static boolean isConfigureItemTitle(String title) {
        // Unlike most title tests, this one compares with a fixed English title instead of a
        // locale message.
        return title.equals(ColorUtil.colorize("&6&lConfigure Item"));
    }
    
    private static boolean isSelectTitle(String title) {
        // Prefix test, so any title starting with the colorized "Select: " text counts, whatever
        // follows.
        return title.startsWith(ColorUtil.colorize("&6&lSelect: "));
    }
    
    
    // ================================ CLICK HANDLERS ================================
    
    private static void handleVariablesConfigClick(Player player, InventoryClickEvent event) {
        // Fetches the registration again and does nothing unless it is a ConfigureItemMenu, so a
        // title-only match with no registered menu has no effect.
        BaseMenu activeGUI = BaseMenu.getOpenMenu(player);
        if (activeGUI instanceof ConfigureItemMenu) {
            VariableClickHandler.handleClick(event, (ConfigureItemMenu) activeGUI);
        }
    }
    
    private static void handleVariableSelectionClick(Player player, InventoryClickEvent event) {
        BaseMenu activeGUI = BaseMenu.getOpenMenu(player);
        // Same guard for option menus: without a registered OptionGui the click is only cancelled.
        if (activeGUI instanceof OptionGui) {
            OptionClickHandler.handleClick(event, (OptionGui) activeGUI);
        }
    }
    
    
    // ================================ ADMIN GUI TITLE DETECTION ================================
    
    private static boolean isAdminMainTitle(String title) {
        // Exact match on the colorized "admin_main_title" message.
        return title.equals(ColorUtil.colorize(Locales.getMessage("admin_main_title")));
    }

    private static boolean isAdminCategoryManagementTitle(String title) {
        // Handle both exact match and colored formats
        boolean exactMatch = title.equals(ColorUtil.colorize(Locales.getMessage("admin_category_management_title")));
        // Accept titles containing both "Category" and "Management", ignoring special chars and colors
        boolean containsKeywords = title.contains("Category") && title.contains("Management");
        // Either test is enough, so any title containing both "Category" and "Management", in any
        // order or colour, is treated as category management.
        return exactMatch || containsKeywords;
    }

    private static boolean isItemsTitle(String title) {
        // Handle the items GUI title format with "§a§l" prefix and "Items" suffix
        boolean endsWithItems = title.endsWith(" Items");
        // The prefix is tested against the raw section-sign codes, so a title must already be
        // colorized with these exact codes to match.
        boolean hasCorrectPrefix = title.startsWith("§a§l");
        return endsWithItems && hasCorrectPrefix;
    }

    private static boolean isAdminCategoryEditorTitle(String title) {
        // Built like the category prefix above, from "admin_category_editor_title" with the
        // category left empty.
        String prefix = ColorUtil.colorize(Locales.formatMessageWith("admin_category_editor_title", "category", "")).replace("{category}", "");
        // Flexible matching - check for key words
        boolean matchesPrefix = title.startsWith(prefix);
        boolean matchesContent = title.contains("Editing") || (title.contains("Edit") && title.contains("Category"));
        // The keyword test alone can match: any title containing "Editing" counts, whether or not
        // the prefix matches.
        return matchesPrefix || matchesContent;
    }

    private static boolean isAdminItemEditorTitle(String title) {
        // Uses the "category" placeholder with the item-editor template, in the same way as the
        // category editor prefix.
        String prefix = ColorUtil.colorize(Locales.formatMessageWith("admin_item_editor_title", "category", "")).replace("{category}", "");
        // Flexible matching - check for key words
        boolean matchesPrefix = title.startsWith(prefix);
        boolean matchesContent = title.contains("Edit Item") || (title.contains("Edit") && title.contains("Item"));
        // Because the category-editor test runs earlier in the fallback chain, a title containing
        // "Editing" goes to the category editor even if it also matches here.
        return matchesPrefix || matchesContent;
    }

    
}
