/*
 * Displays one image feature, with the image sized, aligned and scaled from the feature's
 * settings, and turns a tap into the right action for the feature's link. The arguments packed by
 * newInstance are read back in onAttach, before onCreateView uses them, and a parent
 * FeatureContainerFragment can override the stored height. openLink routes the link in a fixed
 * order: mailto links go to an email composer, tel links go to the dialer, video and audio files
 * are matched by extension, and any remaining link opens either in an outside app or in a
 * WebLinkFragment shown by the host activity.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener {

    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;

    private StaticImage _feature;
    private int _fullHeight;

    /**
     * The feature and the fallback height go into the arguments Bundle so they survive fragment
     * recreation, and onAttach reads them back under the same keys.
     */
    public static StaticImageFragment newInstance(StaticImage feature, int fullHeight) {
        StaticImageFragment staticImageFragment = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        staticImageFragment.setArguments(args);

        return staticImageFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement both VolleyProvider and EventTrackerInterface, or these
        // casts throw ClassCastException at attach time.
        _volleyProvider = (VolleyProvider) context;
        _eventTracker = (EventTrackerInterface) context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");
        // Inside a FeatureContainerFragment, that container's content area height replaces the
        // argument value, so size 3 fills exactly that area.
        Fragment parent = getParentFragment();
        if (parent instanceof FeatureContainerFragment) {
            _fullHeight = ((FeatureContainerFragment) parent).getContentAreaHeight();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_static_image, container, false);

        // Returning true for every event makes the root swallow all touches so they never reach
        // views beneath it, and ACTION_UP is turned into a performClick on the root.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Consume all touch events and trigger our click when the user lifts their finger
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        v.setBackgroundColor(_feature.getColors().getBackground());

        NetworkImageView iv = v.findViewById(R.id.staticImageImage);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv.getLayoutParams();
        // Size codes 1, 2 and 4 pick dimension resources and 3 uses _fullHeight; any other code
        // keeps the height set in the layout file.
        switch (_feature.getSize()) {
            case 1:
                lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small);
                break;
            case 2:
                lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
                break;
            case 3:
                lp.height = _fullHeight;
                break;
            case 4:
                lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between);
                break;
        }

        // Alignment codes 1 to 3 set top, centre or bottom, always horizontally centred; other
        // codes keep the layout's gravity.
        switch (_feature.getAlign()) {
            case 1:
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                break;
            case 3:
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        // The edited params must be set back so the view lays out again with the new height and
        // gravity.
        iv.setLayoutParams(lp);

        iv.setScaleType(_feature.isScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        // The click listener is attached only when the image link is non-empty.
        if (!TextUtils.isEmpty(_feature.getImageLink())) {
            iv.setOnClickListener(this);
        }
        iv.setImageUrl(_feature.getImageLink(), _volleyProvider.getImageLoader());

        return v;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(_feature.getLink())) {
            openLink(_feature.getLink());
        }
    }

    private void openLink(String linkUrl) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature.getName());

        // Example: "tel:5551234" fails the mailto test, takes the dialer branch and never reaches
        // the MIME lookup.
        if (MailTo.isMailTo(linkUrl)) {
            MailTo mailTo = MailTo.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // To and Cc are added only when present, each wrapped in a String array because these
            // extras expect arrays.
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            }
            // The message/rfc822 type restricts the match to apps that handle email messages.
            intent.setType("message/rfc822");

            // Nothing happens when no app can handle the intent; checking first avoids
            // ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (linkUrl.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(linkUrl));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            // Video links go to the built-in player, audio links to an external app
            String extension = MimeTypeMap.getFileExtensionFromUrl(linkUrl);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    // No resolve check is needed here because the target is an activity named by
                    // class.
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(linkUrl));
                    startActivity(intent);
                    return;
                } else if (mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Intent.normalizeMimeType lowercases the type and strips any parameters so
                    // activity matching is not affected by case.
                    intent.setDataAndType(Uri.parse(linkUrl), normalizeMimeType(mimeType));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return;
                }
            }

            if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL || linkUrl.startsWith("jav4-") || !linkUrl.toLowerCase(Locale.US).startsWith("http")) {
                // Anything that isn't an HTTP or HTTPS link is automatically launched in an external app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Unlike the mailto and tel branches, a missing handler here produces an alert
                    // dialog.
                    AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false).show(getChildFragmentManager(), "alert");
                }
            } else {
                // For HTTP and HTTPS links, use whatever the feature specifies
                FeatureColors colors = _feature.getColors();
                // The activity must implement FeatureSupportInterface; it presents the
                // WebLinkFragment according to the feature's display type, using the feature's
                // colors.
                FeatureSupportInterface parent = (FeatureSupportInterface) getActivity();
                parent.showFeatureContentFragment(this, _feature, _feature.getContentDisplayType(), WebLinkFragment.newInstance(linkUrl, colors.getBackground(), colors.getForeground()));
            }
        }
    }

    private static String normalizeMimeType(String type) {
        return Intent.normalizeMimeType(type);
    }
}
