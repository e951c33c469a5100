/*
 * Shows a strip of page thumbnails for one catalog, built from the catalog's sections, and shows
 * or hides it with a drop-down animation. Each section becomes a run of gallery entries: its first
 * and last pages get one thumbnail each, and the pages between them are paired two to an entry. A
 * click on an entry becomes a page number, and the activity's spread model is sent to that page.
 * Thumbnails are loaded through postUpdate for the gallery children that are on screen and not yet
 * loaded. The showing flag is saved in the instance state, read back in onCreate and applied in
 * onStart, after onCreateView has created the listener.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.model.spread.SpreadModel;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.animation.DropDownAnimation;
import com.velrotor.reader.view.images.BitmapHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PageBarFragment extends Fragment implements PostUpdater {

    private final static String TAG = PageBarFragment.class.toString();

    /**
     * Starts false when there is no saved state; onStart passes it to the show/hide listener.
     */
    private boolean savedShowingState;
    private List<Section> sections;
    private CatalogID catalogID;
    private ImageContainerGallery gallery;
    private PagesContainerAdapter adapter;
    private ShowHideClickListener showHideClickListener;
    /**
     * Gallery entries in display order, one per single page or page pair; onViewCreated rebuilds
     * this list and the adapter reads it.
     */
    private final List<PageImageContainer> pages = new ArrayList<PageImageContainer>();
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Latest touch on the gallery, kept so the item click can tell which half of a two-page
     * thumbnail was pressed.
     */
    private MotionEvent lastMotionEvent;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The catalog comes from the arguments set by newInstance, so the fragment needs to be
        // created through that factory.
        catalogID = (CatalogID)getArguments().getSerializable("com.velrotor.reader.catalog");

        if (savedInstanceState != null) {
            savedShowingState = savedInstanceState.getBoolean("com.velrotor.reader.is_page_bar_showing", false);
        }

        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalogID);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final int layout = getArguments().getBoolean("com.velrotor.reader.page_bar_bottom") ? R.layout.page_bar_bottom
                : R.layout.page_bar_top;

        final View view = inflater.inflate(layout, container, false);
        // The container passed in here is the view the listener resizes and animates, and its
        // current layout height becomes the collapsed height.
        showHideClickListener = new ShowHideClickListener(this, container, view);
        view.setOnClickListener(showHideClickListener);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The list is cleared first so that building the view again does not append a second copy
        // of every entry.
        this.pages.clear();
        for (Section section : sections) {
            for (int page = section.getFirst(); page <= section.getLast(); page++) {
                PageImageContainer container;
                // Pages strictly between a section's first and last are paired. For a section of
                // pages 1 to 6 this gives entries [1], [2,3], [4,5], [6]. The extra increment
                // below and the loop increment together skip past the paired page.
                if (page != section.getFirst() && page != section.getLast()) {
                    container = new PageImageContainer(catalogID, page, page + 1);
                    container.setResourceId(R.layout.page_bar_view_item_dual);
                    container.setPageResourceIds(R.id.page_bar_view_item_image, R.id.page_bar_view_item_image2);
                    page++;
                } else {
                    container = new PageImageContainer(catalogID, page);
                    container.setResourceId(R.layout.page_bar_view_item);
                    container.setPageResourceIds(R.id.page_bar_view_item_image);
                }
                this.pages.add(container);
            }
        }

        float ratio = UIHelper.calculateThumbHWRatio(getResources());
        int height = getResources().getDimensionPixelSize(R.dimen.page_bar_image_height);
        // Thumbnail width comes from the fixed height and the height-to-width ratio, e.g. a height
        // of 120 px with a ratio of 1.5 gives 80 px.
        int width = (int)(height / ratio);

        // A solid placeholder of the thumbnail's size, given to the adapter for pages whose image
        // is not available.
        Drawable missingImage = new BitmapDrawable(view.getResources(), BitmapHelper.createColoredBitmap(
                getActivity().getApplicationContext(),
                width,
                height,
                getResources().getColor(R.color.missing_image)));
        gallery = (ImageContainerGallery)view.findViewById(R.id.pages);
        gallery.setAnimationDuration(view.getContext().getResources().getInteger(R.integer.article_gallery_animation_duration));
        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastMotionEvent = event;
                // Returning false records the event without consuming it, so the gallery still
                // scrolls and reports clicks.
                return false;
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
                final PageImageContainer pageNumContainer = (PageImageContainer)adapter.getItem(position);
                int page = pageNumContainer.getPageNumber()[0];
                // Only two-page entries need the touch position. With left 100 and right 300,
                // halfView is 100, so a touch at x 250 (past 200) picks the second page.
                if (pageNumContainer.getPageNumber().length > 1) {
                    int halfView = (view.getRight()-view.getLeft()) / 2;

                    // Check if they clicked on the first or second half of the image
                    if (view.getLeft() + halfView < lastMotionEvent.getX()) {
                        page++; // Clicked the second half
                    }
                }
                PageBarFragment.this.onItemClick(page);
            }

        });

		// The adapter is built here but attached to the gallery only in onResume.
		adapter = new PagesContainerAdapter(gallery, this, pages, displayMetrics, missingImage, width, catalogID.getWidth());
		adapter.setTextTitleViewID(R.id.page_bar_view_text);

        // Shifts the gallery left so that its items start from the left edge.
        setGalleryLeftAligned(displayMetrics, width);

        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalogID);
        setupSectionButtons(view);
	}

	@Override
	public void onResume() {
	    super.onResume();

	    // The gallery calls back into postUpdate through this fragment.
	    gallery.setPostUpdater(this);

        // Attach the adapter after a short delay.
        ((AbstractServerActivity)getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gallery.setAdapter(adapter);
            }
        }, 150);
	}

    @Override
    public void onStart() {
        super.onStart();

        // Applies the showing state restored in onCreate; setShowing only changes views when that
        // state is true.
        showHideClickListener.setShowing(getView(), savedShowingState);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Lets the adapter release what it holds when the fragment is destroyed.
        adapter.destroy();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.is_page_bar_showing", showHideClickListener.getShowing());
    }

    public Drawable createDrawable(final Bitmap bitmap) {
		return new BitmapDrawable(getResources(), bitmap);
	}

    /**
     * The value is a page number, not a gallery position. The spread model is told the move came
     * from page navigation before it changes page.
     */
    public void onItemClick(final int position) {
        // Goto clicked page.
        final SpreadActivity spreadActivity =  (SpreadActivity)getActivity();
        final SpreadModel spreadModel = spreadActivity.getSpreadModel();
        spreadModel.setLastNavigation(Navigation.Pages);
        // The bar hides only when goToPage reports success and the hide_page_bar resource is true.
        if (spreadModel.goToPage(position) && getResources().getBoolean(R.bool.hide_page_bar)){
            showHideClickListener.hidePageBar();
        }
    }

    public boolean onItemLongClick(final ImageContainer imageContainer) {
    	return false;
    }

    /**
     * Toggles the bar as if the fragment view had been clicked. The null check covers calls made
     * before onCreateView has created the listener.
     */
    public void showHide() {
        if (showHideClickListener != null) {
            showHideClickListener.onClick(null);
        }
    }

    public void hide() {
        if (showHideClickListener != null) {
            showHideClickListener.hidePageBar();
        }
    }

    /**
     * Runs for the gallery through setPostUpdater and loads images only for visible children whose
     * holder is not yet marked loaded.
     */
    @Override
    public void postUpdate() {
        // Load the images.
        final int first = gallery.getFirstVisiblePosition();
        final int last = gallery.getLastVisiblePosition();
        // Child indices are relative to the first visible position, so 0 through size covers every
        // visible child. The loop stops early once the gallery reports it can no longer update its
        // UI.
        final int size = last - first;

        for (int i = 0; i <= size && gallery.canUpdateUI(); i++) {
            final View view = gallery.getChildAt(i);

            // Make sure the view has a container, but images are not loaded.
            final Object tagObject = view.getTag();
            if (tagObject != null) {
                final PagesContainerAdapter.ImageContainerHolder imageContainerHolder = (PagesContainerAdapter.ImageContainerHolder)tagObject;
                if(!imageContainerHolder.imageLoaded) {
                    adapter.loadImage(imageContainerHolder);
                }
            }
        }
    }

    /**
     * Counts the gallery entries that come before a page, using the same pairing rule as
     * onViewCreated. For a section of pages 1 to 6 and page 4, pages 1 and 2 are counted, 3 is
     * skipped as 2's partner, and 4 stops the count at index 2, the [4,5] entry.
     */
    private int pageToPageBarIndex(int page) {
        if (sections == null || sections.size() == 0) {
            return page; // Without sections the page is used as the index.
        }
        int pageCounter = 0;
        int pageIndex = 0;

        for (Section section : sections) {
            for (int sectionPage = section.getFirst(); sectionPage <= section.getLast(); sectionPage++) {
                if (sectionPage >= page) {
                    break;
                }
                pageIndex++;
                if (!(sectionPage == section.getFirst() || sectionPage == section.getLast())) {
                    // Pages that are neither first nor last in the section share one entry in the page bar.
                    sectionPage++;
                }

            }
        }
        return pageIndex;
    }


    /**
     * Holds the fragment through a SoftReference and switches two marker views, the visible and
     * invisible ones, plus an optional list of extra views, while animating the container's
     * height.
     */
    private static class ShowHideClickListener implements View.OnClickListener {
		private final SoftReference<PageBarFragment> fragmentSoftReference;
		/**
		 * Layout height of the container when the listener was built, used as the collapsed end of
		 * the animation.
		 */
		private final int initialHeight;
		private final View view;
		private final int animationDuration;
		private final View visible;
		private final View invisible;
		private final int pagebarHeight;
        /**
         * Views listed in the page_bar_show_hide_ids array resource; IDs that the layout lacks
         * give null entries, which are skipped later.
         */
        private List<View> showHideViews = new ArrayList<View>();
		private boolean showing = false;

		public ShowHideClickListener(final PageBarFragment fragment, final View view, final View fragmentView) {
			fragmentSoftReference = new SoftReference<PageBarFragment>(fragment);
			this.view = view;
			this.initialHeight = view.getLayoutParams().height;
			animationDuration = fragmentView.getContext().getResources().getInteger(R.integer.page_bar_animation_duration);
			visible = fragmentView.findViewById(R.id.visible);
			invisible = fragmentView.findViewById(R.id.invisible);
            List<Integer> showHideIDs = ResourcesUtilities.getArrayResourceIDs(fragmentView.getContext(), R.array.page_bar_show_hide_ids);
            for(Integer viewId : showHideIDs) {
                showHideViews.add(fragmentView.findViewById(viewId));
            }
			this.pagebarHeight = fragmentView.getContext().getResources().getInteger(R.integer.page_bar_height);
		}

    	/**
    	 * Each click flips showing and runs the drop-down animation in the matching direction.
    	 * When opening, it also scrolls the gallery to the entry of the current page.
    	 */
    	@Override
    	public void onClick(final View v) {
			DropDownAnimation anim;
    		if (showing) {
    			anim = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
    			setViewVisibility(visible, View.VISIBLE);
    	        setViewVisibility(invisible, View.GONE);
    			showing = false;
    		}
    		else {
                anim = new DropDownAnimation(view, pagebarHeight, initialHeight, true);
                setViewVisibility(visible, View.GONE);
                setViewVisibility(invisible, View.VISIBLE);
                showing = true;

                PageBarFragment fragment = fragmentSoftReference.get();
                if (fragment != null) {
                    SpreadActivity activity = (SpreadActivity)fragment.getActivity();
                    // The current page number is reduced by one before it is converted to a
                    // gallery index.
                    int currentPage = fragment.pageToPageBarIndex(activity.getSpreadModel().getCurrentPageNumber() - 1);
                    fragment.gallery.setSelection(currentPage);
                }
    		}

            anim.setDuration(animationDuration);
    		view.startAnimation(anim);
            // The extra views follow the new state, shown when the bar opens and hidden when it
            // closes.
            updateShowHideElements(showing ? View.VISIBLE : View.GONE);
        }

        public boolean getShowing() {
            return showing;
        }

        /**
         * Sets the open state at once without animation. Passing false only stores the flag and
         * leaves every view as it is.
         */
        public void setShowing(View view, boolean showing) {
            this.showing = showing;
            if (showing) {
                setViewVisibility(visible, View.INVISIBLE);
                setViewVisibility(invisible, View.VISIBLE);

                updateShowHideElements(View.VISIBLE);
                ViewParent layout = view.getParent();
                view.getParent().requestLayout();

                if (layout instanceof View) {
                     ((View)layout).getLayoutParams().height = pagebarHeight;
                }
            }
        }

        private void updateShowHideElements(int visibility) {
            for(View view : showHideViews) {
                if(view != null) {
                    setViewVisibility(view, visibility);
                }
            }
        }

        /**
         * Views made visible are also brought to the front of their parent; a null view is
         * ignored.
         */
        private void setViewVisibility(View view, int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    view.bringToFront();
                }
            }
        }

        /**
         * Always closes, unlike onClick, which toggles; it is used after a page jump and by hide.
         */
        public void hidePageBar() {
            DropDownAnimation anim = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
            setViewVisibility(visible, View.VISIBLE);
            setViewVisibility(invisible, View.GONE);
            updateShowHideElements(View.GONE);
            showing = false;

            anim.setDuration(animationDuration);
            if (view != null) {
                view.startAnimation(anim);
            }
        }
    }

    /**
     * Puts the catalog and the top-or-bottom choice into the arguments, which onCreate and
     * onCreateView read back under the same keys.
     */
    public static PageBarFragment newInstance(final CatalogID catalogID, final boolean onBottom) {
		final PageBarFragment pageBarFragment = new PageBarFragment();
        final Bundle arguments = new Bundle();
	    arguments.putSerializable("com.velrotor.reader.catalog", catalogID);
        arguments.putBoolean("com.velrotor.reader.page_bar_bottom", onBottom);
		pageBarFragment.setArguments(arguments);

		return pageBarFragment;
	}

    private void setGalleryLeftAligned(DisplayMetrics displayMetrics, int itemWidth) {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        // The left margin becomes minus half the screen width minus one item width, e.g. a 1080 px
        // screen with an 80 px item gives a margin of -620.
        int margin = (displayMetrics.widthPixels / 2);

        margin += itemWidth;

        mlp.setMargins(-margin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    private void setupSectionButtons(View view) {
        final Context context = view.getContext();

        // Section buttons are built only when this boolean resource is true, and only into
        // whichever button containers the inflated layout has.
        if (context.getResources().getBoolean(R.bool.page_bar_show_section_buttons)) {
            float textSize = context.getResources().getDimension(R.dimen.text_size_small);

            final ViewGroup buttonGroupView = (ViewGroup) view.findViewById(R.id.button_group);
            if (sections.size() > 0 && buttonGroupView != null) {
                for (final Section section : sections) {
                    Button sectionButton = new Button(context);
                    Compatibility.get().setViewBackgroundDrawable(sectionButton, getResources().getDrawable(R.drawable.white_border_button));
                    sectionButton.setText(section.getName());
                    sectionButton.setTextSize(textSize);

                    sectionButton.setTextColor(getResources().getColor(R.color.page_bar_button_font));

                    sectionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Scrolls the gallery to the entry holding the section's first page.
                            // The loop below then marks this button as selected and disabled and
                            // resets every other button in the group.
                            gallery.setSelection(pageToPageBarIndex(section.getFirst()));

                            for (int index = 0; index < buttonGroupView.getChildCount(); index++) {
                                View viewIndex = buttonGroupView.getChildAt(index);
                                if (viewIndex == view) {
                                    viewIndex.setSelected(true);
                                    viewIndex.setEnabled(false);
                                    ((Button) viewIndex).setTextColor(PageBarFragment.this.getResources().getColor(R.color.page_bar_button_font_selected));
                                } else {
                                    viewIndex.setSelected(false);
                                    viewIndex.setEnabled(true);
                                    ((Button) viewIndex).setTextColor(PageBarFragment.this.getResources().getColor(R.color.page_bar_button_font));
                                }
                            }
                        }
                    });
                    buttonGroupView.addView(sectionButton);
                }
            }

            // Support for a single selected group.
            final RadioGroup radioButtonGroupView = (RadioGroup) view.findViewById(R.id.radio_button_group);
            if (sections.size() > 0 && radioButtonGroupView != null) {
                for (final Section section : sections) {
                    RadioButton sectionRadioButton = (RadioButton)getActivity().getLayoutInflater().inflate(R.layout.section_name_button, null);
                    sectionRadioButton.setText(section.getName());
                    sectionRadioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gallery.setSelection(pageToPageBarIndex(section.getFirst()));
                        }
                    });
                    // Set layout parameters
                    RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(context, null);
                    layoutParams.setMargins(0, 0, 10, 0);
                    sectionRadioButton.setLayoutParams(layoutParams);
                    radioButtonGroupView.addView(sectionRadioButton);
                    // The group starts with no checked button, reported as -1, so only the first
                    // section's radio button is checked here.
                    if (radioButtonGroupView.getCheckedRadioButtonId() == -1) {
                        sectionRadioButton.setChecked(true);
                    }
                }
            }
        }
    }
}
