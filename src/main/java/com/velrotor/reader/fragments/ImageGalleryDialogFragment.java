/*
 * Shows a gallery of image containers, taken either from a Provisional's front pages or from an
 * Article's images, as a dialog or as an embedded fragment. The static factories pack every
 * setting into the argument bundle, and the lifecycle methods read it back. onCreate applies the
 * style and theme and restores the selected position. onCreateView measures the display, builds an
 * ImageContainerAdapter over the gallery and wires an optional page-control view. The fragment
 * also serves the adapter as its ImageContainerParent, turning downloaded bitmaps into drawables
 * and leaving layout params alone. As the gallery's PostUpdater, it reloads visible items whose
 * image has not loaded yet.
 */
package com.velrotor.reader.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.PageControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageGalleryDialogFragment extends DialogFragment implements ImageContainerParent, PostUpdater {
	// Name of ImageGalleryDialogFragment
	private static final String TAG = ImageGalleryDialogFragment.class.toString();
	
	// Variables 
	private ImageContainerGallery gallery;
	/**
	 * Filled in onCreateView; it supplies the minimum height and the adapter's fallback image size
	 * when width or height is not positive.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private ImageContainerAdapter adapter;
	/**
	 * Read from the arguments; it controls whether the header text is shown and whether an item
	 * click dismisses the fragment.
	 */
	private boolean isDialog = false;
	/**
	 * Defaults to 0 and is replaced by the saved value in onCreate, then applied by setupGallery.
	 */
	private int selectedItemPosition = 0;
	
	// ********************************
	// * IMPLEMENTED METHODS
	// ********************************
	// 
	// 	- onCreate(Bundle savedInstanceState)
	//  - onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	//	- onSaveInstanceState(Bundle outState)
	//
	//  - postUpdate()
	//
	//  - createDrawable(Bitmap bitmap)
	//	- setLayoutParams(View view)
	//	- setLayoutParams(View view, ImageContainer imageContainer)
	//	- reached(End reachedListener, ImageContainer imageContainer)
	//	- onItemClick(ImageContainer imageContainer)
	//	- onItemLongClick(ImageContainer imageContainer)
	//
	// ********************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		
		// Calculate the style, if no style has been given we assume that the no_title dialog should be used
		int theme = ActivityUtility.get(null, bundle, "com.velrotor.reader.theme", 0);
		// With no style argument the dialog has no title. A theme of 0 lets DialogFragment pick
		// its default theme for that style.
		int style = ActivityUtility.get(null, bundle, "com.velrotor.reader.style", STYLE_NO_TITLE);
		setStyle(style, theme);
		
		// Restore the selected position of the gallery
		selectedItemPosition = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.selected_position", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Missing keys give false and the default layout. Every factory sets the arguments, so
		// getArguments is expected to be non-null here.
		isDialog = bundle.getBoolean("com.velrotor.reader.is_dialog");
		int layout = bundle.getInt("com.velrotor.reader.layout_value", R.layout.section_dialog_fragment);
		
		View view = inflater.inflate(layout, parent, false);
		
		// The header text and separator are only shown in the default layout and only in dialog
		// mode.
		if (isDialog && layout == R.layout.section_dialog_fragment) {
			view.findViewById(R.id.section_fragment_text).setVisibility(View.VISIBLE);
			view.findViewById(R.id.section_fragment_seperator).setVisibility(View.VISIBLE);
		}
		
		// Must run before setupGallery, because the adapter constructor takes displayMetrics as
		// its fallback size.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// For example, a 1280-pixel-tall display gives a minimum height of 640.
		view.setMinimumHeight(displayMetrics.heightPixels / 2);
		
		setupGallery(view);
		// Runs after setupGallery because it reads adapter.getCount() and the gallery's selection.
		setupPageControl(view);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads back.
		outState.putInt("com.velrotor.reader.selected_position", gallery.getSelectedItemPosition());
	}
	
	@Override
	public Drawable createDrawable(Bitmap bitmap) {
		// Called by the adapter when a download finishes; the adapter caches the result under a
		// soft reference.
		return new BitmapDrawable(gallery.getContext().getResources(), bitmap);
	}
	
	@Override
	public void setLayoutParams(View view) {
		// Don't change any layout params here
	}

	@Override
	public void setLayoutParams(View view, ImageContainer imageContainer) {
		// Don't change any layout params here
	}
	
	@Override
	public void reached(ImageContainerParent.End reachedListener, ImageContainer imageContainer) {}
	
	@Override
	public void onItemClick(ImageContainer imageContainer) {
		// In embedded mode an item click is ignored here.
		if (isDialog) {
			dismiss();
		}
	}
	
	@Override
	public boolean onItemLongClick(ImageContainer imageContainer) {
		// Returning false leaves the long click unconsumed.
		return false;
	}
	
	/**
	 * Called when the view needs to run the PostUpdate call
	 */
	@Override
	public void postUpdate() {
		// getChildAt uses indices counted from the first visible position. For example, first 3
		// and last 5 give a difference of 2, so the loop visits children 0, 1 and 2.
		int firstVisibleView = gallery.getFirstVisiblePosition();
		int lastVisibleView = gallery.getLastVisiblePosition();
		int numberOfVisibleView = lastVisibleView - firstVisibleView;
		
		// Now loop through the views and update if the image has not been loaded
		for (int i = 0; i <= numberOfVisibleView && gallery.canUpdateUI(); i++) {
			// The loop also stops early as soon as gallery.canUpdateUI() returns false.
			View view = gallery.getChildAt(i);
			ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view.getTag();
			// Only holders still marked as not loaded are retried; loadImage itself skips starting
			// a second download for a key already in progress.
			if (holder != null && !holder.imageLoaded) {
				adapter.loadImage(holder);
			}
		}
	}
	
	/**
	 * Setups and connects the gallery to the adapter.
	 * 
	 * Also it instantiates the adapter and restores the selected position.
	 */
	private void setupGallery(View view) {
		// The layout must contain this gallery id; both the default layout and any custom layout
		// are looked up with it.
		gallery = (ImageContainerGallery) view.findViewById(R.id.section_dialog_gallery);
		Bundle bundle = getArguments();
		
		// Throws IllegalArgumentException when the arguments hold neither a Provisional nor an
		// Article.
		List<ImageContainer> imageContainers = handleIntent(bundle);
		
		Resources resources = view.getContext().getResources();
		// Sizes the gallery before the adapter is attached.
		changeSizeOfGallery(bundle, resources);
		setGalleryText(view, bundle);
		
		// A width or height of 0 makes the adapter fall back to the display size measured in
		// onCreateView.
		adapter = new ImageContainerAdapter(gallery, this, imageContainers, displayMetrics, bundle.getInt("com.velrotor.reader.width", 0), bundle.getInt("com.velrotor.reader.height", 0));
		gallery.setAdapter(adapter);
		gallery.setAnimationDuration(resources.getInteger(R.integer.article_gallery_animation_duration));
		gallery.setSpacing(resources.getInteger(R.integer.image_gallery_fragment_spacing));
		gallery.setOnItemClickListener(new ImageContainerOnItemClickListener(this, adapter));
		gallery.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(this, adapter));
		// Applied after setAdapter so that the restored position refers to the adapter's items.
		gallery.setSelection(selectedItemPosition);
		// Registers this fragment so the gallery can call postUpdate.
		gallery.setPostUpdater(this);
	}
	
	private void setupPageControl(View view) {
		final PageControlView pageControlView = (PageControlView) view.findViewById(R.id.page_control_view);
		// The page control is optional; layouts without it simply get no indicator.
		if (pageControlView != null) {
			pageControlView.setNumberOfItems(adapter.getCount());
			pageControlView.setSelectedItem(gallery.getSelectedItemPosition());
			// Keeps the page indicator on the same item as the gallery's selection.
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					pageControlView.setSelectedItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
	
	/**
	 * Will add the text field to the gallery, which will make sure that description
	 * can be attactched when a image has been selected.
	 */
	private void setGalleryText(View view, Bundle bundle) {
		// -1 means no title view was given, so the gallery keeps no title view.
		int titleViewID = bundle.getInt("com.velrotor.reader.title_view_id", -1);
		if (titleViewID != -1) {
			gallery.setTitleView((TextView) view.findViewById(titleViewID));
		}
	}
	
	/**
	 * Applies the width of the view or the height of the view
	 */
	private void changeSizeOfGallery(Bundle bundle, Resources resources) {
		int width = bundle.getInt("com.velrotor.reader.width");
		if (width > 0) {
			// Only the width is scaled by the fraction resource. For example, a factor of 0.8 and
			// width 1000 give 800, while the height below is applied unscaled.
			gallery.getLayoutParams().width = (int) (resources.getFraction(R.dimen.image_gallery_fragment_width_factor, 1, 1) * width);
		}
		
		int height = bundle.getInt("com.velrotor.reader.height");
		if (height > 0) {
			gallery.getLayoutParams().height = height;
		}
	}
	
	/**
	 * Handles the arguments that this fragment was started with.
	 * 
	 * This will return a list of ImageContainers.
	 */
	private List<ImageContainer> handleIntent(Bundle bundle) {
		// Fetch the incoming needs
		Provisional provisional = (Provisional) bundle.getSerializable("com.velrotor.reader.provisional");
		// When both a Provisional and an Article are present, the Provisional branch wins.
		Article article = (Article) bundle.getSerializable("com.velrotor.reader.article");
		
		// Handle the incoming arguments
		List<ImageContainer> imageContainers = null;
		if (provisional == null && article == null) {
			throw new IllegalArgumentException("No list of image containers given");
		} else if (provisional != null) {
			Provisional.FrontPage[] frontPages = provisional.getFrontPages();
			for (Provisional.FrontPage frontPage : frontPages) {
				// Each front page gets its Provisional before it reaches the adapter.
				frontPage.setProvisional(provisional);
			}
			
			// The front pages are copied into an ArrayList because the adapter's
			// updateImageContainers calls clear() and addAll() on this list. The fixed-size
			// Arrays.asList list would reject those calls.
			imageContainers = new ArrayList<ImageContainer>(Arrays.asList(frontPages));
		} else {
			List<Image> images = article.getImages(getActivity().getApplicationContext());
			// The images are copied for the same reason: the adapter changes this list in place.
			imageContainers = new ArrayList<ImageContainer>(images);
		}
		
		return imageContainers;
	}
	
	// *************************************
	// * PUBLIC HELPER CONSTRUCTOR METHODS
	// *************************************
	//
	//	- newInstance(Provisional provisional, int width, int height)
	//	- newInstance(Article article, int layout, int textViewId, int width, int height, int style, int theme, boolean isDialog)
	//
	//  - showDialog(FragmentActivity activity, Provisional provisional, int width, int height)
	//	- showDialog(FragmentActivity activity, Article article, int layout, int textViewId, int width, int height)
	//
	// *************************************
	
	public static ImageGalleryDialogFragment newInstance(Provisional provisional, int width, int height) {
		// Defaults to embedded mode.
		return newInstance(provisional, width, height, false);
	}
	
	public static ImageGalleryDialogFragment newInstance(Provisional provisional, int width, int height, boolean isDialog) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.velrotor.reader.provisional", provisional);
		// The Provisional variant always uses a title-less style and theme 0. It sets no layout or
		// title-view id, so onCreateView uses the default layout and no title view.
		return addArgsToFragment(width, height, STYLE_NO_TITLE, 0, isDialog, bundle);
	}
	
	public static ImageGalleryDialogFragment newInstance(Article article, int layout, int textViewId, int width, int height, int style, int theme, boolean isDialog) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.velrotor.reader.article", article);
		bundle.putInt("com.velrotor.reader.layout_value", layout);
		bundle.putInt("com.velrotor.reader.title_view_id", textViewId);
		return addArgsToFragment(width, height, style, theme, isDialog, bundle);
	}
	
	private static ImageGalleryDialogFragment addArgsToFragment(int width, int height, int style, int theme, boolean isDialog, Bundle bundle) {
		ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
		// These keys are read back by onCreate, onCreateView and changeSizeOfGallery.
		bundle.putInt("com.velrotor.reader.width", width);
		bundle.putInt("com.velrotor.reader.height", height);
		bundle.putBoolean("com.velrotor.reader.is_dialog", isDialog);
		bundle.putInt("com.velrotor.reader.style", style);
		bundle.putInt("com.velrotor.reader.theme", theme);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height) {
		FragmentTransaction ft = prepareFragmentTransaction(activity);
		// The "dialog" tag matches the lookup in prepareFragmentTransaction, so an earlier
		// provisional dialog is removed first.
		ImageGalleryDialogFragment.newInstance(provisional, width, height, true).show(ft, "dialog");
	}
	
	public static void showDialog(FragmentActivity activity, Article article, int layout, int titleViewId, int width, int height) {
		FragmentTransaction ft = prepareFragmentTransaction(activity);
		int theme = 0;
		// Below Honeycomb the theme stays 0, so the default dialog theme is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = android.R.style.Theme_Black_NoTitleBar;
		}
		// This tag differs from "dialog", so prepareFragmentTransaction does not remove an earlier
		// article dialog.
		ImageGalleryDialogFragment.newInstance(article, layout, titleViewId, width, height, STYLE_NO_TITLE, theme, true).show(ft, "ARTICLE_GALLERY_DIALOG_FRAGMENT");
	}
	
	private static FragmentTransaction prepareFragmentTransaction(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only a fragment tagged "dialog" is looked up and removed.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets the back key undo showing the dialog.
        ft.addToBackStack(null);
        return ft;
	}
}
