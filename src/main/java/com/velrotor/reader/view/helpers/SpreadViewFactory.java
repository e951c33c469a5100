package com.velrotor.reader.view.helpers;

import android.content.Context;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.spread.AdvertisementHandler;
import com.velrotor.reader.model.spread.Direction;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.view.AbstractSpreadView;
import com.velrotor.reader.view.ArchivePageView;
import com.velrotor.reader.view.PageView;
import com.velrotor.reader.view.images.AdsView;

/**
 * Picks which spread view to create next: an ad when one is due and available, otherwise an
 * archive or normal page view.
 */
public class SpreadViewFactory {

	/** The log TAG. */
	@SuppressWarnings("unused")
	private static final String TAG = SpreadViewFactory.class.toString();

	private final SpreadActivity spreadActivity;

	public SpreadViewFactory(final SpreadActivity spreadActivity) {
		this.spreadActivity = spreadActivity;
	}

	/**
	 * Creates an ad view, a page view or an archive page view. Dependent on the ads handler and the catalog id
	 * value return the right implementation of a device AbstractSpreadView.
	 *
	 * @param direction The {@code direction} should be one of {@code NONE, PREVIOUS, NEXT}.
	 * @return An AdsView, a PageView or an ArchivePageView.
	 */
	public AbstractSpreadView createView(final Direction direction) {
		final Context context = spreadActivity.getApplicationContext();
		final SpreadModel spreadModel = spreadActivity.getSpreadModel();
		final AdvertisementHandler adsHandler = spreadModel.getAdsHandler();
		final AbstractSpreadView spreadView;

		if (adsHandler.isItTimeToShowAd()) {
			// A null result falls back to the page view that matches the catalog.
			final Ad ads = adsHandler.hasShownAd(direction);
			if (ads == null) {
				spreadView = spreadModel.getCatalogID().isArchive()
						? new ArchivePageView(spreadActivity, spreadActivity.getSpreadLoader())
						: new PageView(spreadActivity, spreadActivity.getSpreadLoader());
			} else {
				spreadView = new AdsView(spreadActivity, ads);
			}
		} else {
			// Updated only when no ad is due; direction NONE passes false.
			Ad.updateInterstitialToShow(direction != Direction.NONE, context);
			if (spreadModel.getCatalogID().isArchive()) {
				spreadView = new ArchivePageView(spreadActivity, spreadActivity.getSpreadLoader());
			} else {
				spreadView = new PageView(spreadActivity, spreadActivity.getSpreadLoader());
			}
		}

		spreadView.setId(R.id.page_view);
        // Hidden until onAnimationInEnded makes it visible, so it does not show before its
        // animation runs.
        spreadView.setVisibility(View.INVISIBLE);

		return spreadView;

	}

}
