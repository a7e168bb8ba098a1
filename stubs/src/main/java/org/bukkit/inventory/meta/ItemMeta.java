// Stands in for the Bukkit server API: org.bukkit.inventory.meta.ItemMeta (display name, lore, enchantments, flags, custom model data).
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * A plain class here, while in Bukkit ItemMeta is an interface that the server implements.
 */
public class ItemMeta implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private String displayName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    /** The meta a fresh stack of a material gets (SkullMeta for PLAYER_HEAD). */
    public static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }

    /** Adds an enchantment; above level 1 only with ignoreLevelRestriction. */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // A level above a fixed 5 is refused without ignoreLevelRestriction, whatever the
        // enchantment; Bukkit instead checks the level against that enchantment's own start and
        // maximum level.
        if (level > 5 && !ignoreLevelRestriction) return false;
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    public boolean hasCustomModelData() { return customModelData != null; }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && customModelData == null;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta) || o.getClass() != getClass()) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && Objects.equals(customModelData, m.customModelData);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, customModelData); }

    @Override
    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants.size() + ", flags=" + flags + "}"; }
}
