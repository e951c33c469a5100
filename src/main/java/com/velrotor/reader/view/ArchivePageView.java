/*
 * Shows a spread first as a thumbnail, then as full page bitmaps loaded by a LoadArchivePageTask.
 * pageLoaded starts the task. When setArchivePage receives as many pages as the loader shows, it
 * keeps the current zoom and pan, stores the bitmaps and forces software drawing. onDraw then
 * draws them side by side through the image matrix in place of the superclass drawing. The
 * thumbnail and its options are kept so preOutAnimationCleanup can return to them.
 */
package com.velrotor.reader.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.listener.ScreenReceiver;
import com.velrotor.reader.listener.helpers.Geometry;
import com.velrotor.reader.model.spread.SpreadLoader;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.helpers.LoadArchivePageTask;
import com.velrotor.reader.view.images.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

public
class ArchivePageView
extends AbstractPageView
implements LoadArchivePageTask.LoadArchivePageTaskCallback {

  private static final String TAG = ArchivePageView.class.toString();

  private LoadArchivePageTask loadArchivePageTask = null;
  private BitmapFactory.Options thumbOptions;
  private Bitmap thumb;

  private final List<Bitmap> pages = new ArrayList<>();

  public ArchivePageView(SpreadActivity spreadActivity, SpreadLoader spreadLoader) {
    super(spreadActivity, spreadLoader);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The full pages replace the superclass drawing only when every page of the spread is present.
    if (pages.size() == spreadLoader.getNumberOfPagesToShow()) {
      drawArchivePages(canvas);
    } else {
      super.onDraw(canvas);
    }
    Resources resources = getResources();
    // The search highlight is drawn over either kind of content when either search flag is
    // enabled.
    boolean searchActivated = resources.getBoolean(R.bool.archive_search_enabled) || resources.getBoolean(R.bool.extended_search_enabled);
    if (searchActivated) {
      drawSearchHighlight(canvas);
    }
  }

  @Override
  public
  boolean
  isDoingWork() {
    return false;
  }

  @Override
  public void cleanup() {
    super.cleanup();
    thumb = null;
    // The thumbnail reference is dropped here, so a later preOutAnimationCleanup would set a null
    // bitmap.
    BitmapHelper.clearBitmapList(pages);
  }

  @Override
  public void preOutAnimationCleanup() {
    if (thumbOptions != null) {
      // Before animating out, the view returns to the thumbnail and its fitted matrix, and loading
      // stops.
      setImageBitmap(thumb);
      calculateBitmapMatrix(thumbOptions);
    }
    stopTask(loadArchivePageTask);
  }

  @Override
  public void stop() {
    super.stop();
    stopLoadArchiveTask();
  }

  @Override
  public float getBitmapWidth() {
    float result;
    if (pages.isEmpty()) {
      result = this.getDrawable().getIntrinsicWidth();
    } else {
      int width = 0;
      // Pages sit side by side, so the width is their sum; two pages 600 wide give 1200.
      for (Bitmap b : pages) {
        width += b.getWidth();
      }
      result = width;
    }
    return result;
  }

  @Override
  public float getBitmapHeight() {
    // Uses the first page's height, so pages of one spread are taken to share a height.
    return pages.isEmpty() ? this.getDrawable().getIntrinsicHeight() : pages.get(0).getHeight();
  }

  @Override
  public
  void
  setPageThumbnail(Bitmap thumbnail, BitmapFactory.Options options, ScreenReceiver mReceiver) {
    thumbOptions = options;
    thumb = thumbnail;
    super.setPageThumbnail(thumbnail, options, mReceiver);
  }

  @Override
  public void pageLoaded() {
    loadArchivePageTask = new LoadArchivePageTask(spreadActivity);
    Compatibility.get().startTask(loadArchivePageTask, (Void) null);
    setLayerType(View.LAYER_TYPE_SOFTWARE);
  }

  @Override
  public void setArchivePage(List<Bitmap> archivePages, BitmapFactory.Options options) {
    if (archivePages.size() == spreadLoader.getNumberOfPagesToShow()) {
      float[] temporaryValues = new float[Geometry.MATRIX_ARRAY_SIZE];
      // The current matrix is captured before the bitmap matrix is recalculated, so zoom and pan
      // carry over to the full pages.
      getImageMatrix().getValues(temporaryValues);
      calculateBitmapMatrix(options, temporaryValues);
      pages.addAll(archivePages);
      // Once full pages are shown, every setLayerType call stays in software mode.
      setForceSoftwareAcc(true);
      invalidate();
    }
  }

  private
  void
  drawArchivePages(Canvas canvas) {
    canvas.save();
    canvas.concat(getImageMatrix());
    // left advances by each page's width, placing pages edge to edge in bitmap coordinates before
    // the matrix is applied.
    float left = 0f;
    for (Bitmap b : pages) {
      canvas.drawBitmap(b, left, 0, BACKGROUND_IMAGE_PAINT);
      left += b.getWidth();
    }
    canvas.restore();
  }

  private
  void
  stopLoadArchiveTask() {
    // Stop archive page AsyncTask
    if (loadArchivePageTask != null && !loadArchivePageTask.isCancelled()) {
      // cancel(true) may interrupt the running task, and the reference is dropped so the next
      // pageLoaded starts a fresh task.
      loadArchivePageTask.cancel(true);
      loadArchivePageTask = null;
    }
  }
}
