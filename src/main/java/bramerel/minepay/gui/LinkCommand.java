/*
 * Handles the link subcommand by checking the sender's permission and argument count, rejecting
 * any token that is not exactly 64 hexadecimal characters, and then asking the remote API to
 * confirm it. The token is stored only if that response reports success.
 */
package bramerel.minepay.gui;

import org.bukkit.command.CommandSender;

public final class LinkCommand extends SubCommand {
    /**
     * The result of the check reaches the sender later through the async callbacks, so this method
     * returns true on every path and Bukkit never prints the command usage.
     */
    public static boolean linkServer(CommandSender sender, String[] args) {
        // Check permission
        if (!sender.hasPermission("minepay.admin.link")) {
            sender.sendMessage(ColorUtil.colorize(Locales.getMessage("no_permission")));
            return true;
        }

        // args[0] is the subcommand word, so fewer than two entries means no token was given; for
        // example, "/merchant link" yields args of length 1.
        if (args.length < 2) {
            sender.sendMessage(ColorUtil.colorize("&c&lUsage: &7/merchant link {token}"));
            sender.sendMessage(ColorUtil.colorize("&7Get your server token from the PayCloud dashboard"));
            return true;
        }

        String token = args[1];

        // Validate token format (64-char hex)
        if (!token.matches("[a-fA-F0-9]{64}")) {
            sender.sendMessage(ColorUtil.colorize("&c&lInvalid token format!"));
            sender.sendMessage(ColorUtil.colorize("&7Token must be 64 hexadecimal characters"));
            return true;
        }

        sender.sendMessage(ColorUtil.colorize("&e&lValidating server token..."));

        // Validate token with API
        ApiClient.fetchAsync("/server/" + token).thenAccept(response -> {
            if (response.isSuccess()) {
                // Token is valid, save it
                try {
                    ServerToken.saveToken(token);
                    sender.sendMessage(ColorUtil.colorize("&a&l\u2713 Server successfully linked!"));
                    sender.sendMessage(ColorUtil.colorize("&7Token has been securely stored"));
                    sender.sendMessage(ColorUtil.colorize("&7Your server is now connected to PayCloud"));
                } catch (Exception e) {
                    sender.sendMessage(ColorUtil.colorize("&c&lFailed to save token!"));
                    sender.sendMessage(ColorUtil.colorize("&7Error: " + e.getMessage()));
                    e.printStackTrace();
                }
            } else {
                // Token is invalid
                sender.sendMessage(ColorUtil.colorize("&c&lInvalid server token!"));
                sender.sendMessage(ColorUtil.colorize("&7The token could not be validated with the API"));
                sender.sendMessage(ColorUtil.colorize("&7Please check your token and try again"));
            }
        }).exceptionally(e -> {
            sender.sendMessage(ColorUtil.colorize("&c&lConnection failed!"));
            sender.sendMessage(ColorUtil.colorize("&7Could not connect to PayCloud API"));
            sender.sendMessage(ColorUtil.colorize("&7Error: " + e.getMessage()));
            e.printStackTrace();
            return null;
        });

        return true;
    }
}
