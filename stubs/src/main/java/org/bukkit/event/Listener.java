// Stands in for the Bukkit server API: org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
