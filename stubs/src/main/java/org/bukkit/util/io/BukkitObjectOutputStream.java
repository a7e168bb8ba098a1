// Stands in for the Bukkit server API: org.bukkit.util.io.BukkitObjectOutputStream (ItemStacks are Serializable here).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    /**
     * Unlike Bukkit's, this does no ConfigurationSerializable replacement; plain serialization.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
