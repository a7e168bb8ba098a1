// Stands in for the Bukkit server API: org.bukkit.command.CommandSender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
}
