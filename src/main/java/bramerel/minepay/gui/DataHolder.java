package bramerel.minepay.gui;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Something that can describe itself as named entries.
 */
public interface DataHolder {

    /**
     * The entries that describe this object, one DataEntry per named part.
     */
    @NotNull
    Stream dataEntries();
}
