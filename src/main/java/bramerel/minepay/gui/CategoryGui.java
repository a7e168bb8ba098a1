/*
 * Lists one shop category's items in a paged menu, reading the title and items from the
 * "categories" section of the shop config. There are two layouts. With GuiLayout spacing enabled,
 * the PagedGui parent places items by list index across the spaced content slots. Without it, each
 * item sits at its own configured "slot" and 1-based "page", and the page count is the highest
 * configured page. getConfigAt maps a clicked slot back to an item by the same rule, so rendering
 * and lookup must change together. Each item's lore shows its possibly discounted price and the
 * player's requirement status.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.MemorySection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import bramerel.minepay.MinePay;

public final class CategoryGui extends PagedGui {

    private final String categoryId;

    private CategoryGui(Player player, String categoryId) {
        super(player, "category_title", categoryConfig(categoryId), categoryItems(categoryId),
              CloseAction.OPEN_CATEGORIES);
        this.categoryId = categoryId;
        int maxPage;
        // Without automatic spacing, the page count is the highest page configured on any item
        if (!GuiLayout.isSpacingEnabled()) {
            maxPage = 1;
            // Items without a numeric "page" count as page 1. For example, pages 1, 3 and one
            // missing give a pageCount of 3, and an empty list gives 1. This replaces whatever
            // page count the parent set.
            for (Map item : (List<Map>) this.items) {
                Object obj;
                if ((obj = item.get("page")) instanceof Number)
                    maxPage = Math.max(maxPage, ((Number) obj).intValue());
            }
            this.pageCount = maxPage;
        }
    }

    /**
     * Builds the placeholder map used for the menu title: "category" holds the configured title
     * when it is non-empty, otherwise the raw category id.
     */
    private static Map categoryConfig(String categoryId) {
        String displayName = categoryId;
        Map cfg = new HashMap();
        MemorySection categoryData;
        if ((categoryData = (MemorySection) MinePay.getShopConfig().getConfigurationSection("categories")
                .get(categoryId)) != null) {
            String configTitle;
            if ((configTitle = (String) categoryData.getValues(false).get("title")) != null
                    && !configTitle.isEmpty()) {
                displayName = configTitle;
            }
        }
        cfg.put("category", displayName);
        return cfg;
    }

    /**
     * Returns the category's raw "items" list, or a new empty list when the category or its list
     * is missing. renderItems reports that empty result as category not found.
     */
    private static List categoryItems(String categoryId) {
        MemorySection categoryData;
        if ((categoryData = (MemorySection) MinePay.getShopConfig().getConfigurationSection("categories")
                .get(categoryId)) == null) {
            return new ArrayList();
        }
        List items;
        return (items = (List) categoryData.getValues(false).get("items")) != null ? items : new ArrayList();
    }

    @Override
    protected final void renderItems() {
        // An empty category only sends the not-found message and returns before any filler or
        // items are placed.
        if (this.items.isEmpty()) {
            this.player.sendMessage(ColorUtil.colorize(Locales.getMessage("category_not_found")));
            return;
        }

        MemorySection categoryData;
        Object obj;
        if ((categoryData = (MemorySection) MinePay.getShopConfig().getConfigurationSection("categories")
                .get(this.categoryId)) != null) {
            // The filler goes only into slots that are still empty at this point. An unknown
            // material name is logged through DebugLog and the menu is drawn without filler.
            if ((obj = categoryData.getValues(false).get("background_filler")) instanceof String) {
                String mat = (String) obj;
                try {
                    Material material = Material.valueOf(mat.toUpperCase());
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
                    DebugLog.debug("Invalid background_filler material for category " + this.categoryId + ": " + mat);
                }
            }
        }
        if (!GuiLayout.isSpacingEnabled()) {
            // currentPage is zero-based while configured pages are 1-based. The first page
            // therefore shows items with page 1 or no page.
            int currentPage = this.currentPage + 1;
            for (Map item : (List<Map>) this.items) {
                int page = 1;
                if ((obj = item.get("page")) instanceof Number)
                    page = ((Number) obj).intValue();

                if (page != currentPage) continue;

                Object slotObj;
                // Items with no numeric slot, or with a slot outside the inventory size, are
                // skipped silently.
                if (!((slotObj = item.get("slot")) instanceof Number)) continue;

                int slot = ((Number) slotObj).intValue();
                if (slot < 0 || slot >= this.inventory.getSize()) continue;

                ItemStack stack;
                if ((stack = itemFromConfig(item)) != null) {
                    setSlotItem(slot, stack);
                }
            }
            return;
        }

        super.renderItems();
    }

    @Override
    protected final void addNavigationButtons() {
        // In the manual layout, navigation buttons are added only when more than one page is
        // configured.
        if (GuiLayout.isSpacingEnabled() || this.pageCount > 1) {
            super.addNavigationButtons();
        }
    }

    private ItemStack itemFromConfig(Map itemConfig) {
        return buildItemFromConfig(ItemSpec.fromConfig(itemConfig));
    }

    /**
     * Lore starts as the configured lore with external placeholders applied for this player.
     * Unless "show_price" is Boolean false, a blank line and the price follow. A non-Boolean
     * show_price counts as true, and a non-numeric price shows as 0.
     */
    private ItemStack buildItemFromConfig(ItemSpec spec) {
        String material = spec.getMaterialName();
        ArrayList builtLore = new ArrayList();
        if (spec.getLore() != null) {
            for (String entry : (List<String>) spec.getLore())
                builtLore.add(PlaceholderParser.applyExternalPlaceholders(this.player, entry));
        }
        boolean showPrice;
        if ((showPrice = (spec.getConfig().getOrDefault("show_price", Boolean.TRUE) instanceof Boolean
                ? (Boolean) spec.getConfig().getOrDefault("show_price", Boolean.TRUE)
                : true))) {
            builtLore.add("");
            double basePrice = spec.getConfig().get("price") instanceof Number
                    ? ((Number) spec.getConfig().get("price")).doubleValue() : 0;

            double effectivePrice = DiscountManager.applyDiscount(basePrice, this.categoryId, null);
            if (DiscountManager.hasCategoryDiscount(this.categoryId) && effectivePrice < basePrice) {
                String oldFormatted = CurrencyFormatter.formatAmount(basePrice);
                String newFormatted = CurrencyFormatter.formatAmount(effectivePrice);
                String label = DiscountManager.getDiscountLabel(this.categoryId);
                builtLore.add(ColorUtil.colorize("&7&m" + oldFormatted));
                builtLore.add(ColorUtil.colorize("&aPrice: &e" + newFormatted + " &c&l" + label));
            } else {
                builtLore.add(ColorUtil.colorize("&aPrice: &e" + CurrencyFormatter.formatAmount(effectivePrice)));
            }
        }

        RequirementsResult requirements;
        // Requirement lines are added only when the checker returned messages. When the player is
        // not allowed, only the messages containing the cross mark are copied, indented by two
        // spaces.
        if ((requirements = RequirementChecker.checkRequirements(this.player, spec.getConfig()))
                .hasMessages()) {
            if (requirements.isAllowed()) {
                builtLore.add(ColorUtil.colorize("&a✓ You meet all requirements"));
            } else {
                builtLore.add(ColorUtil.colorize("&c✗ Requirements not met"));

                for (String msg : (List<String>) requirements.getMessages()) {
                    if (msg.contains("✗")) {
                        builtLore.add("  " + msg);
                    }
                }
            }
        }

        // The item glows only when "enchanted" is the Boolean true; any other value counts as
        // false.
        boolean enchanted = spec.getConfig().getOrDefault("enchanted", Boolean.FALSE) instanceof Boolean
                ? (Boolean) spec.getConfig().getOrDefault("enchanted", Boolean.FALSE) : false;
        return createItem(material, spec.getDisplayName(), builtLore, enchanted);
    }

    /**
     * In the manual layout, this returns the first item whose numeric slot equals the clicked slot
     * and whose page (default 1) equals the current page. In the spaced layout, the index is the
     * slot's position among the spaced content slots plus currentPage times itemsPerPage. For
     * example, with 21 per page, the fourth spaced slot on the second page gives 1*21+3 = 24. The
     * result is null for a non-content slot or an index past the end of the list.
     */
    public final Map getConfigAt(int slot) {
        int realIndex;
        if (!GuiLayout.isSpacingEnabled()) {
            // Items are placed by their configured slot and page
            realIndex = -1;
            int currentPage = this.currentPage + 1;
            for (int i = 0; i < this.items.size(); i++) {
                Map item;
                Object slotObj;
                Object pageObj;
                int itemSlot;
                if ((slotObj = (item = (Map) this.items.get(i)).get("slot")) != null
                        && (itemSlot = slotObj instanceof Number ? ((Number) slotObj).intValue() : -1) == slot
                        && ((pageObj = item.get("page")) instanceof Number
                        ? ((Number) pageObj).intValue() : 1) == currentPage) {
                    realIndex = i;
                    break;
                }
            }
        } else {
            int idx;
            realIndex = (idx = GuiLayout.spaceSlots(GuiLayout.getContentSlots()).indexOf(slot)) == -1
                    ? -1 : this.currentPage * this.itemsPerPage + idx;
        }

        return realIndex >= 0 && realIndex < this.items.size()
                ? (Map) this.items.get(realIndex) : null;
    }

    public static void open(Player player, String categoryId) {
        new CategoryGui(player, categoryId).open();
    }

    public final String getCategoryId() {
        return this.categoryId;
    }

    /**
     * Lets the parent's paging draw each raw item map through the same lore builder as the manual
     * layout.
     */
    @Override
    protected final ItemStack createItem(Object item) {
        Map itemConfig = (Map) item;
        return itemFromConfig(itemConfig);
    }
}
