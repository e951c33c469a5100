/*
 * Shows a provisional's front pages as a row of image items, either embedded or as a dialog. The
 * static factories put the provisional, size, style, theme and dialog flag into the arguments
 * bundle. onCreate reads the style and theme from that bundle, and onCreateView inflates the
 * layout and requires the host activity to be an ImageContainerParent. It then turns the
 * provisional into a list of image containers and binds them through an ImageContainerAdapter to a
 * LinearImageAdapterView. update and destroy work through the adapter field, which only
 * onCreateView sets, so they rely on the view having been created first.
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
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerOnItemClickListener;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.ActivityUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageViewDialogFragment extends DialogFragment implements ImageContainerView, PostUpdater {
    /**
     * Handed to the adapter as constructed; nothing in this class fills it.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private static final String TAG = ImageViewDialogFragment.class.toString();
    /**
     * Fragment tag under which showDialog adds the dialog and prepareFragmentTransaction looks up
     * an earlier one.
     */
    private static final String DIALOG = "dialog";
    private ImageContainerParent parent;
    private List<ImageContainer> imageContainers;
    /**
     * Last provisional seen by handleIntent or update, returned by getSelection.
     */
    private Provisional provisional;
    private ImageContainerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // addArgsToFragment writes both keys, so fragments built by the factories get theme 0 and
        // STYLE_NO_TITLE.
        int theme = ActivityUtility.get(null, args, "com.velrotor.reader.theme", 0);
        int style = ActivityUtility.get(null, args, "com.velrotor.reader.style", STYLE_NO_TITLE);
        setStyle(style, theme);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The factories never write this key, so their fragments always inflate
        // R.layout.section_fragment.
        int layoutValue = args.getInt("com.velrotor.reader.layout_value", R.layout.section_fragment);
        View view = inflater.inflate(layoutValue, container, false);

        Activity activity = getActivity();
        // Precondition: the host activity must implement ImageContainerParent, because both the
        // adapter and the click listener are given it.
        if (!(activity instanceof ImageContainerParent)) {
            throw new IllegalArgumentException(getString(R.string.log_error_activity_not_image_container_parent));
        }
        this.parent = (ImageContainerParent) activity;

        // Must run before setupImageGridView, which passes this list to the new adapter.
        imageContainers = handleIntent(args);

        // Setup the image views
        final LinearImageAdapterView linearImageAdapterView = (LinearImageAdapterView) view.findViewById(R.id.section_dialog_gallery);
        setupImageGridView(linearImageAdapterView);

        return view;
    }

    @Override
    public void postUpdate() {

    }

    public void destroy () {
        adapter.destroy();
    }

    private void setupImageGridView(LinearImageAdapterView linearImageAdapterView) {
        final Bundle args = getArguments();
        // A missing key gives 0 for the width or the height.
        int width = args.getInt("com.velrotor.reader.width", 0);
        int height = args.getInt("com.velrotor.reader.height", 0);
        // Kept in a field so that update and destroy can reach the same adapter later.
        adapter = new ImageContainerAdapter(linearImageAdapterView, parent, imageContainers, displayMetrics, width, height);
        linearImageAdapterView.setAdapter(adapter);
        linearImageAdapterView.setOnItemClickListener(new ImageContainerOnItemClickListener(parent, adapter));
    }

    public void update(Provisional provisional) {
        this.provisional = provisional;


        // Also stores the provisional and tags each front page with it.
        List<ImageContainer> imageContainers = updateProvisionalFrontpage(provisional);

        // The list is a fresh ArrayList rather than the fixed-size Arrays.asList view, so removing
        // its first entry is allowed.
        if (getResources().getBoolean(R.bool.remove_first_section_from_bar_in_kiosk)){
            imageContainers.remove(0);
        }

        adapter.updateImageContainers(imageContainers);
    }

    public Provisional getSelection () {
        return provisional;
    }

    @SuppressWarnings("unchecked")
    private List<ImageContainer> handleIntent(Bundle args) {
        // The factories always write this key, but they may write null; in that case the
        // provisional held in the field is used instead.
        Provisional provisional = (Provisional) args.getSerializable("com.velrotor.reader.provisional");
        if (provisional == null) {
            provisional = this.provisional;
            return updateProvisionalFrontpage(provisional);
        }
        return updateProvisionalFrontpage(provisional);
    }

    /**
     * Sets each front page's back-reference to its provisional, then copies the front pages into a
     * growable list of ImageContainers. A null provisional gives an empty list and leaves the
     * field unchanged.
     */
    private List<ImageContainer> updateProvisionalFrontpage(Provisional provisional) {
        List<ImageContainer> imageContainers;
        if (provisional == null) {
            imageContainers = new ArrayList<ImageContainer>();
        } else {
            this.provisional = provisional;
            Provisional.FrontPage[] frontPages = provisional.getFrontPages();
            for (Provisional.FrontPage frontPage : frontPages) {
                frontPage.setProvisional(provisional);
            }
            imageContainers = new ArrayList<ImageContainer>(Arrays.asList(frontPages));
        }
        return imageContainers;
    }

    public static ImageViewDialogFragment newInstance(Provisional provisional, int width, int height) {
        return newInstance(provisional, width, height, false);
    }

    /**
     * Style and theme are fixed here at STYLE_NO_TITLE and 0; isDialog is only stored in the
     * bundle.
     */
    public static ImageViewDialogFragment newInstance(Provisional provisional, int width, int height, boolean isDialog) {
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.provisional", provisional);
        return addArgsToFragment(width, height, STYLE_NO_TITLE, 0, isDialog, args);
    }

    private static ImageViewDialogFragment addArgsToFragment(int width, int height, int style, int theme, boolean isDialog, Bundle args) {
        ImageViewDialogFragment imageGridViewDialogFragment = new ImageViewDialogFragment();
        args.putInt("com.velrotor.reader.width", width);
        args.putInt("com.velrotor.reader.height", height);
        args.putBoolean("com.velrotor.reader.is_dialog", isDialog);
        args.putInt("com.velrotor.reader.style", style);
        args.putInt("com.velrotor.reader.theme", theme);
        imageGridViewDialogFragment.setArguments(args);
        return imageGridViewDialogFragment;
    }

    /**
     * The transaction already removes any dialog shown under the same tag, so repeated calls leave
     * only the newest one on screen.
     */
    public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height) {
        FragmentTransaction ft = prepareFragmentTransaction(activity);

        newInstance(provisional, width, height, true).show(ft, ImageViewDialogFragment.DIALOG);
    }

    private static FragmentTransaction prepareFragmentTransaction(FragmentActivity activity) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(ImageViewDialogFragment.DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the removal goes onto the back stack, pressing back pops the new dialog and
        // restores the one it replaced.
        ft.addToBackStack(null);
        return ft;
    }

    @Override
    public boolean canUpdateUI() {
        return true;
    }

    @Override
    public void setPostUpdater(PostUpdater postUpdater) {

    }
}
