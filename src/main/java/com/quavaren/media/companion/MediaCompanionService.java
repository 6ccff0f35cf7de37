package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.service.MediaService;

/**
 * A service an app binds beside MediaService, to follow it or feed it metadata (see
 * {@link MetadataProvider}).
 */
public abstract class MediaCompanionService extends Service {
    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);

    /**
     * The binder returns the service object itself, so a client can cast it and call the service
     * directly only when both run in the same process. A remote client would receive a proxy
     * instead.
     */
    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }
}
