package bramerel.minepay.gui;

/// Backing array read by [RegistrySetView] and [MappedCollectionView]: the first [#size] slots of
/// [#elements] are the stored elements.
final class ObjectArrayStore {
    /**
     * One shared zero-length array for places that need an empty result.
     */
    static final StoredCollectionElement[] EMPTY_ARRAY = new StoredCollectionElement[0];
    /**
     * Static, so every ObjectArrayStore shares this one array and its size.
     */
    static StoredElement[] elements = new StoredElement[0];
    static int size = 0;

    /// Wraps a stored element as the collection element [MappedCollectionView] hands out; a new
    /// wrapper each call.
    StoredCollectionElement wrapElement(StoredElement element) {
        return new StoredCollectionElement(element);
    }
}
