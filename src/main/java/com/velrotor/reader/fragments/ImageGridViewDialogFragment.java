/*
 * Shows the front pages of one Provisional as thumbnails in a single-row grid, with an optional
 * page control that follows the selection. Factories put the provisional, size, style and theme
 * into the arguments. onCreate applies the style and theme. onCreateView inflates the layout,
 * requires the host activity to be an ImageContainerParent, then builds the grid and after it the
 * page control. The grid calls postUpdate back to load images for visible items, update swaps in a
 * new Provisional, and showDialog replaces any dialog already shown under the same tag.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemLongClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.view.ImageContainerGridView;
import com.velrotor.reader.view.PageControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog containing a gallery with frontpages and a page control.
 * Use ImageGridViewDialogFragment.showDialog to show a dialog
 *
 */
public class ImageGridViewDialogFragment extends DialogFragment implements PostUpdater {
    private static final String TAG = ImageGridViewDialogFragment.class.toString();
    private static final String DIALOG = "dialog";

    private ImageContainerGridView imageGridView;
    private ImageContainerParent parent;
    private ImageContainerAdapter adapter;
    /**
     * The Provisional whose front pages are shown; updateProvisionalFrontpage sets it whenever it
     * is given a non-null one.
     */
    private Provisional provisional;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int theme = ActivityUtility.get(null, args, "com.velrotor.reader.theme", 0);
        // Read in onCreate because the style has to be set before the dialog is built; without
        // these keys the style is STYLE_NO_TITLE and the theme is 0.
        int style = ActivityUtility.get(null, args, "com.velrotor.reader.style", DialogFragment.STYLE_NO_TITLE);
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {

        Bundle args = getArguments();
        args.getBoolean("com.velrotor.reader.is_dialog");
        // Neither factory puts this key, so fragments made by them inflate section_fragment.
        int layoutValue = args.getInt("com.velrotor.reader.layout_value", R.layout.section_fragment);
        View retval = inflater.inflate(layoutValue, root, false);
        Activity activity = getActivity();
        // The host activity receives item clicks and long clicks through the listeners set on the
        // grid.
        if (activity instanceof ImageContainerParent) {
            parent = (ImageContainerParent) activity;
        } else {
            throw new IllegalArgumentException(getString(R.string.log_error_activity_not_image_container_parent));
        }

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The page control reads the adapter and the grid built in setupImageGridView, so the two
        // calls must stay in this order.
        setupImageGridView(retval);
        setupPageControl(retval);

        return retval;
    }

    @Override
    public void postUpdate()
    {
        int firstPosition = imageGridView.getFirstVisiblePosition();
        int lastPosition = imageGridView.getLastVisiblePosition();
        // Positions are adapter positions while getChildAt counts visible children, hence the loop
        // from 0 to last minus first inclusive; with positions 2 to 4 visible it checks children
        // 0, 1 and 2.
        int numberOfVisibleView = lastPosition - firstPosition;

        for (int i = 0; i <= numberOfVisibleView; i++)
        {

            if (!imageGridView.canUpdateUI())
            {
                break;
            }

            final View view = imageGridView.getChildAt(i);
            final ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view.getTag();
            // Views without a holder, or whose image is already loaded, are skipped.
            if (holder != null && !holder.imageLoaded)
            {
                adapter.loadImage(holder);
            }
        }
    }

    /**
     * Needs the adapter built in onCreateView.
     */
    public void destroy()
    {
        adapter.destroy();
    }

    private void setupImageGridView(View retval)
    {
        // The layout must hold an ImageContainerGridView under this ID, or the cast fails.
        imageGridView = (ImageContainerGridView) retval.findViewById(R.id.section_dialog_gallery);

        Bundle args = getArguments();
        // This also stores the provisional from the arguments in the field.
        List<ImageContainer> imageContainers = handleIntent(args);
        adapter = new ImageContainerAdapter(imageGridView, parent, imageContainers,
                displayMetrics, args.getInt("com.velrotor.reader.width", 0), args.getInt(
                        "com.velrotor.reader.height", 0));
        // The item layout and image view ID are set before the adapter is attached, so the first
        // items already use them.
        adapter.setItemLayoutID(R.layout.section_view_item);
        adapter.setImageViewResourceID(R.id.section_view_item_image);
        imageGridView.setAdapter(adapter);
        imageGridView.setOnItemClickListener(new ImageContainerOnItemClickListener(parent, adapter));
        imageGridView.setOnItemLongClickListener(new ImageContainerOnItemLongClickListener(parent, adapter));

        imageGridView.setPostUpdater(this);

        // One column per front page keeps all pages in a single row; three front pages give three
        // columns, and an empty list gives zero.
        imageGridView.setNumColumns(imageContainers.size());

        // For keeping the content of the gallery from being scrolled.
        imageGridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event)
            {
                // Only move events are consumed, so down and up still reach the grid and taps and
                // long presses keep working.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

    }

    public void update(final Provisional provisionalNow)
    {
        // A null provisional clears the field and leaves the grid empty with zero columns.
        provisional = provisionalNow;
        List<ImageContainer> imageContainers = updateProvisionalFrontpage(provisionalNow);
        imageGridView.setNumColumns(imageContainers.size());
        adapter.updateImageContainers(imageContainers);
    }

    public Provisional getSelection()
    {
        // Returns the provisional last shown, whether it came from the arguments or from update.
        return provisional;
    }

    private void setupPageControl(View view)
    {
        final PageControlView pageControlView = (PageControlView) view.findViewById(R.id.page_control_view);
        // The page control is optional; layouts without it get no selection listener.
        if (pageControlView != null)
        {
            pageControlView.setNumberOfItems(adapter.getCount());
            pageControlView.setSelectedItem(imageGridView.getSelectedItemPosition());

            imageGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id)
                {
                    pageControlView.setSelectedItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }

            });
        }
    }

    private List<ImageContainer> handleIntent(Bundle args)
    {
        // When the arguments hold no provisional, this falls back to the field, which is null on a
        // fresh instance and then gives an empty list.
        Provisional provisionalNow = (Provisional) args.getSerializable("com.velrotor.reader.provisional");
        return provisionalNow == null ? updateProvisionalFrontpage(provisional)
                : updateProvisionalFrontpage(provisionalNow);
    }

    private List<ImageContainer> updateProvisionalFrontpage(Provisional provisionalNow)
    {
        List<ImageContainer> imageContainers = null;

        if (provisionalNow == null)
        {
            imageContainers = new ArrayList<ImageContainer>();
        }
        else
        {
            provisional = provisionalNow;
            Provisional.FrontPage[] frontPages = provisionalNow.getFrontPages();

            for (Provisional.FrontPage frontPage : frontPages)
            {
                // Each front page gets a link back to its provisional before it goes to the
                // adapter.
                frontPage.setProvisional(provisionalNow);
            }
            // Copied into an ArrayList so the adapter gets a list that is not backed by the front
            // page array.
            imageContainers = new ArrayList<ImageContainer>(Arrays.asList(frontPages));
        }
        return imageContainers;
    }

    /**
     * @param provisional Provisional to be used to populate a frontpage galery
     * @param width The full width of the source bitmap scaled to the device.
     * @param height The full height of the source bitmap scaled to the device.
     * @return A new ImageGridViewDialogFragment with a gallery of thumbnails of the frontpages.
     */
    public static ImageGridViewDialogFragment newInstance(Provisional provisional, int width, int height)
    {
        // Defaults isDialog to false.
        return newInstance(provisional, width, height, false);
    }

    public static ImageGridViewDialogFragment newInstance(Provisional provisional, int width, int height,
            boolean isDialog)
    {
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.provisional", provisional);
        // Every instance made here starts with STYLE_NO_TITLE and theme 0.
        return addArgsToFragment(width, height, DialogFragment.STYLE_NO_TITLE, 0, isDialog, args);
    }

    private static ImageGridViewDialogFragment addArgsToFragment(int width, int height, int style, int theme,
            boolean isDialog, Bundle args)
    {

        final ImageGridViewDialogFragment instance = new ImageGridViewDialogFragment();
        args.putInt("com.velrotor.reader.width", width);
        args.putInt("com.velrotor.reader.height", height);
        args.putBoolean("com.velrotor.reader.is_dialog", isDialog);
        args.putInt("com.velrotor.reader.style", style);
        args.putInt("com.velrotor.reader.theme", theme);
        instance.setArguments(args);
        return instance;
    }

    public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height)
    {
        FragmentTransaction ft = prepareFragmentTransaction(activity);

        // The dialog flag is true here, and show adds the fragment under the DIALOG tag and
        // commits the prepared transaction.
        ImageGridViewDialogFragment newFragment = newInstance(provisional, width, height, true);
        newFragment.show(ft, DIALOG);
    }

    private static FragmentTransaction prepareFragmentTransaction(FragmentActivity activity)
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any fragment under the same tag that showDialog uses is removed first, so repeated calls
        // replace the dialog rather than stack a second one.
        Fragment prev = fm.findFragmentByTag(DIALOG);
        if (prev != null)
        {
            ft.remove(prev);
        }
        // On back, popping this transaction removes the new dialog and brings back the one removed
        // here.
        ft.addToBackStack(null);
        return ft;
    }

}
