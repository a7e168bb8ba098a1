/*
 * Shows the shop categories from the shop config as a paged inventory menu and maps clicked slots
 * back to category keys. Disabled categories, and admin-only ones for players lacking
 * minepay.admin, are left out. GuiLayout.isSpacingEnabled picks between two layouts. With spacing
 * on, entries are sorted by gui.sorting.order and PagedGui places them across spaced content
 * slots. With spacing off, each category sits at the page and slot from its own config.
 * renderItems and getCategoryKeyAt follow the same layout, so a click resolves to the item drawn
 * there.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.MemorySection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

public final class ShopCategoryMenu extends PagedGui {

    public ShopCategoryMenu(Player player) {
        // loadCategories runs before the object exists, so it is static and takes the player for
        // the permission check.
        super(player, "shop_categories_title", loadCategories(player));
        // In the fixed layout, pageCount is overridden with the highest configured page, at least
        // 1; for example, categories on pages 1 and 3 give 3 pages.
        if (!GuiLayout.isSpacingEnabled()) {
            int maxPage = 1;
            for (ShopCategoryEntry entry : (List<ShopCategoryEntry>) items) {
                maxPage = Math.max(maxPage, entry.getData().getPage());
            }
            this.pageCount = maxPage;
        }
    }

    private static List loadCategories(Player player) {
        List entries = new ArrayList();
        // getValues(false) returns only the direct children of "categories", and each is cast to
        // MemorySection, so every child must be a section.
        for (Map.Entry entry : MinePay.getShopConfig().getConfigurationSection("categories").getValues(false).entrySet()) {
            String key = (String) entry.getKey();
            ParsedItemConfig config = ParsedItemConfig.fromMap(((MemorySection)entry.getValue()).getValues(false));
            // Admin-only categories are kept for players who have minepay.admin.
            if (!config.isEnabled() || config.isAdminOnly() && !player.hasPermission("minepay.admin")) continue;
            entries.add(new ShopCategoryEntry(key, config));
        }
        if (GuiLayout.isSpacingEnabled()) {
            // The order value is lowercased before matching; "none" or any unknown value keeps the
            // config order.
            switch (MinePay.getShopConfig().getString("gui.sorting.order", "slot").toLowerCase()) {
                case "slot":
                    entries.sort((e1, e2) -> Integer.compare(((ShopCategoryEntry)e1).getData().getSlot(), ((ShopCategoryEntry)e2).getData().getSlot()));
                    break;
                case "alphabetical":
                    entries.sort((Comparator<ShopCategoryEntry>)(e1, e2) -> {
                        // Names compare by title, or by key when there is no title, with colour
                        // codes translated, then stripped, and case ignored.
                        String n2, n1 = e1.getData().getTitle() != null ? e1.getData().getTitle() : e1.getKey();
                        return ChatColor.stripColor(ColorUtil.colorize(n1)).compareToIgnoreCase(ChatColor.stripColor(ColorUtil.colorize(n2 = e2.getData().getTitle() != null ? e2.getData().getTitle() : e2.getKey())));
                    });
                    break;
                case "reverse_alphabetical":
                    entries.sort((Comparator<ShopCategoryEntry>)(e1, e2) -> {
                        String n2, n1 = e1.getData().getTitle() != null ? e1.getData().getTitle() : e1.getKey();
                        return ChatColor.stripColor(ColorUtil.colorize(n2 = e2.getData().getTitle() != null ? e2.getData().getTitle() : e2.getKey())).compareToIgnoreCase(ChatColor.stripColor(ColorUtil.colorize(n1)));
                    });
                    break;
                case "none":
                default:
                    break;
            }
        }
        return entries;
    }

    @Override
    protected final void renderItems() {
        int slot;
        ItemStack item;
        if (!GuiLayout.isSpacingEnabled()) {
            // currentPage counts from 0 while configured pages count from 1, so page index 0 shows
            // categories set to page 1.
            int targetPage = currentPage + 1;
            for (ShopCategoryEntry entry : (List<ShopCategoryEntry>) items) {
                ParsedItemConfig data = entry.getData();
                // Entries whose slot falls outside the inventory, or for which buildItem returns
                // null, are skipped.
                if (data.getPage() != targetPage || (slot = data.getSlot()) < 0 || slot >= inventory.getSize() || (item = buildItem(entry)) == null) continue;
                setSlotItem(slot, item);
            }
            return;
        }
        super.renderItems();
    }

    @Override
    protected final void addNavigationButtons() {
        // A fixed layout with a single page shows no navigation buttons.
        if (GuiLayout.isSpacingEnabled() || pageCount > 1) {
            super.addNavigationButtons();
        }
    }

    private static ItemStack buildItem(ShopCategoryEntry entry) {
        ParsedItemConfig config = entry.getData();
        // The category key stands in for a missing title.
        String title = config.getTitle() != null ? config.getTitle() : entry.getKey();
        return createItem(config.getDisplay(), title, config.getLore(), config.isEnchanted());
    }

    public final String getCategoryKeyAt(int slot) {
        if (!GuiLayout.isSpacingEnabled()) {
            int targetPage = currentPage + 1;
            for (ShopCategoryEntry entry : (List<ShopCategoryEntry>) items) {
                ParsedItemConfig data = entry.getData();
                if (data.getPage() != targetPage || data.getSlot() != slot) continue;
                return entry.getKey();
            }
            return null;
        }
        List<Integer> contentSlots = GuiLayout.getContentSlots();
        List<Integer> spaced = GuiLayout.spaceSlots(contentSlots);
        int idx = spaced.indexOf(slot);
        // For example, with 7 items per page, the slot at spaced index 2 on page index 1 maps to
        // item 1*7+2 = 9; a slot outside the spaced list gives null.
        int actualIdx = idx == -1 ? -1 : currentPage * itemsPerPage + idx;
        if (actualIdx < 0 || actualIdx >= items.size()) {
            return null;
        }
        ShopCategoryEntry entry = (ShopCategoryEntry) items.get(actualIdx);
        return entry.getKey();
    }

    public static void open(Player player) {
        new ShopCategoryMenu(player).open();
    }

    @Override
    protected final ItemStack createItem(Object item) {
        return buildItem((ShopCategoryEntry) item);
    }
}
