// Stands in for the Bukkit server API: org.bukkit.inventory.InventoryView (an open inventory above the player's own).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Raw slots: 0..top-1 are the top inventory; then the player's storage (inventory slots 9..35) and
 * hotbar (0..8), as a chest view numbers them.
 */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, HumanEntity player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { this.cursor = item; }

    /**
     * Assumes a 36-slot bottom inventory, as a chest view has, while Bukkit numbers other view
     * types differently.
     */
    public int countSlots() { return top.getSize() + 36; }

    /** The inventory a raw slot belongs to, or null outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot index inside the inventory a raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
