package bramerel.minepay.gui;

import java.util.Comparator;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.Stream;

import net.kyori.examination.Examinable;
import net.kyori.examination.ExaminableProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an identifier used by resources and other things in Minecraft. An example would be
 * {@code minecraft:stone} for stone blocks, and {@code minecraft:sand} for sand blocks.
 */
public interface NamespacedId
        extends Comparable, Keyed, Examinable {

    /**
     * Parses a generic resource location
     */
    @NotNull
    static NamespacedId parse(@NotNull final String string) {
        return parseKey(string);
    }

    /**
     * Parses a generic resource location
     */
    @NotNull
    static ResourceId parseKey(@NotNull final String string) {
        Objects.requireNonNull(string, "string");
        // Text before the first ':' is the namespace. A leading ':' or no colon defaults to
        // "minecraft". For example, "stone" gives minecraft:stone, ":stone" also gives
        // minecraft:stone, and "a:b:c" gives namespace a with value "b:c".
        final int index = string.indexOf(':');
        final String namespace =
                index > 0 ? string.substring(0, index) : "minecraft";
        final String value = index >= 0 ? string.substring(index + 1) : string;
        return NamespacedId.of(namespace, value);
    }

    /**
     * Creates a new resource location with the given namespace and value.
     */
    @NotNull
    static ResourceId of(@NotNull final String namespace, @NotNull final String value) {
        return new ResourceId(namespace, value);
    }

    /**
     * A comparator for resource locations.
     */
    @NotNull
    static Comparator comparator() {
        return ResourceId.COMPARATOR;
    }

    /**
     * Splits exactly like parseKey, and returns false instead of throwing on null.
     */
    static boolean isValid(@Nullable final String string) {
        if (string == null) {
            return false;
        }
        final int index = string.indexOf(':');
        final String namespace =
                index > 0 ? string.substring(0, index) : "minecraft";
        final String value = index >= 0 ? string.substring(index + 1) : string;
        return NamespacedId.isValidNamespace(namespace) && NamespacedId.isValidValue(value);
    }

    static boolean isValidNamespace(@NotNull final String namespace) {
        return !NamespacedId.findInvalidNamespaceChar(namespace).isPresent();
    }

    /**
     * Returns the index of the first bad character, or empty when all pass. An empty namespace
     * yields empty, so it counts as valid.
     */
    @NotNull
    static OptionalInt findInvalidNamespaceChar(@NotNull final String namespace) {
        Objects.requireNonNull(namespace, "namespace");
        for (int i = 0, len = namespace.length(); i < len; i++) {
            if (!NamespacedId.isValidNamespaceChar(namespace.charAt(i))) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    static boolean isValidValue(@NotNull final String value) {
        return !NamespacedId.findInvalidValueChar(value).isPresent();
    }

    @NotNull
    static OptionalInt findInvalidValueChar(@NotNull final String value) {
        Objects.requireNonNull(value, "value");
        for (int i = 0, len = value.length(); i < len; i++) {
            if (!NamespacedId.isValidValueChar(value.charAt(i))) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Part of the key used to look up something. If somebody says {@code minecraft:stone} then this
     * part represents {@code minecraft}
     *
     * @return namespace
     */
    @NotNull
    String getNamespace();

    /**
     * Part of the key used to look up something. If somebody says {@code minecraft:stone} then this
     * part represents {@code stone}
     *
     * @return value
     */
    @NotNull
    String getValue();

    @Override
    @NotNull
    default NamespacedId key() {
        return this;
    }

    @NotNull
    String asString();

    @NotNull
    default String asMinimalString() {
        // Drops the default namespace for display, so minecraft:stone shows as "stone".
        return this.getNamespace().equals("minecraft") ? this.getValue()
                : this.asString();
    }

    @Override
    @NotNull
    default Stream examinableProperties() {
        return Stream.of(ExaminableProperty.of("namespace", this.getNamespace()),
                ExaminableProperty.of("value", this.getValue()));
    }

    default int compareKeys(@NotNull final NamespacedId other) {
        return NamespacedId.comparator().compare(this, other);
    }

    @Override
    default int compareTo(@NotNull final Object other) {
        // Casts to NamespacedId, so comparing with any other type throws ClassCastException.
        return this.compareKeys((NamespacedId) other);
    }

    // -------------------------------------------------
    // ------------------ Validation -------------------
    // -------------------------------------------------
    static boolean isValidNamespaceChar(final char c) {
        return ResourceId.isValidNamespaceChar(c);
    }

    static boolean isValidValueChar(final char c) {
        return ResourceId.isValidValueChar(c);
    }
}
