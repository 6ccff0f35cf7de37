/*
 * Shows one fragment, named by class in the launching intent, full screen by adding it straight
 * into the window's content view with no layout or toolbar. It also passes the application's
 * Volley request queue and image loader to that fragment. The fragment is built reflectively only
 * on first creation. After recreation the fragment manager restores it, so onCreate only
 * reconnects Volley.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureContainerFragment;

public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {
    /**
     * Same key values as in FragmentContainerActivity, so both read intents built the same way.
     */
    private static final String FRAGMENT_CLASS = "com.quavaren.wallaby.fragmentClass";
    private static final String FRAGMENT_ARGS = "com.quavaren.wallaby.fragmentArgs";

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;


    /**
     * The fragment class must be a Fragment subclass with a public no-argument constructor. A null
     * args bundle leaves the fragment without arguments.
     */
    public static Intent createIntent(Context context,
                                      String fragmentClassName,
                                      Bundle fragmentArgs) {
        Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra(FRAGMENT_CLASS, fragmentClassName);
        intent.putExtra(FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the fragment is added, so the fragment can ask for the Volley objects as
        // soon as it attaches.
        initializeVolley();
        
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (!intent.hasExtra(FRAGMENT_CLASS)) {
                throw new RuntimeException("Missing fragment class name.");
            }

            // Instantiate the requested fragment by class name
            try {
                // asSubclass throws an uncaught ClassCastException when the named class is not a
                // Fragment.
                Class<? extends Fragment> fragmentClass = (Class.forName(intent.getStringExtra(FRAGMENT_CLASS))
                                .asSubclass(Fragment.class));

                // Needs an accessible no-argument constructor; each reflective failure below is
                // rethrown as a RuntimeException.
                Fragment fragment = fragmentClass.newInstance();
                Bundle fragmentArgs = intent.getBundleExtra(FRAGMENT_ARGS);
                // A null args bundle is stored as an extra too, so the bundle itself is checked.
                if (fragmentArgs != null) {
                    // The flag tells the fragment it is hosted in a container.
                    fragmentArgs.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(fragmentArgs);
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // android.R.id.content is the window's own content frame, which is why no layout
                // is set.
                fragmentTransaction.add(android.R.id.content, fragment);
                if (fragment instanceof FeatureContainerFragment) {
                    fragmentTransaction.setPrimaryNavigationFragment(fragment);
                }
                fragmentTransaction.commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " +
                        intent.getStringExtra(FRAGMENT_CLASS), e);
            }
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Initializes lazily, so a call before onCreate still gets the application's queue.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    private void initializeVolley() {
        // The application must implement VolleyProvider or this cast throws ClassCastException;
        // each object is fetched only while still null.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}
