/*
 * Builds a black, letterboxed ImageView in code and fills it from the URI in its arguments. The
 * http and https schemes go through the activity's Volley image loader, which returns a container
 * that onDestroyView cancels. Any other scheme is handed to the view itself. Without arguments or
 * a URI, the view stays black.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;

/**
 * Shows one image full screen: a remote image through the host's Volley image loader, or a local
 * (file or content) image directly.
 */
public class ImageViewerFragment extends Fragment {
    private static final String ARG_URI = "com.quavaren.wallaby.ImageViewerFragment.URI";

    private ImageLoader.ImageContainer _imageContainer;

    public static Intent createFullscreenIntent(Context context, Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_URI, uri);
        // The fullscreen container activity gets this class's name and the arguments to show it
        // with.
        return FullscreenFragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Uri uri = getArguments() == null ? null : getArguments().getParcelable(ARG_URI);
        if (uri != null) {
            String scheme = uri.getScheme();
            // The scheme test is case-sensitive, so "HTTPS" takes the local path.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // requireActivity throws when the fragment is detached; the activity must
                // implement VolleyProvider.
                ImageLoader imageLoader = ((VolleyProvider) requireActivity()).getImageLoader();
                // 0, 0 means no placeholder and no error image.
                _imageContainer = imageLoader.get(uri.toString(), ImageLoader.getImageListener(imageView, 0, 0));
            } else {
                imageView.setImageURI(uri);
            }
        }
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_imageContainer != null) {
            // Keeps a late response from landing in a destroyed view.
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }
    }
}
