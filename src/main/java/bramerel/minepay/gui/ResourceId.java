package bramerel.minepay.gui;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * The NamespacedId that NamespacedId.of creates: a namespace and a value, such as
 * {@code minecraft} and {@code stone}. Nothing is validated here; NamespacedId.isValid does that.
 */
public final class ResourceId implements NamespacedId {

    /**
     * Orders by namespace, then by value.
     */
    static final Comparator<NamespacedId> COMPARATOR =
            Comparator.comparing(NamespacedId::getNamespace).thenComparing(NamespacedId::getValue);

    private final String namespace;
    private final String value;

    ResourceId(@NotNull final String namespace, @NotNull final String value) {
        this.namespace = namespace;
        this.value = value;
    }

    @Override
    @NotNull
    public String getNamespace() {
        return this.namespace;
    }

    @Override
    @NotNull
    public String getValue() {
        return this.value;
    }

    /**
     * The full form, {@code namespace:value}.
     */
    @Override
    @NotNull
    public String asString() {
        // For example, namespace "minecraft" and value "stone" give "minecraft:stone".
        return this.namespace + ":" + this.value;
    }

    // A namespace may hold a-z, 0-9, '_', '-' and '.'.
    static boolean isValidNamespaceChar(final char c) {
        // Uppercase letters are not accepted, so "stone" passes and "Stone" does not.
        return c == '_' || c == '-' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.';
    }

    // A value may hold the namespace characters and '/'.
    static boolean isValidValueChar(final char c) {
        // '/' is accepted only in the value, for paths such as "block/stone".
        return isValidNamespaceChar(c) || c == '/';
    }
}
