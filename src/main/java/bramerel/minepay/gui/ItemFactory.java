/*
 * Converts between material strings stored in shop configuration and Bukkit ItemStacks. createItem
 * dispatches on a prefix: "nbt-" carries a Base64-serialized item, "basehead-" a skull texture
 * value, "playerhead-" a player name, "itemsadder:" an ItemsAdder id, and anything else a Material
 * name, with STONE as the fallback. getMaterialKey goes the other way: it emits a bare Material
 * name for plain items, or "nbt-" plus serializeItem output for customized ones, which
 * deserializeItem reverses inside createItem. getDisplayName reads the same string formats to
 * produce a readable label without building an item.
 */
package bramerel.minepay.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemFactory {

    /**
     * Prefixes are checked in order, and the first match wins. A null or empty material, or an
     * "nbt-" payload that cannot be deserialized, yields a bare STONE without the display name or
     * lore. An unknown Material name still gets them.
     */
    public static ItemStack createItem(String material, String displayName, List lore) {
        if (material == null || material.isEmpty()) {
            return new ItemStack(Material.STONE);
        }

        if (material.startsWith("nbt-")) {
            // Strips the 4-character "nbt-" prefix. The config's name and lore replace those
            // stored in the serialized item only when they are non-null.
            String base64Data = material.substring(4);
            ItemStack item = deserializeItem(base64Data);
            if (item != null) {
                return applyItemMeta(item, displayName, lore);
            }
            return new ItemStack(Material.STONE);
        }

        if (material.startsWith("basehead-")) {
            // Strips the 9-character "basehead-" prefix and passes the remainder unchanged as the
            // texture property value.
            String base64 = material.substring(9);
            return createBase64Head(base64, displayName, lore);
        }

        if (material.startsWith("playerhead-")) {
            // Strips the 11-character prefix, so "playerhead-Steve" asks for the head of "Steve".
            String playerName = material.substring(11);
            DebugLog.debugf("Processing playerhead material: %s -> player: %s", material, playerName);
            return createPlayerHead(playerName, displayName, lore);
        }

        if (material.startsWith("itemsadder:")) {
            // Strips the 11-character "itemsadder:" prefix. A missing or unavailable item comes
            // back as STONE, which then receives the name and lore.
            final String iaId = material.substring(11);
            ItemStack iaItem = createItemsAdderItem(iaId);
            return applyItemMeta(iaItem, displayName, lore);
        }

        try {
            // The name is upper-cased first, so "diamond_sword" gives DIAMOND_SWORD. A namespaced
            // string such as "minecraft:stone" is not a valid enum name and falls to STONE.
            Material mat = Material.valueOf(material.toUpperCase());
            return applyItemMeta(new ItemStack(mat), displayName, lore);
        } catch (IllegalArgumentException e) {
            DebugLog.debugf("Unknown material: %s, falling back to STONE", material);
            return applyItemMeta(new ItemStack(Material.STONE), displayName, lore);
        }
    }

    /**
     * Name and lore are set before the texture attempt, so a head whose texture could not be
     * applied still shows them; only an exception returns a bare head.
     */
    private static ItemStack createBase64Head(String base64, String displayName, List lore) {
        try {
            DebugLog.debugf("Creating base64 head with data length: %d", base64.length());
            ItemStack item = new ItemStack(BaseMenu.getPlayerHead());
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta != null) {
                if (displayName != null) {
                    meta.setDisplayName(displayName);
                }
                if (lore != null) {
                    meta.setLore(lore);
                }
                
                boolean success = applySkullTexture(meta, base64);
                if (!success) {
                    DebugLog.debug("Failed to set base64 head texture, using default head");
                } else {
                    DebugLog.debug("Base64 head texture set successfully");
                }
                item.setItemMeta(meta);
            } else {
                DebugLog.debug("Could not get skull meta for base64 head");
            }
            return item;
        } catch (Exception e) {
            DebugLog.debugf("Failed to create base64 head: %s", e.getMessage());
            return new ItemStack(BaseMenu.getPlayerHead());
        }
    }

    /**
     * Tries three ways to bind the skull to a player and returns on the first that works: the
     * online player with that exact name, the name-based setOwner, then an OfflinePlayer lookup by
     * name. Name and lore are applied beforehand, so every path carries them.
     */
    private static ItemStack createPlayerHead(String playerName, String displayName, List lore) {
        try {
            ItemStack item = new ItemStack(BaseMenu.getPlayerHead());
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta == null) {
                return item;
            }
            DebugLog.debugf("Creating player head for: '%s'", playerName);

            if (displayName != null) {
                meta.setDisplayName(displayName);
                DebugLog.debugf("Set display name: %s", displayName);
            }
            if (lore != null) {
                meta.setLore(lore);
                DebugLog.debugf("Set lore with %d lines", lore.size());
            }

            // Only an online player whose whole name matches is used, so a partial name falls
            // through to the offline attempts.
            Player onlinePlayer = Bukkit.getPlayerExact(playerName);
            if (onlinePlayer != null) {
                DebugLog.debugf("Found online player, setting skull owner with UUID: %s", onlinePlayer.getUniqueId());
                try {
                    meta.setOwningPlayer(onlinePlayer);
                    item.setItemMeta(meta);
                    DebugLog.debug("Successfully set online player skull using direct reference");
                    return item;
                } catch (Exception e) {
                    DebugLog.debugf("Direct player reference failed: %s", e.getMessage());
                }
            }

            DebugLog.debugf("Trying offline approaches for player: %s", playerName);
            
            try {
                DebugLog.debug("Trying deprecated setOwner method");
                // A false return does not end the method; it falls through to the OfflinePlayer
                // attempt.
                boolean success = meta.setOwner(playerName);
                if (success) {
                    item.setItemMeta(meta);
                    DebugLog.debug("Successfully set skull using deprecated method");
                    return item;
                } else {
                    DebugLog.debug("Deprecated setOwner returned false");
                }
            } catch (Exception e) {
                DebugLog.debugf("Deprecated method also failed: %s", e.getMessage());
            }

            try {
                DebugLog.debug("Trying OfflinePlayer approach");
                org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
                meta.setOwningPlayer(offlinePlayer);
                item.setItemMeta(meta);
                DebugLog.debug("Successfully set skull using OfflinePlayer");
                return item;
            } catch (Exception e) {
                DebugLog.debugf("OfflinePlayer approach failed: %s", e.getMessage());
            }

            // This is reached only when the OfflinePlayer step throws. The meta still holds the
            // name and lore.
            item.setItemMeta(meta);
            DebugLog.debug("All methods failed, returning default skull");
            return item;
        } catch (Exception e) {
            DebugLog.debugf("Failed to create player head for %s: %s", playerName, e.getMessage());
            return new ItemStack(BaseMenu.getPlayerHead());
        }
    }

    /**
     * Reflection keeps ItemsAdder optional: when its API class is absent, ClassNotFoundException
     * yields STONE instead of a linkage error. A null CustomStack for an unknown id, or a null
     * stack from it, also yields STONE.
     */
    private static ItemStack createItemsAdderItem(String id) {
        try {
            Class customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Object customStack = customStackClass.getMethod("getInstance", String.class)
                    .invoke(null, id);
            if (customStack != null) {
                ItemStack itemStack = (ItemStack) customStackClass.getMethod("getItemStack").invoke(customStack);
                if (itemStack != null) {
                    return itemStack;
                }
            }
            DebugLog.debugf("ItemsAdder item not found: %s", id);
            return new ItemStack(Material.STONE);
        } catch (ClassNotFoundException e) {
            DebugLog.debugf("ItemsAdder not found, cannot create item: %s", id);
            return new ItemStack(Material.STONE);
        } catch (Exception e) {
            DebugLog.debugf("Failed to create ItemsAdder item %s: %s", id, e.getMessage());
            return new ItemStack(Material.STONE);
        }
    }

    /**
     * Builds an authlib GameProfile through reflection, attaches the base64 string as its
     * "textures" property and stores the profile in the skull meta's private field. Three
     * placements are tried in turn: the server's versioned CraftMetaSkull class, the unversioned
     * class name, and finally a search for a "profile" or "gameProfile" field anywhere in the
     * meta's class hierarchy. It returns false when none applies, or when a reflective step
     * outside those inner tries throws.
     */
    private static boolean applySkullTexture(SkullMeta meta, String base64) {
        try {
            Class gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Class propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            
            // nameUUIDFromBytes is deterministic, so the same texture string always gets the same
            // profile UUID.
            UUID profileId = UUID.nameUUIDFromBytes(base64.getBytes());

            Object gameProfile = gameProfileClass.getConstructor(UUID.class, String.class)
                    .newInstance(profileId, "CustomHead");

            Object property = propertyClass.getConstructor(String.class, String.class)
                    .newInstance("textures", base64);

            Object propertyMap = gameProfileClass.getMethod("getProperties").invoke(gameProfile);
            // The property map is also fetched and filled through reflection, under the key
            // "textures".
            propertyMap.getClass().getMethod("put", Object.class, Object.class)
                    .invoke(propertyMap, "textures", property);

            try {
                // Takes the fourth dot-separated segment of the server implementation's package
                // name. If that package has fewer segments, the index throws, the catch below logs
                // it, and the next placement is tried.
                String versionPackage = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
                Class craftSkullClass = Class.forName("org.bukkit.craftbukkit." + versionPackage + ".inventory.meta.CraftMetaSkull");
                // The isInstance check guards the field write: a meta of another class skips to
                // the next attempt instead of failing on set.
                if (craftSkullClass.isInstance(meta)) {
                    java.lang.reflect.Field profileField = craftSkullClass.getDeclaredField("profile");
                    profileField.setAccessible(true);
                    profileField.set(meta, gameProfile);
                    DebugLog.debug("Successfully set base64 skull texture using versioned CraftSkullMeta");
                    return true;
                }
            } catch (Exception e) {
                DebugLog.debugf("Versioned CraftSkullMeta approach failed: %s", e.getMessage());
            }

            try {
                Class genericCraftSkullClass = Class.forName("org.bukkit.craftbukkit.inventory.meta.CraftMetaSkull");
                if (genericCraftSkullClass.isInstance(meta)) {
                    java.lang.reflect.Field profileField = genericCraftSkullClass.getDeclaredField("profile");
                    profileField.setAccessible(true);
                    profileField.set(meta, gameProfile);
                    DebugLog.debug("Successfully set base64 skull texture using generic CraftSkullMeta");
                    return true;
                }
            } catch (Exception e) {
                DebugLog.debugf("Generic CraftSkullMeta approach failed: %s", e.getMessage());
            }

            // Walk up the meta class hierarchy looking for a profile field
            java.lang.reflect.Field profileField = null;
            Class currentClass = meta.getClass();
            
            // Each class is checked for "profile" and then "gameProfile" before the search moves
            // to its superclass. The loop stops at the first match, or after Object, whose
            // superclass is null.
            while (currentClass != null && profileField == null) {
                try {
                    profileField = currentClass.getDeclaredField("profile");
                } catch (NoSuchFieldException e) {
                    try {
                        profileField = currentClass.getDeclaredField("gameProfile");
                    } catch (NoSuchFieldException e2) {
                        currentClass = currentClass.getSuperclass();
                    }
                }
            }
            
            if (profileField != null) {
                profileField.setAccessible(true);
                profileField.set(meta, gameProfile);
                DebugLog.debug("Successfully set base64 skull texture using profile field");
                return true;
            }
            
            DebugLog.debug("Could not find profile field in skull meta class hierarchy");
            return false;
        } catch (Exception e) {
            DebugLog.debugf("Failed to set base64 skull texture: %s", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors createItem's prefixes but never builds items or reads player data; its only lookup
     * is the optional ItemsAdder one. A null or empty material gives "Stone", and
     * "playerhead-Steve" gives "Steve's Head".
     */
    public static String getDisplayName(String material) {
        if (material == null || material.isEmpty()) {
            return "Stone";
        }

        if (material.startsWith("basehead-")) {
            return "Custom Head";
        }

        if (material.startsWith("playerhead-")) {
            String playerName = material.substring(11);
            return playerName + "'s Head";
        }

        if (material.startsWith("itemsadder:")) {
            String id = material.substring(11);
            try {
                Class customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
                Object customStack = customStackClass.getMethod("getInstance", String.class)
                        .invoke(null, id);
                if (customStack != null) {
                    // A reflective failure, an absent plugin or an empty name falls back to the id
                    // with underscores turned into spaces, so "ruby_sword" becomes "ruby sword".
                    String displayName = (String) customStackClass.getMethod("getDisplayName").invoke(customStack);
                    if (displayName != null && !displayName.isEmpty()) {
                        return displayName;
                    }
                }
            } catch (Exception e) {
            }
            return id.replace("_", " ");
        }

        // Splits at the first colon only, so "mymod:blue_gem-block" becomes "Mymod blue gem
        // block", with just the namespace's first letter capitalized.
        if (material.contains(":")) {
            String[] parts = material.split(":", 2);
            if (parts.length == 2) {
                String namespace = parts[0];
                String itemId = parts[1];
                return namespace.substring(0, 1).toUpperCase() + namespace.substring(1)
                        + " " + itemId.replace("_", " ").replace("-", " ");
            }
        }

        try {
            Material mat = Material.valueOf(material.toUpperCase());
            // "DIAMOND_SWORD" and "diamond_sword" both become "diamond sword". Unknown names keep
            // their case and only have underscores replaced.
            return mat.name().toLowerCase().replace("_", " ");
        } catch (IllegalArgumentException e) {
            return material.replace("_", " ");
        }
    }

    /**
     * Changes the given ItemStack in place and returns it. An item with no meta, such as AIR, or a
     * call with both values null, is returned untouched.
     */
    private static ItemStack applyItemMeta(ItemStack item, String displayName, List lore) {
        if (item == null || item.getItemMeta() == null) {
            return item;
        }
        if (displayName == null && lore == null) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (displayName != null) {
            meta.setDisplayName(displayName);
        }
        if (lore != null) {
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for null or AIR and on any serialization error, which callers treat as not
     * serializable.
     */
    private static String serializeItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(item);
            // Flushing before toByteArray pushes any buffered bytes into the array; reading first
            // could return incomplete data.
            dataOutput.flush();
            byte[] data = outputStream.toByteArray();
            dataOutput.close();
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            DebugLog.debugf("Failed to serialize ItemStack: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Reverses serializeItem. Returns null for null or empty input and on any decoding, reading or
     * cast failure, which createItem turns into STONE.
     */
    public static ItemStack deserializeItem(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            BukkitObjectInputStream inputStream = new BukkitObjectInputStream(new ByteArrayInputStream(data));
            ItemStack item = (ItemStack) inputStream.readObject();
            inputStream.close();
            return item;
        } catch (Exception e) {
            DebugLog.debugf("Failed to deserialize ItemStack: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Produces a string that createItem can turn back into an equivalent item. The result is a
     * bare Material name when the item carries nothing beyond its type, or "nbt-" plus the
     * serialized item otherwise; null or AIR gives "STONE".
     */
    public static String getMaterialKey(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "STONE";
        }

        boolean hasCustomData = false;

        // A display name, lore, enchantments, custom model data or an owned skull each mark the
        // item as custom without needing serialization.
        if (item.hasItemMeta()) {
            if (item.getItemMeta().hasDisplayName()
                    || item.getItemMeta().hasLore()
                    || item.getItemMeta().hasEnchants()
                    || item.getItemMeta().hasCustomModelData()) {
                hasCustomData = true;
            }
            if (item.getItemMeta() instanceof SkullMeta && ((SkullMeta) item.getItemMeta()).hasOwner()) {
                hasCustomData = true;
            }
        }

        // Other meta: compare against a plain item of the same type
        if (!hasCustomData && item.hasItemMeta()) {
            // The reference item has amount 1, so a difference in stack size also makes the
            // serialized strings differ.
            ItemStack defaultItem = new ItemStack(item.getType(), 1);
            try {
                String itemSerialized = serializeItem(item);
                String defaultSerialized = serializeItem(defaultItem);
                // If the item itself cannot be serialized, it stays counted as plain.
                if (itemSerialized != null && !itemSerialized.equals(defaultSerialized)) {
                    hasCustomData = true;
                }
            } catch (Exception e) {
                hasCustomData = true;
            }
        }

        if (hasCustomData) {
            // If serialization fails here, the bare type name is returned, and the custom data is
            // not kept in the key.
            String serialized = serializeItem(item);
            if (serialized != null) {
                return "nbt-" + serialized;
            }
        }

        return item.getType().name();
    }
}
