/*
 * Pairs a category's config key with its parsed settings, so a menu can draw the settings and
 * still report the key.
 */
package bramerel.minepay.gui;

public final class ShopCategoryEntry {
    private final String key;
    private final ParsedItemConfig data;

    public ShopCategoryEntry(String key, ParsedItemConfig data) {
        this.key = key;
        this.data = data;
    }

    public final String getKey() {
        return this.key;
    }

    public final ParsedItemConfig getData() {
        return this.data;
    }
}
