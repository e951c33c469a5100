/*
 * Builds a sectioned article list for one catalog. The constructor loads the catalog's categories
 * or sections and its articles from the database. It puts each article under the part whose page
 * range holds it, keyed by that part's first page. Rows are laid out on demand, each part header
 * followed by its articles, and getCount, getItem and getItemViewType all walk that same order to
 * turn a row position into an object. Thumbnails load off the UI thread: a bind queues a
 * DownloadImageTask, one TaskPool runs at most two at once, and results land in position-keyed
 * sparse arrays that the next bind reads. A Filter swaps the live article map between a search
 * result and the constructor's snapshot.
 */
package com.velrotor.reader.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.PaperPart;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ArticlesViewAdapter extends BaseAdapter  implements Filterable {

    /**
     * Row kinds returned by getItemViewType; TYPE_NULL marks positions past the last row, and
     * those rows are drawn with the article layout.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_NULL = 2;

    /**
     * Cap on the DownloadImageTasks that TaskPool lets run at once; it also sets how often
     * TaskPool publishes progress.
     */
    public static final int MAXIMUM_NUMBER_OF_RUNNING_THREADS = 2;
    private static final String TAG = ArticlesViewAdapter.class.toString();

    private final LayoutInflater inflater;
    private final Context context;
    private final ListView listView;
    private final Resources resources;
    private final SelectedArticle selectedArticle;
    /**
     * Header rows, holding either Category or Section objects depending on a resource flag. The
     * constructor never leaves it empty: when the database returns no parts, it adds one part that
     * spans the whole catalog.
     */
    private final ArrayAdapter<? extends PaperPart> paperParts;
    /**
     * Articles currently shown, keyed by the first page of their part. The filter replaces its
     * contents, and a part may have no entry at all, which every reader checks for null.
     */
    private final Map<Integer, ArrayAdapter<Article>> articles;
    /**
     * Shallow copy of the unfiltered map, taken once in the constructor; the filter searches it
     * and restores it for an empty query.
     */
    private final Map<Integer, ArrayAdapter<Article>> staticArticles;
    /**
     * Transparent square of imageSize pixels. It is shown while a thumbnail loads and serves as
     * the page image for articles that do not lead their page.
     */
    private final Bitmap greyHolder;
    /**
     * Pending DownloadImageTasks. New ones go in at index 0 and TaskPool also takes from index 0,
     * so the most recently bound row loads first.
     */
    private final List<DownloadImageTask> queue;
    private final int imageSize;
    private final boolean supportArticleImages;
    private final boolean supportPageImages;
    private final int snippetMaxSize;

    private final boolean debug;
    private final Storage storage;

    private ArticleFilter articleFilter = null;
    private Typeface tf = null;
    private TaskPool taskPool = null;

    /**
     * Tasks TaskPool has started and not yet seen finish; its size is what limits concurrency.
     */
    private final List<DownloadImageTask> runningThreads = new Vector<DownloadImageTask>(MAXIMUM_NUMBER_OF_RUNNING_THREADS);
    /**
     * Per-row thumbnail state, keyed by row position rather than by article. running is true while
     * a task for the row is queued or in progress. hasImage records whether the finished task
     * produced a bitmap, and an absent key means the row has not been checked. cachedBitmaps holds
     * soft references that the garbage collector may clear.
     */
    private final SparseBooleanArray running = new SparseBooleanArray();
    private final SparseBooleanArray hasImage = new SparseBooleanArray();
    private final SparseArray<SoftReference<Bitmap>> cachedBitmaps = new SparseArray<SoftReference<Bitmap>>();

    /**
     * Reads display flags and the optional font from resources, loads the parts and articles,
     * groups the articles and sizes the thumbnail placeholder; the database queries run on the
     * calling thread.
     */
    public ArticlesViewAdapter(ListView listView, SelectedArticle selectedArticle, Context context, CatalogID catalogID) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listView = listView;
        this.selectedArticle = selectedArticle;
        this.resources = context.getResources();
        this.debug = resources.getBoolean(R.bool.debug);
        this.supportArticleImages = resources.getBoolean(R.bool.article_support_article_images_in_list);
        this.supportPageImages = resources.getBoolean(R.bool.article_support_page_images);
        String fontPath = context.getString(R.string.custom_font); // Gets font path from strings.xml
        if (fontPath.length() > 0) {
            tf = Typeface.createFromAsset(context.getAssets(), fontPath); // Loads custom font from font path.
        }
        this.snippetMaxSize = context.getResources().getInteger(R.integer.snippet_max_size);
        this.storage = Storage.getStorage(context);

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        List<Article> articleList = databaseHelper.getArticles(catalogID, null);
        this.articles = new HashMap<Integer, ArrayAdapter<Article>>();
        // Whichever kind of part is used, the fallback part covers pages 1 through the catalog's
        // page count, so every article falls inside it.
        if (context.getResources().getBoolean(R.bool.article_use_category_in_list)) {
            List<Category> categoryList = databaseHelper.getCategories(catalogID, null);
            ArrayAdapter<Category> categories = new ArrayAdapter<Category>(context, R.layout.articles_view_category, categoryList);
            this.paperParts = categories;
            if (categories.getCount() == 0) {
                categories.add(new Category(catalogID, 1, catalogID.getPages(), "", ""));
            }
        } else {
            List<Section> sectionList = databaseHelper.getSections(catalogID);
            ArrayAdapter<Section> sections = new ArrayAdapter<Section>(context, R.layout.articles_view_category, sectionList);
            this.paperParts = sections;
            if (sections.getCount() == 0) {
                sections.add(new Section(catalogID, 1, catalogID.getPages(), 0, 0, catalogID.getTitle()));
            }
        }
        ArrayAdapter<Article> articlesInCategory = new ArrayAdapter<Article>(context, R.layout.articles_view_article);
        int part_position = 0;
        PaperPart part = paperParts.getItem(part_position);
        // The part index only moves forward, so articles land in the right part only when
        // articleList is in page order. Example: with parts 1-4 and 5-8 and articles on pages 2, 3
        // and 6, pages 2 and 3 fill the first bucket. Page 6 then stores that bucket under key 1
        // and starts a new bucket for part 5-8. Once the last part is reached, every remaining
        // article joins it whatever its page.
        for (Article article : articleList) {
            if (article.getPage() <= part.getLast() || part_position + 1 >= paperParts.getCount()) {
                articlesInCategory.add(article);
            } else {
                articles.put(part.getFirst(), articlesInCategory);
                // Skips any parts whose last page is below the article's page, stopping at the
                // last part; a skipped part gets no map entry and appears as a header with no
                // articles.
                do {
                    part_position++;
                    part = paperParts.getItem(part_position);
                } while (part_position + 1 < paperParts.getCount() && article.getPage() > part.getLast());
                articlesInCategory = new ArrayAdapter<Article>(context, R.layout.articles_view_article);
                articlesInCategory.add(article);
            }
        }
        // Stores the final bucket; after an empty article list this is an empty adapter under the
        // first part's key.
        if (paperParts.getCount() > part_position) {
            articles.put(part.getFirst(), articlesInCategory);
        }
        this.staticArticles = new HashMap<Integer, ArrayAdapter<Article>>(this.articles);
        // The thumbnail edge is four times the small text size in pixels; for example, 12 px text
        // gives 48 px.
        this.imageSize = resources.getDimensionPixelSize(R.dimen.text_size_small) * 4;
        this.greyHolder = BitmapHelper.createColoredBitmap(context, imageSize, imageSize, resources.getColor(android.R.color.transparent), Bitmap.Config.ALPHA_8);
        this.queue = new Vector<DownloadImageTask>(articleList.size());
    }

    /**
     * Drops queued downloads, then cancels the pool with interruption. The pool's sleep then
     * throws or its cancellation check ends its loop, and in either case it cancels or abandons
     * the tasks still running.
     */
    public void stop() {
        synchronized (queue) {
            queue.clear();
        }

        if (taskPool != null && !taskPool.isCancelled()) {
            taskPool.cancel(true);
        }
    }

    /**
     * One row per part header plus one per article in the current, possibly filtered, map; headers
     * remain even when a filter empties their part.
     */
    public int getCount() {
        Collection<ArrayAdapter<Article>> articleArrays = articles.values();
        int count = paperParts.getCount();
        for (ArrayAdapter<Article> array : articleArrays) {
            count += array.getCount();
        }
        return count;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Ids are only positions, which shift whenever the filter changes the list, so they are not
     * reported as stable.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each row, so article rows respond to
     * clicks and header rows do not.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ARTICLE;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Maps the 1-based row number of each header to its part name, in ascending order. Example:
     * part A with 2 articles and part B with 3 give {1: A, 4: B}, because B's header follows A's
     * header and its two article rows.
     */
    public Map<Integer, String> getParts() {
        Map<Integer, String> parts = new TreeMap<Integer, String>();
        int section = 1;
        for (int i = 0; i < paperParts.getCount(); i++) {
            PaperPart part = paperParts.getItem(i);
            parts.put(section, part.getName());
            ArrayAdapter<Article> partArticles = articles.get(part.getFirst());
            section += (partArticles != null ? partArticles.getCount() : 0) + 1;
        }
        return parts;
    }

    public int getPartCount() {
        return paperParts.getCount();
    }

    /**
     * Walks the parts in order, counting one row per header and one per article until the counter
     * reaches position; returns null for positions past the last row.
     */
    public Object getItem(int position) {
        int viewIndex = 0;
        for (int i = 0; i < paperParts.getCount(); i++) {
            if (viewIndex == position) {
                return paperParts.getItem(i);
            } else {
                PaperPart paperPart = paperParts.getItem(i);
                ++viewIndex;
                ArrayAdapter<Article> articleList = articles.get(paperPart.getFirst());
                for (int j = 0; articleList != null && j < articleList.getCount(); j++) {
                    if (viewIndex == position) {
                        return articleList.getItem(j);
                    } else {
                        viewIndex++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same walk as getItem, but it skips a whole article bucket with a range check instead of
     * stepping through each article. Example: with parts of 2 and 1 articles, position 0 is a
     * header, 1-2 are articles, 3 is a header, 4 is an article, and 5 onward is TYPE_NULL.
     */
    @Override
    public int getItemViewType(int position) {
        int viewIndex = 0;

        for (int i = 0; i < paperParts.getCount(); i++) {
            if (viewIndex == position) {
                return TYPE_CATEGORY;
            } else {
                PaperPart paperPart = paperParts.getItem(i);
                ++viewIndex;
                ArrayAdapter<Article> articleList = articles.get(paperPart.getFirst());

                if (articleList != null) {
                    if (viewIndex <= position && position < viewIndex + articleList.getCount()) {
                        return TYPE_ARTICLE;
                    } else {
                        viewIndex += articleList.getCount();
                    }
                }
            }
        }
        return TYPE_NULL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int viewType = getItemViewType(position);

        // Header rows get a holder with only title set.
        if (viewType == TYPE_CATEGORY) {
            ArticleHolder articleHolder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.articles_view_category, parent, false);
                articleHolder = new ArticleHolder();
                view.setTag(articleHolder);
                articleHolder.title = (TextView) view.findViewById(R.id.artciles_list_header_title);
                setTypeFace(articleHolder.title);
            } else {
                articleHolder = (ArticleHolder) view.getTag();
            }
            PaperPart paperPart = (PaperPart) getItem(position);
            // Categories get the default section background, replaced by their own color when they
            // have one; sections keep the layout's background.
            if (paperPart instanceof Category) {
                view.setBackgroundColor(resources.getColor(R.color.article_list_section_background));
                Integer color = ((Category) paperPart).getColor();
                if (color != null) {
                    view.setBackgroundColor(color);
                }
            }
            // Header text is a format string filled with the part name and its first page.
            articleHolder.title.setText(context.getString(R.string.section_title, paperPart.getName(), paperPart.getFirst()));
        } else if (viewType == TYPE_ARTICLE) {
            if (view == null) {
                view = createArticleView(parent);
            }
            ArticleHolder articleHolder = (ArticleHolder) view.getTag();
            // Resets the recycled row before filling it, so background and text from a previous
            // position do not carry over.
            resetArticleView(view, articleHolder, position);
            Article article = (Article) getItem(position);
            setArticleText(articleHolder, article);
            // When neither image kind is enabled, no download is queued and the image view stays
            // hidden by the reset.
            if (supportArticleImages || supportPageImages) {
                loadArticleThumbnail(position, articleHolder, article);
            }
        } else if (viewType == TYPE_NULL) {
            if (view == null)
                view = createArticleView(parent);
            ArticleHolder articleHolder = (ArticleHolder) view.getTag();
            resetArticleView(view, articleHolder, position);
        }
        // Selection is applied last so its color overrides both the reset background and the
        // category background.
        if (position == selectedArticle.getSelectedPosition()) {
            view.setBackgroundColor(getSelectedColor(position));
        }
        return view;
    }

    public interface SelectedArticle {
        int getSelectedPosition();
    }

    /**
     * Returns the first part whose inclusive page range contains the article's page, or null when
     * none does.
     */
    public PaperPart getPaperPart(Article article) {
        for (int i=0; i < paperParts.getCount(); i++) {
            PaperPart paperPart = paperParts.getItem(i);
            if (paperPart.getFirst() <= article.getPage() && article.getPage() <= paperPart.getLast()) {
                return paperPart;
            }
        }
        return null;
    }

    /**
     * Starts from the selected-article color. For a Category with a comma-separated colors string,
     * it parses the first entry as hex after prefixing it with a hash sign; for example,
     * FF8800,112233 gives #FF8800.
     */
    public int getSelectedColor(int position) {
        int color = resources.getColor(R.color.selected_article);
        Article selectedArticle = (Article) getItem(position);
        PaperPart paperPart = getPaperPart(selectedArticle);
        if (paperPart instanceof Category) {
            String colors = ((Category) paperPart).getColors();
            if (colors != null && colors.length() > 0) {
                String[] colorArray = colors.split(",");
                color = Color.parseColor("#" + colorArray[0]);
            }
        }
        return color;
    }

    private void setArticleText(ArticleHolder holder, Article article) {
        holder.title.setText(article.getTitle());
        String content = article.getContent();
        // TODO the right way of doing a good snippet:
        // 1. Retrieve snip of text
        // 2. Search for {otherEndSnippedCharacter} from snippetMaxSize point and forward
        // 3. If nothing was found => search for {otherEndSnippedCharacter} from snippetMaxSize point backward
        // 4. If nothing was found => search for {space} from snippetMaxSize point and forward
        // 5. If nothing was found => search for {space} from snippetMaxSize point backward
        // 6. If nothing was found => Oops, the world ended :/

        Spanned snippet = Html.fromHtml(content);
        // The HTML is rendered first, so the cut counts visible characters rather than markup.
        // Example: with a maximum of 100 and 250 visible characters, the first 100 are shown
        // followed by the ellipsis string; 80 characters are shown whole with no ellipsis. The
        // string concatenation below keeps the text but not its styling.
        CharSequence foo = snippet.subSequence(0, Math.min(this.snippetMaxSize, snippet.length()));

        String dot = "";
        if (snippet.length() > this.snippetMaxSize)
            dot = context.getString(R.string.dotdotdot);

        holder.snip.setText(foo+dot);

    }

    private void resetArticleView(View view, ArticleHolder articleHolder, int position) {
        view.setBackgroundColor(resources.getColor(R.color.un_selected_article));
        // The thumbnail is cleared and hidden only when the position is not known to have an
        // image. For a row that has one, the old bitmap stays until loadArticleThumbnail replaces
        // it.
        if (!hasImage.get(position)) {
            articleHolder.imageThumb.setImageBitmap(null);
            articleHolder.imageThumb.setVisibility(View.GONE);
        }
        // Placeholder title; setArticleText replaces it for real articles, while TYPE_NULL rows
        // keep it.
        articleHolder.title.setText(context.getString(R.string.no_articles));
        articleHolder.snip.setText(null);
        articleHolder.imageDrawn = false;
        articleHolder.position = position;
    }

    private View createArticleView(ViewGroup parent) {
        View view;
        ArticleHolder articleHolder;
        view = this.inflater.inflate(R.layout.articles_view_article, parent, false);
        articleHolder = new ArticleHolder();
        articleHolder.title = (TextView) view.findViewById(R.id.articles_list_complex_title);
        articleHolder.snip = (TextView) view.findViewById(R.id.articles_list_complex_subtitle);
        articleHolder.imageThumb = (ImageView) view.findViewById(R.id.article_image_thumb);
        setTypeFace(articleHolder.title);
        setTypeFace(articleHolder.snip);
        view.setTag(articleHolder);
        return view;
    }
    
    /**
     * Applies the custom font while keeping the style, such as bold, that the layout gave the
     * view; does nothing when no custom font was configured.
     */
    private void setTypeFace(TextView tv) {
        if (tf != null) {
            Typeface oldTf = tv.getTypeface();
            tv.setTypeface(tf, oldTf.getStyle());
        }
    }

    /**
     * View holder stored in each row's tag; header rows fill only title.
     */
    private static class ArticleHolder {
        TextView title;
        TextView snip;
        ImageView imageThumb;
        boolean imageDrawn;
        int position = -1;
    }

    /**
     * Loads one row's thumbnail in the background. It holds the adapter by soft reference so that
     * it does not keep the adapter reachable; if the adapter has been collected, doInBackground
     * returns false and onPostExecute does nothing.
     */
    private static class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

        private final Article article;
        private final int position;
        private final SoftReference<ArticlesViewAdapter> articlesViewAdapterSoftReference;
        /**
         * Written on the worker thread and read both by TaskPool's thread and in onPostExecute,
         * hence volatile.
         */
        private volatile Bitmap bitmap;

        public DownloadImageTask(ArticlesViewAdapter articlesViewAdapter, Article article, int position) {
            this.article = article;
            this.position = position;
            this.articlesViewAdapterSoftReference = new SoftReference<ArticlesViewAdapter>(articlesViewAdapter);
        }

        @Override
        public Boolean doInBackground(Void... nothing) {
            ArticlesViewAdapter articlesViewAdapter = articlesViewAdapterSoftReference.get();
            if (articlesViewAdapter == null)
                return false;

            int imageSize = articlesViewAdapter.imageSize;
            Bitmap bitmap = null;

            // Page images take precedence over article images. An article that does not lead its
            // page gets the transparent placeholder, which still counts as having an image.
            if (articlesViewAdapter.supportPageImages) {
                if (articlesViewAdapter.shouldShowPageImage(article))
                    bitmap = loadPageImage(articlesViewAdapter, article, imageSize);
                else
                    bitmap = articlesViewAdapter.greyHolder;
            } else if (articlesViewAdapter.supportArticleImages) {
                // With no article images the task ends with a null bitmap, so onPostExecute
                // records that the row has none and the row is not queued again.
                if (articleDoNotHaveArticleImage(articlesViewAdapter.context, article)) {
                    return true;
                } else {
                    bitmap = downloadArticleImage(articlesViewAdapter, article.getImages(), imageSize);
                }
            }

            this.bitmap = bitmap;
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                ArticlesViewAdapter articlesViewAdapter = articlesViewAdapterSoftReference.get();
                if (articlesViewAdapter == null)
                    return;

                articlesViewAdapter.running.put(position, false);
                if (bitmap != null)
                    articlesViewAdapter.cachedBitmaps.put(position, new SoftReference<Bitmap>(bitmap));
                articlesViewAdapter.hasImage.put(position, bitmap != null);
                updateView(articlesViewAdapter);
            }
        }

        private boolean articleDoNotHaveArticleImage(Context context, Article article) {
            List<Image> images = article.getImages(context);
            return images == null || images.isEmpty();
        }

        /**
         * Uses only the first image, choosing its URL by screen size. The storage layer writes the
         * file to the local path and returns a stream, which is decoded scaled to imageSize. If
         * decoding yields no bitmap, the local copy is deleted.
         */
        private Bitmap downloadArticleImage(ArticlesViewAdapter articlesViewAdapter, List<Image> images, int imageSize) {
            Image image = images.get(0);
            boolean isBigScreen = Screen.isBigScreen(articlesViewAdapter.context.getResources());
            Storage storage = articlesViewAdapter.storage;
            String onlineFileLocation = image.getImageURL(isBigScreen);
            String localFileLocation = image.getImageLocation(articlesViewAdapter.context, onlineFileLocation);
            InputStream stream = storage.writeFileAndLoad(onlineFileLocation, localFileLocation, articlesViewAdapter.debug);
            Bitmap bitmap = BitmapHelper.loadScaledBitmap(stream, articlesViewAdapter.context, imageSize).get();
            if (bitmap == null) {
                storage.deleteFile(localFileLocation);
            }
            return bitmap;
        }

        /**
         * Same fetch, decode and delete steps as downloadArticleImage, but the file is the catalog
         * page image for the article's page, in the image variant Screen picks from resources.
         */
        private Bitmap loadPageImage(ArticlesViewAdapter articlesViewAdapter, Article article, int imageSize) {
            int page = article.getPage();
            CatalogID catalogID = article.getCatalogID();
            Bitmaps bitmaps = Screen.getImageID(articlesViewAdapter.resources);
            String onlineFileLocation = catalogID.getOnlineFileLocation(articlesViewAdapter.context, bitmaps, page);
            String localFileLocation = catalogID.getLocalFileLocation(articlesViewAdapter.context, bitmaps, page);
            Storage storage = articlesViewAdapter.storage;
            InputStream stream = storage.writeFileAndLoad(onlineFileLocation, localFileLocation, articlesViewAdapter.debug);
            Bitmap bitmap = BitmapHelper.loadScaledBitmap(stream, articlesViewAdapter.context, imageSize).get();
            if (bitmap == null) {
                storage.deleteFile(localFileLocation);
            }
            return bitmap;
        }

        /**
         * Refreshes only a visible row, whose child index is the position minus the first visible
         * position. Rebinding through loadArticleThumbnail then finds hasImage set and shows the
         * cached bitmap, or does nothing when the row has no image.
         */
        private void updateView(ArticlesViewAdapter articlesViewAdapter) {
            ListView listView = articlesViewAdapter.listView;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            if (firstVisiblePosition <= position && position <= lastVisiblePosition) {
                View view = listView.getChildAt(position - firstVisiblePosition);
                ArticleHolder articleHolder = (ArticleHolder) view.getTag();
                articlesViewAdapter.loadArticleThumbnail(position, articleHolder, article);
            }
        }
    }

    /**
     * Background scheduler that moves the queue into at most MAXIMUM_NUMBER_OF_RUNNING_THREADS
     * concurrent DownloadImageTasks, polling every thread_sleep_long milliseconds. It exits once
     * both lists are empty or it is cancelled, so addRunnableToQueue starts a new pool whenever
     * none is alive.
     */
    private static class TaskPool extends AsyncTask<Void, Void, Void> {

        private final SoftReference<ArticlesViewAdapter> articlesViewAdapterSoftReference;

        public TaskPool(ArticlesViewAdapter articlesViewAdapter) {
            this.articlesViewAdapterSoftReference = new SoftReference<ArticlesViewAdapter>(articlesViewAdapter);
        }

        @Override
        public Void doInBackground(Void... nothing) {
            ArticlesViewAdapter articlesViewAdapter = articlesViewAdapterSoftReference.get();
            if (articlesViewAdapter == null)
                return null;

            int numberOfCompletedTasks = 0;
            loop:
            while (true) {
                if (articlesViewAdapter.queue.isEmpty() && articlesViewAdapter.runningThreads.isEmpty())
                    break;
                // Starts at most one task per pass, taking the newest request from the head of the
                // queue.
                if (!articlesViewAdapter.queue.isEmpty() && articlesViewAdapter.runningThreads.size() < MAXIMUM_NUMBER_OF_RUNNING_THREADS) {
                    DownloadImageTask downloadImageTask = articlesViewAdapter.queue.remove(0);
                    Compatibility.get().startTask(downloadImageTask);
                    articlesViewAdapter.runningThreads.add(downloadImageTask);
                }
                // Removing finished tasks frees their slot for the next pass; only tasks that
                // produced a bitmap are counted as completed.
                for (int i = 0; i < articlesViewAdapter.runningThreads.size(); i++) {
                    DownloadImageTask task = articlesViewAdapter.runningThreads.get(i);
                    if (task.getStatus().equals(Status.FINISHED)) {
                        articlesViewAdapter.runningThreads.remove(task);

                        if (task.bitmap != null)
                            numberOfCompletedTasks++;
                    }
                }
                // Publishes progress on every pass while the completed count is a nonzero multiple
                // of the cap; with a cap of 2, that means after 2, 4 or 6 loaded bitmaps.
                if (numberOfCompletedTasks != 0 && numberOfCompletedTasks % MAXIMUM_NUMBER_OF_RUNNING_THREADS == 0)
                    publishProgress((Void) null);

                try {
                    Thread.sleep(articlesViewAdapter.context.getResources().getInteger(R.integer.thread_sleep_long));
                } catch (InterruptedException e) {
                    Log.d(TAG, articlesViewAdapter.context.getString(R.string.log_thread_interrupted));
                    articlesViewAdapter.runningThreads.clear();
                    articlesViewAdapter.queue.clear();
                    return null;
                }

                if (isCancelled()) break loop;
            }

            // When the loop ends because the lists are empty or the pool was cancelled, any
            // downloads still running are cancelled and both lists are emptied.
            for (DownloadImageTask downloadImageTask : articlesViewAdapter.runningThreads) {
                downloadImageTask.cancel(true);
            }
            articlesViewAdapter.runningThreads.clear();
            articlesViewAdapter.queue.clear();

            return null;
        }
    }

    /**
     * Marks the position as running before queueing, so later binds of the same row do not queue a
     * second task; the new task goes to the head of the queue.
     */
    private void addRunnableToQueue(Article article, int position) {
        DownloadImageTask task = new DownloadImageTask(this, article, position);
        running.put(position, true);
        synchronized (queue) {
            queue.add(0, task);
        }
        // The pool stops itself when idle, so a new one is created and started whenever the
        // previous one is missing, cancelled or finished.
        if (isTaskPoolStopped()) {
            taskPool = new TaskPool(this);
            Compatibility.get().startTask(taskPool);
        }
    }

    private boolean isTaskPoolStopped() {
        return taskPool == null || taskPool.isCancelled() || taskPool.getStatus() == AsyncTask.Status.FINISHED;
    }

    private boolean taskNotRunning(int position) {
        return !running.get(position);
    }

    /**
     * A cached entry can remain after its bitmap has been reclaimed, so both the entry and its
     * referent are checked.
     */
    private boolean imageLoaded(int position) {
        return cachedBitmaps.get(position) != null && cachedBitmaps.get(position).get() != null;
    }

    private boolean hasImage(int position) {
        return hasImage.get(position);
    }

    /**
     * Decides on each bind. An unchecked row with no task queues one. A row known to have an image
     * shows the placeholder and then the cached bitmap if it survives. If that bitmap was
     * reclaimed and no task is running, the row's stale state is dropped and it is queued again. A
     * row known to have no image is left as reset.
     */
    private void loadArticleThumbnail(int position, ArticleHolder articleHolder, Article article) {
        // If no image => check if article has image 
        if (hasImage.indexOfKey(position) < 0 && taskNotRunning(position)) {
            addRunnableToQueue(article, position);
        
        // If have image
        } else if (hasImage(position)) {
            articleHolder.imageThumb.setVisibility(View.VISIBLE);
            // set empty image to get the right size for non loaded images
            articleHolder.imageThumb.setImageBitmap(greyHolder);
            
            // If have loaded image
            if (imageLoaded(position)) {
                articleHolder.imageThumb.setImageBitmap(cachedBitmaps.get(position).get());
            
            // If it have no loaded image and no task to load it
            } else if (taskNotRunning(position)) {
                // Clears the stale entries before requeueing; addRunnableToQueue sets the running
                // flag again.
                running.delete(position);
                cachedBitmaps.remove(position);
                addRunnableToQueue(article, position);
            }
        }
    }

    /**
     * True only for the first article in a run of articles on the same page. It walks every row in
     * order, carries the previous article's page across header rows and checks whether the
     * target's page exceeds it. Example: articles on pages 3, 3 and 4 give true, false and true.
     * An article not found in the list gives false.
     */
    private boolean shouldShowPageImage(Article article) {
        int prevalentPageNumber = 0;
        for (int i = 0; i < getCount(); i++) {
            Object object = getItem(i);
            if (object instanceof Article) {
                Article aArticle = (Article) object;
                if (aArticle.equals(article) && article.getPage() > prevalentPageNumber) {
                    return true;
                }
                prevalentPageNumber = aArticle.getPage();
            }
        }
        return false;
    }

    /**
     * Created once and reused, so every caller gets the same filter instance.
     */
    @Override
    public Filter getFilter() {
        if (articleFilter == null) {
            articleFilter = new ArticleFilter();
        }
        return articleFilter;
    }

    private class ArticleFilter extends Filter {

        final private Object lock = new Object();

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // A non-empty query searches the snapshot rather than the current map, so each query
            // starts from all articles.
            if (prefix != null && prefix.length() != 0) {
                Map<Integer, ArrayAdapter<Article>> newArticlesList = new HashMap<Integer, ArrayAdapter<Article>>();
                Set<Integer> keySet = staticArticles.keySet();
                for (Integer index : keySet) {
                    ArrayAdapter<Article> articleAdapter = staticArticles.get(index);
                    List<Article> newArticleList = null;
                    for (int i = 0; i < articleAdapter.getCount(); i++) {
                        Article article = articleAdapter.getItem(i);
                        Locale locale = Locale.getDefault();
                        // Case-insensitive substring match in the default locale against title,
                        // blurb and content; a hit in any one of them keeps the article.
                        if (article.getTitle().toLowerCase(locale).contains(prefix.toString().toLowerCase(locale))
                                || article.getBlurb().toLowerCase(locale).contains(prefix.toString().toLowerCase(locale))
                                || article.getContent().toLowerCase(locale).contains(prefix.toString().toLowerCase(locale))) {
                            if (newArticleList == null) {
                                newArticleList = new ArrayList<Article>();
                            }
                            newArticleList.add(article);
                        }
                    }
                    // Parts with no match get no entry, which leaves only their header in the
                    // list.
                    if (newArticleList != null) {
                        ArrayAdapter<Article> value = new ArrayAdapter<Article>(ArticlesViewAdapter.this.context, R.layout.articles_view_article, newArticleList);
                        newArticlesList.put(index, value);
                    }
                }
                results.values = newArticlesList;
                // The count is the number of parts with matches, not the number of articles; zero
                // means nothing matched.
                results.count = newArticlesList.size();
            } else {
                // A null or empty query restores the full snapshot.
                synchronized (lock) {
                    results.values = staticArticles;
                    results.count = staticArticles.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the contents of the live map that getCount and
            // getItem read. Clearing it leaves the snapshot alone, since that is a separate map.
            // When no part matched, the list is invalidated instead of being told it changed.
            articles.clear();
            articles.putAll((Map<Integer, ArrayAdapter<Article>>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
