package bramerel.minepay.gui;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import bramerel.minepay.MinePay;

/**
 * Stores each category in its own "categories/<key>.yml" file.
 */
public final class CategoryStorage {
    
    public static File getCategoryFile(String categoryKey) {
        File categoriesDir = new File(MinePay.getInstance().getDataFolder(), "categories");
        if (!categoriesDir.exists()) {
            categoriesDir.mkdirs();
        }
        // The key becomes part of the file name unchanged, so a key containing path separators
        // resolves outside the folder.
        return new File(categoriesDir, categoryKey + ".yml");
    }
    
    /**
     * Writes the file first, then mirrors the section into the shop config in memory. If the save
     * throws, the shop config is left untouched.
     */
    public static void saveCategory(String categoryKey, ConfigurationSection categoryConfig) throws IOException {
        File categoryFile = getCategoryFile(categoryKey);
        YamlConfiguration config = new YamlConfiguration();
        config.set(categoryKey, categoryConfig);
        config.save(categoryFile);
        
        MinePay.getShopConfig().set("categories." + categoryKey, categoryConfig);
    }
    
    /**
     * Returns false both when the file is missing and when the delete fails. The shop config entry
     * is not removed here.
     */
    public static boolean deleteCategory(String categoryKey) {
        File categoryFile = getCategoryFile(categoryKey);
        if (categoryFile.exists()) {
            return categoryFile.delete();
        }
        return false;
    }
}
