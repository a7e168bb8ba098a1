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
        // super.contains walks the iterator, so only the first size stored elements count.
        return (o instanceof StoredElement) && super.contains(o);
    }
    @Override
    public boolean isEmpty() {
        return ObjectArrayStore.size == 0;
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
        // Iterates only the first size entries of the backing array.
        return Spliterators.iterator(Arrays.spliterator(ObjectArrayStore.elements, 0, ObjectArrayStore.size));
    }

    @Override
    public int size() {
        return ObjectArrayStore.size;
    }
}
