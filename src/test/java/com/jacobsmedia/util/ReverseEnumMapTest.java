package com.jacobsmedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavaren.wallaby.feature.AudioPlayer;

import org.junit.Test;

public class ReverseEnumMapTest {
    @Test
    public void mapsACodeToItsConstantAndAnUnknownCodeToNull() {
        assertEquals(AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART, AudioPlayer.PlayerSize.getForValue(4));
        assertNull(AudioPlayer.PlayerSize.getForValue(42));
    }
}
