/*
 * Routes subcommands to their handlers and offers tab completion for the first argument. onCommand
 * lowercases args[0] and switches on it. Reload, link and migrate delegate to handler objects.
 * Admin opens a menu for players when the config allows it. Unlink and setup act directly on the
 * stored server token. Help, no argument or an unknown word print the localized help list. Every
 * branch returns true except where a delegate returns its own result, so Bukkit's usage text
 * appears only when a handler returns false.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import bramerel.minepay.MinePay;

/**
 * Registered as both executor and tab completer; one handler instance per subcommand is created
 * along with this object.
 */
public final class MerchantCommand implements CommandExecutor, TabCompleter {
    // Subcommand handler instances
    private final ConfigReloader reloadCommand = new ConfigReloader();
    private final AdminCommand adminCommand = new AdminCommand();
    private final LinkCommand linkCommand = new LinkCommand();
    private final UnlinkCommand unlinkCommand = new UnlinkCommand();
    private final SetupCommand setupCommand = new SetupCommand();
    private final MigrateCommand migrateCommand = new MigrateCommand();

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help list is shown instead of an error.
        if (args.length == 0) {
            printHelp(sender, label);
            return true;
        }

        // Lowercasing makes matching case-insensitive, so "/merchant RELOAD" reaches the reload
        // case; the unknown-subcommand message echoes this lowered text.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "reload":
                // The permission is checked here, before the reload handler is called.
                if (!sender.hasPermission("minepay.reload")) {
                    sender.sendMessage(ColorUtil.colorize("&cYou don't have permission to use this command!"));
                    return true;
                }
                return reloadCommand.reload(sender);

            case "admin":
                if (!sender.hasPermission("minepay.admin")) {
                    sender.sendMessage(ColorUtil.colorize("&cYou don't have permission to use this command!"));
                    return true;
                }
                // The admin menu is a GUI, so console and other non-player senders are refused
                // with a localized message once the permission check has passed.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ColorUtil.colorize(Locales.getMessage("player_only_command")));
                    return true;
                }

                Player player = (Player) sender;
                if (!player.hasPermission("minepay.admin")) {
                    player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
                    return true;
                }

                // Check if admin GUI is enabled in config
                if (!MinePay.getShopConfig().getBoolean("admin_gui_enabled", true)) {
                    // The lookup defaults to true, so the menu is blocked only when
                    // admin_gui_enabled is explicitly set to false.
                    player.sendMessage(ColorUtil.colorize("&cThe admin GUI is disabled. Please edit configuration files manually."));
                    return true;
                }

                AdminMainMenu.open(player);
                return true;

            case "link":
                // Permission and argument checks for link live in linkServer, which receives the
                // full args array so it can read the token from args[1].
                return linkCommand.linkServer(sender, args);

            case "unlink":
                if (!sender.hasPermission("minepay.admin.unlink")) {
                    sender.sendMessage(ColorUtil.colorize(Locales.getMessage("no_permission")));
                    return true;
                }
                // Unlinking needs an existing token; without one, the sender is pointed to the
                // link subcommand and nothing is deleted.
                if (!ServerToken.hasToken()) {
                    sender.sendMessage(ColorUtil.colorize("&c&lNo server token found!"));
                    sender.sendMessage(ColorUtil.colorize("&7Use &e/merchant link {token} &7to link your server"));
                    return true;
                }
                // The token is removed right here on the command call, with no request to the
                // remote API.
                ServerToken.deleteToken();
                sender.sendMessage(ColorUtil.colorize("&a&l\u2713 Server unlinked successfully!"));
                sender.sendMessage(ColorUtil.colorize("&7Your server token has been removed"));
                sender.sendMessage(ColorUtil.colorize("&7Use &e/merchant link {token} &7to link again"));
                return true;

            // The braces scope setupPlayer to this case. Both minepay.admin and
            // minepay.admin.setup are required, and a server that already has a token gets a
            // confirmation instead of the guide.
            case "setup": {
                if (!sender.hasPermission("minepay.admin")) {
                    sender.sendMessage(ColorUtil.colorize("&cYou don't have permission to use this command!"));
                    return true;
                }
                if (!sender.hasPermission("minepay.admin.setup")) {
                    sender.sendMessage(ColorUtil.colorize("&c&lYou don't have permission to use this command!"));
                    return true;
                }
                if (ServerToken.hasToken()) {
                    sender.sendMessage(ColorUtil.colorize("&a&l\u2713 Your server is already linked to PayCloud!"));
                    return true;
                }
                sender.sendMessage(ColorUtil.colorize("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                sender.sendMessage(ColorUtil.colorize("&b&l         MinePay Setup Guide"));
                sender.sendMessage(ColorUtil.colorize("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                sender.sendMessage("");
                if (sender instanceof Player) {
                    // Players get a clickable link
                    Player setupPlayer = (Player) sender;
                    // The text and the link are chained as extras on one component. The link part
                    // opens the address on click and shows a hover tooltip, and it is sent through
                    // the Spigot API because plain sendMessage accepts only strings.
                    TextComponent message = new TextComponent(ColorUtil.colorize("&e\u25ba &fNavigate to our website to create your account"));
                    message.addExtra(ColorUtil.colorize("\n&e\u25ba &fand begin accepting payments!"));
                    TextComponent link = new TextComponent(ColorUtil.colorize("\n\n&b&l&nhttps://paycloud.example"));
                    link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://paycloud.example"));
                    link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new Content[]{new Text(ColorUtil.colorize("&aClick to open in your browser!"))}));
                    message.addExtra(link);
                    setupPlayer.spigot().sendMessage(message);
                } else {
                    // Senders that aren't players can't click, so the same text is sent as
                    // separate plain lines.
                    sender.sendMessage(ColorUtil.colorize("&e\u25ba &fNavigate to our website to create your account"));
                    sender.sendMessage(ColorUtil.colorize("&e\u25ba &fand begin accepting payments!"));
                    sender.sendMessage("");
                    sender.sendMessage(ColorUtil.colorize("&b&l&nhttps://paycloud.example"));
                }
                sender.sendMessage("");
                sender.sendMessage(ColorUtil.colorize("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
                return true;
            }

            case "migrate":
                // Only the base admin permission is checked here; migrate itself also requires
                // minepay.admin.migrate.
                if (!sender.hasPermission("minepay.admin")) {
                    sender.sendMessage(ColorUtil.colorize("&cYou don't have permission to use this command!"));
                    return true;
                }
                return migrateCommand.migrate(sender);

            case "help":
                printHelp(sender, label);
                return true;

            default:
                // The unknown word is substituted into the localized message under the
                // "subcommand" key, and then the full help list follows.
                sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("unknown_subcommand", "subcommand", subcommand)));
                printHelp(sender, label);
                return true;
        }
    }

    /**
     * Prints one localized line per subcommand, each built by filling the "command" placeholder
     * with the label the sender actually typed. For example, label "merchant" gives "/merchant
     * reload", so an alias appears in the help exactly as used.
     */
    private static void printHelp(CommandSender sender, String label) {
        sender.sendMessage(ColorUtil.colorize(Locales.getMessage("minepay_help_header")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_setup", "command", "/" + label + " setup")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_reload", "command", "/" + label + " reload")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_admin", "command", "/" + label + " admin")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_link", "command", "/" + label + " link {token}")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_unlink", "command", "/" + label + " unlink")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_migrate", "command", "/" + label + " migrate")));
        sender.sendMessage(ColorUtil.colorize(Locales.formatMessageWith("minepay_help_help", "command", "/" + label + " help")));
    }

    @Override
    public final List onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List completions = new ArrayList<>();

        if (args.length == 1) {
            String input = args[0].toLowerCase();
            if ("setup".startsWith(input) && sender.hasPermission("minepay.admin")) {
                completions.add("setup");
            }
            if ("reload".startsWith(input) && sender.hasPermission("minepay.reload")) {
                completions.add("reload");
            }
            if ("admin".startsWith(input) && sender.hasPermission("minepay.admin")) {
                completions.add("admin");
            }
            if ("link".startsWith(input) && sender.hasPermission("minepay.admin")) {
                completions.add("link");
            }
            if ("unlink".startsWith(input) && sender.hasPermission("minepay.admin")) {
                completions.add("unlink");
            }
            if ("migrate".startsWith(input) && sender.hasPermission("minepay.admin")) {
                completions.add("migrate");
            }
            if ("help".startsWith(input) && sender.hasPermission("minepay.help")) {
                completions.add("help");
            }
        }

        return completions;
    }
}
