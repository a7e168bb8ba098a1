/*
 * Lets the player pick one option for a single item variable. The variable's config supplies an
 * optional "gui" section (title, size, fill) and an "options" list, where each entry has a slot,
 * value, price, display name, material and lore. buildContents draws each option with its
 * discounted price and marks the one already stored in SelectionRegistry for this variable.
 * findOptionAt maps a click back to its option, and the getters hand the item, category and
 * variable config to OptionClickHandler.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class OptionGui extends BaseMenu {
    private final Map item;
    private final String categoryId;
    private final Map config;
    private final int index;

    /**
     * The title defaults to "&eSelect Option" and the size to 27 when the gui section or key is
     * missing. The size is read by casting to Integer.
     */
    public OptionGui(Player player, Map item, String categoryId, Map config, int index) {
        super(player,
                guiSection(config) != null && guiSection(config).containsKey("title")
                        ? (String) guiSection(config).get("title") : "&eSelect Option",
                guiSection(config) != null && guiSection(config).containsKey("size")
                        ? ((Integer) guiSection(config).get("size")).intValue() : 27,
                true, CloseAction.CLOSE_GUI);
        this.item = item;
        this.categoryId = categoryId;
        this.config = config;
        this.index = index;
    }

    private static Map guiSection(Map config) {
        return (Map) config.get("gui");
    }

    @Override
    protected final void buildContents() {
        Map guiSection;
        // Filling only happens when "fill_empty" is Boolean true. It runs before options are
        // placed and uses GRAY_STAINED_GLASS_PANE unless "fill_material" names another material.
        // An unknown material is logged and the menu is left unfilled.
        if ((guiSection = (Map) this.config.get("gui")) != null
                && guiSection.containsKey("fill_empty") && (Boolean) guiSection.get("fill_empty")) {
            String fillMaterial = (String) guiSection.getOrDefault("fill_material", "GRAY_STAINED_GLASS_PANE");
            try {
                Material material = Material.valueOf(fillMaterial.toUpperCase());
                ItemStack filler;
                ItemMeta fillerMeta;
                if ((fillerMeta = (filler = new ItemStack(material)).getItemMeta()) != null) {
                    fillerMeta.setDisplayName(" ");
                    filler.setItemMeta(fillerMeta);
                }

                for (int slot = 0; slot < this.inventory.getSize(); slot++) {
                    if (this.inventory.getItem(slot) == null) {
                        this.inventory.setItem(slot, filler);
                    }
                }
            } catch (IllegalArgumentException e) {
                DebugLog.warn("Invalid fill material: " + fillMaterial);
            }
        }

        List options;
        if ((options = (List) this.config.get("options")) != null) {
            for (Map option : (List<Map>) options) {
                int slot;
                // Options without a "slot", or with a slot outside the inventory, are skipped.
                if ((slot = option.containsKey("slot") ? ((Integer) option.get("slot")).intValue() : -1)
                        < 0 || slot >= this.inventory.getSize()) continue;

                String displayName = (String) option.getOrDefault("display_name", "&eOption");
                String material = (String) option.getOrDefault("material", "STONE");
                List lore = (List) option.get("lore");
                double basePrice = 0.0;
                Object priceObj;
                if (option.containsKey("price") && (priceObj = option.get("price")) instanceof Number) {
                    basePrice = ((Number) priceObj).doubleValue();
                }

                double effectivePrice = DiscountManager.applyDiscount(basePrice, this.categoryId, null);
                boolean hasDiscount = DiscountManager.hasCategoryDiscount(this.categoryId);
                String priceStr = CurrencyFormatter.formatAmount(effectivePrice);
                Map priceVariables = new HashMap<>();
                priceVariables.put("price", priceStr);
                List processedLore = new ArrayList<>();
                // Each lore line gets the "price" placeholder replaced by the discounted,
                // formatted price before colorizing.
                if (lore != null && !lore.isEmpty()) {
                    for (String line : (List<String>) lore) {
                        processedLore.add(ColorUtil.colorize(
                                PlaceholderParser.applyPlaceholders(line, priceVariables)));
                    }
                }

                // The old and new prices are added only when the discount actually lowers the
                // price. A blank spacer line goes before them only if there is lore above.
                if (hasDiscount && effectivePrice < basePrice) {
                    if (!processedLore.isEmpty()) {
                        processedLore.add("");
                    }
                    String oldPrice = CurrencyFormatter.formatAmount(basePrice);
                    String newPrice = CurrencyFormatter.formatAmount(effectivePrice);
                    String discountRate = DiscountManager.getDiscountLabel(this.categoryId);
                    processedLore.add(ColorUtil.colorize("&7&m" + oldPrice));
                    processedLore.add(ColorUtil.colorize("&aPrice: &e" + newPrice + " &c&l" + discountRate));
                }

                String variableName = (String) this.config.get("name");
                String optionValue = option.get("value") != null
                        ? String.valueOf(option.get("value")) : "";
                // The selected marker compares the stored value with this option's value as text;
                // an option without a value compares as the empty string. A blank separator goes
                // before the marker whenever earlier lore exists.
                Selection selection = SelectionRegistry.get(this.player.getUniqueId(), variableName);
                if (!processedLore.isEmpty()) {
                    processedLore.add("");
                }
                if (selection != null && selection.value.equals(optionValue)) {
                    processedLore.add(ColorUtil.colorize("&a&l✓ Selected"));
                } else {
                    processedLore.add(ColorUtil.colorize("&7Click to select"));
                }
                setSlotItem(slot, createItem(material, displayName, processedLore));
            }
        }
    }

    /**
     * Returns the first option whose slot equals the raw slot, so with duplicate slots the earlier
     * option wins. Options without a slot are compared as -1.
     */
    public final Map findOptionAt(int slot) {
        List options;
        if ((options = (List) this.config.get("options")) != null) {
            for (Map option : (List<Map>) options) {
                if ((option.containsKey("slot") ? (Integer) option.get("slot") : -1) == slot) {
                    return option;
                }
            }
        }
        return null;
    }

    public final Map getItem() {
        return this.item;
    }

    public final String getCategoryId() {
        return this.categoryId;
    }

    public final Map getConfig() {
        return this.config;
    }
}
