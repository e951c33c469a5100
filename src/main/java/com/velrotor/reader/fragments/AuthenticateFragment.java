package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.billing.ISubscription;
import com.velrotor.reader.billing.PurchaseFinishedListener;
import com.velrotor.reader.billing.Subscription;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class AuthenticateFragment extends DialogFragment
		implements SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback {

	private static final String TAG = AuthenticateFragment.class.toString();

	private LayoutInflater inflater;
	private final List<View> buttons = new ArrayList<View>();

	private Provisional provisional;
	private String productID;
	private String password;
	private ISubscription subscription;
	private IabHelper helper;
	private Resources resources;
	private boolean billingSupported = false;
	private PurchaseFinishedListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declared in a layout it is embedded, not a dialog (support-v4 r7 does not tell that from the layout).
		setShowsDialog(!isInLayout());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        final AbstractServerActivity activity = (AbstractServerActivity)getActivity();

		final View v = inflater.inflate(R.layout.authenticate_fragment, container, false);

		resources = getResources();

		// We want to set it max the size as the normal images...
		int maxWidth = resources.getInteger(R.integer.pixels_width_for_wide_screen);

		if (activity.getResources().getBoolean(R.bool.authenticate_auto_resize) &&
				activity.getDisplayMetrics().widthPixels > maxWidth) {

			maxWidth = activity.getDisplayMetrics().widthPixels / 2;

			final LinearLayout layout = (LinearLayout)v.findViewById(R.id.auth_container);
			final ViewGroup.LayoutParams params = layout.getLayoutParams();

			// In portrait the width is taken as a fraction of the screen width.
			if (!Screen.isInLandscape(activity.getDisplayMetrics())) {
				float width = getResources().getFraction(R.dimen.width_of_image, 1, 1);

				int theWidth = (int)(activity.getDisplayMetrics().widthPixels * width);

				maxWidth = theWidth;
			}

			params.width = maxWidth;
			layout.setLayoutParams(params);
		}

		final int pixelWidth = maxWidth;

		provisional = (Provisional)ActivityUtility.get(activity.getIntent(), savedInstanceState, "catalog_id_key");

		if (provisional == null) {

			// No provisional was passed in, so download the list and use the first one.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						provisional = Provisional.getProvisionals(activity).get(0);

						setupBuyInformation(activity, v, pixelWidth);

					} catch (IOException e) {

						Log.e(TAG, resources.getString(R.string.log_error_download_provisionals), e);

					} catch (IndexOutOfBoundsException e) {

						Log.e(TAG, resources.getString(R.string.log_error_download_provisionals), e);
					}

				}
			}).start();

		} else {

			setupBuyInformation(activity, v, pixelWidth);
		}

		this.inflater = inflater;

		subscription = new Subscription();
		helper = new IabHelper(activity, getString(R.string.base64_encoded_public_key));

		if (resources.getBoolean(R.bool.debug)) {

			helper.enableDebugLogging(true);
		}

		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, resources.getString(R.string.log_debug_purchase_result, result, result.isSuccess()));

				if (!result.isSuccess()) {

					AlertDialogFragment fragment = AlertDialogFragment.
							newInstance("MARKET_NOT_SUPPORTED_DIALOG",
									R.string.buy_market_not_supported_title,
									R.string.buy_market_not_supported_message,
									false,
									android.R.drawable.stat_sys_warning,
									R.string.ok,
									R.string.buy_learn_more);
					fragment.show(getActivity().getSupportFragmentManager(), "MARKET_NOT_SUPPORTED_DIALOG"); //$NON-NLS-1$

				} else {

					billingSupported = true;
				}
			}
		});

		listener = new PurchaseFinishedListener(
				activity,
				helper,
				productID,
				subscription);

		return v;
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		helper.dispose();

		helper = null;
	}

	@Override
	public void updateEmail(String email) {

		subscription.setEmail(email);
	}

	@Override
	public boolean requestPurchase() {

		boolean purchaseReqested = false;

		if (billingSupported) {
			final String payload = provisional.getPayload();

			helper.launchPurchaseFlow(
					getActivity(),
					productID,
					57, listener,
					payload);

			purchaseReqested = true;
		}

		return purchaseReqested;
	}

	@Override
	public boolean requestPurchase(final int requestCode, final int resultCode, final Intent data) {

		Log.d(TAG, resources.getString(R.string.log_debug_purchase_request, provisional.getPayload()));

		return helper != null && helper.handleActivityResult(requestCode,
				resultCode, data);
	}

	/**
	 * Updates the front page images and buy buttons.
	 *
	 * @param activity The AbstractServerActivity running
	 * @param v The view to put the items in.
	 * @param pixelWidth The width.
	 */
	private void setupBuyInformation(
			final AbstractServerActivity activity,
			final View v,
			final int pixelWidth) {

		activity.getHandler().post(new Runnable() {

			@Override
			public void run() {

				// The screen may be left before the edition arrives
				if (!isAdded()) {
					return;
				}

				final Context context = activity.getApplicationContext();
				final Handler handler = activity.getHandler();
				final DisplayMetrics displayMetrics = activity.getDisplayMetrics();

				final int coverSize = (int)(resources.getDimension(R.dimen.catalog_cover_size) * pixelWidth);

				final Provisional.FrontPage[] frontPages = provisional.getFrontPages();

				final List<Integer> ids = ResourcesUtilities.
						getArrayResourceIDs(context, R.array.authenticate_fragment_sections);

				for (int i = 0; i < ids.size(); i++) {

					final boolean showFrontPage = i < frontPages.length;

					setupFrontPage(
							context,
							handler,
							v,
							ids.get(i),
							i,
							provisional,
							displayMetrics,
							coverSize,
							showFrontPage);
				}

				final TextView textView = (TextView)v.findViewById(R.id.catalog_date);

				if (textView != null) {

					textView.setText(provisional.getTitle(activity.getApplicationContext()));
				}

				setupBuyButtons(
						activity,
						v,
						provisional);
			}
		});
	}

	/**
	 * Sets up the front images for the buy catalogs view.
	 *
	 * @param context The context.
	 * @param handler The handler.
	 * @param v The view holding the image.
	 * @param frontPageId The id of the front page image.
	 * @param position The position to view.
	 * @param provisional The provisional.
	 * @param displayMetrics The display metrics.
	 * @param width The with th eimage sohuld be scled to if missing
	 * @param showFrontPage If the page realy exixts or not.
	 */
	private void setupFrontPage(
			final Context context,
			final Handler handler,
			final View v,
			final int frontPageId,
			final int position,
			final Provisional provisional,
			final DisplayMetrics displayMetrics,
			final int width,
			final boolean showFrontPage) {

		final ImageView imageView = (ImageView)v.findViewById(frontPageId);

		if (imageView != null) {

			if (showFrontPage) {

				new Thread(new LoadCoverImage(
						context,
						handler,
						imageView,
						provisional,
						displayMetrics,
						width,
						position)).start();

			} else {

				imageView.setVisibility(View.GONE);
			}
		}

	}

	private String replaceLanguageAndRegion(final String url) {

		String newURL = null;

		if (url.contains("%lang%") || url.contains("%region%")) {

			final Locale locale = Locale.getDefault();

			newURL = url.replace(
					"%lang%",
					locale.getLanguage().toLowerCase(locale)).replace(
					"%region%",
					locale.getCountry().toLowerCase(locale));
		}

		return newURL;
	}

	/**
	 * Sets up the buy buttons for the buy view. It will first add the buttons
	 * that is part of the provisional and the product from the test.
	 *
	 * @param activity The activity running
	 * @param v The view holding the buttons layout
	 * @param provisional The current provisional
	 */
	private void setupBuyButtons(
			final AbstractServerActivity activity,
			final View v,
			final Provisional provisional) {

		final LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.buy_buttons);

		// Check the resources for additional products

		final String[] productIDsAll = resources.getStringArray(R.array.buy_product_ids_provisional);

		final String[] productNamesAll = resources.
				getStringArray(R.array.buy_products_description_provisional);

		final String[] trackingIds = resources.
				getStringArray(R.array.buy_products_tracking_ids);

		// Now we want to add buttons for the products defined on the server

		final Set<String> productIDs = new TreeSet<String>();

		for (final Iterator<Product> iterator = provisional.getProducts().iterator(); iterator.hasNext();) {

			final Product product = iterator.next();

			String localised;

			if (resources.getBoolean(R.bool.authenticate_item_use_title)) {

				localised = provisional.getTitle(activity.getApplicationContext());

			} else {

				localised = product.getDescription();

			}

			final String name = String.format(
					getString(R.string.product_private_format),
					localised,
					product.getPrice());

			final View button = createBuyButton(
					activity,
					product.getProductId(),
					provisional,
					name,
					null,
					linearLayout,
					null);

			linearLayout.addView(button);

			buttons.add(button);

			productIDs.add(product.getProductId());
		}

		for (int i = 0; i < productIDsAll.length; i++) {

			if (productIDs.contains(productIDsAll[i])) {

				Log.e(TAG, getString(R.string.log_error_product_ids_part_of_available_list, productIDsAll[i]));

			} else {

				final String trackingId = i < trackingIds.length ? trackingIds[i] : null;

				final View button = createBuyButton(
						activity,
						productIDsAll[i],
						provisional,
						productNamesAll[i],
						null,
						linearLayout,
						trackingId);

				linearLayout.addView(button);

				buttons.add(button);
			}
		}

		// Now we want to add buttons (from the resources the product ids are
		// stored in) if it is not part of the provisional list.

		final String[] productIDsPrivate = resources.getStringArray(R.array.buy_product_ids);

		final String[] productNamesPrivate = resources.
				getStringArray(R.array.buy_products_description);

		final TypedArray typedArray = resources.obtainTypedArray(R.array.buy_products_drawables);

		for (int i = 0; i < productIDsPrivate.length; i++) {

			if (productIDs.contains(productIDsPrivate[i])) {

				Log.e(TAG, getString(R.string.log_error_product_ids_part_of_available_list, productIDsPrivate[i]));

			} else {

				final String trackingId = i < trackingIds.length ? trackingIds[i] : null;

				final Drawable drawable = i < typedArray.length() ? typedArray.getDrawable(i) : null;
				final String buttonName = i < productNamesPrivate.length ? productNamesPrivate[i] : "";

				final View button = createBuyButton(
						activity,
						productIDsPrivate[i],
						provisional,
						buttonName,
						drawable,
						linearLayout,
						trackingId);

				linearLayout.addView(button);

				buttons.add(button);
			}
		}

		typedArray.recycle();

		linearLayout.requestLayout();
	}

	/**
	 * Creates a buy button using the parameters as input.
	 *
	 * @param activity The abstract activity.
	 * @param productID Product ID for the button.
	 * @param provisional The provisional
	 * @param name The text to display.
	 * @param drawable The background drawable for the button, may be null.
	 * @param linearLayout The layout to add it to.
	 * @param trackingId The id for tracking the click
	 * @return The button just created and configured.
	 */
	private View createBuyButton(
			final AbstractServerActivity activity,
			final String productID,
			final Provisional provisional,
			final String name,
			final Drawable drawable,
			final LinearLayout linearLayout,
			final String trackingId) {

		// Inflate the view
		View view = inflater.inflate(R.layout.auth_button, linearLayout, false);

		// Find out if it is a button or not....

		final Button button;

		if (view instanceof Button) {

			button = (Button)view;

		} else if (view.findViewById(R.id.auth_button) != null &&
				view.findViewById(R.id.auth_button) instanceof Button) {

			button = (Button)view.findViewById(R.id.auth_button);

		} else {

			// Fall back to a plain button instead of ending with a class cast exception

			button = new Button(activity.getApplicationContext());
			view = button;
		}

		// No drawables means no images nor colour...

		if (drawable != null) {

			final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			button.setLayoutParams(layoutParams);

			final Compatibility compatibility = Compatibility.get();

			compatibility.setViewBackgroundDrawable(button, drawable);
		}

		button.setText(name);
		button.setOnClickListener(new BuyButtonListener(
				activity,
				this,
				productID,
				trackingId,
				provisional));

		return view;
	}

	/**
	 * Enables or disables the buy buttons.
	 *
	 * @param enabled
	 *            true to enable the buttons, false to disable the buttons.
	 */
	public void toggleInterfaceEnabled(boolean enabled) {

		for (final View button : buttons) {

			button.setEnabled(enabled);
		}
	}

	/**
	 * Shows the dialog with a list item resource as id.
	 *
	 * @param titleId
	 *            The id of the title.
	 * @param messageId
	 *            The id of the message.
	 * @param string
	 *            The tag for the dialog.
	 */
	private void showDialog(final int titleId, final int messageId, final String string) {

		final AlertDialogFragment fragment = AlertDialogFragment.newInstance(
				string,
				titleId,
				messageId,
				false,
				android.R.drawable.stat_sys_warning,
				R.string.ok,
				R.string.buy_learn_more);

		fragment.show(getFragmentManager(), string);
	}

	/**
	 * Loads a front page image and set it to the view provided.
	 *
	 */
	private static class LoadCoverImage implements Runnable {

		final SoftReference<Context> contextSoftReference;
		final Handler handler;
		final ImageView imageView;
		final Provisional provisional;
		final DisplayMetrics displayMetrics;
		final int width;
		private final int section;

		/**
		 *
		 * @param context The context.
		 * @param handler The handler.
		 * @param imageView The image view.
		 * @param provisional The provisional to load the image from.
		 * @param displayMetrics The display metrics to use.
		 * @param width The with the image should be scaled to.
		 * @param section The section to view.
		 */
		public LoadCoverImage(
				final Context context,
				final Handler handler,
				final ImageView imageView,
				final Provisional provisional,
				final DisplayMetrics displayMetrics,
				final int width,
				final int section) {

			this.contextSoftReference = new SoftReference<Context>(context);

			this.handler = handler;
			this.imageView = imageView;
			this.provisional = provisional;
			this.displayMetrics = displayMetrics;
			this.width = width;
			this.section = section;
		}

		@Override
		public void run() {

			final Context context = contextSoftReference.get();

			if (context != null) {

				final boolean debug = context.getResources().getBoolean(R.bool.debug);
				final Bitmaps file = Screen.getImageID(context.getResources());
				final Storage storage = Storage.getStorage(context);

				InputStream inputSteam = null;

				final Provisional.FrontPage frontPage = provisional.getOnlineFrontPage(section);

				frontPage.setProvisional(provisional);

				final String localLocation = frontPage.getLocalLocation(context, file);
				final String onlineLocation = frontPage.getOnlineLocation(context, file);

				if (!storage.doesFileExists(localLocation)) {

					inputSteam = storage.writeFileAndLoad(
							onlineLocation,
							localLocation,
							debug);

				} else if (storage.doesFileExists(localLocation)) {

					inputSteam = storage.loadFile(localLocation, debug);
				}

				final Bitmap bitmap = BitmapHelper.loadScaledBitmap(
						inputSteam,
						context,
						width).get();

				if (imageView != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {

							imageView.setVisibility(View.VISIBLE);
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}
	}

	/**
	 * Contact the server with the given product, payload and catalog then upon
	 * success buy, if needed, show the dialog to enter the password.
	 *
	 */
	private static class PreContactServer implements Runnable {

		private SoftReference<AuthenticateFragment> authReference;
		private final SoftReference<AbstractServerActivity> activitySoftReference;

		private final String productID;
		private final Provisional provisional;

		/**
		 *
		 * @param activity The Abstract Activity.
		 * @param authenticateFragment The authenticate fragment.
		 * @param productID The product ID.
		 * @param provisional The provisional.
		 */
		public PreContactServer(
				final AbstractServerActivity activity,
				final AuthenticateFragment authenticateFragment,
				final String productID,
				final Provisional provisional) {

			this.authReference = new SoftReference<AuthenticateFragment>(authenticateFragment);

			this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);

			this.productID = productID;
			this.provisional = provisional;
		}

		@Override
		public void run() {

			final AuthenticateFragment authenticateFragment = authReference.get();
			final AbstractServerActivity activity = activitySoftReference.get();

			if (activity != null) {

				final String udid = ReaderPreferenceUtilities.
						getPreferencesString(activity.getApplicationContext(), "preference_unique_id");
				final String payload = provisional.getPayload();

				final String source = activity.getString(
						R.string.url_subscription,
						udid,
						payload,
						productID);

				try {
					final InputStream content = URLHelper.getInputStream(source);

					final JSONObject result = new JSONObject(StreamHandling.
							getContent(content));
					authenticateFragment.listener.setProductId(productID);
					authenticateFragment.password = result.getString("password");

					if (authenticateFragment.password == null || "".equals(authenticateFragment.password)) {

						// No password yet, so buy first.

						authenticateFragment.helper.launchPurchaseFlow(
								authenticateFragment.getActivity(),
								authenticateFragment.productID,
								57,
								authenticateFragment.listener,
								payload);

					} else {

						// A password exists, so show the password dialog.

						activity.getHandler().post(new Runnable() {

							@Override
							public void run() {

								DialogFragment fragment = SubscriptionPasswordDialogFragment.
										newInstance(
												authenticateFragment.password);

								fragment.show(
										activity.getSupportFragmentManager(),
										"SUBSCRIPTION_PASSWORD_DIALOG"); //$NON-NLS-1$
							}
						});
					}

				} catch (Exception e) {

					Log.e(TAG, activity.getString(R.string.log_error_handling_subscription_test), e);

					activity.getHandler().post(new Runnable() {

						@Override
						public void run() {

							authenticateFragment.showDialog(
									R.string.buy_market_not_available_title,
									R.string.buy_market_not_available_message,
									"MARKET_NOT_AVAILABLE_DIALOG");
						}
					});

				} finally {

					activity.getHandler().post(new Runnable() {

						@Override
						public void run() {

							for (final View v : authenticateFragment.buttons) {

								v.setEnabled(true);
							}

							activity.setSpinnerState(false);
						}
					});
				}
			}
		}
	}

	/**
	 * A listener for a buy button. Shows the spinner, disables the buttons
	 * and contacts the server on a separate thread.
	 *
	 */
	private static class BuyButtonListener implements View.OnClickListener {

		private final SoftReference<AuthenticateFragment> authReference;
		private final SoftReference<AbstractServerActivity> activitySoftReference;
		private final String productID;
		private final String trackingId;
		private final Provisional provisional;

		/**
		 *
		 * @param activity The Abstract Activity.
		 * @param authenticateFragment The authenticate fragment.
		 * @param productID The product ID.
		 * @param trackingId The id for tracking the click.
		 * @param provisional The provisional.
		 */
		public BuyButtonListener(
				final AbstractServerActivity activity,
				final AuthenticateFragment authenticateFragment,
				final String productID,
				final String trackingId,
				final Provisional provisional) {

			this.authReference = new SoftReference<AuthenticateFragment>(authenticateFragment);

			this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);

			this.productID = productID;
			this.trackingId = trackingId;
			this.provisional = provisional;
		}

		@Override
		public void onClick(final View view) {

			final AuthenticateFragment authenticateFragment = authReference.get();
			final AbstractServerActivity activity = activitySoftReference.get();

			if (authenticateFragment != null && activity != null) {

				// We disable the button as soon as possible, and then...

				activity.setSpinnerState(true);

				for (final View v : authenticateFragment.buttons) {

					v.setEnabled(false);
				}

				// ...do the rest of the work in a Runnable.

				if (trackingId != null) {

					AnalyticsUtilities.getTracker().trackBuyAttempt(trackingId);
				}

				authenticateFragment.productID = productID;

				new Thread(new PreContactServer(activity, authenticateFragment, productID, provisional)).start();
			}
		}
	}
}
