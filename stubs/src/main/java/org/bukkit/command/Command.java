// Stands in for the Bukkit server API: org.bukkit.command.Command (a named command with aliases and usage).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    /**
     * Starts empty in this stub, unlike Bukkit, where Command(name) sets the usage to "/" followed
     * by the name.
     */
    private String usageMessage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
