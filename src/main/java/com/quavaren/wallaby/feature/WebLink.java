/*
 * Models a feature that opens a web address, taking the URL and two section colours from its
 * settings when it is built. When selected, it either hands the URL to another app through a view
 * intent or shows it inside the app in a WebLinkFragment, depending on the detail display type.
 * The container path builds the same fragment unless the link is embedded.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class WebLink extends Feature {

	protected String _url;
	protected String _foregroundColor;
	protected String _backgroundColor;
	
	public WebLink(int id, String name,	DisplayType displayType, String userLevel, 
			List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, 
			int parent, JsonObject settings) {
		
		super(id, name, FeatureType.WEB_LINK, displayType, userLevel, deepLinks, image, order, 
				detailDisplayType, parent, settings);
		
		// Text colour comes from section_text and background colour from section_color, and both
		// travel with the URL into WebLinkFragment.
		_url = getSettingString("url");
		_foregroundColor = getSettingString("section_text");
		_backgroundColor = getSettingString("section_color");
		
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface featureSupport) {
		
		if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
			
			// Only EXTERNAL links leave the app, as an implicit view intent that any installed app
			// able to handle the URL's scheme can answer.
			Intent webLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
			
			// Checking for a handler first avoids the exception startActivity throws when no app
			// can open the URL, so the user gets an alert dialog instead of a crash.
			if (webLinkIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(webLinkIntent);
			} else {
				
				featureSupport.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false));
				
			}
			
		} else {
			
			// WebLinkFragment takes the background colour before the foreground colour, the
			// reverse of the field order, so keep the arguments in this order.
			featureSupport.showFeatureFragment(this, WebLinkFragment.newInstance(_url, _backgroundColor, 
					_foregroundColor));
			
		}
		
		
	}
	
	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport,
	                                     final boolean embedded) {
		
		// An embedded link gets a placeholder fragment rather than loading the page.
		if (embedded) {
			return EmptyFeatureFragment.newInstance(this);
		} else {
			return WebLinkFragment.newInstance(_url, _backgroundColor, _foregroundColor);
		}
		
	}

}
