package bramerel.minepay.gui;

import org.bukkit.command.CommandSender;

import bramerel.minepay.MinePay;

/**
 * Handles "/merchant reload" and the admin menu's reload button: rereads what the plugin's start
 * loaded, then each part that keeps its own copy of the settings.
 */
public final class ConfigReloader {

    /**
     * Always returns true, the command's result; a failure while reading escapes to the caller.
     */
    public static boolean reload(CommandSender sender) {
        // config.yml first, since the parts below read their settings from it.
        MinePay.getInstance().reloadConfig();
        // Shop.yml with categories/*.yml merged in, and Variables.yml
        MinePay.loadConfigs();
        // Locales is reloaded before the reply below is looked up, so the confirmation already
        // comes from the new messages.
        Locales.reload();
        DiscountManager.reload();
        CurrencyFormatter.reloadCurrency();
        DebugLog.reload();
        PlaceholderParser.reload();
        // This message is sent only after every reload above has returned. A part that throws
        // leaves the sender with no reply.
        sender.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_config_reloaded")));
        return true;
    }
}
