package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

/**
 * Admin list of one category's items (categories.<category>.items), with a create button. The
 * back button is BaseMenu's, in slot 0.
 */
public final class AdminMenu extends PagedGui {

    private final String category;

    /**
     * The title "&a&l<category> Items" is what GuiEventListener.isItemsTitle recognises.
     */
    private AdminMenu(Player player, String category) {
        super(player, "&a&l" + category + " Items", loadItems(category), CloseAction.CLOSE_GUI);
        this.category = category;
    }

    /**
     * A missing category or items path gives an empty list.
     */
    private static List<?> loadItems(String category) {
        return MinePay.getShopConfig().getList("categories." + category + ".items");
    }

    @Override
    protected void renderItems() {
        // The create button is set after the paged items; it sits beside the page indicator, on a
        // slot that is neither navigation nor content. This must stay in step with isCreateSlot.
        super.renderItems();
        // The slot to the right of the page indicator.
        setSlotItem(GuiLayout.getNavSlots().slotMiddle + 1, makeItem(Material.EMERALD_BLOCK,
            ColorUtil.colorize("&a&l+ Create New Item"),
            Arrays.asList(
                ColorUtil.colorize("&7Add a new item to"),
                ColorUtil.colorize("&7the category &e" + category),
                "",
                ColorUtil.colorize("&a▶ Click to create")
            )));
    }

    @Override
    protected ItemStack createItem(Object obj) {
        // Each entry must be a map, with string values for "name", "material" and "nbt", or the
        // casts throw ClassCastException.
        Map<String, Object> item = (Map<String, Object>) obj;
        String name = (String) item.getOrDefault("name", "Unnamed");
        String material = (String) item.getOrDefault("material", "PAPER");
        // A non-empty "nbt" value replaces the material with an "nbt-" prefixed key.
        String nbt = (String) item.get("nbt");
        if (nbt != null && !nbt.isEmpty()) {
            material = "nbt-" + nbt;
        }
        Object price = item.get("price");

        List<String> lore = new ArrayList<>();
        // Only a numeric price is formatted; a missing price or any other type shows "Not set".
        lore.add(ColorUtil.colorize("&7Price: &a" + (price instanceof Number ? CurrencyFormatter.formatAmount(((Number) price).doubleValue()) : "Not set")));
        // Shows the stored material, even when the icon uses the "nbt-" key.
        lore.add(ColorUtil.colorize("&7Material: &f" + item.getOrDefault("material", "PAPER")));
        lore.add("");
        lore.add(ColorUtil.colorize("&a▶ &aLeft Click: &fEdit item"));
        lore.add(ColorUtil.colorize("&c▶ &cRight Click: &fDelete item"));
        lore.add(ColorUtil.colorize("&e▶ &eShift Click: &fDuplicate item"));
        return createItem(material, ColorUtil.colorize("&e&l" + name), lore);
    }

    /**
     * Index of the item shown at a slot in the category's items, or -1 for any other slot. Uses the
     * same spaced slot layout as the paged rendering.
     */
    public int getItemIndexAt(int slot) {
        List<Integer> contentSlots = GuiLayout.spaceSlots(GuiLayout.getContentSlots());
        int slotIndex = contentSlots.indexOf(Integer.valueOf(slot));
        if (slotIndex == -1) return -1;
        // For example, if itemsPerPage were 21, the third content slot on the second page gives 1
        // * 21 + 2 = 23.
        int itemIndex = currentPage * itemsPerPage + slotIndex;
        // Content slots past the end of a partly filled last page give -1.
        if (itemIndex >= 0 && itemIndex < items.size()) {
            return itemIndex;
        }
        return -1;
    }

    /**
     * The item map shown at a slot, or null.
     */
    public Map<String, Object> getItemAt(int slot) {
        int itemIndex = getItemIndexAt(slot);
        return itemIndex == -1 ? null : (Map<String, Object>) items.get(itemIndex);
    }

    public String getCategory() {
        return category;
    }

    public static boolean isCreateSlot(int slot) {
        // Must stay equal to the slot renderItems uses for the create button.
        return slot == GuiLayout.getNavSlots().slotMiddle + 1;
    }

    /**
     * BaseMenu's back button, in slot 0.
     */
    public static boolean isBackSlot(int slot) {
        return slot == 0;
    }

    /**
     * Open the item list of a category.
     */
    public static void openCategory(Player player, String category) {
        // Checked before construction, so no menu is built without permission.
        if (!player.hasPermission("realmmerchant.admin")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
            return;
        }
        new AdminMenu(player, category).open();
    }

    /**
     * Back to the category list, as the back slot does.
     */
    @Override
    public final void onClose() {
        // Closing and the back slot both lead to the category list.
        CategoryManagementGUI.open(player);
    }
}
