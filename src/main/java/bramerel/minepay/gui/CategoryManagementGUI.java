/*
 * Lists the shop's category keys for admins as pages drawn by PagedGui. Each category button reads
 * its own config section to show its item count and icon. A guide book sits in slot 45 and a
 * create button in slot 49. getCategoryAt maps a clicked slot back to a key through GuiLayout's
 * spaced content slots and the current page, and isCreateSlot recognises the create button. open
 * checks a permission before building anything, and onClose returns the player to the admin main
 * menu.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import bramerel.minepay.MinePay;

public final class CategoryManagementGUI
  extends PagedGui {

  /**
   * Only the top-level keys are taken (getKeys(false)), once, when the menu is constructed. A
   * missing section throws, and the exception is swallowed, so the menu opens empty instead of
   * failing.
   */
  private static List loadCategories() {
    List list = new ArrayList();
    try {
      ConfigurationSection categoriesSection = MinePay.getShopConfig().getConfigurationSection("categories");
      list.addAll(categoriesSection.getKeys(false));
    }
    catch (Exception ignored) {}
    return list;
  }

  private CategoryManagementGUI(Player player) {
    super(player, "admin_category_management_title", loadCategories(), CloseAction.CLOSE_GUI);
  }

  @Override
  protected final void renderItems() {
    // The page's items are drawn first, then the guide book overwrites slot 45.
    super.renderItems();
    String guideName = ColorUtil.colorize("&b&lHow to Use");
    // items holds every category across all pages, so the total is the full count, not the count
    // on this page.
    List guideLore = Arrays.asList(ColorUtil.colorize("&7Category Management Guide"), "", ColorUtil.colorize("&a▶ &aLeft Click: &fEdit category settings"), ColorUtil.colorize("&6▶ &6Shift Click: &fAdd/Edit items"), ColorUtil.colorize("&c▶ &cRight Click: &fDelete category"), ColorUtil.colorize("&2▶ &2Green Button: &fCreate new"), "", ColorUtil.colorize("&8┃ &f Total Categories: &e" + items.size()));
    setSlotItem(45, makeItem(Material.BOOK, guideName, guideLore, true));
  }

  @Override
  protected final void addNavigationButtons() {
    // The create button is set after the navigation buttons, so it replaces the page indicator in
    // slot 49; the book in slot 45 stays under the previous-page arrow of later pages.
    super.addNavigationButtons();
    String createName = ColorUtil.colorize("&a&l+ Create New Category");
    List createLore = Arrays.asList(ColorUtil.colorize("&7Create a new shop category"), ColorUtil.colorize("&7with custom icon and settings"), "", ColorUtil.colorize("&a▶ Click to create"));
    setSlotItem(49, makeItem(Material.EMERALD_BLOCK, createName, createLore));
  }

  @Override
  protected final ItemStack createItem(Object obj) {
    return createCategoryItem((String)obj);
  }

  /**
   * A section that cannot be read leaves values null. The button then shows only the key, the
   * click hints and a chest icon.
   */
  private ItemStack createCategoryItem(String categoryKey) {
    String path = null;
    Map values = null;
    try {
      path = "categories." + categoryKey;
      ConfigurationSection section = MinePay.getShopConfig().getConfigurationSection(path);
      // getValues(false) returns only the category's direct keys, such as "items", "display" and
      // "nbt".
      values = section.getValues(false);
    }
    catch (Exception ignored) {}
    String displayName = ColorUtil.colorize("&e&l" + categoryKey);
    ArrayList lore = new ArrayList();
    lore.add(ColorUtil.colorize("&7Category: &f" + categoryKey));
    if (values != null) {
      List categoryItems = (List)values.get("items");
      // The item count is the size of the "items" list, or 0 when the key is absent.
      int itemCount = categoryItems != null ? categoryItems.size() : 0;
      lore.add(ColorUtil.colorize("&7Items: &f" + itemCount));
      String display = (String)values.get("display");
      if (display != null) {
        lore.add(ColorUtil.colorize("&7Icon: &f" + display));
      }
    }
    lore.add("");
    lore.add(ColorUtil.colorize("&a▶ &aLeft Click: &fEdit category settings"));
    lore.add(ColorUtil.colorize("&6▶ &6Shift Click: &fManage items in category"));
    lore.add(ColorUtil.colorize("&c▶ &cRight Click: &fDelete category"));
    // The icon string defaults to "CHEST" and is replaced by "display" when that key exists. A
    // non-empty "nbt" value then wins over both: display "DIAMOND" with nbt "abc" gives "nbt-abc",
    // which is the string passed to createItem.
    String material = "CHEST";
    if (values != null && values.containsKey("display")) {
        material = (String)values.get("display");
      if (values.containsKey("nbt")) {
        String nbt = (String)values.get("nbt");
        if (nbt != null && !nbt.isEmpty()) {
            material = "nbt-" + nbt;
        }
      }
    }
    return createItem(material, displayName, lore);
  }

  public final String getCategoryAt(int slot) {
    List contentSlots = GuiLayout.getContentSlots();
    List spacedSlots = GuiLayout.spaceSlots(contentSlots);
    // Slots outside the spaced content slots, such as borders and buttons, give -1 and so map to
    // no category.
    int slotIndex = spacedSlots.indexOf(Integer.valueOf(slot));
    if (slotIndex == -1) {
      return null;
    }
    // The page offset is added to the slot's position in the page. On the second page (currentPage
    // 1) the first content slot gives itemsPerPage + 0, the first key after page one.
    int categoryIndex = currentPage * itemsPerPage + slotIndex;
    if (categoryIndex >= 0 && categoryIndex < items.size()) {
      return (String)items.get(categoryIndex);
    }
    return null;
  }

  /**
   * Only the slot number is checked, so a click in slot 49 counts as create on every page.
   */
  public static boolean isCreateSlot(int slot) {
    if (slot == 49) {
      return true;
    }
    return false;
  }

  public static void open(Player player) {
    // Without the permission only a message is sent and no menu is built.
    if (!player.hasPermission("realmmerchant.admin")) {
      player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
      return;
    } else {
      new CategoryManagementGUI(player).open();
      return;
    }
  }

  @Override
  public final void onClose() {
    // Leaving this list returns the player to AdminMainMenu.
    AdminMainMenu.open(player);
  }
}
