// Stands in for the Bukkit server API: org.bukkit.util.io.BukkitObjectInputStream (reads what BukkitObjectOutputStream wrote).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Unlike Bukkit's, this resolves no ConfigurationSerializable wrappers.
 */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException { super(in); }
}
