/*
 * Shows a 54-slot menu for buying an item whose price depends on variables the player chooses. The
 * constructor turns the item's "variables" entry into a list of definition maps. Names and {"ref":
 * ...} maps are looked up through VariableConfig, inline maps with a "name" are copied, and
 * anything else is dropped. buildContents reads each player's choices from SelectionRegistry. It
 * draws a price preview at slot 4, one coloured button per variable starting at slot 19, and a
 * confirm button at slot 49 that is enabled only when every required variable has a selection,
 * then fills the rest. getVariableAt and isConfirmSlot map click slots back onto this layout.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for configuring variable values for items with dynamic pricing
 */
public final class ConfigureItemMenu extends BaseMenu {

    /**
     * The item's raw config map, kept as given; getConfig returns this same reference.
     */
    private final Map config;
    private final String categoryId;
    /**
     * Resolved variable definitions in config order. The entry at index i is drawn at slot 19 + i.
     */
    private final List variables;

    public ConfigureItemMenu(Player player, Map config, String categoryId) {
        // 54 slots means six rows of nine.
        super(player, "&6&lConfigure Item", 54, true, CloseAction.CLOSE_GUI);
        this.config = config;
        this.categoryId = categoryId;

        // Get and resolve variables
        Object varsObj = config.get("variables");
        List resolvedVars;
        // A missing "variables" key gives an empty list. A value that is not a list also ends up
        // empty, because the loop below never runs.
        if (varsObj == null) {
            resolvedVars = Collections.emptyList();
        } else {
            List resolved = new ArrayList<>();
            if (varsObj instanceof List) {
                // Entries that are neither strings nor maps are skipped without a warning.
                for (Object varRef : (List) varsObj) {
                    if (varRef instanceof String) {
                        String varName = (String) varRef;
                        // A name that VariableConfig cannot resolve is logged and skipped, so the
                        // item simply shows one button fewer.
                        Map varDef = VariableConfig.getVariable(varName);
                        if (varDef != null) {
                            resolved.add(varDef);
                        } else {
                            DebugLog.warn("Variable reference '" + varName
                                    + "' not found in variables.yml");
                        }
                    } else if (varRef instanceof Map) {
                        // Inline variable definition
                        Map varMap = (Map) varRef;

                        // Check if it's a reference (has "ref" field)
                        if (varMap.containsKey("ref")) {
                            // "ref" is checked first, so a map with both "ref" and "name" is
                            // treated as a reference.
                            String reference = (String) varMap.get("ref");
                            Map foundVar = VariableConfig.getVariable(reference);
                            if (foundVar != null) {
                                resolved.add(foundVar);
                            } else {
                                DebugLog.warn("Variable reference '" + reference
                                        + "' not found in variables.yml");
                            }
                        }
                        // Check if it's a valid inline variable (has "name" field)
                        else if (varMap.containsKey("name")) {
                            // Use the inline definition directly
                            resolved.add(new HashMap(varMap));
                        } else {
                            DebugLog.warn("Variable definition missing 'name' field: " + varMap);
                        }
                    }
                }
            }
            resolvedVars = resolved;
        }

        this.variables = resolvedVars;
    }

    @Override
    protected final void buildContents() {
        // Get item info
        String displayName = (String) config.get("name");
        Object priceObj = config.get("price");
        // A price that is missing or not numeric counts as 0.
        double basePrice = priceObj instanceof Number ? ((Number) priceObj).doubleValue() : 0.0;
        // The sum of the prices of this player's current selections. For example, a base of 10.0
        // plus selections worth 5 gives a finalPrice of 15.0.
        int varPrice = SelectionRegistry.getTotalPrice(player.getUniqueId());
        double finalPrice = basePrice + varPrice;

        // Apply discounts for display
        double pricePreview = DiscountManager.applyDiscount(finalPrice, categoryId, null);
        boolean hasDiscount = DiscountManager.hasCategoryDiscount(categoryId);

        // Item preview
        String materialStr = (String) config.getOrDefault("material", "NETHER_STAR");
        String nbtData = null;
        if (config.containsKey("nbt")) {
            nbtData = (String) config.get("nbt");
            if (nbtData != null && !nbtData.isEmpty()) {
                // Items with NBT data use the "nbt-" material prefix
                materialStr = "nbt-" + nbtData;
            }
        }

        ItemStack preview = ItemFactory.createItem(materialStr, null, null);
        ItemMeta meta = preview.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtil.colorize(displayName));

            List lore = new ArrayList<>();
            lore.add("");
            lore.add(ColorUtil.colorize(
                    "&7Base Price: &e" + CurrencyFormatter.formatAmount(basePrice)));
            // The variables line appears only when the selections add a positive amount.
            if (varPrice > 0) {
                lore.add(ColorUtil.colorize(
                        "&7Variables: &e+" + CurrencyFormatter.formatAmount(varPrice)));
            }

            // The struck-through price appears only when a category discount exists and actually
            // lowers the price. For example, if applyDiscount turns 15.0 into 13.5, the lore shows
            // 15.0 crossed out and a total of 13.5 with the discount label.
            if (hasDiscount && pricePreview < finalPrice) {
                String discountName = DiscountManager.getDiscountLabel(categoryId);
                lore.add(ColorUtil.colorize("&7&m" + CurrencyFormatter.formatAmount(finalPrice)));
                lore.add(ColorUtil.colorize(
                        "&7Total: &a" + CurrencyFormatter.formatAmount(pricePreview)
                                + " &c&l" + discountName));
            } else if (varPrice > 0) {
                // With no discount and no variable cost, no total line is added, because the base
                // price already is the total.
                lore.add(ColorUtil
                        .colorize("&7Total: &a" + CurrencyFormatter.formatAmount(finalPrice)));
            }

            lore.add("");
            lore.add(ColorUtil.colorize("&7Configure all variables below"));
            lore.add(ColorUtil.colorize("&7to proceed with purchase"));

            meta.setLore(lore);
            preview.setItemMeta(meta);
        }
        setSlotItem(4, preview);

        // Display variable configuration buttons
        if (variables != null && !variables.isEmpty()) {
            // Buttons fill consecutive slots from 19. The loop stops when the slot reaches 44, so
            // at most 25 buttons are drawn, in slots 19 to 43.
            int slot = 19; // Start in middle area

            for (int i = 0; i < variables.size(); i++) {
                Map var = (Map) variables.get(i);
                if (slot >= 44) {
                    break; // Stop before slot 44
                }

                String varName = (String) var.get("name");
                String varDisplayName = (String) var.get("display_name");
                // A variable without a "required" key counts as required.
                boolean required =
                        var.containsKey("required") ? (Boolean) var.get("required") : true;
                List description = (List) var.get("description");

                // Check if this variable is selected
                Selection selection = SelectionRegistry.get(player.getUniqueId(), varName);

                ItemStack varButton;
                String status;
                // Lime means selected, red means required and missing, yellow means optional and
                // missing.
                if (selection != null) {
                    // Selected - green
                    varButton = getLimeGlassPane();
                    status = "&a&l✓ Selected: &f" + selection.value;
                    // The price suffix is shown only when the selection costs something.
                    if (selection.price > 0) {
                        status += " &7(+"
                                + CurrencyFormatter.formatAmount(selection.price) + ")";
                    }
                } else if (required) {
                    // Not selected but required - red
                    varButton = getRedGlassPane();
                    status = "&c&l✗ Required - Not Selected";
                } else {
                    // Not selected but optional - yellow
                    varButton = getYellowGlassPane();
                    status = "&e⚠ Optional - Not Selected";
                }

                ItemMeta varMeta = varButton.getItemMeta();
                if (varMeta != null) {
                    varMeta.setDisplayName(ColorUtil.colorize(varDisplayName));

                    List varLore = new ArrayList<>();
                    varLore.add("");
                    if (description != null) {
                        for (Object line : description) {
                            varLore.add(ColorUtil.colorize((String) line));
                        }
                        varLore.add("");
                    }
                    varLore.add(ColorUtil.colorize(status));
                    varLore.add("");
                    varLore.add(ColorUtil.colorize("&eClick to configure"));

                    varMeta.setLore(varLore);
                    varButton.setItemMeta(varMeta);
                }

                setSlotItem(slot, varButton);
                slot++;
            }
        }

        // Confirm button, enabled only when every required variable is selected
        boolean hasRequired = true;
        // Every resolved variable is checked here, not only those that received a button.
        if (variables != null) {
            for (Object varObj : variables) {
                Map var = (Map) varObj;
                boolean required =
                        var.containsKey("required") ? (Boolean) var.get("required") : true;
                if (required) {
                    String varName = (String) var.get("name");
                    if (!SelectionRegistry.isSelected(player.getUniqueId(), varName)) {
                        hasRequired = false;
                        break;
                    }
                }
            }
        }

        // An emerald means the player may proceed; a barrier means a required variable is still
        // unselected.
        Material confirmMat = hasRequired ? Material.EMERALD : Material.BARRIER;
        String confirmName = hasRequired
                ? "&a&lProceed to Checkout"
                : "&c&lCannot Proceed";

        ItemStack confirm = new ItemStack(confirmMat);
        ItemMeta confirmMeta = confirm.getItemMeta();
        if (confirmMeta != null) {
            confirmMeta.setDisplayName(ColorUtil.colorize(confirmName));
            List confirmLore = new ArrayList<>();
            confirmLore.add("");
            if (hasRequired) {
                confirmLore.add(ColorUtil.colorize("&7All required variables configured"));
                confirmLore.add("");
                // This total adds the base price and the selections without the category discount
                // used in the preview.
                Object totalPriceObj = config.get("price");
                double totalPrice = (totalPriceObj instanceof Number
                        ? ((Number) totalPriceObj).doubleValue() : 0.0)
                        + SelectionRegistry.getTotalPrice(player.getUniqueId());
                confirmLore.add(ColorUtil
                        .colorize("&7Total Price: &a" + CurrencyFormatter.formatAmount(totalPrice)));
                confirmLore.add("");
                confirmLore.add(ColorUtil.colorize("&eClick to proceed to confirmation"));
            } else {
                confirmLore.add(ColorUtil.colorize("&cSelect all required variables"));
                confirmLore.add(ColorUtil.colorize("&cbefore proceeding"));
            }
            confirmMeta.setLore(confirmLore);
            confirm.setItemMeta(confirmMeta);
        }
        setSlotItem(49, confirm);

        // Fill empty slots
        ItemStack filler = getGrayGlassPane();
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            // A single space as the name makes the filler show an empty tooltip.
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }

        // Only slots that are still empty are filled, so this must run after every button has been
        // placed.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    public final Map getVariableAt(int slot) {
        if (variables == null) {
            return null;
        }

        // Variables start at slot 19
        int index = slot - 19;
        if (index >= 0 && index < variables.size()) {
            return (Map) variables.get(index);
        }

        return null;
    }

    public static boolean isConfirmSlot(int slot) {
        // Must match the slot where buildContents places the confirm button.
        return slot == 49;
    }

    public final Map getConfig() {
        return config;
    }
    public final String getCategoryId() {
        return categoryId;
    }
    public final List getVariables() {
        return variables;
    }
}
