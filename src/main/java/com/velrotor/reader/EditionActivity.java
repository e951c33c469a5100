/*
 * Shows a grid of editions for the user to pick from. Provisionals come from the saved bundle,
 * then from intent extras, and if both are empty they are fetched on a background thread. weedOut
 * turns them into the adapter's list, where each edition name appears once as an EditionView, in
 * the order set by a resource array. Clicking an EditionView opens the kiosk for that
 * provisional's customer and folder, optionally after a dialog that can save the folder ID as the
 * default; clicking a plain Provisional starts a download thread. Background work runs through
 * Load, which calls public methods by name via reflection, and its results reach the UI only
 * through posts to the handler.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.utilities.BillingSupportedCallback;
import com.velrotor.reader.billing.utilities.CheckBillingSupported;
import com.velrotor.reader.fragments.ImageContainerAdapter;
import com.velrotor.reader.fragments.dialogs.SaveFolderIDDialogFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.ImageContainerGridView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the UI for the Edition
 */
public class EditionActivity extends AbstractServerActivity implements HandleDialogInteractions, BillingSupportedCallback, ImageContainerParent, PostUpdater {
	private static final String TAG = EditionActivity.class.toString();
	private ImageContainerAdapter adapter;
	private ImageContainerGridView editionSelectorView;
    /**
     * Raw provisionals from the bundle, the intent or the loader. It is synchronized on itself
     * where a load result is written into it and where it is written to the bundle.
     */
    private final List<ImageContainer> provisionals = new ArrayList<>();
	/**
	 * The list handed to the adapter. weedOut replaces its contents in place, so the adapter keeps
	 * the same list instance.
	 */
	private final List<ImageContainer> imageContainers = new ArrayList<>();
	/**
	 * False until the CheckBillingSupported callback started in onResume sets it. It is passed to
	 * the download thread when a Provisional is clicked.
	 */
	private boolean billingSupported = false;
	/**
	 * The last updatePages thread, kept so postUpdate can see whether one is still running.
	 */
	private Thread postUpdateThread = null;
	/**
	 * The provisional from the last click. It is saved in the bundle so the dialog button
	 * callbacks still have it after the activity is recreated.
	 */
	private Provisional clickedProvisional = null;

	/**
	 * Called when the activity is starting
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.edition_layout);
		// The action bar is set up only when the layout contains the compat action bar view;
		// otherwise it is removed.
		if(findViewById(R.id.actionbar_compat)!=null) {
			Compatibility.get().setupActionBar(this, getString(R.string.edition));
		} else {
			Compatibility.get().removeActionBar(this);
		}

		ActivityUtility.addIndeterminateProgress(this);

		// handleIntent fills provisionals and imageContainers before setupEditionView builds the
		// adapter over imageContainers.
		int selection = handleIntent(savedInstanceState);

		// Jumps straight to the kiosk only on a fresh start that is flagged as starting and when a
		// default folder ID has been saved. Setup below still runs.
		if (ReaderPreferenceUtilities.getPreferencesString(getApplicationContext(), "com.velrotor.reader.default_folder_id") != null
				&& getIntent().getBooleanExtra("com.velrotor.reader.starting", false)
				&& savedInstanceState == null) {
			KioskActivity.startKioskActivity(this, null, true);
		}
		setupEditionView();
		// The position comes from the bundle, or 0 on a fresh start, and is applied only when the
		// adapter has items.
		if (adapter.getCount()>0) {
			editionSelectorView.setSelection(selection);
		}

		// Neither the bundle nor the intent supplied anything, so a background load starts with
		// the spinner on; loadProvisionals turns it off in both its success and failure paths.
		if (provisionals.isEmpty()) {
            setSpinnerState(true);
            new Thread(new Load(this, "loadProvisionals")).start();
		}
	}

    // ----------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Billing support is checked again on every resume on its own thread, and the result
		// arrives through setBillingSupported.
		new Thread(new CheckBillingSupported(this, this)).start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    // ----------------------------------------------------------------------------------------

	/**
	 * Saves the different provisionals and the selected position
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (provisionals) {
			// Keys are numbered from 0 with no gaps, because handleIntent stops reading at the
			// first missing index. For example, three entries are stored under provisional0 to
			// provisional2, and reading stops at provisional3. Each entry is cast to Provisional,
			// so the list may hold only Provisionals.
			for (int i = 0; i < provisionals.size(); i++) {
				outState.putSerializable("com.velrotor.reader.provisional"+i, (Provisional) provisionals.get(i));
			}
		}
		outState.putInt("com.velrotor.reader.selected_position", editionSelectorView.getSelectedItemPosition());
		outState.putSerializable("com.velrotor.reader.clicked_provisional", clickedProvisional);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Greys out the edition entry while this activity is shown.
		MenuItem editionItem = menu.findItem(R.id.menu_edition);
		if (editionItem != null) {
			editionItem.setEnabled(false);
		}
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		boolean handled = true;
		// Handles only items the superclass did not handle. Any id other than home or kiosk is
		// passed to onContextItemSelected, whose result is returned.
		if (!super.onMenuItemSelected(featureID, item)) {
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				ActivityUtility.startMainActivity(this, null);
			} else if (itemId == R.id.menu_kiosk) {
				KioskActivity.startKioskActivity(this, null, false);
			} else
				handled = this.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void setSpinnerState(boolean enabled) {
		ActivityUtility.setProgressBarVisibility(this, enabled);
	}

    @Override
    public void reached(End end, ImageContainer imageContainer) {
        // not used
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        // Using the activity's resources lets the drawable take its density from the display.
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void setLayoutParams(View view) {
        // not used
    }

    @Override
    public void setLayoutParams(View view, ImageContainer imageContainer) {
        // not used
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
		// For an EditionView, the dialog's buttons later carry on with clickedProvisional; without
		// the dialog flag, the kiosk opens at once. For a Provisional, the spinner is turned on
		// and the download runs off the UI thread with the current billing flag. Any other kind is
		// only logged.
		if (imageContainer instanceof EditionView) {
			clickedProvisional = ((EditionView) imageContainer).provisional;
			if (getResources().getBoolean(R.bool.edition_enable_selection_save)) {
				DialogFragment fragment = SaveFolderIDDialogFragment.newInstance();
				fragment.show(getSupportFragmentManager(), "SAVE_FOLDER_ID_DIALOG");
			} else {
				startKioskActivity(clickedProvisional);
			}
			return;
		}

		if (imageContainer instanceof Provisional) {
			clickedProvisional = (Provisional) imageContainer;
			setSpinnerState(true);
			new Thread(new DownloaderService.StartDownloadService(this, clickedProvisional, billingSupported)).start();
			return;
		}

		Log.e(TAG, getString(R.string.log_error_clicked_view_unrecognized, imageContainer));
	}

	@Override
	public boolean onItemLongClick(ImageContainer imageContainer) {
		return false;// We grab this event here, and do nothing
	}

	@Override
	public void postUpdate() {
		// Only one update thread runs at a time
		if (postUpdateThread==null || (postUpdateThread!=null && !postUpdateThread.isAlive())) {
			postUpdateThread = new Thread(new Load(this, "updatePages"));
			postUpdateThread.start();
		}
	}

    @Override
	public boolean positiveButtonClick(String tag) {
		// Saves the folder, opens the kiosk (which finishes this activity), then dismisses the
		// dialog under the same tag that onItemClick used.
		saveFolderIDAsDefault(clickedProvisional.getFolderId());
		startKioskActivity(clickedProvisional);
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
		dialog.dismiss();
		return false;
	}

	@Override
	public boolean negativeButtonClick(String tag) {
		// Same as the positive path, except the folder ID is not saved as the default.
		startKioskActivity(clickedProvisional);
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
		dialog.dismiss();
		return true;
	}

	@Override
	public void setBillingSupported(boolean billingSupported) {
		this.billingSupported = billingSupported;
	}

	/**
	 * This method is called via reflection from a private inner class without
	 * SyntheticAccess Should not be used from outside
	 */
    public void updatePages() {
		for (int i=0; i<editionSelectorView.getCount() && editionSelectorView.canUpdateUI(); i++) {
			View view = editionSelectorView.getChildAt(i);
			ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view.getTag();
			if (!holder.imageLoaded) {
				adapter.loadImage(holder);
			}
		}
	}

	/**
	 * This method is called via reflection from a private inner class without
	 * SyntheticAccess Should not be used from outside
	 */
    public void loadProvisionals() {
		try {
            final List<Provisional> tmpList = Provisional.getProvisionals(getApplicationContext());

			getHandler().post(new Runnable() {
				@Override
				public void run() {
					synchronized (provisionals) {
						provisionals.clear();
						provisionals.addAll(new ArrayList<>(tmpList));
					}
					weedOut();
					adapter.notifyDataSetChanged();
					setSpinnerState(false);
				}
			});
		} catch (IOException e) {
			String kioskSource = StringHelper.getKioskSourceLog(getApplicationContext());
			Log.w(TAG, getString(R.string.log_error_opening_url, kioskSource), e);
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					LibraryActivity.startLibraryActivity(EditionActivity.this, true, Intent.FLAG_ACTIVITY_CLEAR_TOP);
					setSpinnerState(false);
					finish();
				}
			});
		}
	}

	/**
	 * Runs a public no-argument method of EditionActivity by name on the thread that runs it. The
	 * activity is held through a SoftReference, so if it has been cleared the run does nothing.
	 * Every failure is logged and swallowed, and exceptions thrown inside the called method show
	 * up only as an InvocationTargetException log entry.
	 */
	private static class Load implements Runnable {
		private final SoftReference<EditionActivity> editionActivitySoftReference;
		private final String methodName;

		public Load(EditionActivity activity, String methodName) {
			editionActivitySoftReference = new SoftReference<>(activity);
			this.methodName = methodName;
		}

		@Override
		public void run() {
			EditionActivity activity = editionActivitySoftReference.get();
			if (activity != null) {
				try {
					// A null parameter array means no arguments. getMethod finds only public
					// methods, which is why updatePages and loadProvisionals are public.
					Method m = EditionActivity.class.getMethod(methodName, (Class[]) null);
					m.invoke(activity);
				} catch (NoSuchMethodException e) {
					Log.e(TAG, activity.getString(R.string.log_warn_no_such_method, EditionActivity.class, methodName));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, activity.getString(R.string.log_debug_illegal_argument_exception, e.getLocalizedMessage()));
				} catch (IllegalAccessException e) {
					Log.e(TAG, activity.getString(R.string.log_debug_illegal_access_exception, e.getLocalizedMessage()));
				} catch (InvocationTargetException e) {
					Log.e(TAG, activity.getString(R.string.log_debug_invocation_target_exception, e.getLocalizedMessage()));
				} catch (Exception e) {
					Log.w(TAG, activity.getString(R.string.log_error_unexpected_exception), e);
				}
			}
		}
	}

	private void setupEditionView() {
		// The height is the configured width times the thumbnail ratio, truncated. For example, a
		// width of 200 and a ratio of 1.33 give a height of 266.
		int pageWidth = getResources().getInteger(R.integer.page_size);
		float ratio = UIHelper.calculateThumbHWRatio(getResources());
		int pageHeight = (int) (ratio * pageWidth);

		editionSelectorView = (ImageContainerGridView) findViewById(R.id.edition_grid);
		adapter = new ImageContainerAdapter(editionSelectorView, this, imageContainers,super.getDisplayMetrics(), pageWidth, pageHeight);
		adapter.setItemLayoutID(R.layout.edition_layout_item);
		adapter.setImageViewResourceID(R.id.edition_view_item_image);
		adapter.setTextTitleViewID(R.id.edition_title_view);
		editionSelectorView.setAdapter(adapter);
		editionSelectorView.setColumnWidth(pageWidth);
		// Grid clicks map the position to an adapter item and reuse the same onItemClick as the
		// ImageContainerParent callback.
		editionSelectorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EditionActivity.this.onItemClick((ImageContainer)adapter.getItem(position));
			}
		});
	}

	private List<Provisional> getFullProvisionalList() {
		List<Provisional> kioskData = new ArrayList<>();
		// Reads numbered extras from index 0 until the first missing one, so it returns an empty
		// list when provisional0 is absent.
		for (int i=0;getIntent().getSerializableExtra("com.velrotor.reader.provisional"+i) != null; i++) {
			kioskData.add((Provisional) getIntent().getSerializableExtra("com.velrotor.reader.provisional" + i));
		}
		return kioskData;
	}

	private void startKioskActivity(Provisional clickedProvisional) {
		// Opens the kiosk single-top with the chosen provisional's customer and folder, then
		// finishes this activity.
		int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
		KioskActivity.startKioskActivity(this, null, true, flags, clickedProvisional.getCustomer(), clickedProvisional.getFolderId());
		finish();
	}

	private void saveFolderIDAsDefault(String clickedFolderID) {
		ReaderPreferenceUtilities.setPreferenceValue(getApplicationContext(), "com.velrotor.reader.default_folder_id", clickedFolderID);
	}

	/**
	 * Removes duplicated editions.
	 */
	public void weedOut() {
		Map<String, EditionView> editions = new HashMap<>();
        // A local list that hides the field; it is built fully before the field is cleared.
        List<ImageContainer> imageContainers = new ArrayList<>();
		for (ImageContainer imageContainer : provisionals) {
            Provisional provisional = (imageContainer instanceof Provisional) ? (Provisional) imageContainer : null;
			if (provisional != null && !"".equals(provisional.getEdition())) {
				if (editions.get(provisional.getEdition()) == null) {
					EditionView edition = new EditionView(provisional);
					editions.put(provisional.getEdition(), edition);
					imageContainers.add(edition);
				}
			} else {
				imageContainers.add(imageContainer);
			}
		}
        sortFromConfig(editions, imageContainers);

        this.imageContainers.clear();
        this.imageContainers.addAll(imageContainers);
	}

    private void sortFromConfig(Map<String, EditionView> editions, List<ImageContainer> imageContainers) {
        String[] editionSorting = getResources().getStringArray(R.array.edition_activity_sorting);

        // Sorting applies only when the array has more than one name. Named editions move to the
        // front in array order, and everything else follows in its previous order. For example,
        // sorting {B, A} turns [A, x, B] into [B, A, x]. Names with no matching edition are
        // skipped.
        if (editionSorting.length > 1) {
            List<ImageContainer> sorted = new ArrayList<>(imageContainers.size());

            for (String edition : editionSorting) {
                EditionView editionView = editions.get(edition);
                if (editionView != null) {
                    sorted.add(editionView);
                    imageContainers.remove(editionView);
                }
            }
            for (ImageContainer remaining : imageContainers) {
                sorted.add(remaining);
            }

            imageContainers.clear();
            imageContainers.addAll(sorted);
        }
    }

	private int handleIntent(Bundle savedInstanceState) {
		// Saved state comes first, and intent extras are used only when the bundle gave no
		// provisionals. weedOut always runs. The result is the saved grid position, or 0 on a
		// fresh start.
		if (savedInstanceState != null) {
			for (int i=0; savedInstanceState.getSerializable("com.velrotor.reader.provisional"+i)!=null; i++) {
				provisionals.add((ImageContainer) savedInstanceState.getSerializable("com.velrotor.reader.provisional"+i));
			}
			clickedProvisional = (Provisional) savedInstanceState.getSerializable("com.velrotor.reader.clicked_provisional");
		}
		if (provisionals.isEmpty())
			provisionals.addAll(getFullProvisionalList());
		weedOut();
		return (savedInstanceState==null) ? 0 : savedInstanceState.getInt("com.velrotor.reader.selected_position", 0);
	}

	public static Intent getEditionActivityIntent(Activity activity, Intent intent, boolean starting) {
		// Reuses and retargets the caller's intent when one is given, so its extras, such as
		// numbered provisionals, come along; otherwise a new intent is created.
		Intent res = intent;
		if (res==null) res = new Intent(activity, EditionActivity.class);
		else res.setClass(activity, EditionActivity.class);
		res.putExtra("com.velrotor.reader.starting", starting);
		return res;
	}

	public static void start(Activity activity, Intent intent, boolean starting) {
	    Intent eiditionActivityIntent = getEditionActivityIntent(activity, intent, starting);
 		// CLEAR_TOP with SINGLE_TOP makes startActivity bring an existing instance back to the top
 		// instead of stacking a new one.
 		eiditionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(eiditionActivityIntent);
	}

	public static void start(Activity activity, Intent intent) {
		// Defaults starting to true, which lets onCreate jump to the kiosk when a default folder
		// ID is saved.
		start(activity, intent, true);
	}

	/**
	 * An ImageContainer for one edition: its images come from the wrapped provisional, and its
	 * title is the edition name. onItemClick reads the wrapped provisional to open the kiosk.
	 */
	private static class EditionView implements ImageContainer{
        private Provisional provisional;

		public EditionView(Provisional provisional) {
            this.provisional = provisional;
		}

		@Override
		public String getOnlineLocation(Context context, Bitmaps bitmap) {
			return provisional.getOnlineLocation(context, bitmap);
		}

		@Override
		public String getLocalLocation(Context context, Bitmaps bitmap) {
			return provisional.getLocalLocation(context, bitmap);
		}

		@Override
		public String getTitle(Context context) {
			return provisional.getEdition();
		}
	}
}
