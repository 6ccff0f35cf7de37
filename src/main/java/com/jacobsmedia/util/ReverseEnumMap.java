package com.jacobsmedia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each value of an EnumConverter enum back to its constant; an unknown value gives null.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E e : enumClass.getEnumConstants()) {
            // For a repeated value, the later constant overwrites the earlier one. HashMap also
            // accepts a null value as a key.
            _map.put(e.convert(), e);
        }
    }

    public E get(V value) {
        return _map.get(value);
    }
}
