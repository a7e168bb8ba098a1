package bramerel.minepay.gui;

import org.jetbrains.annotations.NotNull;

/**
 * Something identified by a resource location.
 */
public interface Keyed {

    /**
     * The resource location that identifies this object.
     */
    @NotNull
    NamespacedId key();
}
