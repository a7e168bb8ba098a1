package bramerel.minepay.gui;

/**
 * Holds the placeholders the plugin knows. Nothing registers one, so parsing only wraps the text.
 */
public final class PlaceholderRegistry {
    private static final PlaceholderRegistry instance = new PlaceholderRegistry();

    private PlaceholderRegistry() {
    }

    public static PlaceholderRegistry getInstance() {
        return instance;
    }

    /**
     * Returns a new ref on every call and never null. A null text gives a ref that holds null.
     */
    public PlaceholderRef parse(String text) {
        return new PlaceholderRef(text);
    }
}
