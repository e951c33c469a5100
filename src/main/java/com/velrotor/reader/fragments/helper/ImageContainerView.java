/*
 * A view that accepts a PostUpdater and reports whether its UI may be updated.
 */
package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.network.PostUpdater;

public interface ImageContainerView {
   void setPostUpdater(PostUpdater postUpdater);
   boolean canUpdateUI();
}
