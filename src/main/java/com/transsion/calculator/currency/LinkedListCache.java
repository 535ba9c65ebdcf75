package com.transsion.calculator.currency;

import java.util.LinkedList;

/**
 * The most recent items first, at most capacity of them. Gson writes it as a JSON array and reads it back
 * through the constructor without arguments.
 */
public class LinkedListCache<T> extends LinkedList<T> {
    private static final int DEFAULT_CAPACITY = 6;
    private final int capacity;

    public LinkedListCache() {
        this(DEFAULT_CAPACITY);
    }

    public LinkedListCache(int capacity) {
        this.capacity = capacity;
    }

    /** Puts the item first; the oldest falls out beyond the capacity. */
    public void put(T item) {
        addFirst(item);
        while (size() > capacity) {
            removeLast();
        }
    }
}
