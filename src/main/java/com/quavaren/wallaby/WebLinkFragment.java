/*
 * Shows a web page in a WebView under a colored bar of back, forward and share buttons, configured
 * from the arguments Bundle that the static createArguments overloads build. onCreateView binds
 * the views through inject, reads those arguments and sets up WebSettings. It then installs a
 * WebViewClient that routes capture, mailto, tel, intent, video and audio links away from the
 * WebView, tints the controls and loads the start URL. After each page loads, a "#native_command="
 * fragment in its URL can pause or resume the audio stream through the AudioManager built in
 * onAttach, with _pauseOnBind and _wasPlaying carrying requests across an unconnected service. A
 * nested WebChromeClient shows page-requested fullscreen views in a black overlay on the
 * activity's decor view.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.util.AudioManager;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.net.URISyntaxException;

/**
 * The host activity must implement ShareProvider, because onAttach casts the context to it and
 * fails with a ClassCastException otherwise.
 */
public class WebLinkFragment extends Fragment {

    private static final String TAG = WebLinkFragment.class.getSimpleName();
    /**
     * These view fields are set by inject in onCreateView and are meant to be used only while the
     * fragment's view exists.
     */
    View _navigationBackground;
    ImageButton _shareButton;
    WebView _webView;
    ImageButton _forwardButton;
    ImageButton _backButton;
    ProgressBar _progressBar;

    /**
     * URL prefix that ends the activity with a result; it is null when the arguments came from an
     * overload without it, which turns capture off.
     */
    private String _captureUrl;
    private String _returnValueKey;
    private ShareProvider _shareProvider;
    /**
     * Records a pause_stream request made before the audio service connected, so onConnected can
     * apply it later.
     */
    private boolean _pauseOnBind;
    /**
     * True only when this fragment itself stopped a playing stream, so resume_stream restarts only
     * what it paused.
     */
    private boolean _wasPlaying;
    private AudioManager audioManager;

    /**
     * The colors are hex digits without a leading '#', which createArguments adds.
     */
    public static WebLinkFragment newInstance(String url, String backgroundHex, String foregroundHex) {
        WebLinkFragment fragment = new WebLinkFragment();

        Bundle data = createArguments(url, backgroundHex, foregroundHex);
        fragment.setArguments(data);

        return fragment;
    }

    public static WebLinkFragment newInstance(String url, int backgroundColor, int foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();

        Bundle data = createArguments(url, backgroundColor, foregroundColor);
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * A color that fails to parse is logged and its key is left out, so onCreateView falls back to
     * a WHITE foreground or a BLACK background. For example, "FF0000" becomes "#FF0000" and
     * parses, while "zz" throws, is caught, and stores nothing.
     */
    public static Bundle createArguments(String url, String backgroundHex, String foregroundHex) {
        // The constructor argument is only a capacity hint for the three keys.
        Bundle data = new Bundle(3);
        data.putString("com.quavaren.wallaby.webLinkUrl", url);

        try {
            data.putInt("com.quavaren.wallaby.webLinkBackground", Color.parseColor("#" + backgroundHex));
        } catch (IllegalArgumentException iae) {
            // ignore
            Log.e(TAG, "Invalid background color: " + backgroundHex);
        }

        try {
            data.putInt("com.quavaren.wallaby.webLinkForeground", Color.parseColor("#" + foregroundHex));
        } catch (IllegalArgumentException iae) {
            // ignore
            Log.e(TAG, "Invalid foreground color: " + foregroundHex);
        }

        return data;
    }

    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor) {
        Bundle data = new Bundle(3);
        data.putString("com.quavaren.wallaby.webLinkUrl", url);
        data.putInt("com.quavaren.wallaby.webLinkBackground", backgroundColor);
        data.putInt("com.quavaren.wallaby.webLinkForeground", foregroundColor);

        return data;
    }

    /**
     * Only this overload sets the capture URL and return key, so it is the one that enables
     * capture-and-return.
     */
    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor, String captureUrl, String returnValueKey) {
        Bundle data = new Bundle(5);
        data.putString("com.quavaren.wallaby.webLinkUrl", url);
        data.putInt("com.quavaren.wallaby.webLinkBackground", backgroundColor);
        data.putInt("com.quavaren.wallaby.webLinkForeground", foregroundColor);
        data.putString("com.quavaren.wallaby.webLinkCaptureUrl", captureUrl);
        data.putString("com.quavaren.wallaby.webLinkReturnValueKey", returnValueKey);

        return data;
    }

    public WebLinkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The reference is kept for doShare, which hands it the current page.
        _shareProvider = (ShareProvider)context;

        // onConnected runs once the audio service binds and applies any pause that pauseStream had
        // to defer.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                if (_pauseOnBind) {
                    // The flag is cleared before pauseStream runs, so the now-connected call stops
                    // the stream instead of deferring again.
                    _pauseOnBind = false;
                    pauseStream();
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_link, container, false);

        inject(this, root);

        Bundle data = getArguments();

        // Arguments exist only when the fragment came from newInstance or had setArguments called
        // on it.
        if (data == null) {
            throw new IllegalArgumentException("missing data");
        }

        _captureUrl = data.getString("com.quavaren.wallaby.webLinkCaptureUrl");
        _returnValueKey = data.getString("com.quavaren.wallaby.webLinkReturnValueKey");

        // JavaScript and DOM storage are always enabled, because applyWebSettingsBundle handles
        // only zoom, viewport and layout keys.
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // No createArguments overload sets this key, so a caller adds it to the Bundle directly.
        Bundle webSettingsBundle = data.getBundle("com.quavaren.wallaby.webSettings");

        // With a bundle present the defaults below are skipped, and any key missing from it keeps
        // the WebView's own default.
        if (webSettingsBundle != null) {
            applyWebSettingsBundle(settings, webSettingsBundle);
        }
        else {
            // Defaults
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        // The stock user agent is passed as the format argument of the settings_user_agent_format
        // string resource.
        settings.setUserAgentString(getString(R.string.settings_user_agent_format, settings.getUserAgentString()));

        _webView.setWebChromeClient(new MyWebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // ignore callbacks arriving while the fragment is detached
                if (getActivity() == null) return;

                _progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // ignore callbacks arriving while the fragment is detached
                if (getActivity() == null) return;

                _progressBar.clearAnimation();
                _progressBar.setVisibility(View.GONE);

                // The null check guards against callbacks after reset has cleared the buttons,
                // which reset clears together.
                if (_backButton != null) {
                    _backButton.setEnabled(view.canGoBack());
                    _forwardButton.setEnabled(view.canGoForward());
                }

                // This runs on every finished load, so reloading a URL that carries a command
                // triggers that command again.
                checkNativeCommand(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (_captureUrl != null && url.startsWith(_captureUrl)) {
                    if (getActivity() != null) {
                        Intent result = new Intent();
                        result.putExtra(_returnValueKey, url);
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();
                    }

                    return true;
                }

                // A mailto link becomes an ACTION_SEND with an e-mail type, with To and Cc as
                // one-element arrays. The link is consumed even when no app can handle it.
                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (mailTo.getTo() != null) {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    }
                    intent.setType("message/rfc822");

                    if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    return true;
                }

                // The tel scheme opens the dialer with the number filled in rather than placing a
                // call.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    return true;
                }

                // The intent is limited to the BROWSABLE category and stripped of its component
                // and selector, so only browsable activities can match it. If none resolves,
                // browser_fallback_url is loaded in this WebView instead. A parse error is logged,
                // and the URL is always consumed.
                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            view.stopLoading();

                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);

                            PackageManager packageManager = getContext() != null ? getContext().getPackageManager() : null;
                            ResolveInfo info = packageManager != null ? packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) : null;
                            if (info != null) {
                                startActivity(intent);
                            }
                            else if (intent.hasExtra("browser_fallback_url")) {
                                view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                            }
                        }
                    }
                    catch (URISyntaxException e) {
                        Log.w(TAG, "Failed to resolve " + url, e);
                    }

                    return true;
                }

                // The type is guessed from the URL's file extension, so ".../clip.mp4" gives
                // "video/mp4" and ".../song.mp3" gives "audio/mpeg". An unknown extension yields
                // null and falls through to normal loading.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null) {
                    if (mimeType.startsWith("video/")) {
                        // No resolveActivity check is made here because the in-app player class is
                        // named directly.
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    else if (mimeType.startsWith("audio/")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        // normalizeMimeType lowercases the type and drops parameters, so intent
                        // filters match reliably.
                        intent.setDataAndType(uri, Intent.normalizeMimeType(mimeType));
                        if (getContext() != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                }

                // Every other URL is left to the default handling, which lets the WebView load it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        int foregroundColor = data.getInt("com.quavaren.wallaby.webLinkForeground", Color.WHITE);
        // MULTIPLY keeps the drawable's shading, so the WHITE default leaves the icons unchanged.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        _backButton.getDrawable().setColorFilter(filter);
        _forwardButton.getDrawable().setColorFilter(filter);
        _shareButton.getDrawable().setColorFilter(filter);

        int backgroundColor = data.getInt("com.quavaren.wallaby.webLinkBackground", Color.BLACK);
        _navigationBackground.setBackgroundColor(backgroundColor);

        // SRC_IN paints the spinner in exactly the foreground color instead of blending it.
        _progressBar.getIndeterminateDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // The URL is loaded only after both clients are installed, so the first page's callbacks
        // reach them.
        _webView.loadUrl(data.getString("com.quavaren.wallaby.webLinkUrl"));
        Log.d(TAG, "Loading URL " + data.getString("com.quavaren.wallaby.webLinkUrl"));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment's resume and pause are passed on to the WebView.
        _webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        _webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped after super so the destroyed view hierarchy is not retained.
        reset(this);
    }

    /**
     * Wired to the back button by inject; it does nothing when the history has no earlier entry.
     */
    public void goBack() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    public void goForward() {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    /**
     * Shares the title and URL of the page currently shown, which may differ from the start URL
     * after navigation.
     */
    public void doShare() {
        SimpleShareable shareable = new SimpleShareable(_webView.getTitle(), _webView.getUrl());
        _shareProvider.shareItem(shareable);
    }

    private void checkNativeCommand(String url) {
        if (url.contains("#native_command=")) {
            int index = url.indexOf("#native_command=");
            String fragment = url.substring(index + 1); // + 1 for "#"
            Uri uri = Uri.parse("?" + fragment); // build fake uri for query parameter access

            String command = uri.getQueryParameter("native_command");

            if ("pause_stream".equals(command)) {
                pauseStream();
            }
            else if ("resume_stream".equals(command)) {
                resumeStream();
            }
        }
    }

    /**
     * When connected but not playing, nothing changes, and _wasPlaying keeps its earlier value.
     */
    private void pauseStream() {
        if (audioManager.isConnected()) {
            if (audioManager.isPlaying()) {
                _wasPlaying = true;
                audioManager.stop();
            }
        }
        else {
            // remember to post pause on bind
            _pauseOnBind = true;
        }
    }

    /**
     * The flag is cleared before play, so a second resume without a new pause does nothing.
     */
    private void resumeStream() {
        _pauseOnBind = false; // cancel pause on bind if resume received first
        if (_wasPlaying) {
            _wasPlaying = false;
            audioManager.play();
        }
    }

    /**
     * Holds the overlay, callback and orientation between a show and its matching hide.
     */
    private class MyWebChromeClient extends WebChromeClient {

        private FullscreenLayout _fullscreenContainer;
        private WebChromeClient.CustomViewCallback _customViewCallback;
        private View _customView;
        private int _originalOrientation;

        /**
         * Does nothing when no view is shown. When detached, it keeps its state, so a later hide
         * can still remove the overlay.
         */
        @Override
        public void onHideCustomView() {
            if (_customView == null) {
                return;
            }

            if (getActivity() != null) {
                FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
                decor.removeView(_fullscreenContainer);

                _customView = null;
                _customViewCallback.onCustomViewHidden();

                getActivity().setRequestedOrientation(_originalOrientation);
            }
        }

        /**
         * A second request while one view is showing is refused at once through its own callback,
         * so the WebView does not wait on it.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (getActivity() != null) {
                _originalOrientation = getActivity().getRequestedOrientation();

                FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
                // The overlay goes on the decor view, so it covers the whole window including the
                // navigation bar.
                _fullscreenContainer = new FullscreenLayout(getActivity());
                _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                _customView = view;
                _customViewCallback = callback;

                getActivity().setRequestedOrientation(_originalOrientation);
            }
        }
    }

    @SuppressLint("ViewConstructor")
    private static class FullscreenLayout extends FrameLayout {

        public FullscreenLayout(Context context) {
            super(context);

            setBackgroundColor(Color.BLACK);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consume all events
            return true;
        }
    }

    /**
     * Only keys present in the bundle are applied. For example, "layoutAlgorithm" =
     * "NARROW_COLUMNS" maps through valueOf, while an unknown name is logged and skipped, leaving
     * the current algorithm.
     */
    private static void applyWebSettingsBundle(WebSettings settings, Bundle bundle) {
        if (bundle.containsKey("builtInZoomControls")) {
            settings.setBuiltInZoomControls(bundle.getBoolean("builtInZoomControls"));
        }

        if (bundle.containsKey("displayZoomControls")) {
            settings.setDisplayZoomControls(bundle.getBoolean("displayZoomControls"));
        }

        if (bundle.containsKey("loadWithOverviewMode")) {
            settings.setLoadWithOverviewMode(bundle.getBoolean("loadWithOverviewMode"));
        }

        if (bundle.containsKey("useWideViewPort")) {
            settings.setUseWideViewPort(bundle.getBoolean("useWideViewPort"));
        }

        if (bundle.containsKey("layoutAlgorithm")) {
            WebSettings.LayoutAlgorithm algorithm = null;

            try {
                algorithm = WebSettings.LayoutAlgorithm.valueOf(bundle.getString("layoutAlgorithm"));
            }
            catch (IllegalArgumentException iae) {
                Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: " + bundle.getString("layoutAlgorithm"));
            }

            if (algorithm != null) {
                settings.setLayoutAlgorithm(algorithm);
            }
        }
    }

    /**
     * Binds each view by id, failing when the layout lacks one, and wires the three buttons to
     * doShare, goForward and goBack. The description strings appear only in that failure message.
     */
    public static void inject(final WebLinkFragment target, Object source) {
        View view;
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkNavigationBackground, "field '_navigationBackground'");
        target._navigationBackground = view;
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkShareButton, "field '_shareButton' and method 'doShare'");
        target._shareButton = (ImageButton) view;
        view.setOnClickListener(clicked -> target.doShare());
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkWebView, "field '_webView'");
        target._webView = (WebView) view;
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkForwardButton, "field '_forwardButton' and method 'goForward'");
        target._forwardButton = (ImageButton) view;
        view.setOnClickListener(clicked -> target.goForward());
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkBackButton, "field '_backButton' and method 'goBack'");
        target._backButton = (ImageButton) view;
        view.setOnClickListener(clicked -> target.goBack());
        view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.webLinkProgress, "field '_progressBar'");
        target._progressBar = (ProgressBar) view;
    }

    /**
     * Called from onDestroyView so the fragment holds no references into its destroyed layout.
     */
    public static void reset(WebLinkFragment target) {
        target._navigationBackground = null;
        target._shareButton = null;
        target._webView = null;
        target._forwardButton = null;
        target._backButton = null;
    }
}
