/*
 * Shows the child features of one button container as a list, a grid of tiles, or both, with two
 * toggle buttons that flip between the two views using paired animators. newInstance stores the
 * container and its contents in the arguments. onAttach reads them back, takes the image loader,
 * feature support and event tracker from the host activity, and converts sizes to pixels.
 * onCreateView inflates and binds the views, sets up one adapter per enabled view, and picks the
 * starting view. Each row's holder styles its views once and is then reused through the view tag,
 * and onDestroyView stops pending animation work before the bound views are dropped.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Also listens for item clicks on both the list and the grid, so one handler serves both adapters.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Bundle keys used by newInstance to store the container and its contents, and by onAttach to
	 * read them back.
	 */
	private static final String FEATURE_ARG = "com.quavaren.wallaby.FEATURE";
	private static final String CONTENT_ARG = "com.quavaren.wallaby.CONTENTS";

	/**
	 * Built with no looper argument, so it posts to the looper of the thread that creates the
	 * fragment; it only carries the delayed visibility changes from the flip animators and is
	 * cleared in onDestroyView.
	 */
	private final Handler _handler = new Handler();

	private ImageLoader _imageLoader;
	private FeatureSupportInterface _featureSupport;
	private EventTrackerInterface _eventTracker;
	private ButtonContainer _feature;
	private List<Feature> _contents;
	private int _textMargin;
	private int _imageMargin;
	private int _imageSize;
	/**
	 * Feature row height converted from dp to pixels in onAttach; 0 means no fixed height, and
	 * both holders skip their height settings in that case.
	 */
	private int _rowHeight;
	private int _gradientPadding;
	private Animator _flipLeftIn;
	private Animator _flipLeftOut;
	private Animator _flipRightIn;
	private Animator _flipRightOut;
	
	TextView _title;
	ColorableImageButton _listButton;
	ListView _listView;
	GridView _gridView;
	ColorableImageButton _tileButton;
	View _titleContainer;
	
	/**
	 * The contents list must be in display order, because onItemClick looks up the clicked feature
	 * by adapter position in this same list.
	 */
	public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> contents) {
		ButtonContainerFragment fragment = new ButtonContainerFragment();
		Bundle args = new Bundle(2);
		args.putParcelable(FEATURE_ARG, feature);
		args.putParcelableArrayList(CONTENT_ARG, contents);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// All three casts are in one try block, so a host missing any one interface produces a
		// single error that names all three.
		try {
			_imageLoader = ((VolleyProvider) activity).getImageLoader();
			_featureSupport = (FeatureSupportInterface) activity;
			_eventTracker = (EventTrackerInterface) activity;			
		} catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName() + ", " + VolleyProvider.class.getSimpleName() + ", and " + EventTrackerInterface.class.getSimpleName());
		}

		// Arguments are only set by newInstance, so a fragment created any other way fails here or
		// at the row height below.
		final Bundle args = getArguments();
		_feature = args.getParcelable(FEATURE_ARG);
		_contents = args.getParcelableArrayList(CONTENT_ARG);
		
		_textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);
		_imageMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_grid_margin);
		// Rounds dp to pixels: with density 1.5 and a row height of 45, 1.5 * 45 + 0.5 = 68.0,
		// giving 68; a row height of 0 stays 0.
		_rowHeight = (int)(getResources().getDisplayMetrics().density * _feature.getRowHeight() + 0.5);
		_gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_button_container, container, false);
		
		// The root view consumes every touch that reaches it and turns ACTION_UP into a click, so
		// touches that reach it are not passed on to views behind the fragment.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true; // We want to intercept all touch events
			}
		});
		
		// Binding must come before any use of the view fields below, and it also wires the two
		// toggle buttons to their click methods.
		inject(this, view);

		FeatureColors colors = _feature.getColors();
		view.setBackgroundColor(colors.getBackground());

		// The toggle buttons are only useful when both views exist; with only one view they are
		// removed from the layout.
		if (_feature.hasListView() && _feature.hasTileView()) {
			_listButton.setColors(colors);
			_tileButton.setColors(colors);
		} else {
			_listButton.setVisibility(View.GONE);
			_tileButton.setVisibility(View.GONE);			
		}
		
		if (_feature.showTitle()) {
			_title.setText(_feature.getName());
			_title.setTextColor(colors.getForeground());
		} else {
			// Both buttons are hidden together above, so checking the list button alone tells
			// whether the whole title bar would be empty.
			if (_listButton.getVisibility() == View.GONE) {
				// If there's no title and both buttons are also hidden, hide the entire
				// container. 
				_titleContainer.setVisibility(View.GONE);
			}
		}
		
		if (_feature.hasListView()) {
			FeatureListAdapter adapter = new FeatureListAdapter();
			adapter.setData(_contents);
			_listView.setOnItemClickListener(this);
			_listView.setAdapter(adapter);
		
			ButtonContainer.ListViewSettings listSettings = _feature.getListViewSettings();
			
			FeatureColors.ImagePosition imagePosition;
			
	        // A centered image fills the row, so dividers are turned off; in all other cases a
	        // divider is drawn in the foreground color and shaped by where the image sits, or by
	        // having no image.
	        if (listSettings.hasImage && listSettings.imagePosition == ButtonContainer.Position.CENTER) {
	        	_listView.setDividerHeight(0);
	        } else {
	        	if (!listSettings.hasImage) {
	        		imagePosition = FeatureColors.ImagePosition.NONE;
	        	} else if (listSettings.imagePosition == ButtonContainer.Position.LEFT) {
		        	imagePosition = FeatureColors.ImagePosition.LEFT;
		        } else {
		        	imagePosition = FeatureColors.ImagePosition.RIGHT;
		        }
	        	
	        	Resources res = getResources();
	        	Drawable divider = FeatureColors.createDividerDrawable(res, colors.getForeground(), imagePosition);
		        _listView.setDivider(divider);
				_listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
	        }			
		}
		
		if (_feature.hasTileView()) {
			FeatureGridAdapter adapter = new FeatureGridAdapter();
			adapter.setData(_contents);
			_gridView.setOnItemClickListener(this);
			_gridView.setAdapter(adapter);
		}

		// The starting view is shown without animation; the animators have not been created yet,
		// and toggleViews treats them as absent when animate is false or they are null.
		toggleViews(_feature.isListViewDefault(), false);
		
		// We need this to determine exact view width for the squares in the tile view
		_imageSize = container.getWidth() / 3;
		
		// Reduce image size by the margin for the text view
		if (_feature.hasTileView() && _feature.getTileViewSettings().hasText) _imageSize -= (_imageMargin * 2);
		
		Log.d("ButtonContainer", "Image size = " + _imageSize);
		
		// The animators target the list and grid views, so they can only be created after binding.
		initializeAnimators();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A flip still running would show or hide the list and grid after they are dropped.
		_flipLeftIn.cancel();
		_flipLeftOut.cancel();
		_flipRightIn.cancel();
		_flipRightOut.cancel();
		// Drops the pending 10 ms visibility runnables, which would otherwise run against views
		// that reset is about to null.
		_handler.removeCallbacksAndMessages(null);
		reset(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list and grid adapters both hold _contents in the same order, so the position
		// indexes it directly for either view.
		Feature feature = _contents.get(position);
		
		_eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
		
		// External features handle selection themselves; every other display type is passed to the
		// host, which shows the fragment the feature builds for this container.
		if (feature.getDetailDisplayType() == Feature.DetailDisplayType.EXTERNAL) {
			feature.onSelected(getActivity(), _featureSupport);
		} else {
			_featureSupport.showFeatureContentFragment(this, _feature, feature.getDetailDisplayType(), 
					feature.fragmentForContainer(getActivity(), _featureSupport, false));
		}
	}

	public void onListButtonClick(View v) {
		// The selected button marks the view already showing, so a second tap does not restart a
		// flip.
		if (!v.isSelected()) toggleViews(true, true);
	}
	
	public void onTileButtonClick(View v) {
		if (!v.isSelected()) toggleViews(false, true);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void toggleViews(boolean showList, boolean animate) {
		if (showList) {
			_listButton.setSelected(true);
			_tileButton.setSelected(false);
			
            if (!animate || _flipRightOut == null) {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            } else {
            	_flipRightOut.start();
            	_flipRightIn.start();
            }
		} else {			
			_listButton.setSelected(false);
			_tileButton.setSelected(true);

            if (!animate || _flipRightOut == null) {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            } else {
            	_flipLeftOut.start();
            	_flipLeftIn.start();
            }			
		}
	}
	
	/**
	 * Creates four flip animators. The in animators target the view being revealed and make it
	 * visible 10 ms after starting. The out animators target the view being hidden and make it
	 * invisible only when they end, so both views show while the flip runs.
	 */
	private void initializeAnimators() {
    	_flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
    	_flipLeftIn.setTarget(_gridView);
    	_flipLeftIn.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// Show the grid shortly after the animation starts
				_handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						_gridView.setVisibility(View.VISIBLE);
					}
	    		}, 10);				
			}
			
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationEnd(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});
    	
    	_flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
    	_flipLeftOut.setTarget(_listView);
    	_flipLeftOut.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				_listView.setVisibility(View.INVISIBLE);
			}
			
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});
    	
		// Reveals the list when flipping back from the grid; it is started together with
		// _flipRightOut, which hides the grid.
		_flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
    	_flipRightIn.setTarget(_listView);
    	_flipRightIn.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// As with the grid, the list is shown shortly after its flip begins.
				_handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						_listView.setVisibility(View.VISIBLE);
					}
	    		}, 10);				
			}
			
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationEnd(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});

    	// Hides the grid once its flip out ends, leaving the list as the only visible view.
    	_flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
    	_flipRightOut.setTarget(_gridView);
    	_flipRightOut.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				_gridView.setVisibility(View.INVISIBLE);
			}
			
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
		});
	}

	/**
	 * Finds each required view by id, with a description naming the field in any error, and routes
	 * the toggle buttons' clicks to onListButtonClick and onTileButtonClick.
	 */
	public static void inject(final ButtonContainerFragment target, Object source) {
		ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
		target._titleContainer = finder.findRequiredView(source, R.id.buttonContainerTitleContainer, "field '_titleContainer'");
		View listButton = finder.findRequiredView(source, R.id.buttonContainerListButton, "field '_listButton' and method 'onListButtonClick'");
		target._listButton = (ColorableImageButton) listButton;
		listButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				target.onListButtonClick(v);
			}
		});
		target._title = (TextView) finder.findRequiredView(source, R.id.buttonContainerTitle, "field '_title'");
		target._listView = (ListView) finder.findRequiredView(source, R.id.buttonContainerListView, "field '_listView'");
		target._gridView = (GridView) finder.findRequiredView(source, R.id.buttonContainerGridView, "field '_gridView'");
		View tileButton = finder.findRequiredView(source, R.id.buttonContainerTileButton, "field '_tileButton' and method 'onTileButtonClick'");
		target._tileButton = (ColorableImageButton) tileButton;
		tileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				target.onTileButtonClick(v);
			}
		});
	}

	/**
	 * Releases the bound views after the view hierarchy is destroyed so the fragment does not keep
	 * it alive; the fields are set again by inject on the next onCreateView.
	 */
	public static void reset(ButtonContainerFragment target) {
		target._titleContainer = null;
		target._listButton = null;
		target._title = null;
		target._listView = null;
		target._gridView = null;
		target._tileButton = null;
	}

	/**
	 * Binds features to grid tiles using the container's tile settings; each tile's image height
	 * is fixed when its holder is first built.
	 */
	private class FeatureGridAdapter extends ArrayAdapter<Feature> {
		private final LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final ButtonContainer.TileViewSettings _settings;
		private final int _imageHeight;
		
		FeatureGridAdapter() {
			super(getActivity(), 0);
			
			_settings = _feature.getTileViewSettings();
			// 0 marks square tiles, whose image height then comes from the width-based _imageSize
			// at bind time; non-square tiles use the row height, for example 68.
			_imageHeight = _feature.isTileViewSquare() ? 0 : _rowHeight;
			
			Log.d("ButtonContainer","Grid adapter row height = " + _imageHeight);
		}
		
		/**
		 * Replaces all items; a null list leaves the adapter empty.
		 */
		public void setData(List<Feature> data) {
			clear();
			
			if (data != null) {
				addAll(data);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			if (convertView != null) {
				view = convertView;
			} else {
				view = _inflater.inflate(R.layout.button_grid_item, parent, false);
			}
			
			// The height passed here is only applied when the view has no holder yet, so recycled
			// tiles keep the height they were built with.
			final GridHolder holder = GridHolder.get(view, _feature, (_imageHeight > 0) ? _imageHeight : _imageSize);

			Feature feature = getItem(position);
			if (feature != null) {
				// With images enabled, the name goes to the caption when captions are on;
				// otherwise it goes inside the tile only when the item has no image.
				if (_settings.hasImage) {
					if (_settings.hasText) {
						holder.text.setText(feature.getName());
					} else if (TextUtils.isEmpty(feature.getImage())) {
						// The item has no image, so show its name in the tile instead
						holder.gridText.setText(feature.getName());
					} else {
						// A recycled tile may still show the previous item's name
						holder.gridText.setText(null);
					}
					
					// Clearing the drawable stops a recycled tile from keeping the previous item's
					// image when this item has no image URL.
					if (TextUtils.isEmpty(feature.getImage())) {
						holder.image.setImageDrawable(null);
					} else {
						holder.image.setImageUrl(feature.getImage(), _imageLoader);
					}
				} else {
					// Without images the tile's label shows the name.
					holder.gridText.setText(feature.getName());
				}
			}
			
			return view;			
		}
	}

	/**
	 * Holds a tile's caption text, its in-tile label and its network image. The styling from the
	 * container's settings is applied once when a tile view is first inflated.
	 */
	static class GridHolder {
		TextView text;
		TextView gridText;
		NetworkImageView image;
		
		/**
		 * Reuses the holder stored in the view tag, so the styling in the constructor runs once
		 * per inflated tile.
		 */
		public static GridHolder get(View view, ButtonContainer feature, int imageHeight) {
			if (view.getTag() instanceof GridHolder) {
				return (GridHolder) view.getTag();
			} else {
				return new GridHolder(view, feature, imageHeight);
			}
		}
		
		private GridHolder(View view, ButtonContainer feature, int imageHeight) {
			inject(this, view);

			FeatureColors colors = feature.getColors();
			ButtonContainer.TileViewSettings settings = feature.getTileViewSettings();
			
			final int foregroundColor = colors.getForeground();
			
			gridText.setTextColor(foregroundColor);

			// The image must sit in a RelativeLayout, or this cast fails.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
			params.height = imageHeight;
			
			Log.d("ButtonContainer", "Grid holder set height = " + imageHeight);
			
			if (settings.hasImage) {
				if (settings.hasText) {
					// Only override the font color if we're showing the item text 
					text.setTextColor(foregroundColor);

					// Left keeps the layout's default gravity; CENTER centers horizontally, and
					// any other position aligns to the end. Text is always centered vertically.
					if (settings.textPosition != ButtonContainer.Position.LEFT) {
						text.setGravity(Gravity.CENTER_VERTICAL | (settings.textPosition == ButtonContainer.Position.CENTER ?
								Gravity.CENTER_HORIZONTAL : Gravity.END));
					}

				} else {
					text.setVisibility(View.GONE);
					gridText.setGravity(Gravity.CENTER);
					// With no caption, the image margins are cleared so the image fills the tile.
					params.setMargins(0, 0, 0, 0);
 				}
				
				// Fill crops the image to cover the tile; otherwise the whole image fits inside
				// it.
				image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			} else {
				// Without item images, the tile shows a square tinted with the foreground color,
				// with the bottom margin matching the top margin.
				image.setDefaultImageResId(R.drawable.square);
				image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
				params.bottomMargin = params.topMargin;
				text.setVisibility(View.GONE);
				if (settings.textPosition != ButtonContainer.Position.LEFT) {
					gridText.setGravity(Gravity.CENTER_VERTICAL | (settings.textPosition == ButtonContainer.Position.CENTER ?
							Gravity.CENTER_HORIZONTAL : Gravity.END));
				}
			}
			// Applies the height and margin changes made above, since they were made on the params
			// object after it was read.
			image.setLayoutParams(params);
		
			view.setTag(this);
		}

		public static void inject(GridHolder target, Object source) {
			ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
			target.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
			target.gridText = (TextView) finder.findRequiredView(source, R.id.buttonGridItemText, "field 'gridText'");
			target.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
		}
	}
	
	/**
	 * Binds features to list rows. The row layout is chosen once from the list settings: rows
	 * without images and rows with the image on the left use the left layout, while CENTER and
	 * RIGHT have their own layouts.
	 */
	private class FeatureListAdapter extends ArrayAdapter<Feature> {
		private final LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final boolean _loadImages;
		private final int _layoutResourceId;
		
		FeatureListAdapter() {
			super(getActivity(), 0);
			
			ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
			
			if (!settings.hasImage) {
				_loadImages = false;
				_layoutResourceId = R.layout.button_left_list_item;
			} else  {
				_loadImages = true;
				
				if (settings.imagePosition == ButtonContainer.Position.CENTER) {
					_layoutResourceId = R.layout.button_center_list_item;
				} else {
					_layoutResourceId = settings.imagePosition == ButtonContainer.Position.RIGHT ?
							R.layout.button_right_list_item : R.layout.button_left_list_item;
				}
			}
		}
		
		public void setData(List<Feature> data) {
			clear();
			
			if (data != null) {
				addAll(data);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			if (convertView != null) {
				view = convertView;
			} else {
				view = _inflater.inflate(_layoutResourceId, parent, false);
			}
			
			// The margin, row height and gradient padding are only used when a row's holder is
			// first built.
			final ListHolder holder = ListHolder.get(view, _feature, _loadImages, _textMargin, _rowHeight, _gradientPadding);
			
			Feature feature = getItem(position);
			if (feature != null) {
				if (_loadImages) {
					// With images disabled the drawable is cleared on every bind, although the
					// image view is already hidden by the holder.
					holder.image.setImageUrl(feature.getImage(), _imageLoader);
				} else {
					holder.image.setImageDrawable(null);
				}
				holder.text.setText(feature.getName());
			}
			
			return view;
		}
	}

	/**
	 * Holds a list row's image and text views and styles them once from the container's list
	 * settings when the row is first inflated.
	 */
	static class ListHolder {
		NetworkImageView image;
		TextView text;
		
		public static ListHolder get(View view, ButtonContainer feature, boolean hasImage, int notImageMargin, int rowHeight, int gradientPadding) {
			if (view.getTag() instanceof ListHolder) {
				return (ListHolder) view.getTag();
			} else {
				return new ListHolder(view, feature, hasImage, notImageMargin, rowHeight, gradientPadding);
			}
		}
		
		private ListHolder(View view, ButtonContainer feature, boolean hasImage, int notImageMargin, int rowHeight, int gradientPadding) {
			inject(this, view);

			FeatureColors colors = feature.getColors();
			ButtonContainer.ListViewSettings settings = feature.getListViewSettings();
			
			if (settings.hasText) {
				int normal = colors.getButtonNormal();
				// The text color changes with the pressed and selected states, built from the
				// normal button color, passed twice, plus the pressed and selected colors.
				text.setTextColor(FeatureColors.createColorStateList(normal, normal, colors.getButtonPressed(), colors.getButtonSelected()));

				// Align the text unless it is left-aligned
				if (settings.textPosition != ButtonContainer.Position.LEFT) {
					text.setGravity(Gravity.CENTER_VERTICAL | (settings.textPosition == ButtonContainer.Position.CENTER ?
							Gravity.CENTER_HORIZONTAL : Gravity.END));
				}

				// A row height of 0 leaves the text's minimum height to the layout.
				if (rowHeight != 0) {
					text.setMinimumHeight(rowHeight);
				}
			} else {
				text.setVisibility(View.GONE);
			}
			
			if (hasImage) {
				image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
				
				// Tinting and the gradient only apply when the layout gives the text a background;
				// a row whose text has no background is left untinted.
				final Drawable background = text.getBackground();

				if (background != null){
		            // The gradient drawable replaces the layout background and needs a larger top
		            // padding; the gradient, not the old background, is then tinted with the
		            // container's background color.
		            if (feature.isOverlayGradient()) {
		            	text.setBackgroundResource(R.drawable.background_overlay_gradient);
		            	final Drawable gradientBackground = text.getBackground();

						// Add padding to the top to accommodate the larger background
		            	text.setPadding(text.getPaddingLeft(), gradientPadding, text.getPaddingRight(), text.getPaddingBottom());

						gradientBackground.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
 		            } else {
						background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
		            }
				}
				
				// The image takes the row height, and in a LinearLayout also the same width, so a
				// 68 px row gets a 68 x 68 image.
				if (rowHeight != 0) {
					ViewGroup.LayoutParams params = image.getLayoutParams();
					params.height = rowHeight;
					if (params instanceof LinearLayout.LayoutParams) {
						params.width = rowHeight;
					}
					
					image.setLayoutParams(params);
				}
			} else {
				image.setVisibility(View.GONE);

				// If there's no image for this list, then the text should instead be formatted
				// to have a margin for the rest of the items, so that they'll line up. If there
				// are images for the items in the list, then the margin was already set in the layout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)text.getLayoutParams();
				params.leftMargin = notImageMargin;
				text.setLayoutParams(params);
			}

			if (rowHeight != 0) {
				// The row's minimum height is set whether or not it has an image, so rows without
				// images match rows with them.
				view.setMinimumHeight(rowHeight);
			}
			
			// Storing the holder in the tag lets get reuse it when the row is recycled.
			view.setTag(this);
		}

		/**
		 * Both views are required in every list row layout, even when settings hide one of them.
		 */
		public static void inject(ListHolder target, Object source) {
			ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
			target.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
			target.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
		}
	}

}
