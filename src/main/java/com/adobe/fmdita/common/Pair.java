package com.adobe.fmdita.common;

/**
 * An immutable key and value.
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public class Pair<K, V> {

    /**
     * Key and value may be null. Without equals and hashCode, two pairs are equal only when they
     * are the same object.
     */
    private final K key;
    private final V value;

    /**
     * Creates a pair.
     *
     * @param key the key
     * @param value the value
     */
    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the key
     */
    public K getKey() {
        return key;
    }

    /**
     * @return the value
     */
    public V getValue() {
        return value;
    }
}
