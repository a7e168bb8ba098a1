/*
 * Copies each category section out of Shop.yml in the plugin data folder into its own file under
 * categories/, reporting progress to the sender. migrate reads the "categories" or "Categories"
 * section and writes each child section to categories/<key>.yml through the recursive copySection.
 * It counts migrated, skipped and failed entries for a closing summary. Shop.yml is only read and
 * never saved; the closing messages leave clearing it to the user.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import bramerel.minepay.MinePay;

public final class MigrateCommand extends SubCommand {

    /**
     * Returns true for every handled outcome, including a missing file and per-category errors. It
     * returns false only when an unexpected exception escapes the whole run, which makes Bukkit
     * show the command usage.
     */
    public final boolean migrate(CommandSender sender) {
        if (!sender.hasPermission("minepay.admin.migrate")) {
            sender.sendMessage(ColorUtil.colorize(Locales.getMessage("no_permission")));
            return true;
        }

        sender.sendMessage(ColorUtil.colorize("&e&lStarting Category Migration..."));
        sender.sendMessage(ColorUtil.colorize("&7This will move all categories from shop.yml to individual files"));
        sender.sendMessage("");

        try {
            File shopFile = new File(MinePay.getInstance().getDataFolder(), "Shop.yml");

            // A missing file ends the run before any folder is created.
            if (!shopFile.exists()) {
                sender.sendMessage(ColorUtil.colorize("&c\u2717 Shop.yml not found!"));
                return true;
            }

            YamlConfiguration shopConfig = YamlConfiguration.loadConfiguration(shopFile);
            ConfigurationSection categoriesSection = shopConfig.getConfigurationSection("categories");
            if (categoriesSection == null) {
                // Try alternate casing as fallback
                categoriesSection = shopConfig.getConfigurationSection("Categories");
            }

            // getKeys(false) returns only direct children, so a section with no category keys
            // counts as nothing to migrate.
            if (categoriesSection == null || categoriesSection.getKeys(false).isEmpty()) {
                sender.sendMessage(ColorUtil.colorize("&c\u2717 No categories found in shop.yml"));
                sender.sendMessage(ColorUtil.colorize("&7Categories may already be migrated or shop.yml is empty"));
                sender.sendMessage(ColorUtil.colorize("&7Looking for 'categories:' or 'Categories:' section"));
                return true;
            }

            File categoriesFolder = new File(MinePay.getInstance().getDataFolder(), "categories");
            // The folder is created only when absent; an existing one is reused and may already
            // hold files from an earlier run.
            if (!categoriesFolder.exists()) {
                categoriesFolder.mkdirs();
                sender.sendMessage(ColorUtil.colorize("&a\u2713 Created categories/ folder"));
            }

            Set categoryKeys = categoriesSection.getKeys(false);
            int migratedCount = 0;
            int skippedCount = 0;
            int errorCount = 0;

            // This count includes entries that later turn out to be non-sections or already
            // present as files.
            sender.sendMessage(ColorUtil.colorize("&7Found &e" + categoryKeys.size() + "&7 categories to migrate:"));
            sender.sendMessage("");

            // Migrate each category
            for (String categoryKey : (Set<String>) categoryKeys) {
                ConfigurationSection categorySection = categoriesSection.getConfigurationSection(categoryKey);

                // A key whose value is a scalar rather than a nested section, for example "foo:
                // 5", has no section and is counted as an error.
                if (categorySection == null) {
                    sender.sendMessage(ColorUtil.colorize("&c  \u2717 " + categoryKey + " &7(empty section)"));
                    errorCount++;
                    continue;
                }

                // Check if file already exists
                File categoryFile = new File(categoriesFolder, categoryKey + ".yml");
                // Existing files are never overwritten, so a second run skips every category the
                // first run wrote.
                if (categoryFile.exists()) {
                    sender.sendMessage(ColorUtil.colorize("&e  \u26a0 " + categoryKey + " &7(file already exists, skipping)"));
                    skippedCount++;
                    continue;
                }

                // Create category file with proper structure
                YamlConfiguration categoryConfig = new YamlConfiguration();
                // The copy is nested under the category key, so categories/weapons.yml starts with
                // "weapons:" just as that entry did inside Shop.yml.
                ConfigurationSection newSection = categoryConfig.createSection(categoryKey);

                // Copy all data from old section to new section
                copySection(categorySection, newSection);

                // Save to file
                try {
                    // A failed save affects only this category; the loop continues with the next
                    // one.
                    categoryConfig.save(categoryFile);
                    sender.sendMessage(ColorUtil.colorize("&a  \u2713 " + categoryKey + " &7\u2192 categories/" + categoryKey + ".yml"));
                    migratedCount++;
                } catch (IOException e) {
                    sender.sendMessage(ColorUtil.colorize("&c  \u2717 " + categoryKey + " &7(failed to save: " + e.getMessage() + ")"));
                    errorCount++;
                }
            }

            sender.sendMessage("");
            sender.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
            sender.sendMessage(ColorUtil.colorize("&e&lMigration Complete!"));
            sender.sendMessage("");
            sender.sendMessage(ColorUtil.colorize("&a  \u2713 Migrated: &f" + migratedCount));
            if (skippedCount > 0) {
                sender.sendMessage(ColorUtil.colorize("&e  \u26a0 Skipped: &f" + skippedCount + " &7(already exist)"));
            }
            if (errorCount > 0) {
                sender.sendMessage(ColorUtil.colorize("&c  \u2717 Errors: &f" + errorCount));
            }
            sender.sendMessage("");

            // The next-step instructions appear only when at least one file was written.
            if (migratedCount > 0) {
                sender.sendMessage(ColorUtil.colorize("&7Next steps:"));
                sender.sendMessage(ColorUtil.colorize("&7  1. Backup your shop.yml file"));
                sender.sendMessage(ColorUtil.colorize("&7  2. Edit shop.yml and set &ecategories: {}"));
                sender.sendMessage(ColorUtil.colorize("&7  3. Run &e/minepay reload &7to load the migrated files"));
                sender.sendMessage("");
                sender.sendMessage(ColorUtil.colorize("&aThe plugin will now automatically load categories from the categories/ folder!"));
            }

            sender.sendMessage(ColorUtil.colorize("&8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));

            return true;

        } catch (Exception e) {
            sender.sendMessage(ColorUtil.colorize("&c\u2717 Migration failed: " + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Recursively copy all keys and values from source section to target section.
     */
    private void copySection(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            Object value = source.get(key);

            // A nested section is rebuilt with createSection and filled recursively rather than
            // set as a value, so the new file gets its own section tree. Any other value, such as
            // a list or scalar, is set as is.
            if (value instanceof ConfigurationSection) {
                ConfigurationSection subSection = target.createSection(key);
                copySection((ConfigurationSection) value, subSection);
            } else {
                target.set(key, value);
            }
        }
    }
}
