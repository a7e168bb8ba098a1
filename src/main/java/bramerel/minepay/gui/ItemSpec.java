/*
 * Reads one shop item's settings from a raw config map into final fields, resolving the material
 * through ItemFactory. It also keeps the original map for later lookups.
 */
package bramerel.minepay.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Item settings read from a configuration map.
 */
final class ItemSpec {
    private final Material material;
    private final String materialName;
    private final int slot;
    private final String displayName;
    private final List lore;
    private final Map config;
    
    private ItemSpec(Material material, String materialName, int slot, String displayName, List lore, Map config) {
        this.material = material;
        this.materialName = materialName;
        this.slot = slot;
        this.displayName = displayName;
        this.lore = lore;
        this.config = config;
    }
    
    /**
     * Creates an ItemSpec from configuration map
     */
    public static ItemSpec fromConfig(Map config) {
        // The name falls back to "STONE" when "material" is absent; a value present under that key
        // that is not a String throws ClassCastException.
        String materialName = (String) config.getOrDefault("material", "STONE");
        
        // Handle NBT items
        if (config.containsKey("nbt")) {
            String nbt = (String) config.get("nbt");
            if (nbt != null && !nbt.isEmpty()) {
                // A non-empty "nbt" string replaces the material name; for example, nbt "abc"
                // gives "nbt-abc".
                materialName = "nbt-" + nbt;
            }
        }
        
        // Convert to Material using ItemFactory
        ItemStack item = ItemFactory.createItem(materialName, null, null);
        // The Material is taken from a stack that ItemFactory builds with no name or lore, so it
        // follows ItemFactory's resolution of the name, including nbt- names.
        Material material = item.getType();
        
        // The slot defaults to 0, and the cast expects an Integer.
        int slot = (Integer) config.getOrDefault("slot", 0);
        // Without "name", the display name is ItemFactory's display name for the possibly
        // nbt-prefixed material name.
        String displayName = (String) config.getOrDefault("name", ItemFactory.getDisplayName(materialName));
        List lore = (List) config.get("lore");
        
        return new ItemSpec(material, materialName, slot, displayName, lore, config);
    }
    
    // Getters
    public final String getMaterialName() { return materialName; }
    public final String getDisplayName() { return displayName; }
    public final List getLore() { return lore; }
    public final Map getConfig() { return config; }
}
