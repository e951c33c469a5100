/*
 * Builds an article screen: it colors section views, fills the header, and renders the article
 * into a WebView by filling a raw HTML template with article fields, an ad and an image. Rendering
 * runs in two passes. The first pass shows a colored box sized like the first image and starts a
 * background download. The second pass is posted back through the caller's Handler and reloads the
 * template with the local image file. Previous/next arrows, zoom controls and touch listeners are
 * also wired here, and swipes are resolved to neighbouring articles by comparing article IDs
 * within the given list.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.NewArticleClick;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.WebZoomClickListener;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.helpers.ResetListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ArticleHelpers {

    private ArticleHelpers() {
    }

    private static final String TAG = ArticleHelpers.class.toString();

    /**
     * Runs in this order: background, header, then content. A contentID of 0 selects the default
     * template for the screen size (see setupContent).
     */
    public static void setupArticle(final View view, final Context context, final Article article, Section section, final Handler handler, final View.OnClickListener shareButtonListener, final boolean isBigScreen, final boolean isInLandscape, final boolean aDialog, final Ad ad, final int contentID) {
        setupArticleBackground(view, context, section);
        setupHeader(view, context, article, section, shareButtonListener, isBigScreen, isInLandscape);
        setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, contentID);
    }

    /**
     * A RIGHT swipe goes back to the previous article and a LEFT swipe forward to the next. The
     * result is null when the list is null, when there is no neighbour in that direction, or when
     * the article is not in the list.
     */
    public static Article changeArticle(final Article article, final List<Article> articles, final GestureHelper.Swipe swipe) {
        if (articles == null) {
            return null;
        }
        switch (swipe) {
            case RIGHT:
                return getPreviousArticle(article, articles);

            case LEFT:
                return getNextArticle(article, articles);

        }
        return null;
    }

    /**
     * Hides the previous arrow on the first article and the next arrow on the last, matched by
     * article ID, and attaches click listeners only to the zones of the arrows that stay visible.
     * articles must hold at least one entry. A null view logs a warning and a layout without the
     * button layout is left untouched. When show_navigate_arrows is false, the whole button layout
     * is hidden after the wiring is done.
     */
    public static void setupPreviousAndNextArticleButtons(NavigateArticleGestureListener.IArticleFragment iArticleFragment, View view, Article article, List<Article> articles, ResetListener touchListener) {
        Context context = iArticleFragment.getAttachedActivity().getApplicationContext();
        if (view == null) {
            Log.w(TAG, context.getString(R.string.log_warn_getView_is_null));
            return;
        }
        View articleButtons = view.findViewById(R.id.articles_buttons_layout);
        if (articleButtons == null) {
            return;
        }
        ImageView previousArticle = (ImageView) view.findViewById(R.id.article_previous);
        // bringToFront keeps the arrow drawn above its siblings in the parent so it is not covered
        // by the article content.
        previousArticle.bringToFront();
        if (article.getArticleID() == articles.get(0).getArticleID()) {
            previousArticle.setVisibility(View.GONE);
        } else {
            previousArticle.setVisibility(View.VISIBLE);
            ImageView previousArticleZone = (ImageView) view.findViewById(R.id.article_previous_zone);
            // The listener sits on the separate zone view, not on the arrow image. RIGHT matches
            // changeArticle's mapping to the previous article.
            previousArticleZone.setOnClickListener(new NewArticleClick(iArticleFragment, touchListener, GestureHelper.Swipe.RIGHT));
        }
        ImageView nextArticle = (ImageView) view.findViewById(R.id.article_next);
        nextArticle.bringToFront();
        if (article.getArticleID() == articles.get(articles.size() - 1).getArticleID()) {
            nextArticle.setVisibility(View.GONE);
        } else {
            nextArticle.setVisibility(View.VISIBLE);
            ImageView nextArticleZone = (ImageView) view.findViewById(R.id.article_next_zone);
            // LEFT maps to the next article in changeArticle, mirroring the previous-arrow wiring
            // above.
            nextArticleZone.setOnClickListener(new NewArticleClick(iArticleFragment, touchListener, GestureHelper.Swipe.LEFT));
        }

        final boolean showArrows = context.getResources().getBoolean(R.bool.show_navigate_arrows);
        if (!showArrows) {
            final View articlesButtonsLayout = view.findViewById(R.id.articles_buttons_layout);
            articlesButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With using_standard_zoom, the platform ZoomControls drive the WebView. Otherwise that widget
     * is hidden and the custom in/out button layout is shown instead. Each pair of listeners
     * differs only by the final flag, true for the zoom-in button and false for zoom-out. The
     * custom variant receives both buttons.
     */
    public static void setupZoomControls(final Context context, final View view, final ResetListener listener) {
        WebView webView = getArticleContent(view);
        boolean useStandardZoomControls = context.getResources().getBoolean(R.bool.using_standard_zoom);
        if (useStandardZoomControls) {
            ZoomControls zoomControls = (ZoomControls) view.findViewById(R.id.article_zoom);
            zoomControls.setOnZoomInClickListener(new WebZoomClickListener(webView, listener, zoomControls, true));
            zoomControls.setOnZoomOutClickListener(new WebZoomClickListener(webView, listener, zoomControls, false));
        } else {
            final View zoomLayout = view.findViewById(R.id.article_zoom);
            zoomLayout.setVisibility(View.GONE);
            RelativeLayout zoomButtonsLayout = (RelativeLayout) view.findViewById(R.id.articles_zoom_buttons_layout);
            zoomButtonsLayout.setVisibility(View.VISIBLE);

            ImageButton zoomIn = (ImageButton) view.findViewById(R.id.article_zoom_in);
            ImageButton zoomOut = (ImageButton) view.findViewById(R.id.article_zoom_out);
            zoomIn.setOnClickListener(new WebZoomClickListener(webView, listener, zoomIn, zoomOut, true));
            zoomOut.setOnClickListener(new WebZoomClickListener(webView, listener, zoomIn, zoomOut, false));

        }
    }

    /**
     * The same listener goes on the article root and on the content WebView, the two views
     * returned by getViews.
     */
    public static void setupTouchListener(final View view, final View.OnTouchListener touchListener) {
        for (View innerView : getViews(view)) {
            innerView.setOnTouchListener(touchListener);
        }
    }

    public static WebView getArticleContent(final View view) {
        return (WebView) view.findViewById(R.id.article_content);
    }

    public static View[] getViews(final View view) {
        return new View[]{getArticleRoot(view), getArticleContent(view)};
    }

    /**
     * Linear scan remembering the last element seen. Example: with [A, B, C] and B, it returns A;
     * with A, it returns null because nothing was seen before the match. On duplicate IDs the
     * first match decides.
     */
    public static Article getPreviousArticle(Article thisArticle, List<Article> articles) {
        Article previous = null;
        for (Article article : articles) {
            if (thisArticle.getArticleID() == article.getArticleID()) {
                return previous;
            }
            previous = article;
        }
        return null; // This article is not in the list...
    }

    /**
     * Once the match is seen, the following iteration returns that element. Example: with [A, B,
     * C] and B, it returns C; with C, the loop ends after the match and null is returned.
     */
    public static Article getNextArticle(Article thisArticle, List<Article> articles) {
        boolean next = false;
        for (Article article : articles) {
            if (next) {
                return article;
            }
            if (thisArticle.getArticleID() == article.getArticleID()) {
                next = true;
            }
        }
        return null; // This article is not in the list...
    }

    /**
     * First-pass entry point: a null location means the placeholder box is rendered and the image
     * download is started.
     */
    private static void setupContent(final View view, final Context context, final Article article, final Handler handler,
                                     final Section section, final boolean isBigScreen, final boolean aDialog, Ad ad,
                                     final int contentID) {
        setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, null, contentID);
    }

    private static void setupContent(final View view, final Context context, final Article article, final Handler handler,
                                     final Section section, final boolean isBigScreen, final boolean aDialog, Ad ad, String location,
                                     final int contentID) {

        // contentID 0 picks R.raw.article on big screens and R.raw.article_mobile otherwise; any
        // other value is used as is. The resolved id is handed to the download, so the second pass
        // renders with the same template.
        final int newcontentID = contentID == 0 ? isBigScreen ? R.raw.article : R.raw.article_mobile : contentID;
        String adHTML = createArticleAdHTML(context, ad);
        // Placeholder box, or "" when article images are unsupported or absent. In the second pass
        // it is replaced by the real image markup built from the local file location.
        String imageHTML = composeTemporaryArticleDiv(article, context);
        if (location != null) {
            imageHTML = composeArticleImageHTML(context, article, location);
        }
        // Gallery wrapping happens only when there is image markup, the article is not shown in a
        // dialog, and article_gallery is set. The image count passed here picks the magnifier or
        // the slideshow icon.
        if (!"".equals(imageHTML) && !aDialog && context.getResources().getBoolean(R.bool.article_gallery)) {
            imageHTML = composeArticleImageLink(context, imageHTML, article.getImages().size());
        }
        String caption = composeArticleImageCaption(article, context);
        String imagePagePath = composePageImagePath(article, context);
        String content = composeArticleContentHtml(newcontentID, article, context, section, caption, imageHTML, imagePagePath, adHTML);

        WebView contentView = getArticleContent(view);
        // The fake_path string serves as both base URL and history URL for the in-memory HTML.
        contentView.loadDataWithBaseURL(context.getString(R.string.fake_path), content, context.getString(R.string.text_html), "UTF-8", context.getString(R.string.fake_path));


        // Only the first pass starts a download. The second pass has a location, so it reloads the
        // page without starting another thread. Empty image markup means there is nothing to
        // fetch.
        if (location == null && imageHTML.length() > 0) {
            new Thread(new DownloadArticleImage(view, context, article, handler, isBigScreen, aDialog, ad, newcontentID)).start();
        }

    }

    /**
     * Returns "" when there is no ad. Otherwise it returns a link wrapped around an image of the
     * configured width, with url and source escaped as attribute values.
     */
    private static String createArticleAdHTML(Context context, Ad ad) {
        String adHTML = "";
        if (ad != null) {
            String source = ad.getTargetedAdSource(context).getSource();
            String url = ad.getUrl();
            int width = context.getResources().getInteger(R.integer.emediate_ad_width);
            adHTML = "<a href=\"" + htmlAttribute(url) + "\" ><img width=\"" + width + "\" src=\"" + htmlAttribute(source) + "\"/></a>";
        }
        return adHTML;
    }

    /**
     * Null becomes "" so the markup never contains the text null produced by string concatenation.
     */
    private static String htmlAttribute(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Caption of the first image, or "" when article images are disabled or the article has none.
     */
    public static String composeArticleImageCaption(final Article article, final Context context) {
        if (context.getResources().getBoolean(R.bool.article_support_article_images)) {
            List<Image> images = article.getImages(context);
            if (!images.isEmpty()) {
                Image image = images.get(0);
                return image.getCaption();
            }


        }
        return "";
    }

    /**
     * Sized from the first image's width and height, the box holds the image's place until the
     * downloaded file arrives. Returns "" when images are disabled or absent, which later
     * suppresses both the gallery wrapping and the download.
     */
    public static String composeTemporaryArticleDiv(Article article, Context context) {
        if (context.getResources().getBoolean(R.bool.article_support_article_images)) {
            List<com.velrotor.reader.model.content.Image> images = article.getImages(context);
            if (!images.isEmpty()) {
                com.velrotor.reader.model.content.Image image = images.get(0);
                String color = context.getResources().getString(R.color.missing_image);
                // For a color string of the form #AARRGGBB, substring(3) drops the # and the two
                // alpha digits, and re-prefixing gives #RRGGBB for CSS.
                color = "#" + color.substring(3); // Skip the alpha channel
                String textTemplate = "<div style=\"width:%spx; height: %spx; background-color: %s\" >&nbsp;</div>";
                return String.format(textTemplate, image.getWidth(), image.getHeight(), color);
            }


        }
        return "";
    }

    /**
     * Used only in the second pass, with the downloaded file's location in file_absolute_path
     * form.
     */
    public static String composeArticleImageHTML(final Context context, final Article article, String location) {

        com.velrotor.reader.model.content.Image image = article.getImages().get(0);
        final float imageScaleFactor = context.getResources().getFraction(R.dimen.article_image_scale_factor, 1, 1);
        String imageFormat;

        // An inline style is used when both dimensions are positive and
        // article_image_use_style_before_class is set. Each dimension is scaled by the fraction
        // resource and truncated: 400x300 at 0.5 gives 200x150. Otherwise the class string is
        // used, and the chosen attribute plus the location fill article_image_format.
        if (image.getWidth() > 0 && image.getHeight() > 0 && context.getResources().getBoolean(R.bool.article_image_use_style_before_class)) {
            imageFormat = String.format(context.getString(R.string.article_image_style),
                    (int) (image.getWidth() * imageScaleFactor),
                    (int) (image.getHeight() * imageScaleFactor));
        } else {
            imageFormat = String.format(context.getString(R.string.article_image_class, context.getString(R.string.article_image_class_default)));
        }
        return String.format(context.getString(R.string.article_image_format), imageFormat, location);
    }

    /**
     * Wraps image markup in the image_gallery raw template, substituting [IMG_HTML] and
     * [ICON_SRC]. One image gets the magnifier icon and more than one get the slideshow icon. If
     * the template cannot be read, the error is logged and substitution runs on "".
     */
    public static String composeArticleImageLink(final Context context, final String imageHTML, final int numberOfImages) {
        String relativePath = context.getString(R.string.local_magnifyer);
        if (numberOfImages > 1) {
            relativePath = context.getString(R.string.local_slideshow);
        }
        String icon = Compatibility.get().getResourceURL(context, relativePath);

        String content = "";
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.image_gallery);
            content = StreamHandling.getContent(inputStream);

        } catch (IOException e) {
            Log.d(TAG, context.getString(R.string.log_error_reading_data));
        }

        return StringHelper.replaceConstants(content, new String[]{imageHTML, icon}, new String[]{"[IMG_HTML]", "[ICON_SRC]"});
    }

    /**
     * Placeholder order must match the replacement array built in composeArticleContentHtml,
     * position for position. Both hold 13 entries, so adding a field means adding to both at the
     * same index.
     */
    static final String[] contentPlaceholders = new String[]{"[BACKGROUND_COLOR]", "[ARTICLEIMAGE]", "[CAPTION]", "[SUPERTITLE]", "[TITLE]", "[SUBTITLE]", "[BLURB]", "[CONTENT]", "[BYLINE]", "[EXTRACONTENT]", "[PAGEIMAGE]", "[AD]", "[PUBLICATIONDATE]"};

    /**
     * Local path of the image of the article's page at this screen's image ID, wrapped by the
     * file_absolute_path format into the form the HTML template expects.
     */
    public static String composePageImagePath(final Article article, final Context context) {
        String localLocation = article.getCatalogID().getLocalFileLocation(context, Screen.getImageID(context.getResources()), article.getPage());
        return context.getString(R.string.file_absolute_path, Storage.getStorage(context).getFilename(localLocation).getAbsolutePath());
    }

    /**
     * Fills the article_share template the same way as the on-screen article; the caller supplies
     * caption, image markup, page image path and ad markup.
     */
    public static String composeArticleSharingContent(final Article article, final Context context, final Section section, final String caption, final String imageHTML, final String imagePath, final String adPath) {
        return composeArticleContentHtml(R.raw.article_share, article, context, section, caption, imageHTML, imagePath, adPath);
    }

    /**
     * Reads the raw template with the given id, then replaces each placeholder with its value:
     * section color as HTML, image, caption, article text fields, page image path, ad and
     * formatted date. A read failure is only logged and leaves an empty template to fill.
     */
    private static String composeArticleContentHtml(final int id, final Article article, final Context context,
                                                    final Section section, final String caption, final String imageHTML, final String imagePath, final String adPath) {
        String content = "";
        try {
            InputStream inputStream = context.getResources().openRawResource(id);
            content = StreamHandling.getContent(inputStream);
        } catch (IOException e) {
            Log.d(TAG, context.getString(R.string.log_error_reading_data));
        }
        final int backgroundColor = Section.getSectionColor(context, section);
        String[] contentReplacements = new String[]{ResourcesUtilities.convertColor2Html(backgroundColor), imageHTML, caption, article.getSupertitle(), article.getTitle(), article.getSubtitle(), article.getBlurb(), article.getContent(), article.getByLine(), article.getExtra(), imagePath, adPath, getDateString(context, article)};

        return StringHelper.replaceConstants(content, contentReplacements, contentPlaceholders);
    }

    /**
     * Every view whose id is listed in section_coloring_ids and present in this layout gets the
     * section color value; ids absent from this layout are skipped.
     */
    private static void setupArticleBackground(final View view, final Context context, final Section section) {
        final int colorResourceId = Section.getSectionColor(context, section);

        List<Integer> backgrounds = ResourcesUtilities.getArrayResourceIDs(context, R.array.section_coloring_ids);
        for (final Integer id : backgrounds) {
            final View background = view.findViewById(id);
            if (background != null) {
                background.setBackgroundColor(colorResourceId);
            }
        }
    }

    /**
     * Fills the header: the published line or thumb, the page number, the share and bookmark
     * buttons, the logo, and finally the splitter color, which completes later from a background
     * thread.
     */
    private static void setupHeader(final View view, final Context context, final Article article, final Section section,
                                    final View.OnClickListener shareButtonListener, final boolean isBigScreen,
                                    final boolean isInLandscape) {
        final TextView published = getArticleHeaderPublished(view);
        final ImageView articleThumb = getArticleHeaderThumb(view);
        setupHeaderTitle(context, article, section, published, articleThumb);

        final TextView page = getArticleHeaderPage(view);
        page.setText(String.valueOf(article.getPage()));

        setupShareButton(view, shareButtonListener);
        setupBookmarkButton(view, context, article);
        setupArticleLogo(view, isBigScreen, isInLandscape);
        setupSelectedColor(view, article);
    }

    /**
     * Only the first enabled flag applies, in this order: category name, section name, section
     * icon, publication date. The category, section and icon cases leave the views untouched when
     * their lookup yields nothing. The icon case also needs a thumb resource above 0.
     */
    private static void setupHeaderTitle(final Context context, final Article article, final Section section, final TextView published, final ImageView articleThumb) {

        if (context.getResources().getBoolean(R.bool.show_article_category_name)) {
            com.velrotor.reader.model.database.DatabaseHelper databaseHelper = com.velrotor.reader.model.database.DatabaseHelper.getDatabaseHelper(context);
            Category category = databaseHelper.getCategory(article.getCatalogID(), article);
            if (category != null) {
                String categoryText = category.getName();
                published.setText(categoryText);
            }

        } else if (context.getResources().getBoolean(R.bool.show_article_section_name)) {
            if (section != null) {
                published.setText(section.getName());
            }
        } else if (context.getResources().getBoolean(R.bool.show_article_section_icon)) {
            if (articleThumb != null) {
                if (section != null) {
                    final int thumbResource = Section.getSectionImageThumb(context, section);
                    if (thumbResource > 0) {
                        articleThumb.setVisibility(View.VISIBLE);
                        articleThumb.setImageResource(thumbResource);
                    }
                }
            }
        } else {
            String date = getDateString(context, article);
            if (context.getResources().getBoolean(R.bool.article_published_capitalized)) {
                date = date.toUpperCase();
            }
            published.setText(date);
        }
    }

    /**
     * Formats the catalog's YYYYMMDD publication date with the article_date pattern and
     * custom_locale, then upper-cases its first letter. The header and the [PUBLICATIONDATE]
     * placeholder both use it.
     */
    private static String getDateString(Context context, Article article) {
        String date = DateHelper.convertYYYYMMDD2Format(article.getCatalogID().getPublished(), context.getString(R.string.article_date), context.getString(R.string.custom_locale));
        date = StringHelper.upperCaseFirstLetter(date);
        return date;
    }

    /**
     * With no listener the share button is hidden. A layout without the button is left alone.
     */
    private static void setupShareButton(final View view, final View.OnClickListener shareButtonListener) {
        final ImageButton shareButton = (ImageButton) view.findViewById(R.id.article_share);
        if (shareButton != null) {
            if (shareButtonListener != null) {
                shareButton.setOnClickListener(shareButtonListener);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visibility follows use_bookmarks. The listener sets the icon for the current bookmark state
     * as soon as it is constructed.
     */
    private static void setupBookmarkButton(final View view, final Context context, final Article article) {
        final ImageButton bookmarkButton = (ImageButton) view.findViewById(R.id.article_bookmark);
        if (bookmarkButton != null) {
            if (context.getResources().getBoolean(R.bool.use_bookmarks)) {
                bookmarkButton.setOnClickListener(new BookmarkButtonListener(context, article, bookmarkButton));
                bookmarkButton.setVisibility(View.VISIBLE);
            } else {
                bookmarkButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both logos are hidden when show_article_logo is off, or on a small screen in portrait.
     * Otherwise, with using_text_logo on a big screen, the app-name text replaces the image. In
     * every other visible case, such as a small screen in landscape, the layout's image logo stays
     * as is.
     */
    private static void setupArticleLogo(final View view, final boolean isBigScreen, final boolean isInLandscape) {
        final ImageView logoImage = (ImageView) view.findViewById(R.id.article_logo);
        final TextView logo = getArticleHeaderLogoText(view);

        final Context context = view.getContext();
        final boolean showArticleLogo = context.getResources().getBoolean(R.bool.show_article_logo);
        if (!showArticleLogo || (!isBigScreen && !isInLandscape)) {
            logoImage.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);
        } else {
            if (context.getResources().getBoolean(R.bool.using_text_logo)) {
                if (isBigScreen) {
                    logoImage.setVisibility(View.GONE);
                    logo.setText(R.string.app_name);
                    logo.setVisibility(View.VISIBLE);

                } // else the logoImage is used
            }
        }
    }

    /**
     * Runs only with using_article_splitter_category_color. The category lookup runs on a new
     * thread, and the splitter drawable is set through the view's Handler so the UI is changed on
     * the view's thread. It gives up when there is no category, no color, or the view has no
     * Handler, which is the case while it is not attached to a window.
     */
    public static void setupSelectedColor(final View view, final Article article) {

        final Context context = view.getContext();
        if (context.getResources().getBoolean(R.bool.using_article_splitter_category_color)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                    final Category category = databaseHelper.getCategory(article.getCatalogID(), article);
                    if (category == null) {
                        return;
                    }
                    final Integer color = category.getColor();
                    if (color == null || view.getHandler() == null) {
                        return;
                    }
                    view.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView splitter = (ImageView) view.findViewById(R.id.article_splitter);
                            splitter.setImageDrawable(new ColorDrawable(color));
                        }
                    });
                }
            }).start();


        }
    }

    private static View getArticleRoot(final View view) {
        return view.findViewById(R.id.article_root);
    }

    private static TextView getArticleHeaderPublished(final View view) {
        return (TextView) view.findViewById(R.id.article_published);
    }

    private static ImageView getArticleHeaderThumb(final View view) {
        return (ImageView) view.findViewById(R.id.article_thumb);
    }

    private static TextView getArticleHeaderPage(final View view) {
        return (TextView) view.findViewById(R.id.article_page);
    }

    private static TextView getArticleHeaderLogoText(final View view) {
        return (TextView) view.findViewById(R.id.article_logo_text);
    }

    /**
     * Background task that makes sure the first image exists locally and then re-runs setupContent
     * with that file's location. It keeps every argument of the first pass, so the second render
     * differs only in the image markup.
     */
    private static class DownloadArticleImage implements Runnable {

        private final View view;
        private final Context context;
        private final Article article;
        private final Handler handler;
        private final boolean isBigScreen;
        private final boolean aDialog;
        private final Ad ad;
        private final int contentID;

        public DownloadArticleImage(View view, Context context, Article article, Handler handler, boolean isBigScreen, boolean aDialog, Ad ad, int contentID) {
            this.view = view;
            this.context = context;
            this.article = article;
            this.handler = handler;
            this.isBigScreen = isBigScreen;
            this.aDialog = aDialog;
            this.ad = ad;
            this.contentID = contentID;
        }

        @Override
        public void run() {
            com.velrotor.reader.model.content.Image image = article.getImages().get(0);
            // The URL variant depends on the screen size, and the download is skipped when the
            // file for that URL already exists.
            String url = image.getImageURL(isBigScreen);

            try {
                if (!image.doesFileExists(context, url)) {

                    long writtenBytes = image.downloadLocalFile(context, url);

                    Log.d(TAG, context.getString(R.string.log_debug_written_bytes_to_stream, writtenBytes));
                }
                String location = image.getImageLocation(context, url);
                final File file = Storage.getStorage(context).getFilename(location);
                // The location is turned into the absolute-path form also used for the page image,
                // before the section is looked up again from the article.
                location = context.getString(R.string.file_absolute_path, file.getAbsolutePath());
                Section section = Section.findArticleSection(context, article);
                updateArticleView(view, context, article, handler, section, isBigScreen, aDialog, ad, location);
            } catch (IOException e) {
                Log.d(TAG, context.getString(R.string.log_error_downloading_content));
            }
        }

        /**
         * Posts the second pass so the WebView is reloaded on the handler's thread rather than on
         * this download thread.
         */
        private void updateArticleView(final View view, final Context context, final Article article, final Handler handler, final Section section, final boolean isBigScreen, final boolean aDialog, final Ad ad, final String location) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArticleHelpers.setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, location, contentID);
                }
            });
        }

    }
}
