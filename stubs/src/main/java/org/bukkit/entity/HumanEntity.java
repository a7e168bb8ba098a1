// Stands in for the Bukkit server API: org.bukkit.entity.HumanEntity (who clicks and closes inventories).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {
    UUID getUniqueId();
    PlayerInventory getInventory();
    /** Opens an inventory (an open one is closed first, firing its InventoryCloseEvent). */
    InventoryView openInventory(Inventory inventory);
    /** The open view, or null when none is open. */
    InventoryView getOpenInventory();
    /** Closes the open view, firing InventoryCloseEvent. */
    void closeInventory();
}
