// Stands in for the Bukkit server API: org.bukkit.inventory.PlayerInventory (36 slots: 0-8 hotbar, 9-35 storage).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private final HumanEntity owner;

    public PlayerInventory(HumanEntity owner) {
        super(null, 36, "Inventory");
        this.owner = owner;
    }

    @Override
    public InventoryHolder getHolder() { return null; }

    public HumanEntity getOwner() { return owner; }
}
