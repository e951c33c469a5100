/*
 * Binds search-hit articles into list rows and builds a highlighted text snippet for each one.
 * getView fills in the title and the page label. It also shows a formatted publish date, but only
 * while no catalog id is set. createSnippet chooses where the hit is and which text to cut from.
 * getSnippetAroundSearchQuery cuts a window of at most snippet_max_size characters. cleanSnippet
 * adds a leading "..." and bold tags before Html.fromHtml parses the result. The query and
 * catalogID set through the setters are read each time a row is bound, so a change only affects
 * rows bound after it.
 */
package com.velrotor.reader.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.DateHelper;

import java.util.List;

/**
 * The type parameter lets the adapter hold any Article subtype, because it only calls Article
 * getters.
 */
public class SearchResultAdapter <T extends Article> extends ArrayAdapter<T>  {

    private final static String TAG = SearchResultAdapter.class.toString();
    private final LayoutInflater inflater;
    private String query;
    private CatalogID catalogID;

    public SearchResultAdapter(Context context, int textViewResourceId, List<T> objects, String query) {
        super(context, textViewResourceId, objects);
        this.query=query;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            // The row is inflated only when there is no recycled view; a recycled row keeps its
            // old content until the setters below overwrite it.
            view = inflater.inflate(R.layout.search_article_item, null);
        }

        T article = getItem(position);
        Context context = getContext();

        if (article != null) {

            TextView articleTitle = (TextView) view.findViewById(R.id.search_article_title);
            articleTitle.setText(article.getTitle());

            TextView date = (TextView) view.findViewById(R.id.search_articles_date);

            // A null catalogID means results may come from several issues, so each row shows its
            // own publish date; once a catalog is set, the date is hidden.
            if (catalogID == null) {
                date.setVisibility(View.VISIBLE);
                String articleDate = context.getString(R.string.article_date);
                String dateString = DateHelper.convertYYYYMMDD2Format(article.getCatalogID().getPublished(), articleDate);
                date.setText(dateString);
            } else {
                date.setVisibility(View.GONE);
            }

            Spanned snippet = createSnippet(article);

            TextView articlePage = (TextView) view.findViewById(R.id.search_article_page);
            articlePage.setVisibility(View.VISIBLE);
            articlePage.setText(context.getString(R.string.page, article.getPage()));

            TextView articleSnippet = (TextView) view.findViewById(R.id.search_article_snippet);
            articleSnippet.setText(snippet);
            articleSnippet.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setQuery(String query) {
        this.query=query;
    }

    public void setCatalogID(CatalogID catalogID) {
        this.catalogID = catalogID;
    }

    private Spanned createSnippet(T article) {
        Spanned snippet = null;
        boolean didNotFindSnippet = true;

        // Splitting on single spaces turns "red  car" into "red", "" and "car"; an empty word
        // matches indexOf at 0, giving a window at the start of the blurb.
        String[] temp = query.split(" ");

        //Search words in blurb and content
        for(String queryWord:temp){

            // Every word is tried in turn and each match overwrites the last. For the query "red
            // car", a hit for "car" replaces a hit for "red".
            int index = article.getBlurb().indexOf(queryWord);

            if (index != -1) {
                snippet = getSnippetAroundSearchQuery(article.getBlurb(), queryWord, index);
                didNotFindSnippet = false;
            } else {
                //search in content
                index = article.getContent().indexOf(queryWord);

                if (index != -1) {
                    snippet = getSnippetAroundSearchQuery(article.getContent(), queryWord, index);
                    didNotFindSnippet = false;
                }

            }
        }

        // This runs even when a word matched; it is the fallback, a window taken from the start of
        // the blurb with index 0.
        Spanned blurb = getSnippetAroundSearchQuery(article.getBlurb(), query, 0);

        // An empty blurb gives substring(0,0), so the Spanned has length 0 and the code falls back
        // to the start of the content.
        if (didNotFindSnippet && blurb.length() > 0) {
            snippet = blurb;
        } else if (didNotFindSnippet) {
            snippet = getSnippetAroundSearchQuery(article.getContent(), query, 0);
        }
        return snippet;
    }

    private Spanned getSnippetAroundSearchQuery(String text, String query, int index){

        Resources resources = getContext().getResources();
        int snippetMaxSize = resources.getInteger(R.integer.snippet_max_size);

        // The window is centred on the hit. With a maximum of 100 and index 130 in a 500-character
        // text, the window is [80,180) and the hit lands at 50 inside it.
        int startIndex = index - snippetMaxSize / 2;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int endIndex= startIndex + snippetMaxSize;

        // Short texts are clamped. With index 30 and a 60-character text, start clamps to 0 and
        // end to 59.
        if (endIndex >= text.length()) {
            endIndex= text.length() - 1;
        }

        // For empty text the end becomes -1, so it is raised to the start to keep substring from
        // throwing.
        if (endIndex < startIndex) {
            endIndex = startIndex;
        }

        int indexInSnippet = index - startIndex;

        String rawSnipppet = text.substring(startIndex, endIndex);
        String snippet = cleanSnippet(rawSnipppet, query, indexInSnippet);

        return Html.fromHtml(snippet);

    }
    private String cleanSnippet(String text, String query, int index) {
        // Empty text, or text starting with '<', is returned unchanged, with no ellipsis and no
        // bold tags.
        if (text.length() != 0 && text.charAt(0) != '<') {

            StringBuilder snippet = new StringBuilder();

            //Don't prefix with ... if nothing was cut from the start
            boolean foundSpace= false;
            // An index of 0 means the hit is at the window start, so every character is kept from
            // the first one.
            if (index == 0) {
                foundSpace = true;
            } else {
                snippet.append("...");
            }

            //Don't append anything until after first space to not cut words in half
            for (int i = 0; i < text.length(); i++) {

                char c = text.charAt(i);

                // Characters are dropped until the first space, which is itself kept. For example,
                // "lorem ipsum red car" with index 12 and "red" becomes "... ipsum <b>red</b>
                // car".
                if (!foundSpace && c == ' ') {
                    foundSpace = true;
                } else if (i == index) {
                    // The tags are appended before the character at that position. Because of the
                    // else-if chain, a position that is also the first space gets no tag.
                    snippet.append("<b>");
                } else if (i == (query.length() + index)) {
                    snippet.append("</b>");
                }

                if (foundSpace) {
                    snippet.append(c);
                }
            }

            text = snippet.toString();
        }
        return text;
    }
}
