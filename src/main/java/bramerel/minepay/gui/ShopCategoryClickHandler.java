/*
 * Routes clicks on the shop categories screen. Only when the player's tracked open menu is a
 * ShopCategoryMenu does it act: navigation slots go to the menu, and any slot carrying a category
 * key opens CategoryGui for that key.
 */
package bramerel.minepay.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class ShopCategoryClickHandler {

    /**
     * Handle navigation and category button clicks on the shop categories menu.
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        // Raw slots past the top inventory's size belong to the player's own inventory.
        int slot = event.getRawSlot();

        BaseMenu currentMenu = BaseMenu.getOpenMenu(player);
        if (currentMenu instanceof ShopCategoryMenu) {
            ShopCategoryMenu menu = (ShopCategoryMenu) currentMenu;
            if (menu.isNavigationSlot(slot)) {
                menu.handleNavigationClick(slot);
                return;
            }

            String categoryKey = menu.getCategoryKeyAt(slot);
            if (categoryKey != null) {
                CategoryGui.open(player, categoryKey);
            }
        }
    }
}
