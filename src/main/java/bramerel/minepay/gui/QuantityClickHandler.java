/*
 * Handles a click in the quantity menu. It looks up the item and category stored for the player in
 * ItemContextRegistry and maps the clicked slot to one of the item's submenu amounts. It then
 * prices that amount, applying the category discount, and opens ConfirmationMenu with the result.
 * The stored context is removed only after that hand-off; on the invalid-amount path the inventory
 * is closed and the context stays registered.
 */
package bramerel.minepay.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class QuantityClickHandler {
    public static void handleClick(Player player, InventoryClickEvent event) {
        ShopItemContext context = ItemContextRegistry.find(player.getUniqueId());
        if (context == null) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("no_item_context")));
            player.closeInventory();
            return;
        }

        // Amount buttons start at raw slot 10
        int amountIndex = event.getRawSlot() - 10;
        int amount = getAmountAt(context.item, amountIndex);
        if (amount <= 0) {
            player.sendMessage(ColorUtil.colorize("&cError: Invalid amount selection."));
            player.closeInventory();
            return;
        }

        double finalPrice = calculateTotalPrice(context.item, amount, context.category);
        DebugLog.debugf("QuantityClickHandler - Item: %s, Amount: %d, CalculatedPrice: %.2f", context.item.get("name"), amount, finalPrice);

        // Tell confirmation menu what we selected using the calculated price
        ConfirmationMenu.open(player, context.item, context.category, amount, finalPrice);
        // After removal, a later click without a fresh store finds no context and shows the
        // no_item_context message.
        ItemContextRegistry.remove(player.getUniqueId());
    }

    // Returns the configured submenu amount at the given index, or -1 when there is none
    private static int getAmountAt(Map item, int index) {
        if (item.containsKey("submenu")) {
            Map submenu = (Map) item.get("submenu");
            if (submenu.containsKey("amounts")) {
                List amounts = (List) submenu.get("amounts");
                if (index >= 0 && index < amounts.size()) {
                    // The cast expects amounts stored as Integer; a configured 0 or negative
                    // amount is returned as it is and then rejected by the caller.
                    return (Integer) amounts.get(index);
                }
            }
        }
        return -1;
    }

    private static double calculateTotalPrice(Map item, int amount, String category) {
        DebugLog.debugf("calculateTotalPrice - Item: %s, Amount: %d, Category: %s", item.get("name"), amount, category);
        
        // Use the submenu's per-amount price when one is configured
        if (item.containsKey("submenu")) {
            Map<?, ?> submenu = (Map<?, ?>) item.get("submenu");
            if (submenu.containsKey("prices")) {
                Map<?, ?> pricesMap = (Map<?, ?>) submenu.get("prices");
                DebugLog.debugf("Found submenu prices for amount %d", amount);
                // The text key is tried before the Integer key, so a key such as 32 is found in
                // either form.
                Object priceObj = pricesMap.get(String.valueOf(amount));
                if (priceObj == null) priceObj = pricesMap.get(amount);
                if (priceObj instanceof Number) {
                    double price = ((Number) priceObj).doubleValue();
                    DebugLog.debugf("Using submenu price before discount: %.2f", price);
                    // A null category skips the discount; otherwise DiscountManager receives the
                    // price, the category and a null third argument.
                    if (category != null) {
                        price = DiscountManager.applyDiscount(price, category, null);
                    }
                    DebugLog.debugf("After discount: %.2f", price);
                    // The submenu price is the total for that amount and is not multiplied by it.
                    return price;
                } else {
                    DebugLog.debugf("No price found for amount %d (tried string and integer keys)", amount);
                }
            }
        }

        // Fallback to base price calculation
        Object priceObj = item.get("price");
        // A missing or non-numeric "price" means a unit price of 1.0.
        double base = priceObj instanceof Number ? ((Number) priceObj).doubleValue() : 1.0;
        
        if (category != null) {
            base = DiscountManager.applyDiscount(base, category, null);
        }
        
        // The discount applies to the unit price before multiplying; for example, a unit price
        // discounted to 1.5 with amount 10 gives 15.0.
        double finalPrice = base * amount;
        DebugLog.debugf("Using base price calculation: %.2f (discounted from %.2f) * %d = %.2f", 
                      base, priceObj instanceof Number ? ((Number) priceObj).doubleValue() : 1.0, amount, finalPrice);
        return finalPrice;
    }
}
