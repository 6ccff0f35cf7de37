/*
 * Builds a coloured panel from the Feature in its arguments: the name in the feature's text
 * colour, and the image through the host's Volley image loader, or hidden when there is none. A
 * click on the whole panel hands the feature to the host for selection. The host activity must
 * implement VolleyProvider and FeatureSupportInterface, as the casts require.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

/**
 * Stands in a container for a feature that shows no inline content: its name and image, and a
 * tap that selects the feature.
 */
public class EmptyFeatureFragment extends Fragment {
    private static final String FEATURE_ARG = "com.quavaren.wallaby.FEATURE";

    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        // Kept in the arguments so the feature survives the fragment being recreated.
        args.putParcelable(FEATURE_ARG, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set by newInstance; a fragment created any other way has no arguments and fails here.
        final Feature feature = getArguments().getParcelable(FEATURE_ARG);
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);
        FeatureColors colors = feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        TextView name = (TextView) view.findViewById(R.id.emptyFeatureName);
        name.setText(feature.getName());
        name.setTextColor(colors.getForeground());

        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.emptyFeatureImage);
        if (TextUtils.isEmpty(feature.getImage())) {
            // GONE frees the image's space so the name has the panel to itself.
            image.setVisibility(View.GONE);
        } else {
            image.setImageUrl(feature.getImage(), ((VolleyProvider) getActivity()).getImageLoader());
        }

        // The activity is read at click time, not when the view is built.
        view.setOnClickListener(v -> feature.onSelected(getActivity(), (FeatureSupportInterface) getActivity()));
        return view;
    }
}
