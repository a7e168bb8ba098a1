package bramerel.minepay.gui;

public final class ShopCategoryEntry {
    private final String key;
    private final ItemConfig2 data;

    public ShopCategoryEntry(String key, ItemConfig2 data) {
        this.key = key;
        this.data = data;
    }

    public final String getKey() {
        return this.key;
    }

    public final ItemConfig2 getData() {
        return this.data;
    }
}
