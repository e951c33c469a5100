/*
 * Shows a dialog of region buttons built from a list that is loaded on a background thread. The
 * list comes from a parsed structure edition or from region items, chosen by a boolean resource.
 * When loading ends, a runnable posted to the handler marks it done and adds the buttons if the
 * view exists; otherwise onCreateView adds them. Tapping a button saves the region's prefix and
 * folder, passes them to the KioskActivity, starts the provisional download and removes the
 * dialog.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.RegionItem;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.utilities.Compatibility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RegionSelectorFragment extends DialogFragment {

	private static final String TAG = RegionSelectorFragment.class.toString();

	/**
	 * Entries shown as buttons: the name is the label, the prefix becomes the customer prefix, and
	 * a non-empty folder id becomes the customer folder.
	 */
	public interface KioskSelectable extends Comparable {

		public abstract String getFolderId();

		public String getPrefix();
		
		public abstract String getName();
		
	}

	/**
	 * Written into the saved instance state bundle under a fixed key.
	 */
	protected int mLayoutID;

	private Context context;

	private List<KioskSelectable> list;
	
	/**
	 * Set only inside the runnable posted to the handler, and read by onCreateView to decide
	 * whether the buttons can be added at once.
	 */
	private volatile boolean regionsLoaded;

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment; posted runnables run there.
	 */
	private final Handler handler = new Handler();
	
	public RegionSelectorFragment() {
		list = new ArrayList<KioskSelectable>();
		regionsLoaded = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A theme of 0 lets DialogFragment pick its default, and the Holo dialog theme replaces it
		// from Honeycomb on.
		int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = android.R.style.Theme_Holo_Dialog;
		}
		setStyle(style, theme);
	
		final Activity activity = getActivity();
		// The application context is used by the worker thread and by the later callbacks for
		// resources, toasts and saved preferences.
		context = activity.getApplicationContext();
		
		Thread loadRegionsThread = new Thread(new Runnable() {
					
			@Override
			public void run() {
				
				try {
					// Clearing first means the list holds only the result of this load.
					list.clear();
					if (context.getResources().getBoolean(R.bool.use_structure_slider)) {
						Edition edition = StructureParser.getStructure(activity);
						list.addAll(edition.getEditions());
					} else {
						list.addAll(RegionItem.getRegionItems(activity));
					}
					setRegionsLoaded(true);
				} catch (IOException e) {
					String url = context.getString(R.string.url_structure_source, context.getString(R.string.main_prefix));
					Log.d(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data, url), e);
					// A failed load still counts as finished, so showRegions runs and shows the
					// network error toast when nothing was added.
					setRegionsLoaded(true);
				}
			}
		});
		loadRegionsThread.start();

	}

	private boolean isRegionsLoaded() {
		return regionsLoaded;
	}
	
	private void setRegionsLoaded(final boolean regionsLoaded) {
		// Set on the UI thread, which shows the regions in the view made already, or in onCreateView.
		handler.post(new Runnable() {

			@Override
			public void run() {
				RegionSelectorFragment.this.regionsLoaded = regionsLoaded;
				if (regionsLoaded && getView() != null) {
					showRegions(getView());
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.vertical_region_slider, container, false);
		
		/* The regions are shown once parsed: here, or by setRegionsLoaded. */
		if (isRegionsLoaded())
			showRegions(view);
		
		return view;
	}

	/**
	 * An empty list gives only a toast and no buttons, while the region group keeps its layout
	 * visibility.
	 */
	private void showRegions(View view) {
		if (list.isEmpty()) 
			Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
		else
			loadImages(view, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.velrotor.reader.layout_value", mLayoutID);
	}

	/**
	 * Adds one button per entry, in list order, to region_group, then makes the group visible.
	 */
	private void loadImages(View v, ViewGroup container) {
		final float textSize = context.getResources().getDimension(R.dimen.text_size_medium);

		ViewGroup box = (ViewGroup) v.findViewById(R.id.region_group);
		for (Object r : list) {
			final KioskSelectable region = (KioskSelectable) r;
			Button button = new Button(context);
			Drawable drawable = getResources().getDrawable(R.drawable.white_border_button);
			Compatibility.get().setViewBackgroundDrawable(button, drawable);
			button.setTextSize(textSize);
			button.setTextColor(context.getResources().getColor(R.color.white));
			button.setText(region.getName());
			box.addView(button);
			final String prefix = region.getPrefix();
			final String regionFolderId = region.getFolderId();
			final RegionSelectorFragment fragment = this;
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Provisional.saveCustomerPrefix(context, prefix);
					KioskActivity activity = (KioskActivity) getActivity();
					// With an empty folder id, the activity's folder and the saved folder stay as
					// they were; the prefix is saved either way.
					if (regionFolderId.length() > 0) {
						activity.setFolderId(regionFolderId);
						Provisional.saveCustomerFolder(context, regionFolderId);
					}
					
					if (activity != null) {
						activity.setCustomer(prefix);
						activity.triggerProvisionalDownload();
						
						// Removing the fragment in a transaction closes the dialog once the choice
						// has been handed to the activity.
						FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						transaction.remove(fragment);
						transaction.commit();
					}
				}
			});
		}
		box.setVisibility(View.VISIBLE);
	}

}
