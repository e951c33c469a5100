package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * A catalog's page range from first to last, both inclusive, with a display name and size. It is
 * stored as one row in the sections table.
 */
public class Section implements ImageContainer, Container, PaperPart, Serializable {

	private static final long serialVersionUID = 3529521096365503434L;
	private static final String TAG = Section.class.toString();

	private final CatalogID catalogID;
	private final int first;
	private final int last;
	private final int width;
	private final int height;
	private final String name;

	public static final String SECTION_TABLE_NAME = "sections";
	/**
	 * Section rows are deleted along with their catalog row through the cascading foreign key.
	 */
	public static final String CREATE_SECTION_TABLE = "CREATE TABLE IF NOT EXISTS sections (catalogID int, first int, last int, width int, height int, name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)";
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String NAME = "name";

	public Section(final CatalogID catalogID, final int first, final int last,
			final int width, final int height, final String name) {
		this.catalogID = catalogID;
		this.first = first;
		this.last = last;
		this.width = width;
		this.height = height;
		this.name = name;
	}

	@Override
	public int getFirst() {
		return first;
	}

	@Override
	public int getLast() {
		return last;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public CatalogID getCatalogID() {
		return catalogID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTableName() {
		return SECTION_TABLE_NAME;
	}

	@Override
	public ContentValues getInsertValues() {
		ContentValues values = new ContentValues();
		// This column name is a literal and must match the catalogID column in
		// CREATE_SECTION_TABLE.
		values.put("catalogID", catalogID.getDatabaseID());
		values.put(FIRST, first);
		values.put(LAST, last);
		values.put(WIDTH, width);
		values.put(HEIGHT, height);
		values.put(NAME, name);
		return values;
	}

	@Override
	public String toString() {
		return name + " (" + first + ", " + last + ")";
	}

	@Override
	public String getOnlineLocation(Context context, Bitmaps filename) {
		// Files are addressed by the section's first page, so a section uses the image files of
		// that page.
		return catalogID.getOnlineFileLocation(context, filename, getFirst());
	}

	@Override
	public String getLocalLocation(Context context, Bitmaps filename) {
		return catalogID.getLocalFileLocation(context, filename, getFirst());
	}

	@Override
	public String getTitle(Context context) {
		return getName();
	}
	/**
	 * Returns the section of an article
	 * 
	 * @param context
	 * @param article
	 * @return Returns the section for the specified article. Null if none found.
	 */
	public static Section findArticleSection(Context context, Article article) {
		final DatabaseHelper databaseHelper = DatabaseHelper
				.getDatabaseHelper(context);
		// Reads every section of the article's catalog from the database on each call.
		final List<Section> sections = databaseHelper.getSections(article.getCatalogID());
		int page = article.getPage();
		return findSectionInPage(sections, page);
	}
	/**
	 * Returns the section for a specified page.
	 * 
	 * @param sections
	 * @param page
	 * @return Returns the section for the specified page. Null if no section was found.
	 */
	public static Section findSectionInPage(List<Section> sections, int page) {
		if (sections != null) {
			for (Section section : sections) {
				// Both bounds are inclusive, so a section 3..5 matches pages 3, 4 and 5. When
				// ranges overlap, the first section in list order wins.
				if (section.getFirst() <= page && page <= section.getLast()) {
					return section;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the color of a section based on the received section name
	 * 
	 * @param section
	 * @return Returns the color of the section with the same name. If no colors matches
	 *         the section name, return the default color
	 */
	public static int getSectionColor(Context context, Section section) {
		if (section != null) {
			// Position i in section_name_colors picks position i in section_colors, so both arrays
			// must keep the same order. Names match exactly and case-sensitively, and a null
			// section name throws here.
			final String[] names = context.getResources().getStringArray(R.array.section_name_colors);
			for (int i = 0; i < names.length; i++) {
				if (section.getName().equals(names[i])) {
					return ResourcesUtilities.getArrayColorResourceId(context, R.array.section_colors, i);
				}
			}
		}
		// Used for a null section and for a name with no match.
		return context.getResources().getColor(R.color.section_default_color);
	}

	/**
	 * Returns the thumbnail image of a section based on the received section name
	 * 
	 * @param section
	 * @return Returns the thumbnail resource id of the section with the same name. If no name matches
	 *         the section name, return 0
	 */
	public static int getSectionImageThumb(Context context, Section section) {
		if (section != null) {
			// The names come from section_name_colors as well, so section_thumbs must follow that
			// array's order.
			final String[] names = context.getResources().getStringArray(R.array.section_name_colors);
			for (int i = 0; i < names.length; i++) {
				if (section.getName().equals(names[i])) {
					return ResourcesUtilities.getArrayResourceId(context, R.array.section_thumbs, i);
				}
			}
		}
		// 0 stands for no thumbnail, for a null section or an unmatched name.
		return 0;
	}
}
