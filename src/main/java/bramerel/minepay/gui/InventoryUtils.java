/*
 * Counts free slots in a player's inventory by scanning indexes 0–35, the main storage and hotbar,
 * and treating null or AIR stacks as empty.
 */
package bramerel.minepay.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtils
{
  public static int countEmptySlots(Player player) {
    int empty = 0;
    Inventory playerInventory = player.getInventory();
    int i = 0;
    while (i < 36) {
      ItemStack item = playerInventory.getItem(i);
      if (item == null || item.getType() == Material.AIR) {
        ++empty;
      }
      ++i;
    }
    return empty;
  }
}
