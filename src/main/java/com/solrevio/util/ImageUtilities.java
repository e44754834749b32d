/*
 * Static bitmap helpers. rotateAndFrame tilts a photo by a random angle and outlines it with a
 * white border, scaleAndFrame fits a bitmap to a screen size and outlines it, and resize decodes
 * compressed bytes and scales them down. The first two share the stroke paint configured once in
 * the static initializer; scaleAndFrame turns its antialiasing off for its frame and back on
 * afterwards.
 */
package com.solrevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

public final class ImageUtilities {

    private static final Random sRandom = new Random();
    private static final Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final float PHOTO_BORDER_WIDTH = 3.f;
    private static final int PHOTO_BORDER_COLOR = Color.WHITE;

    private static final float ROTATION_ANGLE_MIN = 2.5f;
    private static final float ROTATION_ANGLE_EXTRA = 5.5f;

    static {
        sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(PHOTO_BORDER_COLOR);
    }

    public static Bitmap rotateAndFrame(Bitmap bitmap) {
        // Randomize the rotation angle between -8 and 8, excluding the
        // (-2.5;2.5) interval
        final float sign =
                sRandom.nextFloat() >= 0.5f ? 1.0f : -1.0f;
        // The magnitude is 2.5 plus up to 5.5 degrees, so it lies in [2.5, 8.0); the first random
        // draw chooses only the sign.
        final float angle = sign * (sRandom.nextFloat() * (ROTATION_ANGLE_EXTRA) + ROTATION_ANGLE_MIN);
        // Convert to radians
        final double radAngle = Math.toRadians(angle);

        // Compute the appropriate size of the resulting bitmap
        final double cosR = Math.abs(Math.cos(radAngle));
        final double sinR = Math.abs(Math.sin(radAngle));

        // The border adds 3 pixels on each side before the rotated bounding box is computed, so a
        // 100×100 photo becomes 106×106.
        final int w = (int) (bitmap.getWidth() + 2 * PHOTO_BORDER_WIDTH);
        final int h = (int) (bitmap.getHeight() + 2 * PHOTO_BORDER_WIDTH);

        // This is the bounding box of the bordered rectangle after rotation. At 5°, cos ≈ 0.996
        // and sin ≈ 0.087, so 106×106 becomes 114×114 after truncation.
        final int width = (int) (h * sinR + w * cosR);
        final int height = (int) (w * sinR + h * cosR);

        // These offsets center the unbordered photo in the output: 7 pixels in the example above.
        final float x = (width - bitmap.getWidth()) / 2.0f;
        final float y = (height - bitmap.getHeight()) / 2.0f;

        final Bitmap decored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(decored);
        // Rotating the canvas about its center before drawing tilts the photo and its frame by the
        // same angle.
        canvas.rotate(angle, width / 2.0f, height / 2.0f);
        canvas.drawBitmap(bitmap, x, y, sPaint);
        // The stroke is centered on the photo's edge, so half of its 3-pixel width covers the
        // photo and half lies outside.
        canvas.drawRect(x, y, bitmap.getWidth() + x, bitmap.getHeight() + y, sStrokePaint);

        return decored;
    }

    public static Bitmap scaleAndFrame(Bitmap bitmap, int screenWidth, int screenHeight) {
        // Compute the appropriate size of the resulting bitmap
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        // The smaller factor keeps the aspect ratio and fits both limits: 400×300 into 800×480
        // gives min(2.0, 1.6) = 1.6 and a 640×480 result.
        final float ratio = Math.min((float) screenWidth / w, (float) screenHeight / h);

        int width = (int) (w * ratio);
        int lastX = width - 1;

        int height = (int) (h * ratio);
        int lastY = height - 1;

        final Bitmap decored = Bitmap.createScaledBitmap(bitmap, width, height, true);

        final Canvas canvas = new Canvas(decored);

        sStrokePaint.setAntiAlias(false);
        // The frame is inset one pixel from each edge; at 640×480 it runs from (1, 1) to (638,
        // 478).
        canvas.drawRect(1, 1, lastX - 1, lastY - 1, sStrokePaint);
        sStrokePaint.setAntiAlias(true);

        return decored;
    }

    public static Bitmap resize(final byte[] data, int maxSizeOver10) {
        // Decode a scaled version to prevent OOMs
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // This pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // destSize개 이상의 픽셀을 가지는 가장 작은 2승 수
        int destSize = (int) (options.outWidth / 1.5);

        if (destSize > options.outWidth) {
            destSize = options.outWidth;
        }

        int sampleSize = 1;

        // halfSize tracks the width after each halving, and the loop halves only while the next
        // half still exceeds destSize. For a 3000-wide image destSize is 2000 and 1500 is not
        // above it, so sampleSize stays 1 and ratio is 2000/3000 ≈ 0.667.
        int halfSize = options.outWidth;

        while (halfSize / 2 > destSize) {
            halfSize /= 2;
            sampleSize *= 2;
        }

        float ratio = (float) destSize / halfSize;

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = sampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final Bitmap sampledSrcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Resize the bitmap to the required size first
        final Matrix matrix = new Matrix();

        matrix.postScale(ratio, ratio);

        // The matrix scales the sampled decode down to destSize wide, with filtering; the
        // intermediate bitmap is freed afterwards.
        final Bitmap scaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

        sampledSrcBitmap.recycle();

        return scaledBitmap;
    }
}
