/*
 * Starts and stops the plugin and holds the shop settings that other classes read through static
 * getters. onEnable sets the instance and writes any bundled default file that is missing. It then
 * loads the configs, discounts and pending rewards, and registers the merchant and shop commands,
 * two event listeners, the Discord hook and the webhook server; onDisable stops the webhook
 * server. loadConfigs reads through the stored instance, so it works only after onEnable has set
 * it, and ConfigReloader calls it again to refresh.
 */
package bramerel.minepay;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import bramerel.minepay.gui.ColorUtil;
import bramerel.minepay.gui.ConfigUpdater;
import bramerel.minepay.gui.DiscordHook;
import bramerel.minepay.gui.DiscountManager;
import bramerel.minepay.gui.GuiEventListener;
import bramerel.minepay.gui.Locales;
import bramerel.minepay.gui.MerchantCommand;
import bramerel.minepay.gui.PendingRewards;
import bramerel.minepay.gui.PlayerJoinListener;
import bramerel.minepay.gui.ShopCategoryMenu;
import bramerel.minepay.gui.WebhookServer;

/**
 * The class the server starts. Holds the shop configuration (Shop.yml with each
 * categories/&lt;key&gt;.yml merged in under categories.&lt;key&gt;) and Variables.yml, and starts
 * the parts nothing else starts.
 */
public final class MinePay extends JavaPlugin {
    private static MinePay instance;
    /**
     * Each loadConfigs call replaces this object with a new one, so a reference taken earlier
     * keeps the old values.
     */
    private static FileConfiguration shopConfig;
    private static FileConfiguration variablesConfig;

    @Override
    public void onEnable() {
        // This must come first, because loadConfigs and every getInstance caller read this field.
        instance = this;
        for (String name : new String[]{"config.yml", "Shop.yml", "Locales.yml", "Variables.yml", "Discounts.yml"}) {
            // The check keeps files the server owner has edited; only missing ones are copied from
            // the jar.
            if (!new File(getDataFolder(), name).exists()) {
                saveResource(name, false);
            }
        }
        ConfigUpdater.checkMissingKeys();
        loadConfigs();
        DiscountManager.loadDiscounts();
        PendingRewards.initialize();
        MerchantCommand merchantCommand = new MerchantCommand();
        // Both commands must be declared in plugin.yml, or getCommand returns null and enabling
        // fails.
        getCommand("merchant").setExecutor(merchantCommand);
        getCommand("merchant").setTabCompleter(merchantCommand);
        getCommand("shop").setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player) {
                ShopCategoryMenu.open((Player) sender);
            } else {
                sender.sendMessage(ColorUtil.colorize(Locales.getMessage("player_only_command")));
            }
            // Returning true keeps Bukkit from printing the command's usage text.
            return true;
        });
        getServer().getPluginManager().registerEvents(new GuiEventListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(), this);
        DiscordHook.hookDiscordSrv();
        // Started last, once every config and store above has been loaded.
        WebhookServer.startServer();
    }

    @Override
    public void onDisable() {
        WebhookServer.stopServer();
    }

    /** Loads Shop.yml, merges each categories/&lt;key&gt;.yml under categories.&lt;key&gt;, and loads Variables.yml. */
    public static void loadConfigs() {
        File folder = instance.getDataFolder();
        shopConfig = YamlConfiguration.loadConfiguration(new File(folder, "Shop.yml"));
        // listFiles returns null when the categories folder is absent, hence the check below.
        File[] categoryFiles = new File(folder, "categories").listFiles((dir, name) -> name.endsWith(".yml"));
        if (categoryFiles != null) {
            for (File file : categoryFiles) {
                // Drops the four characters of ".yml", so tools.yml gives the key tools.
                String key = file.getName().substring(0, file.getName().length() - 4);
                // The file must hold a top-level section named like the file, such as tools: in
                // tools.yml; otherwise the file is skipped.
                ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection(key);
                if (section != null) {
                    // Replaces any categories.<key> value already loaded from Shop.yml with the
                    // file's section.
                    shopConfig.set("categories." + key, section);
                }
            }
        }
        variablesConfig = YamlConfiguration.loadConfiguration(new File(folder, "Variables.yml"));
    }

    public static MinePay getInstance() {
        return instance;
    }

    public static FileConfiguration getShopConfig() {
        return shopConfig;
    }

    public static FileConfiguration getVariablesConfig() {
        return variablesConfig;
    }
}
