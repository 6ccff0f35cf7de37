/*
 * Shows a preroll companion ad in a dialog, either as a remote image loaded through the hosting
 * activity's Volley image loader or as a web page in a JavaScript-enabled WebView. newInstance
 * packs the link, the image flag and two colors into the arguments bundle, and onCreateDialog
 * reads them back to build the view. Links tapped inside the page are routed to email, the dialer,
 * a video player, an audio app or an in-app web page instead of loading in place. The fragment
 * registers with the activity's back-button interceptor when attached and unregisters when
 * dismissed, and at that point the optional listener is told that the dialog closed.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.util.Locale;

public class PrerollDialogFragment extends DialogFragment
        implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface {

    /**
     * Keys for the four arguments written by newInstance and read back in onCreateDialog.
     */
    private static final String LINK = "com.quavaren.wallaby.LINK";
    private static final String IS_IMAGE = "com.quavaren.wallaby.IS_IMAGE";
    private static final String BACKGROUND_COLOR = "com.quavaren.wallaby.BACKGROUND_COLOR";
    private static final String FOREGROUND_COLOR = "com.quavaren.wallaby.FOREGROUND_COLOR";

    /**
     * Optional and may stay null; onDismiss checks for null before calling it.
     */
    private PrerollDialogListener _listener;

    /**
     * isImage picks the image view or the web view. The colors are not applied to this dialog's
     * own views; they are only handed on to WebLinkFragment when a page link is opened.
     */
    public static PrerollDialogFragment newInstance(String link, boolean isImage, int backgroundColor, int foregroundColor) {
        PrerollDialogFragment dialog = new PrerollDialogFragment();
        Bundle args = new Bundle(4);
        args.putString(LINK, link);
        args.putBoolean(IS_IMAGE, isImage);
        args.putInt(BACKGROUND_COLOR, backgroundColor);
        args.putInt(FOREGROUND_COLOR, foregroundColor);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    /**
     * Set in onAttach from the context and used again in onDismiss to unregister, so onDismiss
     * relies on onAttach having run first.
     */
    private BackButtonInterceptorInterface _backButtonIntercept;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that does not implement the interface fails right away, with a message naming
        // the interface.
        try {
            _backButtonIntercept = (BackButtonInterceptorInterface) context;
        } catch (ClassCastException cc) {
            throw new ClassCastException(context.toString() + " must implement " +
                    BackButtonInterceptorInterface.class.getSimpleName());
        }
        // This registration is undone in onDismiss. While the fragment is registered, a back press
        // reaches onBackButtonIntercepted and closes the dialog.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null);

        final Bundle args = getArguments();
        final int backgroundColor = args.getInt(BACKGROUND_COLOR);
        final int foregroundColor = args.getInt(FOREGROUND_COLOR);

        final View progress = view.findViewById(R.id.playerAdProgress);
        // The spinner starts visible; it follows the web page's loading, so an image preroll
        // hides it.
        progress.setVisibility(View.VISIBLE);

        WebView webView = (WebView) view.findViewById(R.id.playerAdWebView);
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.playerAdImage);
        if (args.getBoolean(IS_IMAGE)) {
            webView.setVisibility(View.GONE);
            progress.setVisibility(View.INVISIBLE);
            // The hosting activity must also implement VolleyProvider; otherwise the cast fails
            // and is rethrown with a message naming that interface.
            try {
                VolleyProvider provider = (VolleyProvider) getActivity();
                ImageLoader loader = provider.getImageLoader();
                imageView.setImageUrl(args.getString(LINK), loader);
            } catch (ClassCastException cc) {
                throw new ClassCastException(getActivity().toString() + " must implement " +
                        VolleyProvider.class.getSimpleName());
            }
        } else {
            // Web preroll: the image view is removed, and the client below shows the spinner on
            // each page start and hides it on each finish.
            imageView.setVisibility(View.GONE);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A mailto link becomes a send intent of type message/rfc822. Recipient and cc
                    // are added only when present, and nothing starts if no app can handle the
                    // intent.
                    if (MailTo.isMailTo(url)) {
                        MailTo mailTo = MailTo.parse(url);
                        Intent email = new Intent(Intent.ACTION_SEND);
                        if (mailTo.getTo() != null) {
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        }
                        email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                        email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        if (mailTo.getCc() != null) {
                            email.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                        }
                        email.setType("message/rfc822");
                        if (email.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(email);
                        }
                        return true;
                    }
                    // A tel link opens the dialer with the number filled in rather than placing a
                    // call, and only if an app resolves the intent.
                    if (url.startsWith("tel:")) {
                        Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        if (phone.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(phone);
                        }
                        return true;
                    }

                    // The MIME type is guessed from the file extension in the URL. A link ending
                    // in .mp4 maps to a video type, while a link with no known extension yields
                    // null and falls through to the http check.
                    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                    if (mimeType != null) {
                        if (mimeType.startsWith("video/")) {
                            // Video goes to the app's own player activity, with the URL as the
                            // intent data.
                            Intent video = new Intent(getActivity(), VideoPlayerActivity.class);
                            video.setData(Uri.parse(url));
                            startActivity(video);
                            return true;
                        }
                        if (mimeType.startsWith("audio/")) {
                            Intent audio = new Intent(Intent.ACTION_VIEW);
                            // The audio type is normalized to its canonical lower-case form before
                            // it is paired with the URL for matching against other apps.
                            audio.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                            if (audio.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(audio);
                            }
                            return true;
                        }
                    }

                    // Any http or https link, in any letter case, first closes the dialog, which
                    // runs onDismiss and notifies the listener, and then opens the page in
                    // WebLinkFragment with the stored colors. Links with other schemes are
                    // ignored.
                    if (url.toLowerCase(Locale.US).startsWith("http")) {
                        dismiss();
                        startActivity(FragmentContainerActivity.createIntent(getActivity(),
                                WebLinkFragment.class.getName(), WebLinkFragment.createArguments(url,
                                        backgroundColor, foregroundColor)));
                    }
                    return true;
                }
            });
            webView.loadUrl(args.getString(LINK));
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.preroll_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dialog is dismissed automatically
                    }
                })
                .create();
    }

    /**
     * Runs for every close, whether from the negative button, a routed web link or an intercepted
     * back press. It is the one place that unregisters the interceptor and notifies the listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        _backButtonIntercept.removeBackButtonInterceptor(this);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }

    @Override
    public void onBackButtonIntercepted() {
        dismiss();
    }

    /**
     * Wraps Intent.normalizeMimeType, which lower-cases the type and strips any parameters; the
     * annotation marks the API level that method needs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        return Intent.normalizeMimeType(type);
    }

    /**
     * Notified once per dismissal from onDismiss.
     */
    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }
}
