/*
 * Keeps up to capacity values keyed by string in a LinkedHashMap in access order, so get moves an
 * entry to the newest end and put evicts from the oldest end. put and retain hand back every value
 * they drop so the caller can release it, and remove returns its value the same way. The map has
 * no locking, so calls must come from one thread or be guarded by the caller.
 */
package dev.fugu.companion.fabric.media;

/**
 * A small access-ordered LRU for thumbnails. Evicted values are returned to the
 * caller instead of being closed here.
 */
public final class ThumbLru<T> {
    private final int capacity;
    private final java.util.LinkedHashMap<String, T> map;

    public ThumbLru(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        // The third argument true selects access order instead of insertion order.
        this.map = new java.util.LinkedHashMap<>(capacity, 0.75f, true);
    }

    public int size() {
        return map.size();
    }

    public boolean contains(String key) {
        return key != null && map.containsKey(key);
    }

    /** get marks the key most recent (access order); a miss returns null. */
    public T get(String key) {
        return key == null ? null : map.get(key);
    }

    /** Unconditional removal; returns the removed value. */
    public T remove(String key) {
        return key == null ? null : map.remove(key);
    }

    /**
     * Inserts/updates the most-recent key and enforces the cap, returning every
     * value evicted (including a replaced distinct old value). A null/blank key
     * is refused before insertion.
     */
    public java.util.List<T> put(String key, T value) {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("key");
        java.util.List<T> evicted = new java.util.ArrayList<>();
        T replaced = map.put(key, value);
        // Re-putting the same object under its key reports no eviction, so the caller does not
        // release a value that is still cached; a different old value is returned for release.
        if (replaced != null && replaced != value) evicted.add(replaced);
        // Example with capacity 2: put a, put b, get a, then put c evicts b, because the get made
        // a more recent.
        while (map.size() > capacity) {
            java.util.Iterator<java.util.Map.Entry<String, T>> it = map.entrySet().iterator();
            evicted.add(it.next().getValue()); // access order: first is oldest
            it.remove();
        }
        return evicted;
    }

    /**
     * Removes every entry whose key is not in {@code currentGeneration} (all of
     * them when it is null), returning the removed values.
     */
    public java.util.List<T> retain(java.util.Set<String> currentGeneration) {
        java.util.List<T> evicted = new java.util.ArrayList<>();
        java.util.Iterator<java.util.Map.Entry<String, T>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, T> entry = it.next();
            // A null set evicts every entry.
            if (currentGeneration == null || !currentGeneration.contains(entry.getKey())) {
                evicted.add(entry.getValue());
                it.remove();
            }
        }
        return evicted;
    }
}
