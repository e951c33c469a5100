/*
 * Declares the contract for recording reader activity, such as screens, reading, searches, feeds,
 * ads, downloads, bookmarks and sharing, to an analytics backend. It also supplies a do-nothing
 * implementation and three enums. Action and Type turn into display text through getText. Scope
 * holds the numeric slot scope that implementations pass to setCustomVariable.
 * GoogleAnalyticsTracker is the implementation that actually sends data.
 */
package com.velrotor.reader.utilities.statistic;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.spread.Navigation;

/**
 * Implemented by classes who handle analytics (f.ex. GAnalytics).
 */
public interface AnalyticsTracker {
	/**
	 * In GoogleAnalyticsTracker, a false appearing flag ends the current visit instead of starting
	 * one.
	 */
	public void trackActivityStart(final Activity activity, final boolean appearing);
	public void trackActivityStop(final Activity activity, final boolean disappearing);
	
	/**
	 * This page-based overload is sent as a page view by GoogleAnalyticsTracker. The Article
	 * overload below is sent as an event whose value is the article position.
	 */
	public void trackReading(final CatalogID catalogID, final Section section, final int page, final Navigation usedNavigation, DisplayMetrics metrics);
	public void trackReading(final Article article, final Section parentSection, final int articlePosition, DisplayMetrics metrics);
	
	public void trackSearch(final CatalogID catalogData, final String query, final Action action, final int resultCount);
	
	public void trackFeed(final RSSListItem feedItem, final Type type, final Action action, final int position);
	public void trackAd(final CatalogID catalogData, final String adName, final Type type, final Action action);
	
	public void trackBuyAttempt(final String productID);
	public void trackDownload(final CatalogID catalogID, final String reason);
	public void trackBookmark(final Article article, final Action action);
    public void trackSharing(final Article article, final Action media);
    public void trackArchive();
    
    /**
     * GoogleAnalyticsTracker returns true and the proxy returns false; neither posts anything
     * inside this method.
     */
    public boolean postTrackEvents();
    
    public void stopSession();

	/**
	 * GoogleAnalyticsTracker fills index 1 with session scope, and indexes 3 and 4 with page
	 * scope. The scope argument comes from Scope.value.
	 */
	public void setCustomVariable(int index, String name, String value, int scope);

	public void startSession();

	public void setContext(Context context);

	/**
	 * Every method of the proxy is empty. postTrackEvents is the only one that returns a value,
	 * and it returns false.
	 */
	public static class AnalyticsTrackerProxy implements AnalyticsTracker {
		
		private AnalyticsTrackerProxy() {
		}
		
		/**
		 * trackerID is ignored, and each call builds a new proxy. This differs from
		 * GoogleAnalyticsTracker.getInstance, which hands out one shared instance.
		 */
		public static AnalyticsTrackerProxy newInstance(final String trackerID) {
			return new AnalyticsTrackerProxy();
		}

		@Override
		public void trackActivityStart(Activity activity, boolean appearing) {
		}

		@Override
		public void trackActivityStop(Activity activity, boolean disappearing) {
		}

		@Override
		public void trackReading(CatalogID catalogID, Section section, int page, Navigation usedNavigation, DisplayMetrics metrics) {
		}

		@Override
		public void trackReading(Article article, Section parentSection, int articlePosition, DisplayMetrics metrics) {
		}

		@Override
		public void trackBuyAttempt(String productID) {
		}

		@Override
		public void trackDownload(CatalogID catalogID, String reason) {
		}

		@Override
		public void trackSearch(CatalogID catalogData, String query, Action action, int resultCount) {
		}

		@Override
		public void trackAd(CatalogID catalogData, String adName, Type type, Action action) {
		}

		@Override
		public void trackArchive() {
		}

		@Override
		public boolean postTrackEvents() {
			return false;
		}

		@Override
		public void trackFeed(RSSListItem feedItem, AnalyticsTracker.Type type, AnalyticsTracker.Action action, int position) {
		}

		@Override
		public void trackSharing(Article article, AnalyticsTracker.Action media) {
		}

		@Override
		public void trackBookmark(Article article, AnalyticsTracker.Action action) {			
		}

		@Override
		public void stopSession() {
		}

		@Override
		public void setContext(Context context) {
		}

		@Override
		public void setCustomVariable(int index, String name, String value, int scope) {
		}

		@Override
		public void startSession() {
		}
	}
	
	/**
	 * The text, not the constant name, becomes the event action string sent to the backend.
	 */
	public static enum Action {
		Click("Click"),
		Impression("Impression"), 
		Normal("Normal"),
		Limited("Limited"),
        Current("Current"),
        Archive("Archive"),
        Local("Local"),
        Cloud("Cloud"),
		/**
		 * This is the only constant whose text differs from its name.
		 */
		Unknown("Unknown android");
		
		final String text;
		
		Action(final String text) {
			this.text = text;
		}
		
		public String getText() {
			return this.text;
		}
	}
	
	/**
	 * getText supplies the last part of the event category built by
	 * GoogleAnalyticsTracker.getCategory, so changing a text changes the reported category.
	 */
	public static enum Type {
		Article("Article"), 
        BookmarkArticle("Bookmark - Article"), 
        BookmarkPage("Bookmark - Page"), 
        Feed("Feed"), 
        Page("Page"), 
        Interstitial("Interstitial"),
        Search("Search"),
        Splash("Splash"),
        Download("Download"),
        HotspotExternal("Hotspot - External"),
        HotspotInternal("Hotspot - Internal"),
        SharingArticle("Sharing - Article"),
        SharingRSS("Sharing - RSS");
        
		final String text;
		Type(final String text) {
			this.text = text;
		}
		
		public String getText() {
			return this.text;
		}
	}
	
	/**
	 * Each value is passed unchanged as the int scope of a custom variable: Session is 2 and Page
	 * is 3. The field is public and not final.
	 */
	public static enum Scope
	{
	  Visitor(1), Session(2), Page(3);
	  
	  public int value;
	  Scope(final int value) {
	    this.value = value;
	  }
	}
}
