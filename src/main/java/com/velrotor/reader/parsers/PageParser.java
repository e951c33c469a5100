package com.velrotor.reader.parsers;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velrotor.reader.view.helpers.LoadVectorDataTask;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses the vector content of a page. The content is a stream of commands describing how to
 * draw: styles, paths built from move, line and cubic curve commands, and references to glyphs
 * that were already drawn and are reused at an offset.
 */
public final class PageParser {
  private static final String TAG = PageParser.class.toString();

  // line end information
  public static final int START_X = 0;
  public static final int START_Y = 1;
  public static final int WIDTH = 2;
  public static final int HEIGHT = 3;

  // abstract settings
  private static final int COLOR_SIZE = 6;
  private static final int BYTE_SIZE = 8;
  public static final int CHAR_BUFFER_SIZE = 30;
  public static final int SIZE_ARRAY = 4;
  private static final int RADIX = 16;
  private static final float PRECISION = 16.0f;
  private static final int HIGH = 65535;
  private static final char SIZE_DELIMITER = '#';
  private static final char SIZE_END_DELIMITER = '!';
  private static final int OFFSET_X = 2;
  private static final int OFFSET_Y = 3;

  // helping objects
  private static final Path SCALED_PATH = new Path();

  // special characters
  private static final char END_OF_STREAM = 65535;

  // the commands
  private static final char MOVETO = 'M';
  private static final char LINETO = 'L';
  private static final char CURVETO = 'C';
  private static final char STYLE = 'S';
  private static final char BEGIN = 'B';
  private static final char FINISHED = 'F';
  private static final char GLYPH = 'G';

  // pre scale factor
  public static final float PRE_SCALE_FACTOR = 1 / PRECISION;

  // avoid instantiating this class
  private PageParser() {
  }

  /**
   * Reads from the reader until there is no more to read, turning the commands into glyphs.
   * <p>
   * Each token selects a command; the command then reads its arguments from the stream.
   * If the task is cancelled, the glyph list is cleared and parsing stops.
   * <p>
   * @param task The calling thread
   * @param bufferedReader The reader with the content
   * @param transformation The transformation matrix
   * @param glyphs The glyph list to save the glyphs into
   * @param cachedGlyphSize The size of glyphs already present after parsing
   * @param startX The x position in pixels
   * @throws IOException If we receive data in a wrong format
   */
  public static void parseContent(
      LoadVectorDataTask task,
      Reader bufferedReader,
      Matrix transformation,
      List<Glyph> glyphs,
      int cachedGlyphSize,
      int startX
  ) throws IOException {
    // variables used every now and then needing to be on method scope
    Path path = null;
    Paint paint = null;
    // Running position in the content, used in error messages and as the key for saved paths. Each
    // command adds its argument length plus one for the token character.
    int byteCount = cachedGlyphSize + 1;
    int index = 0;
    // temp variables
    int temp;
    float aX;
    float aY;
    float bX;
    float bY;
    float cX;
    float cY;
    // data object needing to be there when parsing
    Map<Integer, Path> pathTree = new TreeMap<Integer, Path>();
    // char arrays to use when parsing
    char[] colorArray = new char[COLOR_SIZE];
    char[] byteArray = new char[BYTE_SIZE];
    char[] handler = new char[CHAR_BUFFER_SIZE];
    // int array to use when parsing
    int[] lineInformation = new int[SIZE_ARRAY];
    // read the content
    char token;

    // Coordinates are in sixteenths of a pixel. For example, startX 10 gives an offset of 160, and
    // PRE_SCALE_FACTOR converts back.
    float xOffset = startX * PRECISION;
    while (true) {
      // Reader.read returns -1 at the end of the stream, and the cast turns that into 65535, which
      // is END_OF_STREAM. A real U+FFFF character in the data would also end parsing.
      token = (char) bufferedReader.read();

      // if EOS return
      if (token == END_OF_STREAM) {
        // drawing can be performed now
        return;
      }

      // check if the task loading this page is still running
      if (task.isCancelled()) {
        // Cancellation empties the whole list, not only the glyphs added by this call.
        glyphs.clear();
        break;
      }

      switch (token) {
        case STYLE:

          readFully(bufferedReader, colorArray);
          // Every glyph added after this command keeps a reference to this Paint until the next
          // STYLE command.
          paint = new Paint(Paint.FILTER_BITMAP_FLAG);
          paint.setAntiAlias(true);
          // Expects six hex digits (RRGGBB). Color.parseColor throws IllegalArgumentException, not
          // IOException, on bad digits.
          paint.setColor(Color.parseColor("#" + new String(colorArray)));

          byteCount += COLOR_SIZE + 1;
          break;
        case MOVETO:

          readFully(bufferedReader, byteArray);
          // Eight hex digits: the high 16 bits are x and the low 16 bits are y. For example,
          // "00200010" gives x = xOffset + 32 and y = 16. The shift is signed, so a first digit of
          // 8 or more makes x negative.
          temp = parse(byteArray, RADIX);
          aX = xOffset + (temp >> 16);
          aY = temp & HIGH;

          // A path exists only after a BEGIN command; before that this throws.
          requirePath(path, token, byteCount);
          path.moveTo(aX, aY);
          byteCount += BYTE_SIZE + 1;
          break;
        case LINETO:

          readFully(bufferedReader, byteArray);
          temp = parse(byteArray, RADIX);
          aX = xOffset + (temp >> 16);
          aY = temp & HIGH;

          requirePath(path, token, byteCount);
          path.lineTo(aX, aY);

          byteCount += BYTE_SIZE + 1;
          break;
        case CURVETO:

          // first point
          readFully(bufferedReader, byteArray);
          temp = parse(byteArray, RADIX);
          aX = xOffset + (temp >> 16);
          aY = temp & HIGH;

          // second point
          readFully(bufferedReader, byteArray);
          temp = parse(byteArray, RADIX);
          bX = xOffset + (temp >> 16);
          bY = temp & HIGH;

          // third point
          readFully(bufferedReader, byteArray);
          temp = parse(byteArray, RADIX);
          cX = xOffset + (temp >> 16);
          cY = temp & HIGH;

          requirePath(path, token, byteCount);
          path.cubicTo(aX, aY, bX, bY, cX, cY);

          byteCount += (BYTE_SIZE * 3) + 1;
          break;
        case BEGIN:

          // method scope: indicates glyph start
          path = new Path();
          // The byte position of this BEGIN command becomes the key that later GLYPH commands use
          // to reuse this path.
          index = byteCount;

          ++byteCount;
          break;
        case FINISHED:

          // calculate bounds
          requirePath(path, token, byteCount);
          RectF boundingBox = calculateBounds(path, transformation);

          // add data to data structures
          pathTree.put(index, path);
          // The saved path and this glyph share one Path object. GLYPH commands copy it so that
          // their offsets do not move the original.
          glyphs.add(new Glyph(path, paint, boundingBox));

          ++byteCount;
          break;
        case GLYPH:

          String information = readSizeInformation(bufferedReader, handler);
          // Index 0 is the saved-path key, and indexes 2 and 3 are the x and y offsets. Index 1 is
          // not used here.
          parseOffSetAndSize(lineInformation, information);

          // fetch the path / glyph from tree
          Path savedPath = pathTree.get(lineInformation[0]);
          if (savedPath == null) {
            throw new IOException("Error parsing content, unknown glyph " + lineInformation[0] + ", at byte " + byteCount);
          }
          Path copyPath = new Path(savedPath);

          // translate the retrieved Path
          float tx = lineInformation[OFFSET_X];
          float ty = lineInformation[OFFSET_Y];

          // The offset is applied in untransformed units, before the bounds are computed.
          copyPath.offset(tx, ty);

          // calculate bounds
          RectF glyphBounds = calculateBounds(copyPath, transformation);

          // store the drawn glyph together with data in order to draw
          glyphs.add(new Glyph(copyPath, paint, glyphBounds));

          // Adds one for the token character and one for the '!' delimiter consumed by
          // readSizeInformation.
          byteCount += information.length() + 1 + 1;
          break;
        default:
          throw new IOException("Error parsing content read '" + token + "', at byte " + byteCount);
      }

    }

  }

  private static void requirePath(Path path, char token, int byteCount) throws IOException {
    if (path == null) {
      throw new IOException("Error parsing content read '" + token + "' before '" + BEGIN + "', at byte " + byteCount);
    }
  }

  /**
   * Reader.read may return fewer characters than requested, so this loops until the array is full.
   * A negative count means the stream ended partway through an argument.
   */
  private static void readFully(Reader reader, char[] array) throws IOException {
    int offset = 0;
    while (offset < array.length) {
      int count = reader.read(array, offset, array.length - offset);
      if (count < 0) {
        throw new IOException("Error parsing content, unexpected end of stream");
      }
      offset += count;
    }
  }

  private static int parseNumber(String value) throws IOException {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new IOException("Size information is not a number: " + value);
    }
  }

  /**
   * Calculate the bounding box for the path.
   * This is done in order to make it able to check if it is best to draw or skip drawing the path.
   * @param path The path
   * @param transformation The transformation matrix
   * @return The bounding box representing the paths bounds on screen
   */
  private static RectF calculateBounds(Path path, Matrix transformation) {
    // SCALED_PATH is a single static scratch path, so parseContent must not run on two threads at
    // the same time.
    RectF boundingBox = new RectF();

    // create a copy in order to get the points transformed (to the size needed) and not their values as in the glyph
    SCALED_PATH.set(path);
    SCALED_PATH.transform(transformation);
    // The bounds are taken from the transformed copy, so they are in screen coordinates while the
    // glyph path keeps its own values.
    SCALED_PATH.computeBounds(boundingBox, true);

    return boundingBox;
  }

  /**
   * Converts a char array to a Integer. The radix determines the base of the incoming data, and how
   * it is converted to decimal.
   * <p>
   * @param array The value as a char array
   * @param radix The radix of the array
   * @return A integer
   */
  private static int parse(char[] array, int radix) {
    // Accumulates as a negative number and negates at the end. Arithmetic wraps modulo 2^32, so
    // eight hex digits yield their bit pattern: "0000001A" gives 26 and "FFFFFFFF" gives -1.
    int result = 0;

    for (char c : array) {
      int value = Character.digit(c, radix);
      result = result * radix - value;
    }

    return -result;
  }

  /**
  * Parse the offset and size String. The string holds four numbers separated by the
  * SIZE_DELIMITER; the first is the key of a saved path and the last two are its x and y offset.
  * @param result The array the four numbers are written into
  * @param content The original string containing the offset information and the line information
  * @throws IOException If the string is null or does not contain four such information pieces
  */
  public static void parseOffSetAndSize(int[] result, String content) throws IOException {
    if (content == null) {
      throw new IOException("Size information string is null");
    }

    int last = 0;
    int pos = 0;
    int temp;

    // Expects exactly three '#' delimiters. For example, "12#0#5#7" yields {12, 0, 5, 7}. An empty
    // piece fails in parseNumber.
    while ((temp = content.indexOf(SIZE_DELIMITER, last)) != -1) {
      // Stops before a fourth delimiter could write past index 2, or past the end of a shorter
      // array.
      if (pos >= SIZE_ARRAY - 1 || pos >= result.length - 1) {
        throw new IOException("Size information string is too long");
      }
      result[pos++] = parseNumber(content.substring(last, temp));
      last = temp + 1;
    }

    if (pos != (SIZE_ARRAY - 1)) {
      throw new IOException("Size information string is to shot");
    }

    // add the last piece of information
    result[pos] = parseNumber(content.substring(last, content.length()));
  }

  /**
   * Method reads into the handler char array. The handler char array need to be able to contain the
   * size information string. That string always have to end with the SIZE_END_DELIMITER specified
   * in this class. The characters are read into the handler char array until the delimiter or the
   * end of the stream has been found. If neither is found within the handler then an IOException is
   * thrown.
   * @param reader The content stream
   * @param handler The reusable string holder
   * @return The string containing one glyphs offset information and its size information
   * @throws IOException If the delimiter is not found within the length of the handler
   */
  public static String readSizeInformation(Reader reader, char[] handler) throws IOException {
    // The '!' delimiter is consumed but not included in the result. With a 30-character handler,
    // at most 29 characters fit before the delimiter.
    int next = 0;

    while (handler.length > next) {
      handler[next] = (char) reader.read();
      // stop at the delimiter or the end of the stream
      if (handler[next] == SIZE_END_DELIMITER || handler[next] == END_OF_STREAM) {
        break;
      }
      ++next;
    }

    if (handler.length <= next) {
      throw new IOException("Error reading size information");
    }

    return new String(handler, 0, next);
  }
}
