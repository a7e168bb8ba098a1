package bramerel.minepay.gui;

import org.jetbrains.annotations.NotNull;

/**
 * One named part of a DataHolder, such as the namespace of a resource location.
 */
public final class DataEntry {
    private final String name;
    private final String value;

    private DataEntry(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public static DataEntry of(@NotNull final String name, @NotNull final String value) {
        return new DataEntry(name, value);
    }
}
