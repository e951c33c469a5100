package com.velrotor.reader.parsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Class containing a list of glyphs that can be reused in between parsing(s).
 */
public final class CachedGlyphs {
  private static final String TAG = CachedGlyphs.class.toString();
  private static final List<Glyph> GLYPHS = new ArrayList<Glyph>();

  private CachedGlyphs() {
    // this is a utility class not supposed to be instantiated
  }

  /**
   * Clear the cached glyphs.
   */
  public static void clearCached() {
    synchronized (GLYPHS) {
      GLYPHS.clear();
    }
  }

  /**
   * Gets the glyph size.
   * @return The glyphs size
   */
  public static int getGlyphSize() {
    synchronized (GLYPHS) {
      return GLYPHS.size();
    }
  }

  /**
   * The list of glyphs. Remember to synchronize on the object when iterating over the list.
   * @return The glyphs
   */
  public static List<Glyph> getGlyphs() {
    // Returns the shared list itself, not a copy. Callers must hold the list's monitor while
    // iterating or changing it, as clearCached and getGlyphSize do.
    return GLYPHS;
  }
}
