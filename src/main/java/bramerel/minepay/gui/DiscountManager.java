/*
 * Resolves percentage discounts from Discounts.yml for shop categories and coupon codes, and
 * applies them to prices. loadDiscounts must run first, because every query gives a neutral result
 * (0, false or null) while the config is unloaded; it also seeds each shop category with 0.
 * applyDiscount combines the category value from getCategoryDiscount with a coupon vetted by
 * isValidCoupon and isCouponApplicable. Every percentage is clamped to 0–100.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import bramerel.minepay.MinePay;

public final class DiscountManager {
  private static FileConfiguration discountsConfig;
  private static File discountsFile;

  public static void loadDiscounts() {
    // Copies the bundled default file on first run without overwriting an existing one.
    discountsFile = new File(MinePay.getInstance().getDataFolder(), "Discounts.yml");
    if (!discountsFile.exists()) {
      MinePay.getInstance().saveResource("Discounts.yml", false);
    }
    discountsConfig = YamlConfiguration.loadConfiguration(discountsFile);

    if (discountsConfig == null) {
      MinePay.getInstance().getLogger().warning("UtilDiscounts: discountsConfig is null, cannot populate categories");
      return;
    }

    if (MinePay.getShopConfig() == null) {
      MinePay.getInstance().getLogger().warning("UtilDiscounts: shopConfig is null, cannot populate categories");
      return;
    }

    ConfigurationSection categoriesSection = MinePay.getShopConfig().getConfigurationSection("categories");
    if (categoriesSection == null) {
      MinePay.getInstance().getLogger().warning("UtilDiscounts: No 'categories' section found in Shop.yml");
      return;
    }

    Set<String> categories = categoriesSection.getKeys(false);
    if (categories == null || categories.isEmpty()) {
      MinePay.getInstance().getLogger().warning("UtilDiscounts: No categories found in Shop.yml");
      return;
    }

    boolean changed = false;
    // Missing categories are written as 0, which getCategoryDiscount treats as "use the global
    // discount". Existing entries are left untouched, and the file is saved only if something was
    // added.
    for (String category : categories) {
      String path = "categories." + category;
      if (!discountsConfig.contains(path)) {
        discountsConfig.set(path, 0);
        changed = true;
        MinePay.getInstance().getLogger().info("Added missing category '" + category + "' to Discounts.yml with 0% discount");
      }
    }

    if (changed) {
      try {
        discountsConfig.save(discountsFile);
      } catch (IOException ex) {
        MinePay.getInstance().getLogger().severe("Failed to save Discounts.yml: " + ex.getMessage());
      }
    }
  }

  private static int getGlobalDiscount() {
    if (discountsConfig == null) {
      return 0;
    }
    int value = discountsConfig.getInt("global_discount", 0);
    // Clamped into 0..100, so 150 becomes 100 and -5 becomes 0.
    return Math.max(0, Math.min(100, value));
  }

  public static int getCategoryDiscount(String category) {
    if (discountsConfig == null) {
      return 0;
    }

    String path = "categories." + category;

    // A category absent from the file also falls back to the global discount.
    if (!discountsConfig.contains(path)) {
      return getGlobalDiscount();
    }

    int value = discountsConfig.getInt(path, 0);

    // -1 is passed on unchanged; 0 falls back to the global discount
    if (value == -1) {
      return -1;
    }

    if (value == 0) {
      return getGlobalDiscount();
    }

    // Other values are clamped, so a negative value other than -1, e.g. -5, becomes 0 here instead
    // of using the global value.
    return Math.max(0, Math.min(100, value));
  }

  /**
   * Store and coupon discounts add only when the coupon allows stacking and both are positive. A
   * 20% store discount plus a 15% stackable coupon gives 35%, capped at 100; without stacking the
   * larger wins, giving 20%. A price of 50.0 at 35% yields 50.0 * 0.65 = 32.5.
   */
  public static double applyDiscount(double price, String category, String couponCode) {
    int storeDiscount = getCategoryDiscount(category);

    // A -1 category result counts as no store discount, so the coupon alone decides.
    if (storeDiscount == -1) {
      storeDiscount = 0;
    }

    int couponDiscount = 0;
    boolean couponAllowsStacking = false;

    if (couponCode != null && !couponCode.isEmpty()) {
      if (isCouponApplicable(couponCode, category)) {
        couponDiscount = getCouponDiscount(couponCode);
        couponAllowsStacking = doesCouponAllowStacking(couponCode);
      }
    }

    int totalDiscount;
    if (couponAllowsStacking && couponDiscount > 0 && storeDiscount > 0) {
      totalDiscount = Math.min(100, storeDiscount + couponDiscount);
    } else {
      totalDiscount = Math.max(storeDiscount, couponDiscount);
    }

    if (totalDiscount == 0) {
      return price;
    }

    return price * ((100.0 - totalDiscount) / 100.0);
  }

  public static boolean hasCategoryDiscount(String category) {
    return getCategoryDiscount(category) > 0;
  }

  public static String getDiscountLabel(String category) {
    int discount = getCategoryDiscount(category);
    if (discount <= 0) {
      return null;
    }
    return discount + "% OFF";
  }

  public static boolean isCouponsEnabled() {
    if (discountsConfig == null) {
      return false;
    }
    return discountsConfig.getBoolean("coupons.enabled", true);
  }

  public static boolean isValidCoupon(String couponCode) {
    if (discountsConfig == null || couponCode == null || couponCode.isEmpty()) {
      return false;
    }

    if (!isCouponsEnabled()) {
      return false;
    }

    // Codes are upper-cased before lookup, so coupon keys in the file only match when written in
    // upper case.
    String path = "coupons.codes." + couponCode.toUpperCase();
    return discountsConfig.contains(path);
  }

  public static boolean isCouponApplicable(String couponCode, String category) {
    if (!isValidCoupon(couponCode)) {
      return false;
    }

    String path = "coupons.codes." + couponCode.toUpperCase();

    // A coupon is either a bare number, which applies to every category, or a section with
    // discount, stack and categories keys.
    Object value = discountsConfig.get(path);
    if (value instanceof Number) {
      return true;
    }

    if (discountsConfig.isConfigurationSection(path)) {
      // Every category is allowed when categories is absent or "all". A list is matched
      // case-insensitively, and any other scalar falls through to allowing every category.
      Object categories = discountsConfig.get(path + ".categories");

      if (categories == null) {
        return true;
      }

      if ("all".equalsIgnoreCase(categories.toString())) {
        return true;
      }

      if (categories instanceof java.util.List) {
        @SuppressWarnings("unchecked")
        java.util.List<Object> categoryList = (java.util.List<Object>) categories;

        for (Object cat : categoryList) {
          if (cat != null && cat.toString().equalsIgnoreCase(category)) {
            return true;
          }
        }
        return false;
      }
    }

    return true;
  }

  private static boolean doesCouponAllowStacking(String couponCode) {
    if (!isValidCoupon(couponCode)) {
      return false;
    }

    String path = "coupons.codes." + couponCode.toUpperCase();

    Object value = discountsConfig.get(path);
    // Bare-number coupons use the shared coupons.stack_with_store_discounts flag, while section
    // coupons use their own stack key; both default to false.
    if (value instanceof Number) {
      if (discountsConfig == null) return false;
      return discountsConfig.getBoolean("coupons.stack_with_store_discounts", false);
    }

    if (discountsConfig.isConfigurationSection(path)) {
      return discountsConfig.getBoolean(path + ".stack", false);
    }

    return false;
  }

  public static int getCouponDiscount(String couponCode) {
    if (!isValidCoupon(couponCode)) {
      return 0;
    }

    String path = "coupons.codes." + couponCode.toUpperCase();

    Object couponValue = discountsConfig.get(path);
    if (couponValue instanceof Number) {
      int discount = ((Number) couponValue).intValue();
      return Math.max(0, Math.min(100, discount));
    }

    // Section coupons read their discount key, defaulting to 0, and are clamped like the bare
    // form.
    if (discountsConfig.isConfigurationSection(path)) {
      int discount = discountsConfig.getInt(path + ".discount", 0);
      return Math.max(0, Math.min(100, discount));
    }

    return 0;
  }

  public static void reload() {
    loadDiscounts();
  }
}
