/*
 * Handles clicks in CommandEditorGUI. Slots 45, 48, 49, 50 and 53 are back, previous page, add,
 * next page and save, and any other slot is looked up as a command on the current page. Adding and
 * editing close the inventory and collect text through TextInputPrompt. A blank answer or "cancel"
 * reopens the editor unchanged; other text has one leading slash stripped and goes to the editor,
 * which reopens itself. On a command, right click deletes it, shift-left duplicates it and left
 * click edits it.
 */
package bramerel.minepay.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class CommandEditorClickHandler {

  public static void handleClick(Player player, InventoryClickEvent event) {
    final int slot = event.getRawSlot();
    final ClickType clickType = event.getClick();
    DebugLog.debugf("AdminCommandEditorClickHandler called at slot %d with click type %s", slot, clickType);
    // Takes the menu registered as the player's open menu. When there is none the click is only
    // logged.
    final CommandEditorGUI commandEditor = (CommandEditorGUI) BaseMenu.getOpenMenu(player);
    if (commandEditor == null) {
      DebugLog.debug("No active AdminCommandEditorGUI found");
      return;
    }
    if (slot == 45) {
      // Back reaches onClose, which reopens the item editor without writing the command list into
      // the item.
      player.closeInventory();
      commandEditor.onClose();
    } else if (slot == 48) {
      // previousPage and nextPage do nothing on the first or last page, so a click where no arrow
      // is drawn changes nothing.
      commandEditor.previousPage();
    } else if (slot == 49) {
      player.closeInventory();
      player.sendMessage(ColorUtil.colorize("&eEnter the command to add:"));
      player.sendMessage(ColorUtil.colorize("&7Available placeholders: &e%player% %uuid%"));
      player.sendMessage(ColorUtil.colorize("&7Type &ccancel &7to cancel"));
      TextInputPrompt.prompt(player, "Add Command", "Enter command (without /):", input -> {
        if (input == null || input.trim().isEmpty()) {
          player.sendMessage(ColorUtil.colorize("&cCommand cannot be empty!"));
          commandEditor.open();
          return;
        }
        // "cancel" is compared case-insensitively against the whole untrimmed input.
        if (input.equalsIgnoreCase("cancel")) {
          player.sendMessage(ColorUtil.colorize("&7Cancelled"));
          commandEditor.open();
          return;
        }
        // Exactly one leading slash is removed: "/say hi" becomes "say hi", and "//x" becomes
        // "/x".
        String newCommand = input.startsWith("/") ? input.substring(1) : input;
        commandEditor.addCommand(newCommand);
        player.sendMessage(ColorUtil.colorize("&a✓ Command added!"));
      });
    } else if (slot == 50) {
      commandEditor.nextPage();
    } else if (slot == 53) {
      // save copies the list into the item map and then opens the item editor.
      player.closeInventory();
      commandEditor.save();
    } else {
      // getCommandAt returns null for border slots and for empty interior slots, so clicks there
      // do nothing.
      String command = commandEditor.getCommandAt(slot);
      if (command != null) {
        int index = commandEditor.getCommandIndexAt(slot);
        // Only plain RIGHT, SHIFT_LEFT and LEFT act; other click types, such as shift-right, are
        // ignored.
        if (clickType == ClickType.RIGHT) {
          commandEditor.removeCommand(index);
          player.sendMessage(ColorUtil.colorize("&c✓ Command deleted!"));
          player.sendMessage(ColorUtil.colorize("&7Deleted: &f" + command));
        } else if (clickType == ClickType.SHIFT_LEFT) {
          commandEditor.duplicateCommand(index);
          player.sendMessage(ColorUtil.colorize("&a✓ Command duplicated!"));
        } else if (clickType == ClickType.LEFT) {
          player.closeInventory();
          player.sendMessage(ColorUtil.colorize("&eEditing command #" + (index + 1)));
          player.sendMessage(ColorUtil.colorize("&7Current: &f" + command));
          player.sendMessage(ColorUtil.colorize("&7Type &ccancel &7to cancel"));
          // index is the position captured when the click happened; setCommand ignores it if the
          // list has since shrunk below it.
          TextInputPrompt.prompt(player, "Edit Command", "Enter new command (without /):", input -> {
            if (input == null || input.trim().isEmpty()) {
              player.sendMessage(ColorUtil.colorize("&cCommand cannot be empty!"));
              commandEditor.open();
              return;
            }
            if (input.equalsIgnoreCase("cancel")) {
              player.sendMessage(ColorUtil.colorize("&7Cancelled"));
              commandEditor.open();
              return;
            }
            String newCommand = input.startsWith("/") ? input.substring(1) : input;
            commandEditor.setCommand(index, newCommand);
            player.sendMessage(ColorUtil.colorize("&a✓ Command updated!"));
          });
        }
      }
    }
  }
}
