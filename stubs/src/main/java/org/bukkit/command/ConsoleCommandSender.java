// Stands in for the Bukkit server API: org.bukkit.command.ConsoleCommandSender (what Bukkit.getConsoleSender() returns).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
