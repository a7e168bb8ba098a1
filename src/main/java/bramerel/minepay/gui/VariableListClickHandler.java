/*
 * Routes clicks in the variable list: the back button returns to the admin main menu, the create
 * slot prompts for a name and opens an editor for a new variable, navigation slots page the list,
 * and a clicked entry opens its editor. Checks run in a fixed order, so the create slot 49 is
 * tested before the navigation slots.
 */
package bramerel.minepay.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Handles clicks in variable GUIs.
 */
public final class VariableListClickHandler {

    /**
     * Handle a click in the variable list.
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        // Raw slots number the top inventory from 0, the same numbering the menu uses for its
        // buttons and entries.
        int slot = event.getRawSlot();
        BaseMenu menu = BaseMenu.getOpenMenu(player);

        // Returns before cancelling, so clicks are left untouched unless a VariableListMenu is
        // open; after this point every click is cancelled.
        if (!(menu instanceof VariableListMenu)) return;
        VariableListMenu list = (VariableListMenu) menu;
        event.setCancelled(true);

        // Back button
        if (list.isBackButtonSlot(slot)) {
            AdminMainMenu.open(player);
            return;
        }

        // Create button
        if (VariableListMenu.isCreateSlot(slot)) {
            // The list is closed before the prompt; the callback receives the typed text later.
            player.closeInventory();
            player.sendMessage(ColorUtil.colorize("&aCreating new variable..."));
            TextInputPrompt.prompt(player,
                ColorUtil.colorize("&6Enter Variable Name"),
                "e.g., pokemon_species, rank_duration",
                input -> {
                    // Null or blank input only sends an error and opens nothing; surrounding
                    // spaces are trimmed, so "  rank  " opens an editor for "rank".
                    if (input == null || input.trim().isEmpty()) {
                        player.sendMessage(ColorUtil.colorize("&cInvalid variable name!"));
                        return;
                    }
                    GlobalVariableEditorMenu.open(player, input.trim(), true);
                });
            return;
        }

        // Navigation
        if (list.isNavigationSlot(slot)) {
            // Paging is delegated to the list menu.
            list.handleNavigationClick(slot);
            return;
        }

        // Variable clicked
        String variableName = list.getVariableAt(slot);
        if (variableName != null) {
            // A plain right-click only sends messages and reopens the list; the variables config
            // is not changed.
            if (event.getClick() == ClickType.RIGHT) {
                // Right-click to delete
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&cDeleting variable: &f" + variableName));
                player.sendMessage(ColorUtil.colorize("&7Variable deletion coming soon!"));
                player.sendMessage(ColorUtil.colorize("&7For now, please edit Variables.yml manually"));
                VariableListMenu.open(player);
            } else {
                // Any other click opens the editor
                GlobalVariableEditorMenu.open(player, variableName, false);
            }
        }
    }
}
