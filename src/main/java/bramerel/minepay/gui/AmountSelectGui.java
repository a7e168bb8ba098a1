/*
 * Shows one shop item as a row of fixed quantities. Each button's price comes from a PriceTable
 * built from the item's config and is then run through the category discount. buildContents places
 * the buttons from slot 10 onward. It then stores the item config and category in
 * ItemContextRegistry under the player's id. Closing the menu reopens the item's category.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public final class AmountSelectGui extends BaseMenu {
    private final Map config;
    private final String category;
    private final PriceTable priceTable;

    public AmountSelectGui(Player player, Map config, String category) {
        super(player, "select_amount_title", 27, true, CloseAction.CLOSE_GUI);
        this.config = config;
        this.category = category;
        this.priceTable = PriceTable.fromConfig(config);
    }

    @Override
    protected final void buildContents() {
        // A non-empty "nbt" entry replaces the material with "nbt-" plus that value. The display
        // name falls back to the resulting material string when no "name" is configured.
        String material = (String) config.getOrDefault("material", "STONE");
        String nbt;
        if (config.containsKey("nbt") && (nbt = (String) config.get("nbt")) != null && !nbt.isEmpty()) {
            material = "nbt-" + nbt;
        }
        String name = (String) config.getOrDefault("name", material);

        for (int i = 0; i < priceTable.getAmounts().size(); i++) {
            int amount = (Integer) priceTable.getAmounts().get(i);
            double basePrice = priceTable.getPriceForAmount(amount);
            String displayName = name + " x" + amount;

            double effectivePrice = DiscountManager.applyDiscount(basePrice, this.category, null);
            boolean hasActiveDiscount = DiscountManager.hasCategoryDiscount(this.category);

            Map labels = new HashMap<>();
            labels.put("price", CurrencyFormatter.formatAmount(effectivePrice));
            labels.put("amount", String.valueOf(amount));
            labels.put("item", material);

            List lore = new ArrayList<>();

            // The struck-through old price only appears when a category discount exists and
            // actually lowers this amount's price; otherwise the localized "price_label" line is
            // used. A -1 from getCategoryDiscount is treated as zero.
            if (hasActiveDiscount && effectivePrice < basePrice) {
                String oldFormatted = CurrencyFormatter.formatAmount(basePrice);
                String newFormatted = CurrencyFormatter.formatAmount(effectivePrice);
                int disc = DiscountManager.getCategoryDiscount(this.category);
                if (disc == -1) disc = 0;
                int pct = Math.max(disc, 0);
                String discountLabel = (pct > 0)
                        ? ((pct > 0) ? (pct + "% OFF") : (pct + "% OFF"))
                        : null;

                lore.add(ColorUtil.colorize("&7&m" + oldFormatted));
                lore.add(ColorUtil.colorize("&aPrice: &e" + newFormatted + " &c&l" + discountLabel));
            } else {
                lore.add(Locales.formatMessage("price_label", labels));
            }
            lore.add(Locales.formatMessage("buy_hint", labels));

            // Buttons start at slot 10, so the first amount lands in slot 10, the second in 11,
            // and so on.
            setSlotItem(i + 10, createItem(material, displayName, lore));
        }

        ItemContextRegistry.store(player.getUniqueId(), new ShopItemContext(config, this.category));
    }

    @Override
    public final void onClose() {
        CategoryGui.open(this.player, this.category);
    }

    public static void open(Player player, Map config, String category) {
        new AmountSelectGui(player, config, category).open();
    }
}
