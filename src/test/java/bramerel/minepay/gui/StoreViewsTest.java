/*
 * Checks that RegistrySetView and MappedCollectionView read ObjectArrayStore's static elements
 * array only up to its static size. With size 0 both views are empty and contain nothing; with
 * size 1, contains and forEach find only the first element.
 */
package bramerel.minepay.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The collection views over ObjectArrayStore: only its first size elements count. */
class StoreViewsTest {

    @Test
    void viewsSeeOnlyTheFirstSizeElements() {
        // Anonymous subclasses give two distinct instances, so contains can tell them apart.
        StoredElement a = new StoredElement() {};
        StoredElement b = new StoredElement() {};
        ObjectArrayStore.elements = new StoredElement[]{a, b};
        try {
            ObjectArrayStore.size = 0;
            assertTrue(new RegistrySetView().isEmpty());
            assertTrue(new MappedCollectionView(new ObjectArrayStore()).isEmpty());
            assertFalse(new RegistrySetView().contains(a));

            ObjectArrayStore.size = 1;
            RegistrySetView set = new RegistrySetView();
            assertFalse(set.isEmpty() || new MappedCollectionView(new ObjectArrayStore()).isEmpty());
            assertTrue(set.contains(a));
            assertFalse(set.contains(b));
            List<StoredElement> seen = new ArrayList<>();
            set.forEach(seen::add);
            assertEquals(List.of(a), seen);
        } finally {
            // The store is static and shared, so it is reset to empty even when an assertion
            // fails, and other tests never see these elements.
            ObjectArrayStore.elements = new StoredElement[0];
            ObjectArrayStore.size = 0;
        }
    }
}
