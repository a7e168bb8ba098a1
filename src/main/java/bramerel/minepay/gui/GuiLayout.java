/*
 * Derives the shop GUI geometry from the gui settings in the shop config: a 27- or 54-slot
 * inventory, three navigation slots on its bottom row, and the content slots above it.
 * getContentSlots lists every slot except slot 0 and the bottom row, and spaceSlots thins that
 * list. getSlotCount reports the size of the thinned list.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;

import bramerel.minepay.MinePay;

public final class GuiLayout {
  public static int getInventorySize() {
    String sizeType = MinePay.getShopConfig().getString("gui.size.type", "single");
    return sizeType.equalsIgnoreCase("double") ? 54 : 27;
  }

  public static boolean isSpacingEnabled() {
    return MinePay.getShopConfig().getBoolean("gui.spacing.enabled", true);
  }

  private static int getSpacingAmount() {
    return MinePay.getShopConfig().getInt("gui.spacing.amount", 1);
  }

  public static int getSlotCount() {
    List<Integer> contentSlots = getContentSlots();
    List<Integer> finalSlots = spaceSlots(contentSlots);
    // Reports at least 1, even when spacing leaves the list empty.
    return Math.max(1, finalSlots.size());
  }

  public static NavSlots getNavSlots() {
    int size = getInventorySize();
    if (size == 54) {
      return new NavSlots(45, 49, 53);
    } else {
      return new NavSlots(18, 22, 26);
    }
  }

  public static List<Integer> getContentSlots() {
    int size = getInventorySize();
    int rows = getInventorySize() / 9;
    List<Integer> slots = new ArrayList<>();

    for (int i = 0; i < size; i++) {
      // Skips slot 0 and the whole bottom row, so a 27-slot inventory yields slots 1–17, which is
      // 17 slots.
      if (i == 0 || i >= ((rows - 1) * 9)) {
        continue;
      }

      slots.add(i);
    }

    return slots;
  }

  public static List<Integer> spaceSlots(List<Integer> unspacedSlots) {
    if (!isSpacingEnabled()) {
      return unspacedSlots;
    }

    int spacing = getSpacingAmount();
    List<Integer> slots = new ArrayList<>();

    // Keeps every (amount+1)th entry, starting with the first. With amount 1, slots 1..17 become
    // 1, 3, 5, ..., 17, which is 9 slots; amount 0 keeps them all.
    for (int i = 0; i < unspacedSlots.size(); i += spacing + 1) {
      slots.add(unspacedSlots.get(i));
    }

    return slots;
  }
}
