/*
 * Handles inventory clicks for the variable editor menu, mapping each clicked slot to an
 * EditAction and acting on it. Name, description and options edits close the inventory and ask for
 * text through TextInputPrompt. Their callbacks write into the menu's working map and call
 * setVariable, while a type edit toggles the type in place. Save and delete change the shared
 * variables list that the menu was opened with. Save, cancel and delete all end by returning to
 * VariableEditorMenu.openEditor.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class VariableMenuListener {

    @SuppressWarnings("unchecked")
    public static void handleClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        BaseMenu menu = BaseMenu.getOpenMenu(player);

        // Clicks in any other menu return here, before cancellation, so those clicks are left
        // untouched.
        if (!(menu instanceof EditVariableMenu))
            return;

        EditVariableMenu editMenu = (EditVariableMenu) menu;
        EditAction action = EditVariableMenu.actionForSlot(slot);

        // The click is cancelled for every slot, including NONE slots and the player's inventory
        // part of the view, so no items can be moved while this menu is open.
        event.setCancelled(true);

        switch (action) {
            case EDIT_NAME: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&eEditing variable name"));
                player.sendMessage(ColorUtil.colorize("&7Current: &f" + editMenu.getVariable().get("name")));
                TextInputPrompt.prompt(player, "Variable Name", "Enter variable name (no spaces, use _ instead):",
                        name -> {
                            // Blank input reopens the editor unchanged, but the working copy in
                            // editMenu is lost because open builds a new menu from the list.
                            if (name == null || name.trim().isEmpty()) {
                                player.sendMessage(ColorUtil.colorize("&cName cannot be empty!"));
                                EditVariableMenu.open(player, editMenu.getCategory(), editMenu.getItemIndex(),
                                        editMenu.getItem(), editMenu.getVariables(),
                                        editMenu.getVariableIndex(), editMenu.isNew());
                                return;
                            }
                            Map<String, Object> v = editMenu.getVariable();
                            // Example: "  Big Size " becomes "big_size". Each space is replaced on
                            // its own, so "a  b" becomes "a__b".
                            v.put("name", name.trim().replace(" ", "_").toLowerCase());
                            editMenu.setVariable(v);
                            player.sendMessage(ColorUtil.colorize("&aVariable name updated!"));
                        });
                break;
            }
            case EDIT_DESCRIPTION: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&bEditing variable description"));
                player.sendMessage(ColorUtil.colorize("&7Current: &f" + editMenu.getVariable().get("description")));
                TextInputPrompt.prompt(player, "Variable Description", "Enter description shown to players:",
                        desc -> {
                            // Unlike the name edit, a blank description silently reopens the
                            // editor from the list entry, with no message.
                            if (desc == null || desc.trim().isEmpty()) {
                                EditVariableMenu.open(player, editMenu.getCategory(), editMenu.getItemIndex(),
                                        editMenu.getItem(), editMenu.getVariables(),
                                        editMenu.getVariableIndex(), editMenu.isNew());
                                return;
                            }
                            Map<String, Object> v = editMenu.getVariable();
                            v.put("description", desc.trim());
                            editMenu.setVariable(v);
                            player.sendMessage(ColorUtil.colorize("&aDescription updated!"));
                        });
                break;
            }
            case EDIT_TYPE: {
                Map<String, Object> v = editMenu.getVariable();
                String currentType = (String) v.getOrDefault("type", "input");
                // Any type other than "input", including an unknown or misspelled value, toggles
                // to "input"; only "input" becomes "selection".
                String newType = currentType.equals("input") ? "selection" : "input";
                v.put("type", newType);
                editMenu.setVariable(v);
                player.sendMessage(ColorUtil.colorize("&6Variable type changed to: &f" + newType));
                break;
            }
            case EDIT_OPTIONS: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&dEditing variable options"));
                player.sendMessage(ColorUtil.colorize("&7Use format: name:value|name2:value2"));
                player.sendMessage(ColorUtil.colorize("&7Example: Small:5|Medium:10|Large:20"));
                // The current options are echoed so that the admin can retype them, because the
                // new input replaces the whole list rather than merging with it.
                List<Map<String, String>> existing = (List<Map<String, String>>) editMenu.getVariable().get("options");
                if (existing != null && !existing.isEmpty()) {
                    player.sendMessage(ColorUtil.colorize("&7Current options:"));
                    for (Map<String, String> opt : existing) {
                        player.sendMessage(ColorUtil
                                .colorize("&8 • &f" + opt.get("name") + " : " + opt.get("value")));
                    }
                }
                TextInputPrompt.prompt(player, "Variable Options", "Enter options (name:value|name2:value2):",
                        input -> {
                            if (input == null || input.trim().isEmpty()) {
                                EditVariableMenu.open(player, editMenu.getCategory(), editMenu.getItemIndex(),
                                        editMenu.getItem(), editMenu.getVariables(),
                                        editMenu.getVariableIndex(), editMenu.isNew());
                                return;
                            }
                            List<Map<String, String>> options = new ArrayList<>();
                            // Example: "Small:5|Medium:10|Bad|A:b:c" yields two options, because
                            // "Bad" has no colon and "A:b:c" has two, so neither gives exactly two
                            // parts. If no pair is valid, the options become an empty list.
                            for (String pair : input.split("\\|")) {
                                String[] parts = pair.split(":");
                                if (parts.length == 2) {
                                    Map<String, String> o = new HashMap<>();
                                    o.put("name", parts[0].trim());
                                    o.put("value", parts[1].trim());
                                    options.add(o);
                                }
                            }
                            Map<String, Object> v = editMenu.getVariable();
                            v.put("options", options);
                            editMenu.setVariable(v);
                            player.sendMessage(
                                    ColorUtil.colorize("&aOptions updated! (" + options.size() + " options)"));
                        });
                break;
            }
            case SAVE: {
                // This is the same list object the menu was opened with, so it is changed in place
                // for whoever holds it.
                List<Map<String, Object>> vars = editMenu.getVariables();
                if (editMenu.isNew()) {
                    vars.add(editMenu.getVariable());
                } else {
                    // Overwrites the original entry at its index with the working map.
                    vars.set(editMenu.getVariableIndex(), editMenu.getVariable());
                }
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&a✓ Variable saved!"));
                VariableEditorMenu.openEditor(player, editMenu.getCategory(), editMenu.getItemIndex(),
                        editMenu.getItem());
                break;
            }
            case CANCEL: {
                player.closeInventory();
                player.sendMessage(ColorUtil.colorize("&7Changes discarded"));
                VariableEditorMenu.openEditor(player, editMenu.getCategory(), editMenu.getItemIndex(),
                        editMenu.getItem());
                break;
            }
            case DELETE: {
                // A new variable was never added to the list, so deleting it just discards the
                // working map. Removing an existing entry by index shifts every later entry down
                // by one.
                if (!editMenu.isNew()) {
                    Map<String, Object> removed = editMenu.getVariables().remove(editMenu.getVariableIndex());
                    player.sendMessage(ColorUtil
                            .colorize("&c✗ Variable deleted: &f" + removed.get("name")));
                }
                player.closeInventory();
                VariableEditorMenu.openEditor(player, editMenu.getCategory(), editMenu.getItemIndex(),
                        editMenu.getItem());
                break;
            }
            default:
                break;
        }
    }
}
