/*
 * Builds a six-row editor for one entry under "variables." in the variables config, showing each
 * property as an item whose lore reflects its current value. The constructor loads the entry into
 * a plain mutable map, or seeds defaults for a new variable. buildContents renders that map into
 * fixed slots, and actionForSlot turns a clicked slot back into an action, so the two must agree
 * on the layout. getConfig hands out the same map, not a copy, so changes made through it appear
 * the next time the contents are built. Callers go through the static open, since the constructor
 * is private.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import bramerel.minepay.MinePay;

/**
 * GUI for editing a single variable from Variables.yml.
 * Allows editing name, display_name, description, gui settings, and options.
 */
public final class GlobalVariableEditorMenu extends BaseMenu {
    /**
     * Used as the menu title and returned by getVariableName(), so it is the key under "variables." and
     * never changes while this editor is open.
     */
    private final String variableName;
    /**
     * True when the variable is not yet in the config; it selects the default map, the "New"
     * status text, and turns slot 49 from a delete button into a NONE slot.
     */
    private final boolean isNew;
    /**
     * Raw property map with a nested "gui" block and "description" and "options" lists; it is the
     * only source buildContents reads from.
     */
    private final Map config;

    /**
     * The title has %variable% replaced by the variable ID; size 54 matches the filler loop over
     * slots 0 to 53 and the highest action slot, 50.
     */
    private GlobalVariableEditorMenu(Player player, String variableName, boolean isNew) {
        super(player, "&6&lEdit Variable: &e%variable%".replace("%variable%", variableName), 54, true, CloseAction.CLOSE_GUI);
        this.variableName = variableName;
        this.isNew = isNew;

        // Load or create config
        Map loaded;
        // These defaults equal the fallbacks buildContents uses for absent keys, so a new variable
        // and an existing entry with no keys render the same values.
        if (isNew) {
            // Default new variable config
            Map newConfig = new HashMap<>();
            // The internal name starts as the literal "value", so slot 19 shows {variable:value}
            // until it is edited.
            newConfig.put("name", "value");
            newConfig.put("display_name", variableName);
            newConfig.put("required", Boolean.TRUE);
            // An empty mutable list renders as "Lines: 0" and shows no preview.
            newConfig.put("description", new ArrayList<>());

            // The gui block is stored as a nested Map, one of the two shapes buildContents accepts
            // for "gui".
            Map guiConfig = new HashMap<>();
            guiConfig.put("title", "&6Choose Option");
            // 27 is three rows of nine; slot 29's lore lists the multiples of nine up to 54 as
            // valid sizes.
            guiConfig.put("size", 27);
            guiConfig.put("fill_empty", Boolean.TRUE);
            guiConfig.put("fill_material", "GRAY_STAINED_GLASS_PANE");
            newConfig.put("gui", guiConfig);

            // An empty options list makes slot 24 show "No options yet!" with a hint toward slot
            // 25.
            newConfig.put("options", new ArrayList<>());
            loaded = newConfig;
        } else {
            // Load existing config from Variables.yml
            ConfigurationSection section = MinePay.getVariablesConfig().getConfigurationSection("variables." + variableName);
            // VariableConfig turns the section into plain nested maps and lists, the shape the
            // edit handlers and save expect. A missing section gives an empty map, so every
            // field shows its default.
            loaded = section != null ? VariableConfig.getVariable(variableName) : new HashMap<>();
        }
        this.config = loaded;
    }

    /**
     * Every property is read with a typed cast and a default, so absent keys show defaults; a
     * value of another type under a key, such as a number under "name", makes its cast throw
     * ClassCastException. Explicit slots are set first and the filler loop runs last.
     */
    @Override
    protected void buildContents() {
        // Slot 4: Info Item
        List<String> infoLore = new ArrayList<>();
        infoLore.add("");
        infoLore.add(ColorUtil.colorize("&7Variable ID: &f" + variableName));
        infoLore.add(ColorUtil.colorize("&7Status: " + (isNew ? "&aNew" : "&eEditing")));
        infoLore.add("");
        infoLore.add(ColorUtil.colorize("&7Edit the properties below"));
        infoLore.add(ColorUtil.colorize("&7then click Save to apply changes"));
        // The info item is display only; actionForSlot gives NONE for slot 4.
        setSlotItem(4, makeItem(Material.NAME_TAG, ColorUtil.colorize("&6&lVariable Editor"), infoLore, true));

        // Slot 19: Name
        String name = (String) config.getOrDefault("name", "value");
        List<String> nameLore = new ArrayList<>();
        nameLore.add("");
        nameLore.add(ColorUtil.colorize("&7Current: &f" + name));
        nameLore.add("");
        nameLore.add(ColorUtil.colorize("&7The internal name used in"));
        // The placeholder is built from the current internal name, e.g. name "rank" shows
        // {variable:rank}.
        nameLore.add(ColorUtil.colorize("&7commands as {variable:" + name + "}"));
        nameLore.add("");
        nameLore.add(ColorUtil.colorize("&e➤ Click to edit"));
        setSlotItem(19, makeItem(Material.PAPER, ColorUtil.colorize("&e&lInternal Name"), nameLore));

        // Slot 20: Display Name
        String displayName = (String) config.getOrDefault("display_name", variableName);
        List<String> displayLore = new ArrayList<>();
        displayLore.add("");
        // No &f prefix is added, so color codes inside the display name take effect when
        // colorized.
        displayLore.add(ColorUtil.colorize("&7Current: " + displayName));
        displayLore.add("");
        displayLore.add(ColorUtil.colorize("&7The name shown to players"));
        displayLore.add(ColorUtil.colorize("&7in the configuration GUI"));
        displayLore.add("");
        displayLore.add(ColorUtil.colorize("&e➤ Click to edit"));
        setSlotItem(20, makeItem(Material.NAME_TAG, ColorUtil.colorize("&e&lDisplay Name"), displayLore));

        // Slot 21: Required
        boolean required = (Boolean) config.getOrDefault("required", Boolean.TRUE);
        List<String> requiredLore = new ArrayList<>();
        requiredLore.add("");
        requiredLore.add(ColorUtil.colorize("&7Current: " + (required ? "&aRequired" : "&7Optional")));
        requiredLore.add("");
        requiredLore.add(ColorUtil.colorize("&7If required, players must"));
        requiredLore.add(ColorUtil.colorize("&7select this variable before"));
        requiredLore.add(ColorUtil.colorize("&7purchasing the item"));
        requiredLore.add("");
        requiredLore.add(ColorUtil.colorize("&e➤ Click to toggle"));
        // Lime dye marks required and gray dye optional, so the icon shows the state as well as
        // the lore.
        setSlotItem(21, makeItem(required ? getLimeDye() : getGrayDye(), ColorUtil.colorize("&e&lRequired"), requiredLore));

        // Slot 22: Description
        @SuppressWarnings("unchecked")
        List<String> description = (List<String>) config.get("description");
        // A missing description list counts as zero lines instead of failing on size().
        int descLines = description != null ? description.size() : 0;
        List<String> descLore = new ArrayList<>();
        descLore.add("");
        descLore.add(ColorUtil.colorize("&7Lines: &f" + descLines));
        // Only one to three lines are previewed, each indented two spaces; e.g. a five-line
        // description shows just "Lines: 5".
        if (descLines > 0 && descLines <= 3) {
            descLore.add("");
            for (String line : description) {
                descLore.add(ColorUtil.colorize("  " + line));
            }
        }
        descLore.add("");
        descLore.add(ColorUtil.colorize("&7Description shown to players"));
        descLore.add(ColorUtil.colorize("&7when configuring this variable"));
        descLore.add("");
        descLore.add(ColorUtil.colorize("&e➤ Click to edit"));
        setSlotItem(22, makeItem(getWritableBook(), ColorUtil.colorize("&e&lDescription"), descLore));

        // Slot 28: GUI Title (handle both ConfigurationSection and Map)
        Object guiObj = config.get("gui");
        @SuppressWarnings("unchecked")
        Map guiConfig = null;
        // The gui value is accepted as a ConfigurationSection, flattened to its direct keys by
        // getValues(false), or as a Map; any other type or a missing key leaves the map null and
        // every gui field uses its default.
        if (guiObj instanceof ConfigurationSection) {
            guiConfig = ((ConfigurationSection) guiObj).getValues(false);
        } else if (guiObj instanceof Map) {
            guiConfig = (Map) guiObj;
        }

        // The title falls back to "&6Choose Option" both when the gui block is missing and when it
        // lacks a title key.
        String guiTitle = guiConfig != null ? (String) guiConfig.getOrDefault("title", "&6Choose Option") : "&6Choose Option";
        List<String> guiTitleLore = new ArrayList<>();
        guiTitleLore.add("");
        guiTitleLore.add(ColorUtil.colorize("&7Current: " + guiTitle));
        guiTitleLore.add("");
        guiTitleLore.add(ColorUtil.colorize("&7The title of the GUI shown"));
        guiTitleLore.add(ColorUtil.colorize("&7when selecting this variable"));
        guiTitleLore.add("");
        guiTitleLore.add(ColorUtil.colorize("&e➤ Click to edit"));
        setSlotItem(28, makeItem(getOakSign(), ColorUtil.colorize("&b&lGUI Title"), guiTitleLore));

        // Slot 29: GUI Size (handle both ConfigurationSection and Map)
        Object guiSizeObj = config.get("gui");
        @SuppressWarnings("unchecked")
        Map guiSizeConfig = null;
        // Each of the four gui slots resolves the gui block separately with the same
        // ConfigurationSection-or-Map test.
        if (guiSizeObj instanceof ConfigurationSection) {
            guiSizeConfig = ((ConfigurationSection) guiSizeObj).getValues(false);
        } else if (guiSizeObj instanceof Map) {
            guiSizeConfig = (Map) guiSizeObj;
        }

        // Reading the size through Number accepts any numeric type from YAML, e.g. 45 shows "45
        // slots"; the stored value is displayed as is, not checked against the sizes listed below.
        int guiSize = guiSizeConfig != null ? ((Number) guiSizeConfig.getOrDefault("size", 27)).intValue() : 27;
        List<String> guiSizeLore = new ArrayList<>();
        guiSizeLore.add("");
        guiSizeLore.add(ColorUtil.colorize("&7Current: &f" + guiSize + " slots"));
        guiSizeLore.add("");
        guiSizeLore.add(ColorUtil.colorize("&7Valid sizes: 9, 18, 27, 36, 45, 54"));
        guiSizeLore.add("");
        guiSizeLore.add(ColorUtil.colorize("&e➤ Click to change"));
        setSlotItem(29, makeItem(Material.CHEST, ColorUtil.colorize("&b&lGUI Size"), guiSizeLore));

        // Slot 30: Fill Empty (handle both ConfigurationSection and Map)
        boolean fillEmpty = true; // default
        Object fillEmptyObj = config.get("gui");
        @SuppressWarnings("unchecked")
        Map fillEmptyConfig = null;
        if (fillEmptyObj instanceof ConfigurationSection) {
            fillEmptyConfig = ((ConfigurationSection) fillEmptyObj).getValues(false);
        } else if (fillEmptyObj instanceof Map) {
            fillEmptyConfig = (Map) fillEmptyObj;
        }
        // Without a gui block fillEmpty keeps its true default.
        if (fillEmptyConfig != null) {
            fillEmpty = (Boolean) fillEmptyConfig.getOrDefault("fill_empty", Boolean.TRUE);
        }
        List<String> fillEmptyLore = new ArrayList<>();
        fillEmptyLore.add("");
        fillEmptyLore.add(ColorUtil.colorize("&7Current: " + (fillEmpty ? "&aEnabled" : "&cDisabled")));
        fillEmptyLore.add("");
        fillEmptyLore.add(ColorUtil.colorize("&7Fill empty slots with"));
        fillEmptyLore.add(ColorUtil.colorize("&7glass panes for cleaner look"));
        fillEmptyLore.add("");
        fillEmptyLore.add(ColorUtil.colorize("&e➤ Click to toggle"));
        // Enabled shows a lime pane and disabled a barrier; name and lore are set on the ItemMeta
        // directly and skipped if the item has no meta.
        ItemStack fillItem = fillEmpty ? getLimeGlassPane() : new ItemStack(Material.BARRIER);
        ItemMeta fillMeta = fillItem.getItemMeta();
        if (fillMeta != null) {
            fillMeta.setDisplayName(ColorUtil.colorize("&b&lFill Empty Slots"));
            fillMeta.setLore(fillEmptyLore);
            fillItem.setItemMeta(fillMeta);
        }
        setSlotItem(30, fillItem);

        // Slot 31: Fill Material (handle both ConfigurationSection and Map)
        String fillMaterial = "GRAY_STAINED_GLASS_PANE"; // default
        Object fillMatObj = config.get("gui");
        @SuppressWarnings("unchecked")
        Map fillMatConfig = null;
        if (fillMatObj instanceof ConfigurationSection) {
            fillMatConfig = ((ConfigurationSection) fillMatObj).getValues(false);
        } else if (fillMatObj instanceof Map) {
            fillMatConfig = (Map) fillMatObj;
        }
        // Without a gui block the material text stays GRAY_STAINED_GLASS_PANE.
        if (fillMatConfig != null) {
            fillMaterial = (String) fillMatConfig.getOrDefault("fill_material", "GRAY_STAINED_GLASS_PANE");
        }
        List<String> fillMatLore = new ArrayList<>();
        fillMatLore.add("");
        fillMatLore.add(ColorUtil.colorize("&7Current: &f" + fillMaterial));
        fillMatLore.add("");
        fillMatLore.add(ColorUtil.colorize("&7Material used to fill"));
        fillMatLore.add(ColorUtil.colorize("&7empty slots in the GUI"));
        fillMatLore.add("");
        fillMatLore.add(ColorUtil.colorize("&e➤ Click to edit"));
        // The icon is a gray pane whatever material is configured; the configured name appears
        // only as text in the lore.
        ItemStack matItem = getGrayGlassPane();
        ItemMeta matMeta = matItem.getItemMeta();
        if (matMeta != null) {
            matMeta.setDisplayName(ColorUtil.colorize("&b&lFill Material"));
            matMeta.setLore(fillMatLore);
            matItem.setItemMeta(matMeta);
        }
        setSlotItem(31, matItem);

        // Slot 24: Manage Options
        @SuppressWarnings("unchecked")
        List<Map> options = (List<Map>) config.get("options");
        // A missing options list counts as zero, which selects the "No options yet!" lore below.
        int optionCount = options != null ? options.size() : 0;
        List<String> optionsLore = new ArrayList<>();
        optionsLore.add("");
        optionsLore.add(ColorUtil.colorize("&7Options: &f" + optionCount));
        optionsLore.add("");
        if (optionCount > 0) {
            optionsLore.add(ColorUtil.colorize("&7View and edit existing options"));
        } else {
            optionsLore.add(ColorUtil.colorize("&cNo options yet!"));
            optionsLore.add(ColorUtil.colorize("&7Add options using the button below"));
        }
        optionsLore.add("");
        optionsLore.add(ColorUtil.colorize("&e➤ Click to manage options"));
        setSlotItem(24, makeItem(Material.CHEST, ColorUtil.colorize("&6&lManage Options"), optionsLore, true));

        // Slot 25: Add New Option
        List<String> addOptLore = new ArrayList<>();
        addOptLore.add("");
        addOptLore.add(ColorUtil.colorize("&7Add a new option that players"));
        addOptLore.add(ColorUtil.colorize("&7can select for this variable"));
        addOptLore.add("");
        addOptLore.add(ColorUtil.colorize("&a➤ Click to add option"));
        setSlotItem(25, makeItem(Material.EMERALD, ColorUtil.colorize("&a&lAdd New Option"), addOptLore, true));

        // Slot 48: Save
        List<String> saveLore = new ArrayList<>();
        saveLore.add("");
        saveLore.add(ColorUtil.colorize("&7Save all changes to Variables.yml"));
        saveLore.add("");
        saveLore.add(ColorUtil.colorize("&a➤ Click to save"));
        setSlotItem(48, makeItem(Material.EMERALD_BLOCK, ColorUtil.colorize("&a&lSave Variable"), saveLore, true));

        // Slot 49: Delete (empty for new variables)
        ItemStack deleteItem;
        // A new variable has nothing to delete, so slot 49 is given null instead of a delete item,
        // and actionForSlot maps that slot to NONE.
        if (isNew) {
            deleteItem = null;
        } else {
            List<String> deleteLore = new ArrayList<>();
            deleteLore.add("");
            deleteLore.add(ColorUtil.colorize("&7Delete this variable from"));
            deleteLore.add(ColorUtil.colorize("&7Variables.yml"));
            deleteLore.add("");
            deleteLore.add(ColorUtil.colorize("&c&lWARNING: This action cannot"));
            deleteLore.add(ColorUtil.colorize("&c&lbe undone!"));
            deleteLore.add("");
            deleteLore.add(ColorUtil.colorize("&c➤ Click to delete"));
            deleteItem = makeItem(Material.BARRIER, ColorUtil.colorize("&c&lDelete Variable"), deleteLore);
        }
        setSlotItem(49, deleteItem);

        // Slot 50: Cancel
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add("");
        cancelLore.add(ColorUtil.colorize("&7Discard changes and return"));
        cancelLore.add(ColorUtil.colorize("&7to variables list"));
        cancelLore.add("");
        cancelLore.add(ColorUtil.colorize("&7➤ Click to cancel"));
        // The cancel item is a red pane with its name and lore applied through ItemMeta, skipped
        // if the item has no meta.
        ItemStack cancelItem = getRedGlassPane();
        ItemMeta cancelMeta = cancelItem.getItemMeta();
        if (cancelMeta != null) {
            cancelMeta.setDisplayName(ColorUtil.colorize("&c&lCancel"));
            cancelMeta.setLore(cancelLore);
            cancelItem.setItemMeta(cancelMeta);
        }
        setSlotItem(50, cancelItem);

        // Fill remaining slots
        ItemStack filler = getGrayGlassPane();
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            // A single space as the display name gives the filler panes a blank name on hover.
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }
        // Runs after all explicit slots, filling only those still empty in the live inventory, so
        // it never covers a button.
        for (int i = 0; i < 54; i++) {
            if (inventory.getItem(i) == null) {
                setSlotItem(i, filler);
            }
        }
    }

    /**
     * Get the action for a specific slot.
     */
    public GlobalVariableEditorAction actionForSlot(int slot) {
        // Mirrors the slot numbers used in buildContents; a slot moved there must move here too.
        // Slot 4, filler slots and any number outside the menu give NONE.
        switch (slot) {
            case 19: return GlobalVariableEditorAction.EDIT_NAME;
            case 20: return GlobalVariableEditorAction.EDIT_DISPLAY_NAME;
            case 21: return GlobalVariableEditorAction.TOGGLE_REQUIRED;
            case 22: return GlobalVariableEditorAction.EDIT_DESCRIPTION;
            case 28: return GlobalVariableEditorAction.EDIT_GUI_TITLE;
            case 29: return GlobalVariableEditorAction.EDIT_GUI_SIZE;
            case 30: return GlobalVariableEditorAction.TOGGLE_FILL_EMPTY;
            case 31: return GlobalVariableEditorAction.EDIT_FILL_MATERIAL;
            case 24: return GlobalVariableEditorAction.MANAGE_OPTIONS;
            case 25: return GlobalVariableEditorAction.ADD_OPTION;
            case 48: return GlobalVariableEditorAction.SAVE;
            // DELETE only for an existing variable, matching the null item slot 49 gets for a new
            // one.
            case 49: return isNew ? GlobalVariableEditorAction.NONE : GlobalVariableEditorAction.DELETE;
            case 50: return GlobalVariableEditorAction.CANCEL;
            default: return GlobalVariableEditorAction.NONE;
        }
    }

    /**
     * The key under "variables." this editor was opened for; it also appears in the title.
     */
    public String getVariableName() {
        return variableName;
    }

    /**
     * Returns the live map the slots are drawn from, not a copy.
     */
    public Map<String, Object> getConfig() {
        return config;
    }

    /**
     * Each call builds a new editor, so the entry is loaded again as in the constructor, or
     * defaults are seeded if isNew is true.
     */
    public static void open(Player player, String variableName, boolean isNew) {
        new GlobalVariableEditorMenu(player, variableName, isNew).open();
    }
}
