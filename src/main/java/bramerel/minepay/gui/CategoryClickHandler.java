/*
 * Handles clicks in the category management inventory. Every click is cancelled, then routed by
 * slot. Navigation slots go to the menu itself. The create slot asks for a name in chat, rejects
 * names that are blank or already in the "categories" section of the shop config, and opens the
 * category editor. A category slot is handled by click type: left edits, right deletes after a
 * typed confirmation, shift-left manages items, and any other click prints help. Each failure or
 * cancel path inside the chat prompts reopens the management menu so the player is not left
 * without a GUI.
 */
package bramerel.minepay.gui;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

import bramerel.minepay.MinePay;

/**
 * Handles category management GUI clicks
 */
public final class CategoryClickHandler {

    /**
     * Handle clicks in the common category GUI
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        ClickType click = event.getClick();

        // Cancelled before the menu check, so the click is blocked even when the method returns
        // early below.
        event.setCancelled(true);

        // Get the category GUI
        BaseMenu openMenu = BaseMenu.getOpenMenu(player);
        // Clicks are ignored unless the player's registered open menu is the category management
        // GUI.
        if (!(openMenu instanceof CategoryManagementGUI)) {
            return;
        }
        CategoryManagementGUI gui = (CategoryManagementGUI) openMenu;

        // Check for navigation slots first; slot 49 is also the page indicator, so it is left to
        // the create button below
        if (gui.isNavigationSlot(slot) && !CategoryManagementGUI.isCreateSlot(slot)) {
            // Returning here keeps a navigation slot from also being looked up as a category.
            gui.handleNavigationClick(slot);
            return;
        }

        // Check for create new category button
        if (CategoryManagementGUI.isCreateSlot(slot)) {
            // The inventory is closed so the player can type in chat; the callback below runs
            // later, when the input arrives.
            player.closeInventory();
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_new_category_start")));

            // Set up input handler for new category
            TextInputPrompt.prompt(player, "Create New Category",
                    "Enter a unique category name...", (String input) -> {
                        // The trimmed name is used for both the duplicate check and the editor, so
                        // " Ranks " and "Ranks" are treated as one name.
                        if (input != null && !input.trim().isEmpty()) {
                            // Validate category name doesn't already exist
                            if (categoryExists(input.trim())) {
                                player.sendMessage(
                                        ColorUtil.colorize(Locales.formatMessageWith(
                                                "admin_category_already_exists", "category",
                                                input.trim())));
                                CategoryManagementGUI.open(player);
                                return;
                            }
                            // Open category editor with the new name
                            AdminCategoryEditorGUI.open(player, input.trim(), true);
                        } else {
                            player.sendMessage(ColorUtil
                                    .colorize(Locales.getMessage("admin_category_name_invalid")));
                            CategoryManagementGUI.open(player);
                        }
                    });
            return;
        }

        // Check for category click
        String categoryId = gui.getCategoryAt(slot);

        if (categoryId != null) {
            // Debug logging
            DebugLog.debugf(
                    "Category click detected: %s at slot %d with click type %s",
                    categoryId, slot, click);

            // Handle category click based on click type
            switch (click) {
                case LEFT:
                    // Verify category still exists before editing
                    DebugLog.debugf("Attempting to edit category: %s", categoryId);
                    // Checked again at click time because the config may have changed since the
                    // menu was drawn. A missing category reopens the menu.
                    if (!categoryExists(categoryId)) {
                        player.sendMessage(ColorUtil.colorize("&cError: Category '"
                                + categoryId + "' no longer exists!"));
                        CategoryManagementGUI.open(player);
                        return;
                    }
                    // Open category editor
                    AdminCategoryEditorGUI.open(player, categoryId, false);
                    break;

                case RIGHT:
                    // Ask for a typed confirmation before deleting
                    player.closeInventory();
                    player.sendMessage(ColorUtil.colorize(
                            "&c&lWARNING: &cYou are about to delete category: &e" + categoryId));
                    player.sendMessage(
                            ColorUtil.colorize("&7This will delete all items in this category!"));
                    player.sendMessage(ColorUtil.colorize(
                            "&7Type &fconfirm delete " + categoryId + " &7to confirm deletion"));
                    player.sendMessage(ColorUtil.colorize("&7Or type &fcancel &7to cancel"));

                    // Set up input handler for confirmation
                    TextInputPrompt.prompt(player,
                            "Delete Category: " + categoryId, "Type confirm delete " + categoryId
                                    + " to confirm or cancel to cancel",
                            (String input) -> {
                                if (input != null && input
                                        .equals("confirm delete " + categoryId)) {
                                    // Delete the category
                                    try {
                                        // Setting the path to null removes the category from the
                                        // shop config before CategoryStorage.deleteCategory runs.
                                        // An exception from either step shows the failure message
                                        // and reopens the menu.
                                        MinePay.getShopConfig()
                                                .set("categories." + categoryId, null);
                                        CategoryStorage.deleteCategory(categoryId);
                                        player.sendMessage(ColorUtil
                                                .colorize(Locales.formatMessageWith(
                                                        "admin_category_deleted", "category",
                                                        categoryId)));
                                        CategoryManagementGUI.open(player);
                                    } catch (Exception e) {
                                        player.sendMessage(ColorUtil
                                                .colorize(Locales.formatMessageWith(
                                                        "admin_category_delete_failed", "category",
                                                        categoryId)));
                                        CategoryManagementGUI.open(player);
                                    }
                                } else {
                                    player.sendMessage(ColorUtil.colorize(
                                            Locales.getMessage("admin_category_delete_cancelled")));
                                    CategoryManagementGUI.open(player);
                                }
                            });
                    break;

                // Only shift-left opens item management. Shift-right falls through to the default
                // help text.
                case SHIFT_LEFT:
                    // Open item management for this category
                    AdminMenu.openCategory(player, categoryId);
                    break;

                // Covers every other click type, such as middle clicks and number keys, by
                // printing the available actions.
                default:
                    // Show category info
                    player.sendMessage(ColorUtil.colorize("&7&m                              "));
                    player.sendMessage(ColorUtil.colorize("&e&lCategory: &f" + categoryId));
                    player.sendMessage(ColorUtil.colorize("&7&m                              "));
                    player.sendMessage(ColorUtil.colorize("&a▶ Left Click: Edit category"));
                    player.sendMessage(ColorUtil.colorize("&c▶ Right Click: Delete category"));
                    player.sendMessage(ColorUtil.colorize("&e▶ Shift Click: Manage items"));
                    player.sendMessage(ColorUtil.colorize("&7&m                              "));
                    break;
            }
        } else {
            // Debug logging for null category
            DebugLog.debugf("No category found for slot %d", slot);
        }
    }

    /**
     * Check if a category exists in the configuration
     */
    private static boolean categoryExists(String categoryName) {
        // Returns false for a null or blank name, a missing categories section, or any exception.
        // Callers therefore treat a lookup error the same as a category that does not exist.
        try {
            if (categoryName == null || categoryName.trim().isEmpty()) {
                return false;
            }

            ConfigurationSection categoriesSection =
                    MinePay.getShopConfig().getConfigurationSection("categories");
            if (categoriesSection == null) {
                return false;
            }

            boolean exists = categoriesSection.contains(categoryName);
            DebugLog.debugf("Category exists check for '%s': %s", categoryName, exists);
            return exists;
        } catch (Exception e) {
            DebugLog.debugf("Error checking category existence for '%s': %s",
                    categoryName, e.getMessage());
            return false;
        }
    }
}
