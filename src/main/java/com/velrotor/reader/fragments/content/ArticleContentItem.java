/*
 * A list row for one bookmarked article, showing its title and a plain-text snippet of its HTML
 * content, cut to snippet_max_size characters with an ellipsis string added when cut.
 * parentPosition ties the row to its group header inside GenericListAdapter. Recycled views are
 * reused through a Holder stored as the view's tag.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;

import java.io.Serializable;

public class ArticleContentItem implements GenericContentItem {
	private final int parentPosition;
	private final Article article;
	private final int layout;

	public ArticleContentItem(Article article, int layout, int parentPosition) {
		this.article = article;
		this.layout = layout;
		this.parentPosition = parentPosition;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int getViewType() {
		return GenericListAdapter.TYPE_VIEW;
	}

	@Override
	public Serializable getData() {
		return article;
	}

	@Override
	public int getParentPosition() {
		return parentPosition;
	}

	@Override
	public View getView(Context context, View canditadteView, ViewGroup parent) {
		View target = canditadteView;
		// Only LinearLayout views are reused; any other recycled view, such as a group header's
		// TextView, is replaced by a fresh inflation.
		if (target == null || !(target instanceof LinearLayout)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			target = inflater.inflate(layout, parent, false);
		}
		Holder holder = (Holder) target.getTag();
		if (holder == null) {
			holder = new Holder();
			holder.title = (TextView) target.findViewById(R.id.articles_list_complex_title);
			holder.subtile = (TextView) target.findViewById(R.id.articles_list_complex_subtitle);
			// The background colour is set only once per inflated view, when its holder is first
			// created.
			target.setBackgroundColor(context.getResources().getColor(R.color.generic_list_un_selected_color));
			target.setTag(holder);
		}
		holder.title.setText(article.getTitle());
		String text = article.getContent();
		int maximumSize = context.getResources().getInteger(R.integer.snippet_max_size);
		Spanned parsedText = Html.fromHtml(text);
		// Length is measured after HTML parsing, so tags do not count. Example: with a maximum of
		// 100, a parsed length of 250 gives the first 100 characters plus dotdotdot, while a
		// length of 80 gives all 80 and no terminator.
		CharSequence snippet = parsedText.subSequence(0, Math.min(maximumSize, parsedText.length()) );
		String terminator = "";
		if (parsedText.length() > maximumSize) {
			terminator = context.getString(R.string.dotdotdot);
		}
		// Adding a String turns the Spanned snippet into plain text, so its styling is dropped.
		holder.subtile.setText(snippet + terminator);
		return target;
	}

	private class Holder {
		TextView title;
		TextView subtile;
	}
}
