// Stands in for the Bukkit server API: org.bukkit.inventory.meta.SkullMeta (a head's owner, by name and UUID).
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * A plain subclass here, while in Bukkit SkullMeta is an interface.
 */
public class SkullMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    private String ownerName;
    private UUID ownerId;

    public boolean hasOwner() { return ownerName != null || ownerId != null; }

    @Deprecated public String getOwner() { return ownerName; }

    @Deprecated
    public boolean setOwner(String owner) {
        this.ownerName = owner;
        this.ownerId = null;
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        if (ownerId != null) return Bukkit.getOfflinePlayer(ownerId);
        return ownerName != null ? Bukkit.getOfflinePlayer(ownerName) : null;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerName = owner == null ? null : owner.getName();
        this.ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override
    public boolean isEmpty() { return super.isEmpty() && !hasOwner(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerName, ((SkullMeta) o).ownerName) && Objects.equals(ownerId, ((SkullMeta) o).ownerId);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), ownerName, ownerId); }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }
}
