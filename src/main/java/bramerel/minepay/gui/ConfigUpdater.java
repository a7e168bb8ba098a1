/*
 * Adds keys that exist in the plugin's bundled default YAML but are absent from the user's copy,
 * for config.yml, Locales.yml and Shop.yml. updateConfigFile handles one file and reports whether
 * it saved changes. checkMissingKeys runs it on each file and logs whether a reload is advisable.
 * Existing user values are never overwritten.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

import bramerel.minepay.MinePay;

public final class ConfigUpdater {

    private static boolean updateConfigFile(String filename) {
        File configFile = new File(MinePay.getInstance().getDataFolder(), filename);
        if (!configFile.exists()) {
            // A missing file is copied from the bundled default and counted as not updated.
            MinePay.getInstance().saveResource(filename, false);
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defIS = MinePay.getInstance().getResource(filename);
        if (defIS == null) {
            DebugLog.warn("Could not find default resource for " + filename);
            return false;
        }

        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defIS, StandardCharsets.UTF_8));
        boolean changed = false;

        for (String key : defConfig.getKeys(true)) {
            // getKeys(true) lists every nested path, and section paths are skipped so that only
            // leaf values are copied. If the default has "gui.title" and "gui.rows" and the user
            // file lacks only "gui.rows", just that value is added and the file is saved.
            if (!defConfig.isConfigurationSection(key) && !config.contains(key)) {
                config.set(key, defConfig.get(key));
                changed = true;
                DebugLog.info("Added missing config key to " + filename + ": " + key);
            }
        }

        if (changed) {
            try {
                config.save(configFile);
                DebugLog.info("Updated " + filename + " with missing keys");
                return true;
            } catch (IOException e) {
                DebugLog.error("Failed to save updated " + filename, e);
            }
        }
        return false;
    }

    public static void checkMissingKeys() {
        DebugLog.info("Checking for missing config keys...");
        boolean updated = false;

        // The non-short-circuit |= makes every file get checked, even after an earlier one returns
        // true.
        updated |= updateConfigFile("config.yml");
        updated |= updateConfigFile("Locales.yml");
        updated |= updateConfigFile("Shop.yml");

        if (updated) {
            DebugLog.info("Config files have been updated with missing keys. A reload is recommended.");
        } else {
            DebugLog.debug("All config files are up to date.");
        }
    }
}
