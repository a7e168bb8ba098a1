/*
 * Presents the static elements array of ObjectArrayStore as a read-only collection of
 * StoredCollectionElement, wrapping each of the first size entries through the source instance's
 * wrapElement. Size and emptiness read the static count directly, and the iterator walks a freshly
 * built array, so it sees the entries present when iteration starts.
 */
package bramerel.minepay.gui;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterators;

import org.jetbrains.annotations.NotNull;

/// Adapts the elements of [ObjectArrayStore] to a collection
/// of [StoredCollectionElement].
final class MappedCollectionView extends AbstractCollection<StoredCollectionElement> {
    private ObjectArrayStore source;

    MappedCollectionView(ObjectArrayStore source) {
        this.source = source;
    }

    @Override
    public @NotNull Iterator<StoredCollectionElement> iterator() {
        // Wraps every entry into a new array up front, so later store changes do not reach a
        // running iteration.
        return Spliterators.iterator(Arrays.spliterator(toArray(ObjectArrayStore.EMPTY_ARRAY)));
    }
    @Override
    public boolean isEmpty() {
        return ObjectArrayStore.size == 0;
    }
    @Override
    public Object @NotNull [] toArray() {
        final var array = new Object[ObjectArrayStore.size];
        for (int i = 0; i < ObjectArrayStore.size; i++) array[i] = source.wrapElement(ObjectArrayStore.elements[i]);
        return array;
    }
    @Override
    public <T> T @NotNull [] toArray(T @NotNull [] typedArray) {
        // Keeps the Collection contract: an array that is too short is replaced by a new one of
        // its runtime type, and a longer one gets null after the last element.
        if (typedArray.length < ObjectArrayStore.size) return Arrays.copyOf(toArray(), ObjectArrayStore.size, (Class<? extends T[]>)typedArray.getClass());
        System.arraycopy(toArray(), 0, typedArray, 0, ObjectArrayStore.size);
        if (typedArray.length > ObjectArrayStore.size) typedArray[ObjectArrayStore.size] = null;
        return typedArray;
    }
    @Override
    public boolean contains(Object o) {
        if (o instanceof StoredCollectionElement && super.contains(o)) return true;
        return false;
    }
    @Override
    public int size() {
        return ObjectArrayStore.size;
    }
}
