package com.quavaren.media.companion;

/**
 * A source of stream metadata, such as a {@link MediaCompanionService}; null clears the listener.
 */
public interface MetadataProvider {
    void setMetadataListener(MetadataListener listener);
}
