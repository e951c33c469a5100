package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The Glyph model consists of the path to draw, the paint to be used and the bounding box.
 */
public class Glyph {
  private static final String TAG = Glyph.class.toString();
  public final Path path;
  public final Paint paint;
  public final RectF boundingBox;

  /**
   * The fields are final, but the Path, Paint and RectF are stored as given and remain mutable.
   */
  public Glyph(Path path, Paint paint, RectF boundingBox) {
    this.path = path;
    this.paint = paint;
    this.boundingBox = boundingBox;
  }
}
