/*
 * Tab bar button that opens a demo catalog. onInflate adds a customer and a catalog from layout
 * attributes to the base attributes. onCreateView first checks the app's demo resource settings,
 * then attaches a DemoButtonClickListener built from the attribute values.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.listener.DemoButtonClickListener;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class DemoTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = DemoTabBarItem.class.toString();

    private String customer;
    /**
     * Stays -1 when the layout omits the demo_catalog attribute.
     */
    private int catalog;

    @Override
    public void onInflate(Activity activity, AttributeSet attributes, Bundle savedInstanceState) {
        super.onInflate(activity, attributes, savedInstanceState);
        final TypedArray styledAttributes = activity.obtainStyledAttributes(attributes, R.styleable.DemoItemFragmentArguments);

        this.customer = (String) styledAttributes.getText(R.styleable.DemoItemFragmentArguments_demo_customer);
        this.catalog = styledAttributes.getInteger(R.styleable.DemoItemFragmentArguments_demo_catalog, -1);

        // The TypedArray is returned to the pool, so it must not be read after this call.
        styledAttributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The host must be an AbstractServerActivity, or the cast fails.
        AbstractServerActivity activity = (AbstractServerActivity) getActivity();

        String settingCustomer = activity.getString(R.string.demo_catalog_customer);
        int settingCatalog = activity.getResources().getInteger(R.integer.demo_catalog_catalog);

        // An empty customer string or a catalog of 0 or less throws, so no view is returned and
        // the fragment cannot be shown.
        if (settingCustomer == null || settingCustomer.length() <=0 || settingCatalog <= 0){
            throw new InvalidConfigurationException(getString(R.string.demo_not_correctly_setup));
        }

        // The listener receives the attribute values from onInflate, not the resource settings
        // checked above.
        view.setOnClickListener(new DemoButtonClickListener(activity, customer, catalog));

        return view;
    }

}
