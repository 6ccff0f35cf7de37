package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an Application that runs a {@link MediaCompanionService} beside MediaService.
 */
public interface MediaCompanionApplication {
    /**
     * @return an explicit intent that binds the companion service.
     */
    Intent getMediaCompanionIntent();
}
