/*
 * Hands the widget's collection a FullRSSViewsFactory built from the application context and the
 * incoming intent, which carries the feed URL.
 */
package com.velrotor.reader.providers;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Full RSS update service
 */
public class FullRSSUpdateService extends RemoteViewsService {

  private static final String TAG = FullRSSUpdateService.class.toString();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FullRSSViewsFactory(this.getApplicationContext(), intent);
    }
}
