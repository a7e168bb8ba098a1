package bramerel.minepay.gui;

/**
 * Turns a parsed text back into a string. With no placeholders registered, the text comes back
 * unchanged.
 */
public final class PlaceholderResolver {
    private static final PlaceholderResolver instance = new PlaceholderResolver();

    private PlaceholderResolver() {
    }

    public static PlaceholderResolver getInstance() {
        return instance;
    }

    /**
     * Returns exactly the text given to parse, so calling parse and then resolve hands back the
     * input.
     */
    public String resolve(PlaceholderRef ref) {
        return ref.getText();
    }
}
