/*
 * Styles an app-compat toolbar with a text colour, a header colour and a centred logo loaded
 * through Volley. Two entry overloads read those values, one from shared preferences and one from
 * an AppConfig.Settings object. Both then pass them to the full overload with a listener that
 * navigates up, and afterwards tint the back arrow through configureUpNavigation. A colour of 0
 * means unset throughout and leaves the toolbar's own colour in place. When the activity has no
 * support action bar, the display flags and up arrow are skipped, but the toolbar is still
 * coloured and given a logo.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

public class ActionBarConfigurator {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ActionBarConfigurator() {}
	
	public static void configureToolbar(final AppCompatActivity activity, final Toolbar toolbar, ImageLoader imageLoader, 
	                                   final SharedPreferences preferences) {

		final SharedPreferences settings;

		// A null preferences argument falls back to the activity's private settings file.
		if (preferences == null) {
			settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		} else {
			settings = preferences;
		}

		// Zero stands for an absent key, so a missing colour leaves the toolbar untouched
		// downstream; the getInt defaults are not reached because contains is checked first.
		int textColor = 0, headerColor = 0;
		String logoUrl = null;

		if (settings.contains("main_text"))
			textColor = settings.getInt("main_text", Color.WHITE);

		if (settings.contains("header"))
			headerColor = settings.getInt("header", Color.BLACK);

		if (settings.contains("logo"))
			logoUrl = settings.getString("logo", "");

		configureToolbar(activity, toolbar, imageLoader, textColor, headerColor, logoUrl, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do Up navigation
				NavUtils.navigateUpFromSameTask(activity);
			}
		});

		configureUpNavigation(activity, R.drawable.ic_action_back, textColor);
		
	}
	
	public static void configureToolbar(final AppCompatActivity activity, final Toolbar toolbar, ImageLoader imageLoader, 
	                                    AppConfig.Settings settings) {

		// Header starts as black so a failed parse keeps it, while text is assigned in both the
		// try and the catch branch.
		int textColor, headerColor = Color.BLACK;

		// Each color falls back on its own: text to white, header to black.
		try {
			// Stored values lack the hash: mainText FF0000 becomes #FF0000 and parses to opaque
			// red, while a null or malformed value makes parseColor throw and the catch supplies
			// white.
			textColor = Color.parseColor("#" + settings.mainText);
		} catch (IllegalArgumentException e) {
			textColor = Color.WHITE;
		}
		try {
			headerColor = Color.parseColor("#" + settings.header);
		} catch (IllegalArgumentException e) {
			// keeps black
		}

		final String logoUrl = settings.logo;

		configureToolbar(activity, toolbar, imageLoader, textColor, headerColor, logoUrl, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do Up navigation
				NavUtils.navigateUpFromSameTask(activity);
			}
		});

		configureUpNavigation(activity, R.drawable.ic_action_back, textColor);

	}
	
	public static void configureToolbar(final AppCompatActivity activity, final Toolbar toolbar, ImageLoader imageLoader, 
	                                    int textColor, int headerColor, String logoUrl, View.OnClickListener upButtonListener) {

		ActionBar actionBar = activity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		if (headerColor != 0) {
			toolbar.setBackgroundColor(headerColor);
		}

		// Only ImageButton children present at this moment are tinted, and the logo added below is
		// an image view rather than a button. MULTIPLY turns white icon pixels into exactly
		// textColor and keeps transparent areas clear.
		if (textColor != 0) {

			// Manually set overflow button color
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View v = toolbar.getChildAt(i);

				if (v instanceof ImageButton) {
					// Tint the button with the text color
					((ImageButton) v).setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
				}
			}

		}

		// The logo is tappable and runs upButtonListener, which both entry overloads set to up
		// navigation.
		NetworkImageView logoHeader = new NetworkImageView(activity);

		logoHeader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		logoHeader.setAdjustViewBounds(true);
		logoHeader.setImageUrl(logoUrl, imageLoader);
		logoHeader.setOnClickListener(upButtonListener);

		final int childCount = toolbar.getChildCount();

		// Remove a previously added logo view
		for (int i = 0; i < childCount; i++) {
			// Breaking after the first removal keeps the index loop valid, since removeViewAt
			// shifts later children down and childCount was read beforehand; calling again
			// therefore replaces the logo rather than adding a second one.
			if (toolbar.getChildAt(i) instanceof NetworkImageView) {
				toolbar.removeViewAt(i);
				break;
			}
		}

		// Wrap-content width and match-parent height, centered in the toolbar.
		toolbar.addView(logoHeader, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
	}

	/**
	 * Tints the up arrow with the text colour, leaving it untinted when textColor is 0, and
	 * returns early without a support action bar.
	 */
	private static void configureUpNavigation(AppCompatActivity activity, int upIndicatorResId, int textColor) {
		
		ActionBar actionBar = activity.getSupportActionBar();
		
		if (actionBar == null)
			return;
		
		Drawable upArrow;
		
		// Newer SDKs use the getDrawable overload that takes a theme, passed as null here, and
		// older ones use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			upArrow = activity.getResources().getDrawable(upIndicatorResId, null);
		} else {
			upArrow = activity.getResources().getDrawable(upIndicatorResId);
		}

		if (upArrow != null) {
			
			if (textColor != 0) {
				upArrow.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
			}
			
			actionBar.setHomeAsUpIndicator(upArrow);
			
		}
		
	}
	
}
