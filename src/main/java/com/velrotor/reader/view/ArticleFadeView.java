/*
 * Declares what an implementing view exposes: a showing flag, the last touch time, view lookup by
 * id, its context and its handler.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public interface ArticleFadeView {
	boolean isShowingView();

	void setIsShowingView(boolean showingView);

	View findView(int id);

	Context getContext();

	Handler getHandler();

	void setLastTouchTime(long lastTouchTime);

    long getLastTouchTime();

}
