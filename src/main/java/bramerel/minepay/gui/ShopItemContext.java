/*
 * Bundles a raw item config map with its category key so a later menu can price and confirm that
 * item.
 */
package bramerel.minepay.gui;

import java.util.Map;

final class ShopItemContext {
    public final Map item;
    public final String category;

    public ShopItemContext(Map item, String category) {
        this.item = item;
        this.category = category;
    }
}
