package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

/**
 * Implemented by an Application that hands MediaService its Picasso for notification artwork.
 */
public interface MediaPicassoProvider {
    Picasso providePicasso();
}
