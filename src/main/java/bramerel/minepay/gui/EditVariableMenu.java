/*
 * Shows a 27-slot admin menu for editing one variable of an item. The menu keeps a working map,
 * which holds defaults for a new variable or is a shallow copy of the existing list entry, and
 * draws seven buttons from that map. actionForSlot turns a clicked slot into an EditAction for the
 * click listener. The listener edits the working map and passes it back through setVariable, which
 * redraws the buttons. The shared variables list is changed only by the listener on save or
 * delete, so edits stay pending until then. open checks the admin permission before building
 * anything.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Needed for the unchecked cast of the "options" value to a list of string maps in buildContents.
 */
@SuppressWarnings("unchecked")
public final class EditVariableMenu extends BaseMenu {
    private final String category;
    private final int itemIndex;
    private final ItemConfig item;
    private final List<Map<String, Object>> variables;
    private final int variableIndex;
    private final boolean isNew;
    /**
     * Not final because setVariable can swap in a different map after construction.
     */
    private Map<String, Object> variable;

    private EditVariableMenu(Player player, String category, int itemIndex, ItemConfig item,
            List<Map<String, Object>> variables, int variableIndex, boolean isNew) {
        super(player, "Edit Variable", new HashMap<>(), 27, true, CloseAction.CLOSE_GUI);
        this.category = category;
        this.itemIndex = itemIndex;
        this.item = item;
        this.variables = variables;
        this.variableIndex = variableIndex;
        this.isNew = isNew;
        // New variables start with defaults and variableIndex is not used until SAVE, which appends.
        if (isNew) {
            variable = new HashMap<>();
            variable.put("name", "new_variable");
            variable.put("description", "Variable description");
            variable.put("type", "input");
            variable.put("options", new ArrayList<>());
        } else {
            // The copy is shallow, so the nested options list is still shared with the original
            // entry until the options edit replaces it with a new list.
            variable = new HashMap<>(variables.get(variableIndex));
        }
    }

    @Override
    protected void buildContents() {
        // The slot numbers used here must match actionForSlot, or clicks would trigger the wrong
        // action.
        setSlotItem(10, makeItem(
                Material.NAME_TAG,
                ColorUtil.colorize("&e&lEdit Name"),
                Arrays.asList(
                        ColorUtil.colorize("&7Variable name (used in placeholders)"),
                        ColorUtil.colorize("&7Current: &f" + (String) variable.get("name")),
                        "",
                        ColorUtil.colorize("&eClick to edit"))));

        setSlotItem(11, makeItem(
                getWritableBook(),
                ColorUtil.colorize("&b&lEdit Description"),
                Arrays.asList(
                        ColorUtil.colorize("&7Description shown to players"),
                        ColorUtil.colorize("&7Current: &f"
                                + (String) variable.getOrDefault("description", "No description")),
                        "",
                        ColorUtil.colorize("&bClick to edit"))));

        // A missing type is shown as "input", which is the same default the type toggle in the
        // listener assumes.
        String currentType = (String) variable.getOrDefault("type", "input");
        List<String> typeLore = new ArrayList<>();
        typeLore.add(ColorUtil.colorize("&7Variable input type"));
        typeLore.add(ColorUtil.colorize("&7Current: &f" + currentType));
        typeLore.add("");
        typeLore.add(ColorUtil.colorize("&7Types:"));
        typeLore.add(ColorUtil.colorize("&8 • &finput &7- Text input"));
        typeLore.add(ColorUtil.colorize("&8 • &fselection &7- Choose from options"));
        typeLore.add("");
        typeLore.add(ColorUtil.colorize("&6Click to toggle"));
        setSlotItem(12, makeItem(Material.COMPARATOR, ColorUtil.colorize("&6&lEdit Type"), typeLore));

        // An entry loaded without an "options" key gives null here, so the count falls back to 0
        // and the loop that lists options is skipped.
        List<Map<String, String>> options = (List<Map<String, String>>) variable.get("options");
        int optCount = options != null ? options.size() : 0;
        List<String> optLore = new ArrayList<>();
        optLore.add(ColorUtil.colorize("&7Options for selection type"));
        optLore.add(ColorUtil.colorize("&7Options: &f" + optCount));
        if (optCount > 0) {
            optLore.add("");
            for (Map<String, String> opt : options) {
                optLore.add(ColorUtil.colorize("&8 • &f" + opt.get("name")));
            }
        }
        optLore.add("");
        optLore.add(ColorUtil.colorize("&dClick to manage options"));
        setSlotItem(13, makeItem(Material.CHEST, ColorUtil.colorize("&d&lEdit Options"), optLore));

        setSlotItem(20, makeItem(
                Material.EMERALD_BLOCK,
                ColorUtil.colorize("&a&l✓ Save"),
                Arrays.asList(
                        ColorUtil.colorize("&7Save variable changes"),
                        "",
                        ColorUtil.colorize("&aClick to save"))));

        setSlotItem(22, makeItem(
                Material.BARRIER,
                ColorUtil.colorize("&c&l✗ Cancel"),
                Arrays.asList(
                        ColorUtil.colorize("&7Discard changes"),
                        "",
                        ColorUtil.colorize("&cClick to cancel"))));

        setSlotItem(24, makeItem(
                Material.LAVA_BUCKET,
                ColorUtil.colorize("&4&l🗑 Delete"),
                Arrays.asList(
                        ColorUtil.colorize("&7Delete this variable"),
                        "",
                        ColorUtil.colorize("&4Click to delete"))));
    }

    /**
     * This is the reverse of the layout in buildContents: only slots 10 to 13, 20, 22 and 24 are
     * buttons, and any other raw slot, including the player's own inventory below, gives NONE.
     */
    public static EditAction actionForSlot(int slot) {
        switch (slot) {
            case 10:
                return EditAction.EDIT_NAME;
            case 11:
                return EditAction.EDIT_DESCRIPTION;
            case 12:
                return EditAction.EDIT_TYPE;
            case 13:
                return EditAction.EDIT_OPTIONS;
            case 20:
                return EditAction.SAVE;
            case 22:
                return EditAction.CANCEL;
            case 24:
                return EditAction.DELETE;
            default:
                return EditAction.NONE;
        }
    }

    public Map<String, Object> getVariable() {
        return variable;
    }

    /**
     * Rebuilds every slot, so changed name, type or option lines appear the next time the menu is
     * shown; the listener passes back the same map it just changed.
     */
    public void setVariable(Map<String, Object> variable) {
        this.variable = variable;
        buildContents();
    }

    public String getCategory() {
        return category;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public ItemConfig getItem() {
        return item;
    }

    public List<Map<String, Object>> getVariables() {
        return variables;
    }

    public int getVariableIndex() {
        return variableIndex;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * A player without the admin permission only gets the localized message, and no menu is built.
     */
    public static void open(Player player, String category, int itemIndex, ItemConfig item,
            List<Map<String, Object>> variables, int variableIndex, boolean isNew) {
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        new EditVariableMenu(player, category, itemIndex, item, variables, variableIndex, isNew).open();
    }
}
