/*
 * Routes clicks in a category's admin item menu to actions. Navigation slots go back to the menu.
 * The create slot runs two chained chat prompts, first for a name and then for a price. The back
 * slot opens category management, and a click on an item edits, deletes, duplicates or shows it,
 * depending on the click type. Each change reads the list at "categories.<category>.items" from
 * the shop config, alters it, writes it back and saves that category section through
 * CategoryStorage, then reopens the category menu. Prompt callbacks run later, so they rely on the
 * category, name and index captured when the click happened.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

import bramerel.minepay.MinePay;

/**
 * Handler for admin item interactions
 */
public final class AdminItemClickHandler {

    /**
     * Handle a click on an item in the admin menu
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        // The raw slot counts across both the top and bottom inventories, and the slot checks
        // below compare against this number.
        int slot = event.getRawSlot();
        ClickType clickType = event.getClick();
        // Cancelling comes before any return, so the click is cancelled even when the open menu
        // turns out not to be an AdminMenu.
        event.setCancelled(true); // Cancel the event to prevent item movement
        DebugLog.debugf(
                "AdminItemClickHandler called at slot %d with click type %s",
                slot,
                clickType
        );

        // Get the currently open menu
        BaseMenu menu = BaseMenu.getOpenMenu(player);
        // instanceof is false for null, so having no open menu also ends here silently.
        if (!(menu instanceof AdminMenu)) return;
        AdminMenu adminMenu = (AdminMenu) menu;

        // Navigation is checked first, so a navigation slot wins over the create, back and item
        // checks.
        if (adminMenu.isNavigationSlot(slot)) {
            adminMenu.handleNavigationClick(slot);
            return;
        }

        // Handle create button
        if (AdminMenu.isCreateSlot(slot)) {
            // The category is kept in a final local before the inventory closes, because the
            // prompt callbacks run after the menu is gone.
            final String category = adminMenu.getCategory();
            player.closeInventory();
            player.sendMessage(ColorUtil.colorize("&aCreating new item in category: &e" + category));
            // The price prompt opens only inside this callback, after a non-blank name; a null or
            // blank name reopens the category and stops there.
            TextInputPrompt.prompt(player, "Create New Item", "Enter the item name...", (name) -> {
                if (name == null || name.trim().isEmpty()) {
                    player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_item_name_invalid")));
                    AdminMenu.openCategory(player, category);
                    return;
                }
                // Surrounding spaces are dropped, e.g. "  Sword " is stored as "Sword".
                final String itemName = name.trim();
                player.sendMessage(ColorUtil.colorize("&7Creating item: &f" + itemName));
                TextInputPrompt.prompt(player, "Set Item Price", "Enter the price for " + itemName + " (e.g., 10.50)", (priceStr) -> {
                    if (priceStr == null || priceStr.trim().isEmpty()) {
                        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_item_price_invalid")));
                        AdminMenu.openCategory(player, category);
                        return;
                    }
                    try {
                        // Double.parseDouble accepts values such as "1e3" (1000.0) and "NaN"; NaN
                        // is not a number, so it is refused as one.
                        double price = Double.parseDouble(priceStr.trim());
                        // This exception falls to the outer catch, which sends the invalid-format
                        // message; zero passes both checks and is allowed.
                        if (Double.isNaN(price)) throw new NumberFormatException(priceStr);
                        if (price < 0) {
                            player.sendMessage(ColorUtil.colorize("&cPrice cannot be negative!"));
                            AdminMenu.openCategory(player, category);
                            return;
                        }
                        // The inner try keeps config and storage failures apart from parse
                        // failures, so they get the create-failed message instead.
                        try {
                            // If this path holds something other than a list, the cast throws
                            // ClassCastException, which the inner catch handles.
                            List<Map<String, Object>> items = (List<Map<String, Object>>) MinePay.getShopConfig().get("categories." + category + ".items");
                            // A category without an items list starts from an empty one.
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            // The new entry gets fixed defaults: material PAPER, one description
                            // line and an empty command list.
                            Map<String, Object> newItem = new HashMap<>();
                            newItem.put("name", itemName);
                            newItem.put("price", price);
                            newItem.put("material", "PAPER");
                            newItem.put("description", Arrays.asList("A new shop item"));
                            newItem.put("commands", new ArrayList<String>());
                            // The item is appended, so its index equals the list's previous size,
                            // e.g. 3 for a list that held three items.
                            items.add(newItem);
                            // Writing the list back matters when it was newly created above;
                            // saveCategory then persists the whole category section.
                            MinePay.getShopConfig().set("categories." + category + ".items", items);
                            CategoryStorage.saveCategory(category, MinePay.getShopConfig().getConfigurationSection("categories." + category));
                            player.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("admin_item_created", "item", itemName)));
                            AdminMenu.openCategory(player, category);
                        } catch (Exception e) {
                            player.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("admin_item_create_failed", "item", itemName)));
                            AdminMenu.openCategory(player, category);
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ColorUtil.colorize("&cInvalid price format! Please enter a number."));
                        AdminMenu.openCategory(player, category);
                    }
                });
            });
            return;
        }

        // Handle back button
        if (AdminMenu.isBackSlot(slot)) {
            CategoryManagementGUI.open(player);
            return;
        }

        // Handle item click
        Map<String, Object> item = adminMenu.getItemAt(slot);
        int itemIndex = adminMenu.getItemIndexAt(slot);
        if (item == null || itemIndex < 0) return;

        final String category = adminMenu.getCategory();
        String itemName = (String) item.get("name");

        // Only LEFT, RIGHT and SHIFT_LEFT have their own actions; every other click type, such as
        // SHIFT_RIGHT or MIDDLE, shows the info.
        switch (clickType) {
            case LEFT:
                // Left click: Edit item
                handleEditItem(player, category, item, itemIndex);
                break;
            case RIGHT:
                // Right click: Delete item
                handleDeleteItem(player, category, itemName, itemIndex);
                break;
            case SHIFT_LEFT:
                // Shift-left click: Duplicate item
                handleDuplicateItem(player, category, item);
                break;
            default:
                // Other click types: Show info
                handleShowItemInfo(player, item);
                break;
        }
    }

    /**
     * Handle editing an item
     */
    private static void handleEditItem(
            Player player,
            String category,
            Map<String, Object> item,
            int itemIndex) {
        DebugLog.debugf(
                "handleEditItem called for player %s, category %s, itemIndex %d",
                player.getName(),
                category,
                itemIndex
        );
        // Passes the menu's item map and its list index to the editor, with the boolean argument
        // set to false.
        ItemEditorMenu.open(player, category, item, false, itemIndex);
    }

    /**
     * Handle deleting an item
     */
    private static void handleDeleteItem(
            Player player,
            String category,
            String itemName,
            int itemIndex) {
        // The inventory closes before the warning and prompt, leaving the player free to type the
        // confirmation.
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&c&lWARNING: &cYou are about to delete item: &e" + itemName));
        player.sendMessage(ColorUtil.colorize("&7Type &f'confirm delete " + itemName + "' &7to confirm deletion"));
        player.sendMessage(ColorUtil.colorize("&7Or type 'cancel' to cancel"));
        TextInputPrompt.prompt(player, "Delete Item: " + itemName, "Type 'confirm delete " + itemName + "' to confirm or 'cancel' to cancel", (input) -> {
            // The match is exact and case-sensitive: for "Sword" only "confirm delete Sword"
            // deletes, while "Confirm delete Sword", an added space or null fall to the cancel
            // branch.
            if (input != null && input.equals("confirm delete " + itemName)) {
                try {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) MinePay.getShopConfig().get(
                            "categories." + category + ".items"
                    );
                    // The index was captured when the menu was clicked, so the item there must
                    // still carry the confirmed name; an out-of-range index or another item
                    // just reopens the category without a message.
                    if (items != null && itemIndex >= 0 && itemIndex < items.size()
                            && itemName.equals(items.get(itemIndex).get("name"))) {
                        // The guard above ensures this entry's name equals itemName.
                        Map<String, Object> removedItem = items.get(itemIndex);
                        String removedItemName = (String) removedItem.get("name");
                        // remove(int) removes by position, and each later item shifts down by one
                        // index.
                        items.remove(itemIndex);
                        MinePay.getShopConfig().set("categories." + category + ".items", items);
                        CategoryStorage.saveCategory(
                                category,
                                MinePay
                                        .getShopConfig()
                                        .getConfigurationSection("categories." + category)
                        );
                        player.sendMessage(ColorUtil.colorize(
                                Locales.formatMessageWith(
                                        "admin_item_deleted",
                                        "item",
                                        removedItemName
                                )
                        ));
                    }
                    // The category reopens whether or not the guard let the removal happen.
                    AdminMenu.openCategory(player, category);
                } catch (Exception e) {
                    player.sendMessage(ColorUtil.colorize(
                            Locales.getMessage("admin_item_delete_failed")
                    ));
                    AdminMenu.openCategory(player, category);
                }
            } else {
                player.sendMessage(ColorUtil.colorize(
                        Locales.getMessage("admin_item_delete_cancelled")
                ));
                AdminMenu.openCategory(player, category);
            }
        });
    }

    /**
     * Handle duplicating an item
     */
    private static void handleDuplicateItem(
            Player player,
            String category,
            Map<String, Object> item) {
        String itemName = (String) item.get("name");
        // The prompt shows the original name so the new one can be told apart; a null or blank
        // answer reopens the category unchanged.
        TextInputPrompt.prompt(player, "Duplicate Item", "Enter name for duplicated item (original: " + itemName +
                ")", (newName) -> {
            if (newName == null || newName.trim().isEmpty()) {
                player.sendMessage(ColorUtil.colorize(
                        Locales.getMessage("admin_item_name_invalid")
                ));
                AdminMenu.openCategory(player, category);
                return;
            }
            try {
                List<Map<String, Object>> items = (List<Map<String, Object>>) MinePay.getShopConfig().get(
                        "categories." + category + ".items"
                );
                if (items == null) {
                    items = new ArrayList<>();
                }
                // Create duplicate item
                Map<String, Object> duplicatedItem = new HashMap<>(item);
                // Only the name changes. It is not checked against other items, so reusing the
                // original name gives two entries with the same name.
                duplicatedItem.put("name", newName.trim());
                // Add to configuration
                items.add(duplicatedItem);
                MinePay.getShopConfig().set("categories." + category + ".items", items);
                CategoryStorage.saveCategory(
                        category,
                        MinePay.getShopConfig().getConfigurationSection("categories." + category)
                );
                // The trimmed name is used in both the success and failure messages, matching what
                // was stored.
                player.sendMessage(ColorUtil.colorize(Locales.formatMessageWith(
                        "admin_item_duplicated",
                        "item",
                        newName.trim()
                )));
                AdminMenu.openCategory(player, category);
            } catch (Exception e) {
                player.sendMessage(ColorUtil.colorize(Locales.formatMessageWith(
                        "admin_item_duplicate_failed",
                        "item",
                        newName.trim()
                )));
                AdminMenu.openCategory(player, category);
            }
        });
    }

    /**
     * Show item information
     */
    private static void handleShowItemInfo(Player player, Map<String, Object> item) {
        String name = (String) item.get("name");
        // Reading price as a Number accepts both integer and decimal config values; a missing
        // price or material shows as "Not set".
        Number price = (Number) item.get("price");
        String material = (String) item.get("material");
        player.sendMessage(ColorUtil.colorize("&7&m                              "));
        player.sendMessage(ColorUtil.colorize("&e&lItem: &f" + name));
        player.sendMessage(ColorUtil.colorize("&7Price: &a" + (price != null ? CurrencyFormatter.formatAmount(price.doubleValue()) : "Not set")));
        player.sendMessage(ColorUtil.colorize("&7Material: &f" + (material != null ? material : "Not set")));
        List<String> description = (List<String>) item.get("description");
        // The description block is left out when the list is missing or empty.
        if (description != null && !description.isEmpty()) {
            player.sendMessage(ColorUtil.colorize("&7Description:"));
            for (String line : description) {
                // Each description line is sent as its own message behind a bullet marker.
                player.sendMessage(ColorUtil.colorize("&8\u25b8 " + line));
            }
        }
        player.sendMessage(ColorUtil.colorize("&7&m                              "));
        // These hint lines are sent after every info display, whatever the click type that led
        // here.
        player.sendMessage(ColorUtil.colorize("&a\u25b6 Left Click: Edit"));
        player.sendMessage(ColorUtil.colorize("&c\u25b6 Right Click: Delete"));
        player.sendMessage(ColorUtil.colorize("&e\u25b6 Shift Click: Duplicate"));
        player.sendMessage(ColorUtil.colorize("&7&m                              "));
    }

}
