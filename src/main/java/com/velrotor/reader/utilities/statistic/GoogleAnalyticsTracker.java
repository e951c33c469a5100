/*
 * Sends reader activity to Google Analytics through the EasyTracker singleton. It exposes a single
 * shared instance that starts a session when it is created. Before every page view or event, it
 * rewrites custom variable slots: 1 holds the reader name (session scope), 3 the publication title
 * and 4 the last measured orientation (both page scope). Event categories come from the catalog's
 * customer, catalog and type text, or from an application prefix when there is no catalog. Visit
 * start and stop go through an Activity object that the tracker creates itself; a null value means
 * no visit is open.
 */
package com.velrotor.reader.utilities.statistic;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
	private static final String TAG = GoogleAnalyticsTracker.class.toString();
	/**
	 * Shared across all getInstance calls; it is created only once and never reset here.
	 */
	private static AnalyticsTracker tracker = null;
	/**
	 * This object is what EasyTracker sees on start and stop, never the caller's activity. Null
	 * marks a visit that is already stopped.
	 */
	private Activity trackObject;
	private final Context context;
	/**
	 * Stays null until the first call that passes metrics, and while it is null, setOrientation
	 * leaves slot 4 untouched.
	 */
	private String orientation;
	
	private GoogleAnalyticsTracker(final Context context) {
		EasyTracker.getTracker().setContext(context);
		this.context = context;
		// Filled here so the first trackActivityStart(appearing=true) can use it without creating
		// one.
		this.trackObject = new Activity();
	}
		
	/**
	 * trackerID is validated only on the first call, and it is not passed on to EasyTracker here.
	 * Later calls return the existing instance whatever context or ID they pass.
	 */
	public static AnalyticsTracker getInstance(final Context context, final String trackerID) {
		if(tracker == null) {
			if(trackerID == null || trackerID.length() == 0) {
				throw new InvalidConfigurationException(context.getString(R.string.log_error_google_analytics_config_error));
			}
			tracker = new GoogleAnalyticsTracker(context);
			// Starts exactly one session per created instance.
			tracker.startSession(); //Start a new session
		}
		return tracker;
	}

    @Override
    public void setContext(final Context context) {
        // Slot 1 is written before the tracker switches to the new context.
        setCustomReaderVariable();

        EasyTracker.getTracker().setContext(context);
    }
	
	@Override
	public void trackActivityStart(final Activity activity, final boolean appearing) {
		// The orientation is measured from the activity's default display before any hit, so
		// setOrientation can report it.
		final DisplayMetrics metrics = new DisplayMetrics();
		final Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		updateOrientation(metrics);
		
		if(appearing) {
			if(trackObject == null) {
				trackObject = new Activity();
			}
			setCustomReaderVariable();
			setOrientation();
			EasyTracker.getTracker().trackActivityStart(trackObject);
		} else {
			EasyTracker.getTracker().trackActivityStop(trackObject);
			trackObject = null;
		}
	}
	
	@Override
	public void trackActivityStop(final Activity activity, final boolean disappearing) {
		if(disappearing && trackObject != null) { //trackObject != null avoids stopping a visit that was already stopped
			EasyTracker.getTracker().trackActivityStop(trackObject);
			trackObject = null;
		}		
	}
	
	@Override
	public void setCustomVariable(final int index, final String name, final String value, final int scope) {
	    EasyTracker.getTracker().setCustomerVar(index, name, value, scope);
	}
	
	@Override
	public void stopSession() {	    
	    EasyTracker.getTracker().stopSession();
	}

	@Override
	public void startSession() {
	    EasyTracker.getTracker().startNewSession();
	}
	
	@Override
	public void trackReading(final CatalogID catalogID, final Section section, final int page, final Navigation usedNavigation, final DisplayMetrics metrics) {
		// Orientation is refreshed first because trackPage reads it through setOrientation.
		updateOrientation(metrics);
		
		final String url = context.getString(R.string.ga_customer_url, catalogID.getCustomer(), catalogID.getCatalog(), page);
		trackPage(getPublicationTitle(catalogID), url);
	}
	
	@Override
	public void trackReading(final Article article, final Section parentSection, final int articlePosition, final DisplayMetrics metrics) {
		updateOrientation(metrics);
		
		final String category = getCategory(article.getCatalogID(), Type.Article);
		// The event action is the article's page number formatted into a resource string. The
		// label is the title and the value is articlePosition.
		final String action = context.getString(R.string.ga_reader_article_page_action, article.getPage());
		trackEvent(category, action, article.getTitle(), articlePosition, getPublicationTitle(article.getCatalogID()));
	}

	@Override
	public void trackSearch(final CatalogID catalogID, final String query, final Action action, final int resultCount) {
		final String category = getCategory(catalogID, Type.Search);
		// For example, Action.Click with query "tax" and 12 results sends action "Click", label
		// "tax" and value 12.
		trackEvent(category, action.getText(), query, resultCount, getPublicationTitle(catalogID));
	}

	@Override
	public void trackAd(final CatalogID catalogID, final String adName, final Type type, final Action action) {
		final String category = getCategory(catalogID, type);
		
		// Ad events always carry the value 0.
		trackEvent(category, action.getText(), adName, 0, getPublicationTitle(catalogID));
	}

	@Override
	public void trackFeed(final RSSListItem feedItem, final AnalyticsTracker.Type type, final AnalyticsTracker.Action action, final int position) {
		// A null feed item is dropped without sending anything.
		if(feedItem != null) {
			// With no catalog, the category uses the application prefix, and the publication title
			// is null, so slot 3 is not written.
			final String category = getCategory(null, type);
			// A null action is sent as the empty-string resource instead of failing.
			final String actionString = action != null ? action.getText() : context.getString(R.string.empty);
			
			trackEvent(category, actionString, feedItem.getTitle(), position, null);
		}
	}

	@Override
	public void trackSharing(final Article article, final Action action) {
		track(article, action, Type.SharingArticle);
	}
	
	@Override
	public void trackBookmark(final Article article, final Action action) {
		track(article, action, Type.BookmarkArticle);
	}

	/**
	 * Buy attempts are not recorded by this tracker.
	 */
	@Override
    public void trackBuyAttempt(final String productID) {
    }

	@Override
	public void trackDownload(final CatalogID catalogID, final String downloadReason) {
		final String category = getCategory(catalogID, Type.Download);
		// A null reason falls back to the ga_reason_unknown text. The label is the catalog's
		// published value.
		trackEvent(category, downloadReason != null ? downloadReason : context.getString(R.string.ga_reason_unknown), catalogID.getPublished(), 0, getPublicationTitle(catalogID));
	}

    @Override
    public void trackArchive() {
    }

    @Override
    public boolean postTrackEvents() {
        return true;
    }
    
	/**
	 * Builds the category as ga_customer_event(customer, catalog, type text) when there is a
	 * catalog. Otherwise it uses ga_limited_event(prefix, type text), where the prefix is taken
	 * from main_prefix, then from StringHelper.getCustomerPrefix, then from the empty resource.
	 */
	private String getCategory(final CatalogID catalogID, final AnalyticsTracker.Type type) {
		final String category;
		if(catalogID != null) {
			category = context.getString(R.string.ga_customer_event, catalogID.getCustomer(), catalogID.getCatalog(), type.getText());
		} else {
			String prefix = context.getString(R.string.main_prefix);
			
			if(prefix == null || prefix.length() == 0) {
				prefix = StringHelper.getCustomerPrefix(context);
			}
			
			if(prefix == null) {
			    prefix = context.getString(R.string.empty);
            }
			
			category = context.getString(R.string.ga_limited_event, prefix, type.getText());
		}
		
		return category;
	}

	/**
	 * An empty or null title falls back to the published value. Without a catalog the result is
	 * null, which makes setPublicationTitle skip slot 3.
	 */
	private String getPublicationTitle(final CatalogID catalogID) {
		String publicationTitle;
		if(catalogID != null) {
			 publicationTitle = catalogID.getTitle();
			 
			 if(publicationTitle == null || publicationTitle.length() == 0) {
				 publicationTitle = catalogID.getPublished();
			 }
		} else {
			publicationTitle = null;
		}
		return publicationTitle;
	}
	
	private void trackPage(final String publicationTitle, final String url) {
	    // The custom variables are set before the page view is sent, in the same order that
	    // trackEvent uses.
	    setCustomReaderVariable();
		setPublicationTitle(publicationTitle);
		setOrientation();
		EasyTracker.getTracker().trackPageView(url);
	}
	
	private void trackEvent(final String category, final String action, final String label, final int value, final String publicationTitle) {
	    setCustomReaderVariable();
		setPublicationTitle(publicationTitle);
		setOrientation();
		EasyTracker.getTracker().trackEvent(category, action, label, value);
	}

	/**
	 * Shared by sharing and bookmarking. Both wrap the title in ga_reader_sharing_label, and both
	 * send the value 0.
	 */
	private void track(final Article article, final Action action, final Type type) {
		final String category = getCategory(article.getCatalogID(), type);
		final String label = context.getString(R.string.ga_reader_sharing_label, article.getTitle());
		trackEvent(category, action.getText(), label, 0, getPublicationTitle(article.getCatalogID()));
	}

	private void setOrientation() {
		if(orientation != null) {
	        setCustomVariable(4, context.getString(R.string.ga_reader_orientation), orientation, Scope.Page.value);
		}
	}
	
	private void setPublicationTitle(final String publicationTitle) {
		// Slot 3 is written only for a non-empty title.
		if(publicationTitle != null && publicationTitle.length() > 0) {
		    setCustomVariable(3, context.getString(R.string.ga_reader_publication_title), publicationTitle, Scope.Page.value);
		}
	}

	private void setCustomReaderVariable() {
	    setCustomVariable(1, context.getString(R.string.ga_reader_name), context.getString(R.string.ga_reader_label), Scope.Session.value);
	}

	private void updateOrientation(final DisplayMetrics metrics) {
		final boolean isInLandscape = Screen.isInLandscape(metrics);
		// Screen.isInLandscape decides which of the two orientation strings is stored.
		orientation = isInLandscape ? context.getString(R.string.landscape) : context.getString(R.string.portrait);
	}
}
