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
   * Returns the top-level keys under "categories" in config order; a missing section makes
   * getConfigurationSection return null, the catch swallows it, and the list comes back empty.
   */
  private static List loadCategories() {
    List list = new ArrayList();
    try {
      ConfigurationSection fsection = MinePay.getShopConfig().getConfigurationSection("categories");
      list.addAll(fsection.getKeys(false));
    }
    catch (Exception fexception) {}
    return list;
  }

  private CategoryManagementGUI(Player player) {
    super(player, "admin_category_management_title", loadCategories(), CloseAction.CLOSE_GUI);
  }

  @Override
  protected final void renderItems() {
    super.renderItems();
    String s1 = ColorUtil.colorize("&b&lHow to Use");
    // The total shown is the size of the paged list loaded when the menu was built, so it does not
    // change until the menu is reopened.
    List list1 = Arrays.asList(ColorUtil.colorize("&7Category Management Guide"), "", ColorUtil.colorize("&a▶ &aLeft Click: &fEdit category settings"), ColorUtil.colorize("&6▶ &6Shift Click: &fAdd/Edit items"), ColorUtil.colorize("&c▶ &cRight Click: &fDelete category"), ColorUtil.colorize("&2▶ &2Green Button: &fCreate new"), "", ColorUtil.colorize("&8┃ &f Total Categories: &e" + items.size()));
    setSlotItem(45, makeItem(Material.BOOK, s1, list1, true));
  }

  @Override
  protected final void addNavigationButtons() {
    // The create button is set after the navigation buttons, so it replaces the page indicator in
    // slot 49; the book in slot 45 stays under the previous-page arrow of later pages.
    super.addNavigationButtons();
    String s = ColorUtil.colorize("&a&l+ Create New Category");
    List list = Arrays.asList(ColorUtil.colorize("&7Create a new shop category"), ColorUtil.colorize("&7with custom icon and settings"), "", ColorUtil.colorize("&a▶ Click to create"));
    // Slot 49 must stay in step with isCreateSlot, which click handling uses to detect the create
    // button.
    setSlotItem(49, makeItem(Material.EMERALD_BLOCK, s, list));
  }

  @Override
  protected final ItemStack createItem(Object obj) {
    return createCategoryItem((String)obj);
  }

  private ItemStack createCategoryItem(String s) {
    String s1 = null;
    Map map = null;
    try {
      s1 = "categories." + s;
      ConfigurationSection fsection = MinePay.getShopConfig().getConfigurationSection(s1);
      map = fsection.getValues(false);
    }
    catch (Exception fexception) {}
    String s2 = ColorUtil.colorize("&e&l" + s);
    ArrayList arraylist = new ArrayList();
    arraylist.add(ColorUtil.colorize("&7Category: &f" + s));
    if (map != null) {
      // An "items" value missing from the section counts as zero items.
      List list = (List)map.get("items");
      int i = list != null ? list.size() : 0;
      arraylist.add(ColorUtil.colorize("&7Items: &f" + i));
      String s3 = (String)map.get("display");
      if (s3 != null) {
        arraylist.add(ColorUtil.colorize("&7Icon: &f" + s3));
      }
    }
    arraylist.add("");
    arraylist.add(ColorUtil.colorize("&a▶ &aLeft Click: &fEdit category settings"));
    arraylist.add(ColorUtil.colorize("&6▶ &6Shift Click: &fManage items in category"));
    arraylist.add(ColorUtil.colorize("&c▶ &cRight Click: &fDelete category"));
    String s4 = "CHEST";
    // Icon falls back to CHEST when the section is unreadable or has no "display"; a non-empty
    // "nbt" value replaces the display name with an "nbt-" prefixed key.
    if (map != null && map.containsKey("display")) {
        s4 = (String)map.get("display");
      if (map.containsKey("nbt")) {
        String s5 = (String)map.get("nbt");
        if (s5 != null && !s5.isEmpty()) {
            s4 = "nbt-" + s5;
        }
      }
    }
    return createItem(s4, s2, arraylist);
  }

  public final String getCategoryAt(int i) {
    List list = GuiLayout.getContentSlots();
    List list1 = GuiLayout.spaceSlots(list);
    int j = list1.indexOf(Integer.valueOf(i));
    if (j == -1) {
      return null;
    }
    // Slot position on the page plus the offset of earlier pages; e.g. page 2 with 28 per page and
    // position 3 gives index 59.
    int k = currentPage * itemsPerPage + j;
    // Null for a content slot past the last category on a partly filled final page.
    if (k >= 0 && k < items.size()) {
      return (String)items.get(k);
    }
    return null;
  }

  public static boolean isCreateSlot(int i) {
    if (i == 49) {
      return true;
    }
    return false;
  }

  public static void open(Player player) {
    // The permission is checked here, before the menu is built, so every caller gets the denial
    // message instead of the menu.
    if (!player.hasPermission("realmmerchant.admin")) {
      player.sendMessage(ColorUtil.colorize(Locales.getMessage("admin_no_permission")));
      return;
    } else {
      new CategoryManagementGUI(player).open();
      return;
    }
  }

  /**
   * Closing this menu always reopens the admin menu.
   */
  @Override
  public final void onClose() {
    AdminMainMenu.open(player);
  }
}
