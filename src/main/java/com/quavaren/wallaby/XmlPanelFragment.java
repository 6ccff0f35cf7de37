/*
 * Builds one page of the feed carousel, either HTML content in a WebView or a remote image, and
 * routes taps on links. The image's click listener and the WebView's link handler both feed
 * openLink. openLink logs the tap and then picks a target by the link's form: mail, phone, video,
 * audio, an in-app web page, or any app that can view it. The panel and feature title come from
 * the arguments written by newInstance and are read in onCreateView, before any tap can arrive.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class XmlPanelFragment extends Fragment implements View.OnClickListener {

    /**
     * Supplied by the host activity in onAttach; openLink reports each link tap to it.
     */
    private EventTrackerInterface _eventTracker;
    private FeedPanel _panel;
    private String _featureTitle;

    public XmlPanelFragment() {
    }

    /**
     * The panel and title are passed in arguments, so they are still there when the pager's state
     * adapter recreates the fragment.
     */
    public static XmlPanelFragment newInstance(FeedPanel panel, String featureTitle) {
        XmlPanelFragment result = new XmlPanelFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(XmlPanelFragment.PANEL_EXTRA, panel);
        args.putString(XmlPanelFragment.FEATURE_TITLE_EXTRA, featureTitle);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the tracker interface; otherwise attaching fails with a
            // message naming it.
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        Bundle args = getArguments();
        _panel = args.getParcelable(PANEL_EXTRA);
        _featureTitle = args.getString(FEATURE_TITLE_EXTRA);
        // Non-empty web content takes priority; the image URL is used only when there is no HTML.
        if(!TextUtils.isEmpty(_panel.getWebContent())) {
            result = createWebView();
        } else {
            result = createImageView();
        }
        // Fills the whole pager page, whichever view was built.
        result.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return result;
    }

    @Override
    public void onClick(View view) {
        // The listener is set only when a link exists, but the check is repeated before use.
        if(!TextUtils.isEmpty(_panel.getLinkUrl())) {
            openLink(_panel.getLinkUrl());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView() {
        WebView webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        // Scripts and DOM storage are switched on so the HTML panel content can run its own
        // scripts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView on the panel content; every followed link goes
            // through openLink instead, as a tap on an image does.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });
        // loadData takes the HTML inline, so the content carries no base URL of its own. It is
        // passed as base64, as any other encoding reads a # or % in it as URL syntax.
        webView.loadData(Base64.encodeToString(_panel.getWebContent().getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING), "text/html", "base64");
        return webView;
    }

    private View createImageView() {
        NetworkImageView image = new NetworkImageView(getActivity());
        // Without a link the image is not clickable at all.
        if(!TextUtils.isEmpty(_panel.getLinkUrl())) image.setOnClickListener(this);
        Feature feature = _panel.getFeature();
        boolean isScaleFill = false;
        // Only XmlFeed features can ask for fill; any other feature fits the whole image inside
        // the view.
        if(feature instanceof XmlFeed) {
            XmlFeed xmlFeed = (XmlFeed) feature;
            isScaleFill = xmlFeed.isScaleFill();
        }
        // CENTER_CROP fills the page and may crop the edges; FIT_CENTER shows the whole image,
        // possibly with empty bands.
        image.setScaleType(isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        try {
            // The image loader comes from the host, which must provide Volley.
            image.setImageUrl(_panel.getImageUrl(), ((VolleyProvider) getActivity()).getImageLoader());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement " +
                    VolleyProvider.class.getSimpleName());
        }
        return image;
    }

    private void openLink(String link) {
        // Logs the panel position as 1-based, so panel index 0 is reported as "1".
        _eventTracker.logEvent(EventTrackerInterface.EventType.PANEL_CLICK, _featureTitle,
                String.valueOf(_panel.getPanelIndex() + 1));
        if(MailTo.isMailTo(link)) {
            // e-mail link
            MailTo mailTo = MailTo.parse(link);
            Intent email = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL and EXTRA_CC take string arrays, so a single address is wrapped; an
            // absent one is left out.
            if(mailTo.getTo() != null) email.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if(mailTo.getCc() != null) email.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
            // This MIME type limits the choice to apps that handle e-mail.
            email.setType("message/rfc822");
            // With no app to handle the intent, the tap does nothing instead of failing.
            if(email.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(email);
            }
        } else if(link.startsWith("tel:")) {
            // Dialer intent
            Intent callDialer = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            // ACTION_DIAL only fills in the number in the dialer, so no call permission is needed.
            if(callDialer.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(callDialer);
            }
        } else {
            // The type is guessed only from the URL's extension. A link ending in clip.mp4 gives
            // video/mp4, while a link with no known extension gives null and falls through to the
            // web handling below.
            String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(link));
            if(contentType != null) {
                if(contentType.startsWith("video/")) {
                    // Play video full screen
                    Intent videoPlayer = new Intent(getActivity(), VideoPlayerActivity.class);
                    // The player is an activity of this app, so it is started without a resolve
                    // check.
                    videoPlayer.setData(Uri.parse(link));
                    startActivity(videoPlayer);
                    return;
                }
                if(contentType.startsWith("audio/")) {
                    // Play audio in default media player
                    Intent audio = new Intent(Intent.ACTION_VIEW);
                    audio.setDataAndType(Uri.parse(link), normalizeMimeType(contentType));
                    if(audio.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(audio);
                    }
                    return;
                }
            }
            // Launch website in WebLinkFragment
            final String LOWER_HTTP = "http";
            // The prefix test ignores case, so https links and links starting with capital HTTP
            // also open inside the app, unless the panel asks to open externally.
            if(!_panel.isOpenExternal() && link.toLowerCase(Locale.US).startsWith(LOWER_HTTP)) {
                Feature feature = _panel.getFeature();
                FeatureColors colors = feature.getColors();
                try {
                    FeatureSupportInterface featureSupport = (FeatureSupportInterface) getActivity();
                    // Shows the page full screen in the feature's own background and foreground
                    // colours.
                    featureSupport.showFeatureContentFragment(feature, Feature.DetailDisplayType.FULLSCREEN,
                            WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
                } catch (ClassCastException e) {
                    throw new ClassCastException(getActivity().toString() + " must implement " +
                            FeatureSupportInterface.class.getSimpleName());
                }
                return;
            }
            // Access the content directly
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Everything else, such as other schemes or http links marked to open externally, goes
            // to whatever app can view it; when no app can, a dialog tells the user.
            if (web.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(web);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    /** Ensure correct mime type for audio intent */
    private static String normalizeMimeType(String type) {
        // Lowercases the type and strips any parameters, so "Audio/MPEG; rate=1" becomes
        // "audio/mpeg" and players can match it.
        return Intent.normalizeMimeType(type);
    }

    /**
     * Package-visible key, while the feature title key stays private.
     */
    static final String PANEL_EXTRA      = "com.quavaren.wallaby.PANEL";
    private static final String FEATURE_TITLE_EXTRA = "com.quavaren.wallaby.FEATURE_TITLE";
}
