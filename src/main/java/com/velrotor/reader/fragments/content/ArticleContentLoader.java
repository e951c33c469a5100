/*
 * Builds the bookmark list from the bookmarked articles that DatabaseHelper returns per CatalogID.
 * Each article goes into a group whose title comes from the bookmark_list_group_title template,
 * with [CUSTOMER], [DATE] and [CATEGORY] substituted. getContentList returns a pair of adapters:
 * group headers in sorted title order, and article items tagged with the index of their group.
 * getDataUpdater syncs bookmarks first and rebuilds the list only when the sync succeeds.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.util.Pair;
import android.widget.ArrayAdapter;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ArticleContentLoader implements GenericListContentLoader {
	private static final String SUBSTITUTE_CUSTOMER = "[CUSTOMER]";
	private static final String SUBSTITUTE_CATEGORY = "[CATEGORY]";
	private static final String SUBSTITUTE_DATE = "[DATE]";

	@Override
	public Pair<ArrayAdapter<GenericContentItem>, ArrayAdapter<GenericContentItem>> getContentList(Context context) {
		DatabaseHelper dh = DatabaseHelper.getDatabaseHelper(context);
		Map<CatalogID, List<Article>> catalogID2ArticleMap = dh.getBookmarkedArticles();
		String title = context.getString(R.string.bookmark_list_group_title);
		// Categories are looked up only when the template contains [CATEGORY]; otherwise no
		// category queries run and every group colour stays null.
		boolean includeCategory = title.contains(SUBSTITUTE_CATEGORY);
		// The TreeMap sorts groups by their finished title string, so articles whose customer,
		// date and category all match share one group.
		Map<String,List<Article>> articles = new TreeMap<String,List<Article>>();
		Map<String,Integer> colours = new HashMap<String,Integer>();
		for (CatalogID key : catalogID2ArticleMap.keySet()) {
			for (Article article : catalogID2ArticleMap.get(key)) {
				String group = title;
				Integer color = null;
				String customer = "";
				String date = "";
				// For a null catalog key, the customer comes from StringHelper's prefix and the
				// date from the empty string resource.
				if (key != null) {
					/*
					 * Format the date
					 */
					customer = key.getCustomer();
					String rowDateFormat = context.getString(R.string.bookmark_list_date);
					date = DateHelper.convertYYYYMMDD2Format(key.getPublished(), rowDateFormat, Locale.getDefault());
				} else {
					customer = StringHelper.getCustomerPrefix(context);
					date = context.getString(R.string.empty);
				}
				group = group.replace(SUBSTITUTE_CUSTOMER, StringHelper.upperCaseFirstLetter(customer));
				group = group.replace(SUBSTITUTE_DATE, date);
				/*
				 * Get the category
				 */
				if (includeCategory) {
					Category category = dh.getCategory(key, article);
					// When no category is found, [CATEGORY] stays in the title as literal text,
					// and those articles group under that literal title.
					if (category != null) {
						group = group.replace(SUBSTITUTE_CATEGORY, category.getName());
						color = category.getColor();
					}
				}
				List<Article> currentArticles = articles.get(group);
				if (currentArticles == null) {
					currentArticles = new ArrayList<Article>();
					articles.put(group, currentArticles);
				}
				// A null colour is overwritten by a later article's colour, so the first non-null
				// colour seen for a group is the one kept.
				if (colours.get(group) == null) {
					colours.put(group, color);
				}
				currentArticles.add(article);
			}
		}
		ArrayAdapter<GenericContentItem> categories = new ArrayAdapter<GenericContentItem>(context, R.layout.articles_view_category);
		ArrayAdapter<GenericContentItem> bookmarks = new ArrayAdapter<GenericContentItem>(context, R.layout.articles_view_article);
		// current follows the same TreeMap order used to add headers, so each ArticleContentItem's
		// parentPosition equals its header's index in categories. Items also arrive sorted by
		// group, which GenericListAdapter depends on.
		int current = 0;
		for(String section : articles.keySet()) {
			List<Article> sectionArticles = articles.get(section);
			Integer color = colours.get(section);
			categories.add(new GroupContentItem(section,R.layout.articles_view_category,color));
			for(Article article : sectionArticles) {
				bookmarks.add(new ArticleContentItem(article, R.layout.articles_view_article, current));
			}
			current++;
		}
		return new Pair<ArrayAdapter<GenericContentItem>, ArrayAdapter<GenericContentItem>>(categories, bookmarks);
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two row kinds, TYPE_CATEGORY headers and TYPE_VIEW articles.
		return 2;
	}

	@Override
	public boolean updaterEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.use_bookmarks);
	}

	@Override
	public Runnable getDataUpdater(final DataLoadedCallback callback, final Context context) {
		return new Runnable() {

			@Override
			public void run() {
				/*
				 * Sync the bookmarks and article content, then reload the list:
				 */
				BookmarkUtility.syncBookmarksAndArticleContent(context, new DataSynced() {
					
					@Override
					public void syncDone(boolean success) {
						// After a failed sync the callback is never called and the current list
						// stays as it was.
						if (success) {
							callback.dataUpdated(getContentList(context));
						}						
					}
				});
			}
		};
	}

	@Override
	public int getNoDataMessageId() {
		return R.string.bookmark_no_bookmarks;
	}
}
