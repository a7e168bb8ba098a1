package bramerel.minepay.gui;

/**
 * A text parsed by PlaceholderRegistry, waiting to have its placeholders resolved.
 */
public final class PlaceholderRef {
    /**
     * Kept exactly as given, since PlaceholderResolver returns it unchanged.
     */
    private final String text;

    PlaceholderRef(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
