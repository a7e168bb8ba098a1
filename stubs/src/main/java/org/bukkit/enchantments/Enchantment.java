// Stands in for the Bukkit server API: org.bukkit.enchantments.Enchantment (a fixed set, found by key or legacy name).
package org.bukkit.enchantments;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Enchantment implements Serializable {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", "DURABILITY");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", "DAMAGE_ALL");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", "DIG_SPEED");
    public static final Enchantment FORTUNE = new Enchantment("fortune", "LOOT_BONUS_BLOCKS");
    public static final Enchantment LOOTING = new Enchantment("looting", "LOOT_BONUS_MOBS");
    public static final Enchantment PROTECTION = new Enchantment("protection", "PROTECTION_ENVIRONMENTAL");
    public static final Enchantment MENDING = new Enchantment("mending", "MENDING");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", "SILK_TOUCH");
    private static final Enchantment[] VALUES = {UNBREAKING, SHARPNESS, EFFICIENCY, FORTUNE, LOOTING, PROTECTION, MENDING, SILK_TOUCH};

    private final String key;
    private final String legacyName;

    private Enchantment(String key, String legacyName) {
        this.key = key;
        this.legacyName = legacyName;
    }

    /** The legacy name, e.g. DURABILITY. */
    public String getName() { return legacyName; }

    /** By legacy name; the stand-in also accepts the key ("UNBREAKING"). Null when unknown. */
    public static Enchantment getByName(String name) {
        if (name == null) return null;
        for (Enchantment e : VALUES) if (e.legacyName.equalsIgnoreCase(name) || e.key.equalsIgnoreCase(name)) return e;
        return null;
    }

    public static Enchantment[] values() { return VALUES.clone(); }

    /**
     * Bukkit's Enchantment is not Serializable; this stub's deserializes to the shared constant
     * with the same key.
     */
    private Object readResolve() throws ObjectStreamException { return getByName(key); }

    @Override public String toString() { return "Enchantment[minecraft:" + key + ", " + legacyName + "]"; }
}
