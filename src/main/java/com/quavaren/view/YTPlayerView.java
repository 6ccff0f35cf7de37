package com.quavaren.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"Convert2Lambda", "WeakerAccess"})
public class YTPlayerView extends FrameLayout {
    // The string helpers at the end map the page's codes and names onto these, with anything
    // unrecognized becoming UNKNOWN.
    public enum PlayerState { UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, QUEUED, UNKNOWN }
    public enum PlaybackQuality { SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, UNKNOWN }
    public enum PlayerError { INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN }

    // onTouch fires for each motion event the WebView receives, not only for taps.
    public interface YTPlayerViewListener {
        void onReady(YTPlayerView player);
        void onStateChanged(YTPlayerView player, PlayerState state);
        void onQualityChanged(YTPlayerView player, PlaybackQuality quality);
        void onError(YTPlayerView player, PlayerError error);
        void onTouch(YTPlayerView player);
    }

    private static final String TAG = YTPlayerView.class.getSimpleName();
    // Becomes the events object of the YT.Player, where each key is a player event and each value
    // names a function defined in the page.
    private static final Map<String, String> PLAYER_CALLBACKS = new HashMap<>(4);
    static {
        PLAYER_CALLBACKS.put("onReady", "onReady");
        PLAYER_CALLBACKS.put("onStateChange", "onStateChange");
        PLAYER_CALLBACKS.put("onPlaybackQualityChange", "onPlaybackQualityChange");
        // The page's onPlayerError reports itself under the host onError, which is what
        // notifyListener matches.
        PLAYER_CALLBACKS.put("onError", "onPlayerError");
    }
    private static final Pattern EMBED_PATTERN = Pattern.compile("^https?://(?:www\\.)?youtube\\.com/embed/");

    public static String extractYouTubeIdFromLink(String url) {
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");
        if (id == null) {
            String path = uri.getPath();
            if (path != null) {
                String[] components = path.split("/v/");
                if (components.length == 2) {
                    id = components[1];
                } else {
                    components = path.split("/embed/");
                    if (components.length == 2) {
                        id = components[1];
                    }
                }
            }
        }
        return id;
    }

    // The single callback waiting for a result on the pre-KitKat route; a second query sent before
    // the first answers replaces it.
    private ValueCallback<String> _javascriptCallback;
    private YTPlayerViewListener _listener;
    private WebView _webView;
    // Shared by every WebView this view creates. ytplayer links are page events and never load,
    // http and https go to handleUri, and any other scheme returns false so the WebView loads it
    // itself.
    private WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if ("ytplayer".equalsIgnoreCase(scheme)) {
                notifyListener(uri);
                return true;
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return handleUri(uri);
            }

            return false;
        }
    };

    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    // Returns false without touching the current video when no id can be found.
    public boolean loadVideoWithUrl(String url, Map<String, String> playerVars) {
        String videoId = extractYouTubeIdFromLink(url);
        return videoId != null && loadVideoWithId(videoId, playerVars);
    }

    // Each load builds a fresh WebView and destroys the old one; always returns true unless the
    // JSON cannot be built.
    public boolean loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // Absent options become an empty map, so playerVars is always present in the JSON.
        if (playerVars == null) {
            playerVars = new HashMap<>(0);
        }

        JSONObject playerJsonData = new JSONObject();
        try {
            playerJsonData.put("videoId", videoId);
            playerJsonData.put("height", "100%");
            playerJsonData.put("width", "100%");
            playerJsonData.put("events", new JSONObject(PLAYER_CALLBACKS));
            playerJsonData.put("playerVars", new JSONObject(playerVars));
        } catch (JSONException e) {
            return false;
        }

        // The old WebView is detached and destroyed before its replacement is added, so only one
        // player page exists at a time.
        removeAllViews();
        if (_webView != null) {
            _webView.destroy();
        }
        addView(_webView = createNewWebView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        String embedHtml = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <style>\n" +
                "        body { margin: 0;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div style=\"position:absolute;\" id=\"player\"></div>\n" +
                "    <script src=\"https://www.youtube.com/iframe_api\"></script>\n" +
                "    <script>\n" +
                "    var player;\n" +
                "    YT.ready(function() {\n" +
                "      player = new YT.Player('player', %@);\n" +
                "      window.location.href = 'ytplayer://onYouTubeIframeAPIReady';\n" +
                "    });\n" +
                "    function onReady(event) {\n" +
                "        window.location.href = 'ytplayer://onReady?data=' + event.data;\n" +
                "    }\n" +
                "    function onStateChange(event) {\n" +
                "        window.location.href = 'ytplayer://onStateChange?data=' + event.data;\n" +
                "    }\n" +
                "\n" +
                "    function onPlaybackQualityChange(event) {\n" +
                "        window.location.href = 'ytplayer://onPlaybackQualityChange?data=' + event.data;\n" +
                "    }\n" +
                "    function onPlayerError(event) {\n" +
                "        window.location.href = 'ytplayer://onError?data=' + event.data;\n" +
                "    }\n" +
                "    </script>\n" +
                "</body>\n" +
                "</html>";

        // The whole config, with videoId and playerVars, is placed into the script as an object
        // literal.
        embedHtml = embedHtml.replace("%@", playerJsonData.toString());
        // Using youtube.com as the base URL gives the loaded page that origin.
        _webView.loadDataWithBaseURL("https://www.youtube.com", embedHtml, "text/html", "UTF-8", null);

        return true;
    }

    // Commands pass no callback and wait for nothing; before the first load they do nothing.
    public void playVideo() {
        evaluateJavaScript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavaScript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavaScript("player.stopVideo();", null);
    }

    public void seekTo(int millis, boolean allowSeekAhead) {
        // Converts milliseconds to the player's seconds: seekTo(2500, true) sends
        // "player.seekTo(2.500000, true);". Locale.US keeps the decimal separator a dot.
        String script = String.format(Locale.US, "player.seekTo(%f, %s);", millis / 1000f, stringForBoolean(allowSeekAhead));
        evaluateJavaScript(script, null);
    }

    // The player answers in seconds, so 1.5 becomes 1500 ms, cut down by the int cast. A result
    // that does not parse, such as the text null, reports 0.
    public void getCurrentPosition(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getCurrentTime();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    float position = Float.parseFloat(value);
                    callback.onReceiveValue((int)(position * 1000));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(0);
                }
            }
        });
    }

    // Same query as getCurrentPosition, but the seconds stay a float, with 0 when parsing fails.
    public void getCurrentTime(final ValueCallback<Float> callback) {
        evaluateJavaScript("player.getCurrentTime();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    callback.onReceiveValue(Float.valueOf(value));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(0f);
                }
            }
        });
    }

    // The raw result is mapped with the same table used for state-change events.
    public void getPlayerState(final ValueCallback<PlayerState> callback) {
        evaluateJavaScript("player.getPlayerState();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(playerStateForString(value));
            }
        });
    }

    public void getDuration(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getDuration();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // Result arrives as seconds text; "12.5" becomes 12500 ms, and unparsable text
                    // reports -1.
                    float duration = Float.parseFloat(value);
                    callback.onReceiveValue((int)(duration * 1000));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(-1);
                }
            }
        });
    }

    // One script returns both numbers as a JSON array, so they are read at the same moment:
    // "[200,12.5]" gives {200000, 12500}. Any other length or a non-numeric entry passes null.
    public void getDurationAndPosition(final ValueCallback<Integer[]> callback) {
        Log.d(TAG, "getDurationAndPosition");
        evaluateJavaScript("[player.getDuration(), player.getCurrentTime()];", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONArray values = new JSONArray(value);
                    if (values.length() == 2) {
                        double duration = values.getDouble(0);
                        double position = values.getDouble(1);
                        callback.onReceiveValue(new Integer[] { (int)(duration * 1000), (int)(position * 1000) });
                        return;
                    }
                } catch (JSONException ignored) {
                }
                callback.onReceiveValue(null);
            }
        });
    }

    // Called by the page through the wallaby interface before KitKat. It hands the result to the
    // pending callback at most once, then empties the slot.
    @JavascriptInterface
    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public void receiveJavaScriptData(String data) {
        if (_javascriptCallback != null) {
            _javascriptCallback.onReceiveValue(data);
        }
        _javascriptCallback = null;
    }

    // On KitKat and later, results come back through evaluateJavascript. Earlier releases run the
    // script as a javascript: URL, and one with a callback is wrapped so its value reaches
    // receiveJavaScriptData: "player.getDuration();" becomes
    // "javascript:wallaby.receiveJavaScriptData(player.getDuration());".
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavaScript(String jsCode, ValueCallback<String> callback) {
        // No video loaded (a link without an id): there is no page to ask.
        if (_webView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript(jsCode, callback);
        } else {
            if (callback != null) {
                _javascriptCallback = callback;
                if (jsCode.endsWith(";")) {     // strip trailing ';' in JavaScript, or you get a JavaScript Exception
                    jsCode = jsCode.substring(0, jsCode.length() - 1);
                }
                jsCode = "javascript:wallaby.receiveJavaScriptData(" + jsCode + ");";
                _webView.loadUrl(jsCode);
            } else {
                jsCode = "javascript:" + jsCode;
                _webView.loadUrl(jsCode);
            }
        }
    }

    private void notifyListener(Uri uri) {
        if (_listener == null) {
            return;
        }
        
        String host = uri.getHost();
        String data = uri.getQueryParameter("data");

        if ("onReady".equals(host)) {
            _listener.onReady(this);
        } else if ("onStateChange".equals(host)) {
            _listener.onStateChanged(this, playerStateForString(data));
        } else if ("onPlaybackQualityChange".equals(host)) {
            _listener.onQualityChanged(this, playbackQualityForString(data));
        } else if ("onError".equals(host)) {
            _listener.onError(this, playerErrorForString(data));
        }
    }

    // Embed links load in this WebView, and every other http or https link goes to another app
    // through ACTION_VIEW. Both cases return true, so the WebView never follows such a link
    // itself.
    private boolean handleUri(Uri uri) {
        Matcher m = EMBED_PATTERN.matcher(uri.toString());
        if (m.find()) {
            _webView.loadUrl(uri.toString());
            return true;
        } else {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createNewWebView() {
        WebView newWv = new WebView(getContext());
        newWv.setWebViewClient(_webViewClient);

        WebSettings settings = newWv.getSettings();
        // The player page is built entirely by script, so JavaScript must be on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Older Android has no evaluateJavascript, so script results come back through this interface.
            newWv.addJavascriptInterface(this, "wallaby");
        }

        // Returning false lets the WebView still handle the touch; performClick on release keeps
        // click listeners informed.
        newWv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (_listener != null) {
                    _listener.onTouch(YTPlayerView.this);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        });

        return newWv;
    }

    // Codes not listed, including 4, map to UNKNOWN.
    static /*package*/ PlayerState playerStateForString(String data) {
        // Used both for state-change events and for getPlayerState results, so the two always
        // agree.
        if ("-1".equals(data)) {
            return PlayerState.UNSTARTED;
        } else if ("0".equals(data)) {
            return PlayerState.ENDED;
        } else if ("1".equals(data)) {
            return PlayerState.PLAYING;
        } else if ("2".equals(data)) {
            return PlayerState.PAUSED;
        } else if ("3".equals(data)) {
            return PlayerState.BUFFERING;
        } else if ("5".equals(data)) {
            return PlayerState.QUEUED;
        } else {
            return PlayerState.UNKNOWN;
        }
    }

    // Names must match exactly, including case, or the result is UNKNOWN.
    private static PlaybackQuality playbackQualityForString(String data) {
        if ("small".equals(data)) {
            return PlaybackQuality.SMALL;
        } else if ("medium".equals(data)) {
            return PlaybackQuality.MEDIUM;
        } else if ("large".equals(data)) {
            return PlaybackQuality.LARGE;
        } else if ("hd720".equals(data)) {
            return PlaybackQuality.HD720;
        } else if ("hd1080".equals(data)) {
            return PlaybackQuality.HD1080;
        } else if ("highres".equals(data)) {
            return PlaybackQuality.HIGHRES;
        } else {
            return PlaybackQuality.UNKNOWN;
        }
    }

    // NOT_EMBEDDABLE and VIDEO_NOT_FOUND each come from two codes, and unlisted codes give
    // UNKNOWN.
    private static PlayerError playerErrorForString(String data) {
        if ("2".equals(data)) {
            return PlayerError.INVALID_PARAM;
        } else if ("5".equals(data)) {
            return PlayerError.HTML5_ERROR;
        } else if ("101".equals(data) || "150".equals(data)) {
            return PlayerError.NOT_EMBEDDABLE;
        } else if ("100".equals(data) || "105".equals(data)) {
            return PlayerError.VIDEO_NOT_FOUND;
        } else {
            return PlayerError.UNKNOWN;
        }
    }

    // Gives the JavaScript literal for seekTo's allowSeekAhead argument.
    private static String stringForBoolean(boolean value) {
        return value ? "true" : "false";
    }

}
