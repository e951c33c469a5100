/*
 * Lifecycle and page-flip callbacks that AdvertisementHandler and SearchHandler both implement for
 * a spread.
 */
package com.velrotor.reader.model.spread;

import android.content.Intent;
import android.os.Bundle;

public interface Model {
    void onDestroy();
    void onIntent(Intent intent, Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);

    boolean onPageFlip(Direction direction);
}
