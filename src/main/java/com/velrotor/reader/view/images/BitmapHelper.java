package com.velrotor.reader.view.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Static helpers for decoding, scaling and decorating bitmaps. The class cannot be instantiated.
 */
public final class BitmapHelper {

    /**
     * Tag used in debug
     */
    private static final String TAG = BitmapHelper.class.toString();

    /**
     * Variable used in creating the black gradients
     */
    private static final int START = 0x70000000;

    /**
     * Variable used in creating the transparent gradient over the reflection
     */
    private static final int TRANSPARENT = 0;

    private static final String ERROR_CLOSING_STREAM = "Exception caught while closing input stream";

    private BitmapHelper() {

    }

    /**
     * Load a bitmap from an inputstream
     * @param is The inputstream
     * @return A softreference pointing to the bitmap
     */
    public static SoftReference<Bitmap> loadBitmap(final InputStream is) {
        // Sample size 1 decodes at full resolution without a temp buffer.
        return loadBitmap(is, null, 1);
    }

    /**
     * Load a bitmap from an inputstream
     * @param is The inputstream
     * @param tempStorage A buffer to buffer the data in
     * @param inSampleSize Sample size, should be power of 2
     * @return a softreference pointing to the bitmap
     */
    public static SoftReference<Bitmap> loadBitmap(final InputStream is, final byte[] tempStorage, final int inSampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (tempStorage != null) {
            options.inTempStorage = tempStorage;
        }
        options.inSampleSize = inSampleSize;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 and has no alpha. For example,
        // 1000x1000 pixels take 2 MB instead of 4 MB. inScaled=false keeps the pixel size
        // independent of screen density.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inScaled = false;
        try {
            // The stream is closed even if decoding throws. Undecodable data yields a reference to
            // null, so callers must check get().
            return new SoftReference<Bitmap>(BitmapFactory.decodeStream(is, null, options));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // This is not a problem
                    Log.w(TAG, ERROR_CLOSING_STREAM);
                }
            }
        }
    }

    /**
     * Load a scaled bitmap from an inputstream
     *
     * @param is Inputstream to use
     * @param context Context
     * @param width Scale to this width
     * @return A weakreference pointing to the bitmap
     */
    public static WeakReference<Bitmap> loadScaledBitmap(final InputStream is, final Context context, final int width) {
        return loadScaledBitmap(is, context, width, Bitmap.Config.RGB_565, false, 0);
    }

    /**
     * It will scale an image down
     *
     * @param is Inputstream to use
     * @param context Context
     * @param width Scale to this width
     * @param sourceWidth If a different source width than the bitmapwidth is desired
     * @return A weakreference pointing to the bitmap
     */
    public static WeakReference<Bitmap> loadScaledBitmap(final InputStream is, final Context context, final int width, final int sourceWidth) {
        return loadScaledBitmap(is, context, width, Bitmap.Config.RGB_565, false, sourceWidth);
    }


    /**
     * Loads a bitmap scaled to the given width.
     * The stream is only closed when the decoded bitmap has to be rescaled.
     *
     * @param is Inputstream to read from
     * @param context Context
     * @param width Target width to scale to
     * @param config Bitmap config to use
     * @param mutable Is the bitmap mutable or not
     * @param sourceWidth If a different source width than the bitmapwidth is desired
     * @return A weakreference pointing to the scaled bitmap
     */
    public static WeakReference<Bitmap> loadScaledBitmap(final InputStream is, final Context context, final int width, final Bitmap.Config config, final boolean mutable, final int sourceWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        int maxSampleSize = context.getResources().getInteger(R.integer.thumbnail_max_sample_size);
        // Subsampling happens only when a source width is given and the cap allows it. Integer
        // division is used: 2400/300 gives 8, limited to maxSampleSize. BitmapFactory rounds down
        // to a power of 2, so 2400/700=3 decodes as 2. width must be greater than 0.
        if (sourceWidth != 0 && maxSampleSize > 1) {
			// this indicates we have received an image with extra large width, lets do something about it
			// find scale factor
			options.inScaled = true;
        	// we will make quite a large scale down for speed and smaller memory consumption
        	options.inSampleSize = sourceWidth/width;
        	if(options.inSampleSize > maxSampleSize) {
        		options.inSampleSize = maxSampleSize;
        	}
		}
        options.inPreferredConfig = config;
        Bitmap bitmap = null;
        try {
			// Running out of memory leaves bitmap null, and the method returns an empty reference.
			bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError oome) {
        	// too big images will give us an powerful OOME, no need to log anything
		}

        WeakReference<Bitmap> reference;
        // In the null and exact-width branches the stream stays open, so the caller must close it.
        if (bitmap == null) {
              // Return an empty reference
              reference = new WeakReference<Bitmap>(null);
        } else if (bitmap.getWidth() == width) {
              // Return the raw bitmap
              reference = new WeakReference<Bitmap>(bitmap);
        } else {
              // Example: a decoded width of 600 with a target of 300 gives 0.5, and the height is
              // scaled by the same factor.
              final float scaleRatio = (float) width / (float) bitmap.getWidth();

              // The matrix used to do the scaling of the bitmaps. We scale with same factor horizontally and vertically, so no outsretch
              final Matrix matrix = new Matrix();
              matrix.setScale(scaleRatio, scaleRatio);

              // Stays empty if createBitmap or copy runs out of memory.
              reference = new WeakReference<Bitmap>(null);
              try {
            	  final Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      		    if (mutable) {
      			    try {
      				    reference = new WeakReference<Bitmap>(scaledBitmap.copy(config, true));
      			    } finally {
      				    // Only the mutable copy is kept. The immutable intermediate is freed at
      				    // once.
      				    scaledBitmap.recycle();
      			    }
                } else {
                    reference = new WeakReference<Bitmap>(scaledBitmap);
                }
             } catch(OutOfMemoryError e) {
                 Log.w(TAG, context.getString(R.string.log_warn_oome_caught));
             } finally {
                  // The decoded original is always freed, and only the scaled result survives.
                  bitmap.recycle();
                  if (is != null) {
                      try {
                          is.close();
                      } catch (IOException e) {
                          // This is not a problem
                          Log.w(TAG, ERROR_CLOSING_STREAM);
                      }
                  }
             }
        }

        return reference;
   }

    /**
     * Load a bitmap from an inputstream and returns it options
     * @param is The inputstream
     * @return The options of the bitmap
     */
    public static BitmapFactory.Options loadBitmapSize(final InputStream is) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled. They are -1 if
            // the data cannot be decoded.
            options.inJustDecodeBounds = true;
            final Bitmap bm = BitmapFactory.decodeStream(is, null, options);
            if ((bm != null && !bm.isRecycled())) {
                bm.recycle();
            }
            return options;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // This is not a problem
                    Log.w(TAG, ERROR_CLOSING_STREAM);
                }
            }
        }
    }

    /**
     * Create a reflection image
     * @param resources Resources
     * @param originalImage image to reflect
     * @param reflectionGap the fraction of the image height that is reflected
     * @return BitmapDrawable containing the image and its reflection
     */
	public static BitmapDrawable createReflectedBitmap(Resources resources, Bitmap originalImage, float reflectionGap) {
		final int width  = originalImage.getWidth();
		final int height = originalImage.getHeight();
		final Matrix matrix = new Matrix();
		// Flips vertically, so the image's bottom edge becomes the top of the reflection.
		matrix.preScale(1, -1);
		// Example: height 200 and reflectionGap 0.25 give a 50 px reflection taken from rows
		// 150–199. The output is 250 px tall, and the reflection is drawn from row 204, so its
		// last 4 rows fall outside the bitmap.
		final int reflectionHeight = (int)(height * reflectionGap);
		final int reflectionStartY = height - reflectionHeight;
		final Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, reflectionStartY, width, reflectionHeight, matrix, false);

		// ARGB_8888 is needed for the transparent gap and the alpha fade, even when the input is
		// RGB_565.
		final Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		final Paint defaultPaint = new Paint();
		defaultPaint.setAlpha(TRANSPARENT);
		// The new bitmap starts transparent, so this 4 px band between image and reflection stays
		// transparent.
		canvas.drawRect(0, height, width, height + 4, defaultPaint);
		canvas.drawBitmap(reflectionImage, 0, height + 4, null);
		reflectionImage.recycle();

		final Paint paint = new Paint();
		final LinearGradient shader = new LinearGradient(0, height + 4, 0, bitmapWithReflection.getHeight() + 4, START, TRANSPARENT, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// DST_IN keeps the existing pixels scaled by the gradient's alpha, fading the reflection
		// from the START alpha to none.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);

		return new BitmapDrawable(resources, bitmapWithReflection);
	}

    /**
     * Create a black gradient over a bitmap
     * @param bitmapImage The bitmap to create the gradient on
     */
	public static void createBlackedOutBitmap(Bitmap bitmapImage) {
		final Paint paint = new Paint();
		// Both ends use the same color, so DST_IN scales every pixel's alpha by 0x70/0xFF, about
		// 44%. The bitmap must be mutable for the Canvas.
		final LinearGradient shader = new LinearGradient(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), START, START, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Canvas c = new Canvas(bitmapImage);
		c.drawPaint(paint);
	}

    /**
     * Creates a bitmap with a density aware width and height and filled with the color
     * @param context Context
     * @param width Width of the new bitmap before density changes
     * @param height Height of the new bitmap before density changes
     * @param color Color to fill with
     * @return A new bitmap filled with color and density aware width and height
     */
    public static Bitmap createColoredBitmap(Context context, int width, int height, int color) {
        return createColoredBitmap(context, width, height, color, Bitmap.Config.RGB_565);
    }

    /**
     * Creates a bitmap with a density aware width and height and filled with the color
     * @param context Context
     * @param width Width of the new bitmap before density changes
     * @param height Height of the new bitmap before density changes
     * @param color Color to fill with
     * @param config The configuration to use
     * @return A new bitmap filled with color and density aware width and height
     */
    public static Bitmap createColoredBitmap(Context context, int width, int height, int color, Bitmap.Config config) {
        int density_calculated_width = UIHelper.calculateDensitySize(context, width);
        int density_calculated_height = UIHelper.calculateDensitySize(context, height);

        Bitmap bitmap = Bitmap.createBitmap(density_calculated_width, density_calculated_height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * Runnable that loads an image through Storage. Context and callback are held softly, so a
     * pending download keeps neither alive.
     */
    public static class DownloadImage implements  Runnable {

        private final SoftReference<Context> softReference;
        private final String url;
        private final String filename;
        private final SoftReference<CallBack> callBackSoftReference;
        private final Object object;

        public DownloadImage(Context context, String url, String filename) {
            this(context, url, filename, null, null);
        }

        public DownloadImage(Context context, String url, String filename, CallBack callBack, Object object) {
            this.softReference = new SoftReference<Context>(context);
            this.url = url;
            this.filename = filename;
            this.callBackSoftReference = new SoftReference<CallBack>(callBack);
            this.object = object;
        }

        @Override
        public void run() {
            Context context = this.softReference.get();
            // If the context was reclaimed, nothing is loaded and no callback is made.
            if (context != null) {
                // Load using Storage
                final Storage storage = Storage.getStorage(context);
                final InputStream in = storage.writeFileAndLoad(url, filename, false);
                try {
                    CallBack callBack = this.callBackSoftReference.get();
                    // A bitmap is decoded only for OnlineStorage. Otherwise the callback receives
                    // a null reference.
                    if (callBack != null && storage instanceof OnlineStorage) {
                        callBack.callBack(this.object, BitmapHelper.loadBitmap(in));
                    } else if (callBack != null) {
                        callBack.callBack(this.object, null);
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
                }
            }
        }
    }

    public interface CallBack {
        /**
         * reference may be null rather than an empty SoftReference.
         */
        public void callBack(Object object, SoftReference<Bitmap> reference);
    }

    /**
     * Empties the list and frees every bitmap not yet recycled. Null entries are skipped. The list
     * must be mutable.
     */
    public static void clearBitmapList(List<Bitmap> list) {
        while (!list.isEmpty()) {
            Bitmap b = list.remove(0);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }
}
