package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Routes clicks in an EditVariableMenu to edits on its working copy of one variable; other menus
 * are ignored.
 */
public final class VariableMenuListener {

    @SuppressWarnings("unchecked")
    public static void handleClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        BaseMenu menu = BaseMenu.getOpenMenu(player);

        if (!(menu instanceof EditVariableMenu))
            return;

        EditVariableMenu editMenu = (EditVariableMenu) menu;
        EditAction action = EditVariableMenu.actionForSlot(slot);

        // The click is cancelled before the switch, so even NONE slots cannot move items.
        event.setCancelled(true);

        switch (action) {
            case EDIT_NAME: {
                EditVariableMenu m = editMenu;
                Player p = player;
                // The inventory is closed before the text prompt so the player can type the answer
                // in chat.
                p.closeInventory();
                p.sendMessage(ColorUtil.colorize("&eEditing variable name"));
                p.sendMessage(ColorUtil.colorize("&7Current: &f" + m.getVariable().get("name")));
                TextInputPrompt.prompt(p, "Variable Name", "Enter variable name (no spaces, use _ instead):",
                        name -> {
                            // Blank input reopens the editor unchanged, but the working copy in m
                            // is lost because open builds a new menu from the list.
                            if (name == null || name.trim().isEmpty()) {
                                p.sendMessage(ColorUtil.colorize("&cName cannot be empty!"));
                                EditVariableMenu.open(p, m.getTargetName(), m.getSlot(), m.getSettings(),
                                        m.getVariables(), m.getIndex(), m.isNew());
                                return;
                            }
                            Map<String, Object> v = m.getVariable();
                            // Names are stored trimmed, lower case, with spaces turned into
                            // underscores; "My Var" becomes "my_var".
                            v.put("name", name.trim().replace(" ", "_").toLowerCase());
                            // setVariable redraws the menu; the closed inventory is not reopened
                            // here.
                            m.setVariable(v);
                            p.sendMessage(ColorUtil.colorize("&aVariable name updated!"));
                        });
                break;
            }
            case EDIT_DESCRIPTION: {
                EditVariableMenu m = editMenu;
                Player p = player;
                p.closeInventory();
                p.sendMessage(ColorUtil.colorize("&bEditing variable description"));
                p.sendMessage(ColorUtil.colorize("&7Current: &f" + m.getVariable().get("description")));
                TextInputPrompt.prompt(p, "Variable Description", "Enter description shown to players:",
                        desc -> {
                            // A blank description reopens the editor quietly, with no error
                            // message.
                            if (desc == null || desc.trim().isEmpty()) {
                                EditVariableMenu.open(p, m.getTargetName(), m.getSlot(), m.getSettings(),
                                        m.getVariables(), m.getIndex(), m.isNew());
                                return;
                            }
                            Map<String, Object> v = m.getVariable();
                            v.put("description", desc.trim());
                            m.setVariable(v);
                            p.sendMessage(ColorUtil.colorize("&aDescription updated!"));
                        });
                break;
            }
            case EDIT_TYPE: {
                EditVariableMenu m = editMenu;
                Player p = player;
                Map<String, Object> v = m.getVariable();
                String currentType = (String) v.getOrDefault("type", "input");
                // Any type other than "input" becomes "input"; a missing type counts as "input"
                // and becomes "selection".
                String newType = currentType.equals("input") ? "selection" : "input";
                v.put("type", newType);
                m.setVariable(v);
                p.sendMessage(ColorUtil.colorize("&6Variable type changed to: &f" + newType));
                break;
            }
            case EDIT_OPTIONS: {
                EditVariableMenu m = editMenu;
                Player p = player;
                p.closeInventory();
                p.sendMessage(ColorUtil.colorize("&dEditing variable options"));
                p.sendMessage(ColorUtil.colorize("&7Use format: name:value|name2:value2"));
                p.sendMessage(ColorUtil.colorize("&7Example: Small:5|Medium:10|Large:20"));
                // The options list is read as maps of name and value, the shape that EDIT_OPTIONS
                // itself writes.
                List<Map<String, String>> existing = (List<Map<String, String>>) m.getVariable().get("options");
                if (existing != null && !existing.isEmpty()) {
                    p.sendMessage(ColorUtil.colorize("&7Current options:"));
                    for (Map<String, String> opt : existing) {
                        p.sendMessage(ColorUtil
                                .colorize("&8 • &f" + opt.get("name") + " : " + opt.get("value")));
                    }
                }
                TextInputPrompt.prompt(p, "Variable Options", "Enter options (name:value|name2:value2):",
                        input -> {
                            if (input == null || input.trim().isEmpty()) {
                                EditVariableMenu.open(p, m.getTargetName(), m.getSlot(), m.getSettings(),
                                        m.getVariables(), m.getIndex(), m.isNew());
                                return;
                            }
                            List<Map<String, String>> options = new ArrayList<>();
                            // Example: "Small:5|Large:20" gives two options; pairs without exactly
                            // one colon, such as "a:b:c" or "x", are dropped silently.
                            for (String pair : input.split("\\|")) {
                                String[] parts = pair.split(":");
                                if (parts.length == 2) {
                                    Map<String, String> o = new HashMap<>();
                                    o.put("name", parts[0].trim());
                                    o.put("value", parts[1].trim());
                                    options.add(o);
                                }
                            }
                            Map<String, Object> v = m.getVariable();
                            // The new list replaces the old options in full; it does not add to
                            // them.
                            v.put("options", options);
                            m.setVariable(v);
                            p.sendMessage(
                                    ColorUtil.colorize("&aOptions updated! (" + options.size() + " options)"));
                        });
                break;
            }
            case SAVE: {
                EditVariableMenu m = editMenu;
                Player p = player;
                List<Map<String, Object>> vars = m.getVariables();
                // New variables are added at the end; existing ones replace their own index in the
                // shared list that VariableEditorMenu reads.
                if (m.isNew()) {
                    vars.add(m.getVariable());
                } else {
                    vars.set(m.getIndex(), m.getVariable());
                }
                p.closeInventory();
                p.sendMessage(ColorUtil.colorize("&a✓ Variable saved!"));
                VariableEditorMenu.openEditor(p, m.getTargetName(), m.getSlot(), m.getSettings());
                break;
            }
            case CANCEL: {
                EditVariableMenu m = editMenu;
                Player p = player;
                p.closeInventory();
                p.sendMessage(ColorUtil.colorize("&7Changes discarded"));
                VariableEditorMenu.openEditor(p, m.getTargetName(), m.getSlot(), m.getSettings());
                break;
            }
            case DELETE: {
                EditVariableMenu m = editMenu;
                Player p = player;
                // A new variable was never added to the list, so deleting it only closes the
                // editor.
                if (!m.isNew()) {
                    // Removing shifts later indexes down, so other open editors holding an index
                    // may point at the wrong entry.
                    Map<String, Object> removed = m.getVariables().remove(m.getIndex());
                    p.sendMessage(ColorUtil
                            .colorize("&c✗ Variable deleted: &f" + removed.get("name")));
                }
                p.closeInventory();
                VariableEditorMenu.openEditor(p, m.getTargetName(), m.getSlot(), m.getSettings());
                break;
            }
            default:
                break;
        }
    }
}
