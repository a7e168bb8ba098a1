/*
 * Turns clicks in the variable editor into edits of that editor's config map and, on save or
 * delete, into writes to Variables.yml. handleVariableEditorClick asks the menu which action a
 * slot holds and dispatches to one private method per action. Text edits close the inventory and
 * ask for input through TextInputPrompt; the callback then updates the map and reopens the same
 * editor. The two toggles change the map directly and redraw. Only saveVariable and deleteVariable
 * touch the file, and both open VariableListMenu when they succeed.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

import bramerel.minepay.MinePay;

/**
 * Handles clicks in the variable editor menu.
 */
public final class MenuClickHandler {

    /**
     * Handle click in a GlobalVariableEditorMenu.
     */
    public static void handleVariableEditorClick(Player player, InventoryClickEvent event) {
        // The raw slot numbers the menu's own slots from 0 upward; clicks in the player's
        // inventory below get numbers past the menu size.
        int slot = event.getRawSlot();
        // Cancelled before any check, so no item moves even if the open menu turns out not to be a
        // variable editor.
        event.setCancelled(true);
        
        BaseMenu openMenu = BaseMenu.getOpenMenu(player);
        // Acts only while the tracked open menu is a GlobalVariableEditorMenu; otherwise the click
        // stays cancelled and nothing else happens.
        if (!(openMenu instanceof GlobalVariableEditorMenu)) return;
        
        GlobalVariableEditorMenu menu = (GlobalVariableEditorMenu) openMenu;
        // The menu owns its slot layout; this handler only acts on the action it returns.
        GlobalVariableEditorAction action = menu.actionForSlot(slot);
        
        switch (action) {
            case EDIT_NAME:
                editName(player, menu);
                break;
                
            case EDIT_DISPLAY_NAME:
                editDisplayName(player, menu);
                break;
                
            case TOGGLE_REQUIRED:
                toggleRequired(player, menu);
                break;
                
            case EDIT_DESCRIPTION:
                editDescription(player, menu);
                break;
                
            case EDIT_GUI_TITLE:
                editGuiTitle(player, menu);
                break;
                
            case EDIT_GUI_SIZE:
                editGuiSize(player, menu);
                break;
                
            case TOGGLE_FILL_EMPTY:
                toggleFillEmpty(player, menu);
                break;
                
            case EDIT_FILL_MATERIAL:
                editFillMaterial(player, menu);
                break;
                
            case MANAGE_OPTIONS:
                // Both option actions only send two chat lines; the inventory stays open and the
                // map is untouched.
                player.sendMessage(ColorUtil.colorize("&eOptions management coming soon!"));
                player.sendMessage(ColorUtil.colorize("&7For now, edit Variables.yml manually"));
                break;
                
            case ADD_OPTION:
                player.sendMessage(ColorUtil.colorize("&eOption creation coming soon!"));
                player.sendMessage(ColorUtil.colorize("&7For now, edit Variables.yml manually"));
                break;
                
            case SAVE:
                saveVariable(player, menu);
                break;
                
            case DELETE:
                deleteVariable(player, menu);
                break;
                
            case CANCEL:
                // Cancel writes nothing to the file and goes straight to the variable list.
                player.sendMessage(ColorUtil.colorize("&7Changes discarded"));
                VariableListMenu.open(player);
                break;
                
            default:
                // Check for back button
                if (menu.isBackButtonSlot(slot)) {
                    VariableListMenu.open(player);
                }
                break;
        }
    }

    private static void editName(Player player, GlobalVariableEditorMenu menu) {
        // The inventory is closed so the player can answer the prompt. Null or blank input leaves
        // the name as it was; otherwise the trimmed text is stored, so "  mob " becomes "mob".
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eEnter the internal name (e.g., 'duration', 'mob', 'species'):"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter Internal Name"), "e.g., duration, mob, species", (newName) -> {
            if (newName != null && !newName.trim().isEmpty()) {
                menu.getConfig().put("name", newName.trim());
                player.sendMessage(ColorUtil.colorize("&aInternal name updated to: &f" + newName.trim()));
            } else {
                player.sendMessage(ColorUtil.colorize("&cInvalid name!"));
            }
            // Reopened on both branches, so the player ends up back in the editor either way.
            menu.open();
        });
    }

    private static void editDisplayName(Player player, GlobalVariableEditorMenu menu) {
        // Same flow as editName, but for display_name; color codes are stored as typed, trimmed
        // but not colorized.
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eEnter the display name (supports color codes):"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter Display Name"), "e.g., &eRank Duration", (newDisplayName) -> {
            if (newDisplayName != null && !newDisplayName.trim().isEmpty()) {
                menu.getConfig().put("display_name", newDisplayName.trim());
                player.sendMessage(ColorUtil.colorize("&aDisplay name updated!"));
            } else {
                player.sendMessage(ColorUtil.colorize("&cInvalid display name!"));
            }
            menu.open();
        });
    }

    private static void toggleRequired(Player player, GlobalVariableEditorMenu menu) {
        // A missing required key counts as true, so the first toggle on such a variable stores
        // false and reports Optional.
        boolean currentRequired = (boolean) menu.getConfig().getOrDefault("required", true);
        menu.getConfig().put("required", !currentRequired);
        // !currentRequired is the value just stored, so the message shows the new state.
        player.sendMessage(ColorUtil.colorize("&aVariable is now: " + (!currentRequired ? "&aRequired" : "&7Optional")));
        // The toggles do not close the inventory; open redraws the editor with the new value.
        menu.open();
    }

    private static void editDescription(Player player, GlobalVariableEditorMenu menu) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&6&lEdit Description"));
        player.sendMessage(ColorUtil.colorize("&7Current description lines:"));
        
        // description is read as a list of strings; when it is null or empty, "(empty)" is printed
        // instead.
        @SuppressWarnings("unchecked")
        List<String> desc = (List<String>) menu.getConfig().get("description");
        if (desc != null && !desc.isEmpty()) {
            for (int i = 0; i < desc.size(); i++) {
                // Numbering from 1 is only for display.
                player.sendMessage(ColorUtil.colorize("  &7" + (i + 1) + ". " + desc.get(i)));
            }
        } else {
            player.sendMessage(ColorUtil.colorize("  &7(empty)"));
        }
        
        player.sendMessage("");
        player.sendMessage(ColorUtil.colorize("&eEnter description lines separated by | (pipe):"));
        player.sendMessage(ColorUtil.colorize("&7Example: &fLine 1 | Line 2 | Line 3"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter Description"), "Line 1 | Line 2 | Line 3", (newDesc) -> {
            if (newDesc != null && !newDesc.trim().isEmpty()) {
                // The pipe is escaped because split takes a regex, where a bare | means
                // alternation. "A | B" gives "A" and "B" after trimming; split drops trailing
                // empty pieces, so "A|" gives one line and "|" alone gives none.
                String[] lines = newDesc.split("\\|");
                List<String> newLines = new ArrayList<>();
                for (String line : lines) {
                    newLines.add(line.trim());
                }
                menu.getConfig().put("description", newLines);
                player.sendMessage(ColorUtil.colorize("&aDescription updated with " + newLines.size() + " lines"));
            } else {
                // Unlike the other text edits, blank input is not rejected: it replaces the
                // description with an empty list.
                menu.getConfig().put("description", new ArrayList<>());
                player.sendMessage(ColorUtil.colorize("&7Description cleared"));
            }
            menu.open();
        });
    }

    private static void editGuiTitle(Player player, GlobalVariableEditorMenu menu) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eEnter the GUI title (supports color codes):"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter GUI Title"), "e.g., &6Choose Rank Duration", (newTitle) -> {
            if (newTitle != null && !newTitle.trim().isEmpty()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> gui = (Map<String, Object>) menu.getConfig().get("gui");
                // The gui settings share one nested map. It is created and stored on first use, so
                // title, size, fill_empty and fill_material all end up in the same map.
                if (gui == null) {
                    gui = new HashMap<>();
                    menu.getConfig().put("gui", gui);
                }
                gui.put("title", newTitle.trim());
                player.sendMessage(ColorUtil.colorize("&aGUI title updated!"));
            } else {
                player.sendMessage(ColorUtil.colorize("&cInvalid title!"));
            }
            menu.open();
        });
    }

    private static void editGuiSize(Player player, GlobalVariableEditorMenu menu) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eEnter GUI size (9, 18, 27, 36, 45, or 54):"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter GUI Size"), "Valid: 9, 18, 27, 36, 45, 54", (sizeStr) -> {
            try {
                // Input is trimmed first, so " 27 " parses; text that is not an integer goes to
                // the catch below.
                int size = Integer.parseInt(sizeStr.trim());
                // Only whole rows of nine, from one to six rows, pass. For example, 30 parses but
                // is rejected, and the stored size stays as it was.
                if (size == 9 || size == 18 || size == 27 || size == 36 || size == 45 || size == 54) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> gui = (Map<String, Object>) menu.getConfig().get("gui");
                    if (gui == null) {
                        gui = new HashMap<>();
                        menu.getConfig().put("gui", gui);
                    }
                    // Stored as an Integer, not as the typed text.
                    gui.put("size", size);
                    player.sendMessage(ColorUtil.colorize("&aGUI size updated to " + size + " slots"));
                } else {
                    player.sendMessage(ColorUtil.colorize("&cInvalid size! Must be 9, 18, 27, 36, 45, or 54"));
                }
            } catch (NumberFormatException e) {
                // A bad number only reports an error; the editor still reopens below.
                player.sendMessage(ColorUtil.colorize("&cInvalid number!"));
            }
            menu.open();
        });
    }

    private static void toggleFillEmpty(Player player, GlobalVariableEditorMenu menu) {
        @SuppressWarnings("unchecked")
        Map<String, Object> gui = (Map<String, Object>) menu.getConfig().get("gui");
        if (gui == null) {
            gui = new HashMap<>();
            menu.getConfig().put("gui", gui);
        }
        // A missing fill_empty counts as true, so the first toggle disables filling.
        boolean currentFill = (boolean) gui.getOrDefault("fill_empty", true);
        gui.put("fill_empty", !currentFill);
        player.sendMessage(ColorUtil.colorize("&aFill empty slots: " + (!currentFill ? "&aEnabled" : "&cDisabled")));
        menu.open();
    }

    private static void editFillMaterial(Player player, GlobalVariableEditorMenu menu) {
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eEnter fill material (e.g., GRAY_STAINED_GLASS_PANE):"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&6Enter Fill Material"), "e.g., GRAY_STAINED_GLASS_PANE", (materialStr) -> {
            if (materialStr != null && !materialStr.trim().isEmpty()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> gui = (Map<String, Object>) menu.getConfig().get("gui");
                if (gui == null) {
                    gui = new HashMap<>();
                    menu.getConfig().put("gui", gui);
                }
                // Uppercased, so "gray_stained_glass_pane" becomes "GRAY_STAINED_GLASS_PANE"; the
                // name is not checked against Material here.
                gui.put("fill_material", materialStr.trim().toUpperCase());
                player.sendMessage(ColorUtil.colorize("&aFill material updated!"));
            } else {
                player.sendMessage(ColorUtil.colorize("&cInvalid material!"));
            }
            menu.open();
        });
    }

    private static void saveVariable(Player player, GlobalVariableEditorMenu menu) {
        // Copies the editor's map into the variables config and then writes that config to
        // Variables.yml in the plugin data folder.
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&eSaving variable..."));
        
        try {
            FileConfiguration config = MinePay.getVariablesConfig();
            
            // Path of this variable in Variables.yml
            String path = "variables." + menu.getVariableName();
            
            // Update the variable data
            for (Map.Entry<String, Object> entry : menu.getConfig().entrySet()) {
                // Each top-level key is set under the variable's path; for example, variable
                // duration with key required goes to variables.duration.required. The section is
                // not cleared first, so keys that are in the file but absent from the map stay.
                config.set(path + "." + entry.getKey(), entry.getValue());
            }
            
            // Save to file
            config.save(new File(MinePay.getInstance().getDataFolder(), "Variables.yml"));
            
            // Reached only if the save did not throw.
            player.sendMessage(ColorUtil.colorize("&a✓ Variable saved successfully!"));
            player.sendMessage(ColorUtil.colorize("&7Variable: &f" + menu.getVariableName()));
            
            // Open list menu
            VariableListMenu.open(player);
        } catch (Exception e) {
            // If save is what failed, the in-memory config already holds the new values from the
            // loop. No menu is reopened, so the player is left with the inventory closed.
            player.sendMessage(ColorUtil.colorize("&c✗ Failed to save variable!"));
            player.sendMessage(ColorUtil.colorize("&7Error: " + e.getMessage()));
            DebugLog.error("Failed to save variable", e);
        }
    }

    private static void deleteVariable(Player player, GlobalVariableEditorMenu menu) {
        // Deletion needs a typed confirmation. Any other answer, including "cancel", reopens the
        // editor with nothing changed.
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&cAre you sure you want to delete this variable?"));
        player.sendMessage(ColorUtil.colorize("&7Type &fconfirm&7 to delete, or &fcancel&7 to abort"));
        
        TextInputPrompt.prompt(player, 
            ColorUtil.colorize("&cConfirm Deletion"), "Type 'confirm' to delete", (confirmation) -> {
            // equalsIgnoreCase, so "CONFIRM" also works; a null answer counts as a refusal.
            if (confirmation != null && confirmation.equalsIgnoreCase("confirm")) {
                try {
                    FileConfiguration config = MinePay.getVariablesConfig();
                    // Setting the path to null removes the whole variable section before the file
                    // is rewritten.
                    config.set("variables." + menu.getVariableName(), null);
                    config.save(new File(MinePay.getInstance().getDataFolder(), "Variables.yml"));
                    
                    player.sendMessage(ColorUtil.colorize("&a✓ Variable deleted successfully!"));
                    VariableListMenu.open(player);
                } catch (Exception e) {
                    // On failure the player is told and the error is logged, but no menu is
                    // reopened.
                    player.sendMessage(ColorUtil.colorize("&c✗ Failed to delete variable!"));
                    player.sendMessage(ColorUtil.colorize("&7Error: " + e.getMessage()));
                    DebugLog.error("Failed to delete variable", e);
                }
            } else {
                player.sendMessage(ColorUtil.colorize("&7Deletion cancelled"));
                // The editor reopens with its map as it was before the prompt.
                menu.open();
            }
        });
    }
}
