/*
 * Copies the plugin's main YAML files and every .yml file in the categories folder into a new
 * folder under backups, named by the current time, and prunes backups down to the ten most
 * recently modified. createBackup and cleanOldBackups are independent static entry points that
 * share only the backups directory layout on disk. A caller wanting a bounded history runs
 * createBackup, then cleanOldBackups.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import bramerel.minepay.MinePay;

public final class BackupManager {
    
    /**
     * The pattern gives names of the form year-month-day_hour-minute-second, which contain no
     * characters illegal in folder names. Two backups made within the same second map to the same
     * folder, and the later copies overwrite the earlier ones through REPLACE_EXISTING.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    
    public static boolean createBackup() {
        try {
            String timestamp = DATE_FORMAT.format(new Date());
            File backupDir = new File(MinePay.getInstance().getDataFolder(), "backups/" + timestamp);
            File categoriesBackupDir = new File(backupDir, "categories");
            
            // Calling mkdirs on the nested categories folder also creates the timestamped parent
            // that the top-level copies below write into, so it must succeed before any copy runs.
            if (!categoriesBackupDir.exists() && !categoriesBackupDir.mkdirs()) {
                DebugLog.debug("Failed to create categories backup directory");
                return false;
            }
            
            File dataFolder = MinePay.getInstance().getDataFolder();
            
            // Names are matched exactly, so "config.yml" is written in the case ConfigUpdater
            // uses for it.
            String[] filesToBackup = {
                "config.yml",
                "Shop.yml",
                "Locales.yml",
                "Variables.yml",
                "Discounts.yml"
            };
            
            for (String fileName : filesToBackup) {
                File sourceFile = new File(dataFolder, fileName);
                // Files missing from the data folder are skipped without error, so a backup may
                // hold fewer than five top-level files.
                if (sourceFile.exists()) {
                    File destFile = new File(backupDir, fileName);
                    Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    DebugLog.debug("Backed up: " + fileName);
                }
            }
            
            File categoriesDir = new File(MinePay.getInstance().getDataFolder(), "categories");
            if (categoriesDir.exists() && categoriesDir.isDirectory()) {
                // Only names ending in lowercase ".yml" are copied. listFiles returns null on an
                // I/O error, and the next check turns that into copying nothing.
                File[] categoryFiles = categoriesDir.listFiles((dir, name) -> name.endsWith(".yml"));
                if (categoryFiles != null) {
                    for (File categoryFile : categoryFiles) {
                        File destFile = new File(categoriesBackupDir, categoryFile.getName());
                        Files.copy(categoryFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        DebugLog.debug("Backed up category: " + categoryFile.getName());
                    }
                }
            } else {
                DebugLog.debug("No categories folder found to backup");
            }
            
            DebugLog.debug("Full backup created at: " + backupDir.getPath());
            return true;
        } catch (Exception e) {
            MinePay.getInstance().getLogger().warning("Failed to create backup: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    public static void cleanOldBackups() {
        try {
            File backupsDir = new File(MinePay.getInstance().getDataFolder(), "backups");
            if (!backupsDir.exists()) {
                return;
            }
            
            File[] backupDirs = backupsDir.listFiles(File::isDirectory);
            // With ten or fewer backup folders, nothing is pruned.
            if (backupDirs == null || backupDirs.length <= 10) {
                return;
            }
            
            // Oldest first, keep the newest 10
            Arrays.sort(backupDirs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            
            // Folders are ordered by their last-modified time, not by name. With 13 folders,
            // toDelete is 3, and indices 0 to 2 (the three oldest) are removed.
            int toDelete = backupDirs.length - 10;
            for (int i = 0; i < toDelete; i++) {
                deleteRecursively(backupDirs[i]);
                DebugLog.debug("Deleted old backup: " + backupDirs[i].getName());
            }
        } catch (Exception e) {
            MinePay.getInstance().getLogger().warning("Failed to clean old backups: " + e.getMessage());
        }
    }
    
    /**
     * Children are removed before their parent because File.delete fails on a non-empty directory.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }
}
