/*
 * Routes a click in the admin main menu to the action for that slot. Actions include opening other
 * menus, asking for a name through a text prompt, reloading or summarising the shop config, and
 * making a backup. The click is cancelled first, and nothing further happens unless the player's
 * open menu is an AdminMainMenu. AdminMainMenu.actionForSlot turns the raw slot into an
 * AdminAction, and each case of the switch returns when it is done.
 */
package bramerel.minepay.gui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

import bramerel.minepay.MinePay;

public final class AdminClickHandler {

  public static void handleClick(Player player, InventoryClickEvent event) {
    final int slot = event.getRawSlot();
    // Cancelled before the menu check, so a click in a menu of some other type also moves no
    // items.
    event.setCancelled(true);
    BaseMenu gui = BaseMenu.getOpenMenu(player);
    // The slot numbers only stand for actions inside the admin main menu, so any other open menu
    // is left alone.
    if (!(gui instanceof AdminMainMenu)) {
      return;
    }
    AdminAction action = AdminMainMenu.actionForSlot(slot);
    // An action with no case here falls to default, and the click then only stays cancelled.
    switch (action) {
      case CATEGORY_MANAGEMENT:
        CategoryManagementGUI.open(player);
        return;
      case NEW_CATEGORY:
        // The inventory is closed so the player can answer the prompt. A null or blank answer only
        // gets an error message and reopens no menu.
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_new_category_start")));
        TextInputPrompt.prompt(player, ColorUtil.colorize(Locales.getMessage("admin_category_name_prompt")), "Enter a unique category name...", input -> {
          if (input != null && !input.trim().isEmpty()) {
            // The name is trimmed before use, so "  Tools " opens the editor for "Tools".
            AdminCategoryEditorGUI.open(player, input.trim(), true);
          } else {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_category_name_invalid")));
          }
        });
        return;
      case DELETE_CATEGORY:
        // Deleting is not done here: this case only opens the category list and sends instructions
        // for deleting from it.
        CategoryManagementGUI.open(player);
        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_delete_category_instruction")));
        return;
      case VARIABLES_MANAGEMENT:
        VariableListMenu.open(player);
        return;
      case NEW_VARIABLE:
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&aCreating new variable..."));
        TextInputPrompt.prompt(player, ColorUtil.colorize("&6Enter Variable Name"), "e.g., pixelmon_species, rank_duration", input -> {
          if (input != null && !input.trim().isEmpty()) {
            GlobalVariableEditorMenu.open(player, input.trim(), true);
          } else {
            player.sendMessage(ColorUtil.colorize("&cInvalid variable name!"));
          }
        });
        return;
      // Behaves the same as VARIABLES_MANAGEMENT.
      case EDIT_VARIABLE:
        VariableListMenu.open(player);
        return;
      case RELOAD_CONFIG:
        player.closeInventory();
        try {
          player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_config_reloading")));
          new ConfigReloader();
          ConfigReloader.reload(player);
          player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_config_reloaded")));
          // On success the main menu reopens 10 ticks later through the Bukkit scheduler, not at
          // once.
          Bukkit.getScheduler().runTaskLater(MinePay.getInstance(), () -> AdminMainMenu.open(player), 10L);
        } catch (Exception e) {
          player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_config_reload_failed")));
          AdminMainMenu.open(player);
        }
        return;
      case VIEW_CONFIG:
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_view_config_info")));
        player.sendMessage(ColorUtil.colorize("&7&m                                    "));
        player.sendMessage(ColorUtil.colorize("&e&lRealmMerchant Configuration"));
        player.sendMessage(ColorUtil.colorize("&7&m                                    "));
        try {
          // Bukkit returns null for a missing "categories" section. The resulting exception is
          // caught below, so the player sees one error line and the currency line is skipped too.
          int categories = MinePay.getShopConfig().getConfigurationSection("categories").getKeys(false).size();
          player.sendMessage(ColorUtil.colorize("&7Categories: &f" + categories));
          // Falls back to "usd" when the key is absent, and is shown upper-cased, for example
          // "usd" becomes "USD".
          String currency = MinePay.getShopConfig().getString("currency", "usd");
          player.sendMessage(ColorUtil.colorize("&7Currency: &f" + currency.toUpperCase()));
        } catch (Exception e) {
          player.sendMessage(ColorUtil.colorize("&cError reading configuration"));
        }
        player.sendMessage(ColorUtil.colorize("&7&m                                    "));
        player.sendMessage(ColorUtil.colorize("&aType &e/merchant admin &ato return to admin GUI"));
        return;
      case BACKUP_CONFIG:
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_backup_config_info")));
        player.sendMessage(ColorUtil.colorize("&7Creating backup of all configuration files..."));
        // Older backups are pruned only after createBackup reports success. A failed backup leaves
        // the existing ones untouched.
        boolean success = BackupManager.createBackup();
        if (success) {
          player.sendMessage(ColorUtil.colorize("&a✓ Backup created successfully!"));
          player.sendMessage(ColorUtil.colorize("&7Location: &f/plugins/MinePay/backups/"));
          BackupManager.cleanOldBackups();
        } else {
          player.sendMessage(ColorUtil.colorize("&c✗ Failed to create backup!"));
          player.sendMessage(ColorUtil.colorize("&7Check console for errors"));
        }
        player.sendMessage(ColorUtil.colorize("&aType &e/merchant admin &ato return to admin GUI"));
        return;
      case PREVIEW_SHOP:
        // The inventory is closed before ShopCategoryMenu opens, and the note is sent after it.
        player.closeInventory();
        ShopCategoryMenu.open(player);
        player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_shop_preview_opened")));
        return;
      default:
        break;
    }
  }
}
