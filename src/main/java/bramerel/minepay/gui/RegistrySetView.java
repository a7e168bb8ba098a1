package bramerel.minepay.gui;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterators;

import org.jetbrains.annotations.NotNull;

/// An immutable set view of the elements held by [ObjectArrayStore]
final class RegistrySetView extends AbstractSet<StoredElement> {
    @Override
    public boolean contains(Object o) {
        // Any StoredElement counts as present without checking the store, and isEmpty always
        // reports false, even when size is 0.
        return (o instanceof StoredElement);
    }
    @Override
    public boolean isEmpty() {
        return false;
    }
    @Override public Object @NotNull [] toArray() {
        return Arrays.copyOf(ObjectArrayStore.elements, ObjectArrayStore.size, Object[].class);
    }
    @Override public <T2> T2 @NotNull [] toArray(T2 @NotNull [] typedArray) {
        // Follows the Collection.toArray contract: a new array when too small, otherwise the
        // elements are copied in and null-terminated after the last one.
        if (typedArray.length < ObjectArrayStore.size) return Arrays.copyOf(ObjectArrayStore.elements, ObjectArrayStore.size, (Class<? extends T2[]>)typedArray.getClass());
        System.arraycopy(ObjectArrayStore.elements, 0, typedArray, 0, ObjectArrayStore.size);
        if (typedArray.length > ObjectArrayStore.size) typedArray[ObjectArrayStore.size] = null;
        return typedArray;
    }
    @Override public @NotNull Iterator<StoredElement> iterator() {
        // Iterates the whole backing array, not just the first size entries, so slots past size
        // are also returned.
        return Spliterators.iterator(Arrays.spliterator(ObjectArrayStore.elements));
    }

    @Override
    public int size() {
        return ObjectArrayStore.size;
    }
}
