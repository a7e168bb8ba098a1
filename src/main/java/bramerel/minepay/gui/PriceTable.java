/*
 * Turns an item's config into a price lookup by purchase amount. The item's "submenu" section
 * supplies a list of amounts and an optional price map, and the item's "price" gives a unit
 * default. getPriceForAmount prefers an explicit entry for the amount and otherwise multiplies the
 * unit default by the amount.
 */
package bramerel.minepay.gui;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles pricing logic for quantity-based purchases.
 */
final class PriceTable {
    private final List amounts;
    private final Map prices;
    private final double defaultPrice;
    
    private PriceTable(List amounts, Map prices, double defaultPrice) {
        this.amounts = amounts;
        this.prices = prices;
        this.defaultPrice = defaultPrice;
    }
    
    /**
     * Creates a PriceTable from item configuration
     */
    public static PriceTable fromConfig(Map config) {
        // The item must have a "submenu" map; without one, submenuMap is null and the next line
        // throws NullPointerException.
        Map submenuMap = (Map) config.get("submenu");
        List amounts = (List) submenuMap.get("amounts");
        Object pricesObj = submenuMap.get("prices");
        
        DebugLog.debugf("Raw prices object: %s", pricesObj);
        DebugLog.debugf("Prices object type: %s", pricesObj != null ? pricesObj.getClass() : "null");
        
        Map prices = null;
        // prices stays null when the key is missing or maps to null, which sends getPriceForAmount
        // straight to the default calculation.
        if (submenuMap.containsKey("prices") && pricesObj != null) {
            prices = (Map) pricesObj;
            DebugLog.debugf("Prices map size: %d", prices.size());
        }
        
        // A missing or non-numeric "price" gives a unit price of 1.0.
        double defaultPrice = config.get("price") instanceof Number ? 
            ((Number) config.get("price")).doubleValue() : 1.0;
        
        return new PriceTable(amounts, prices, defaultPrice);
    }
    
    /**
     * Gets the list of available amounts
     */
    public final List getAmounts() {
        return amounts;
    }
    
    /**
     * Gets the price for a specific amount
     */
    public final double getPriceForAmount(int amount) {
        // Try custom price first
        if (prices != null) {
            DebugLog.debugf("Looking for price for amount: %d", amount);
            DebugLog.debug("Available price keys:");
            for (Object key : prices.keySet()) {
                DebugLog.debugf("  Key: '%s' (type: %s) -> Value: %s", key, key.getClass().getSimpleName(), prices.get(key));
            }
            
            Object priceObj = null;
            
            // Try the string key first, then any Integer or String key equal to the amount
            String stringKey = String.valueOf(amount);
            // A direct lookup by text key comes first; for example, amount 16 looks for key "16".
            if (prices.containsKey(stringKey)) {
                priceObj = prices.get(stringKey);
                DebugLog.debugf("Found price using string key '%s': %s", stringKey, priceObj);
            } else {
                // Try to find key by comparing values (handles YAML type differences)
                for (Map.Entry entry : (Set<Map.Entry>)prices.entrySet()) {
                    Object key = entry.getKey();
                    if (key instanceof Integer && key.equals(amount) || 
                        key instanceof String && key.equals(stringKey)) {
                        priceObj = entry.getValue();
                        DebugLog.debugf("Found price using key matching: %s -> %s", key, priceObj);
                        break;
                    }
                }
            }
            
            // A value that is neither a Number nor a parseable String falls through to the default
            // calculation.
            if (priceObj != null) {
                if (priceObj instanceof Number) {
                    double price = ((Number) priceObj).doubleValue();
                    DebugLog.debugf("Returning price: %.2f", price);
                    return price;
                }
                if (priceObj instanceof String) {
                    try {
                        // A string price such as "4.50" parses to 4.5.
                        double price = Double.parseDouble((String) priceObj);
                        DebugLog.debugf("Parsed string price: %.2f", price);
                        return price;
                    } catch (NumberFormatException e) {
                        DebugLog.debugf("Failed to parse price string: %s", priceObj);
                    }
                }
            } else {
                DebugLog.debugf("No custom price found for amount %d, using default calculation", amount);
            }
        }
        
        // Fallback to default
        double finalPrice = defaultPrice * amount;
        DebugLog.debugf("Using default price calculation: %.2f * %d = %.2f", defaultPrice, amount, finalPrice);
        return finalPrice;
    }
}
