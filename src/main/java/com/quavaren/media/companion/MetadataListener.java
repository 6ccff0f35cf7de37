package com.quavaren.media.companion;

import java.util.Map;

/**
 * Receives stream metadata ("Artist - Title") from a {@link MetadataProvider}.
 */
public interface MetadataListener {
    /**
     * This has the same signature as IcyInputStream.IcyMetadataListener, so one object can
     * implement both interfaces.
     */
    void onMetadataReceived(String metadata, Map<String, String> extras);
}
