package com.jacobsmedia.util;

/**
 * An enum constant that stands for a value (a code in the config); ReverseEnumMap maps back.
 */
public interface EnumConverter<E extends Enum<E>, V> {
    /**
     * Values should differ between constants, because ReverseEnumMap keeps only one constant per
     * value.
     */
    V convert();
}
