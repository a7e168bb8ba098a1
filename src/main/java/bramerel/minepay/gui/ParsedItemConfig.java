/*
 * Turns one raw config map for a GUI item into an immutable record of its display string, resolved
 * material, slot, page, lore, title and flags. The private constructor is reached through fromMap,
 * which fills absent keys with defaults. An nbt entry can override display before the material is
 * taken from the item that ItemFactory builds for the final display string.
 */
package bramerel.minepay.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Helper class to store parsed item configuration.
 */
final class ParsedItemConfig {
        private final Material material;
        private final String display;
        private final int slot;
        private final int page;
        private final List<String> lore;
        private final String title;
        private final boolean enabled;
        private final boolean enchanted;
        private final boolean adminOnly;

        private ParsedItemConfig(Material material, String display, int slot, int page, List<String> lore,
                          String title, boolean enabled, boolean enchanted, boolean adminOnly) {
            this.material = material;
            this.display = display;
            this.slot = slot;
            this.page = page;
            this.lore = lore;
            this.title = title;
            this.enabled = enabled;
            this.enchanted = enchanted;
            this.adminOnly = adminOnly;
        }

        /**
         * Create a ParsedItemConfig from a map of config data.
         */
        @SuppressWarnings("unchecked")
        public static ParsedItemConfig fromMap(Map<String, Object> map) {
            // Defaults to STONE when the display key is absent; a present non-String value fails
            // the cast with ClassCastException.
            String display = (String) map.getOrDefault("display", "STONE");

            // Handle nbt field - convert to nbt- format
            if (map.containsKey("nbt")) {
                String nbt = (String) map.get("nbt");
                // A null or empty nbt leaves display as read above.
                if (nbt != null && !nbt.isEmpty()) {
                    // For example, nbt "abc" gives display "nbt-abc", and the material below is
                    // resolved from that string.
                    display = "nbt-" + nbt;
                }
            }

            // Calculate material from final display string
            Material material = ItemFactory.createItem(display, null, null).getType();

            // An absent slot means 0 and an absent page means 1; the values must be boxed
            // Integers, or the cast throws.
            int slot = (Integer) map.getOrDefault("slot", 0);
            int page = (Integer) map.getOrDefault("page", 1);
            // Title has no default and stays null when absent.
            String title = (String) map.get("title");

            // Strong type the lore list
            List<String> lore = (List<String>) map.get("lore");

            // The flags default to enabled true and enchanted false. A key that is present but
            // mapped to null makes getOrDefault return null, and unboxing that throws
            // NullPointerException.
            boolean enabled = (Boolean) map.getOrDefault("enabled", Boolean.TRUE);
            boolean enchanted = (Boolean) map.getOrDefault("enchanted", Boolean.FALSE);

            // Support admin_only field
            boolean adminOnly = (Boolean) map.getOrDefault("admin_only", Boolean.FALSE);

            return new ParsedItemConfig(material, display, slot, page, lore, title, enabled, enchanted, adminOnly);
        }

        public String getDisplay() { return display; }
        public int getSlot() { return slot; }
        public int getPage() { return page; }
        /**
         * Lore is the list object held in the source map, not a copy, and is null when the key is
         * absent.
         */
        public List<String> getLore() { return lore; }
        public String getTitle() { return title; }
        public boolean isEnabled() { return enabled; }
        public boolean isEnchanted() { return enchanted; }
        public boolean isAdminOnly() { return adminOnly; }
    }
