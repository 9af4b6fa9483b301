/*
 * Indexed access to items: how many there are, the item at a position, and an item's position.
 */
package com.galnotra.sdk;

public interface ItemProvider<T> {
    int getCount();

    T getItem(int index);

    int indexOf(T item);
}
