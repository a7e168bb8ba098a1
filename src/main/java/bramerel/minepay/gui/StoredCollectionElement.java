package bramerel.minepay.gui;

/// Wraps one [StoredElement] for [MappedCollectionView]. Equality is identity, so every wrap is a
/// distinct element.
final class StoredCollectionElement {
    private final StoredElement element;

    /**
     * Two wraps of the same element are still unequal to each other.
     */
    StoredCollectionElement(StoredElement element) {
        this.element = element;
    }
}
