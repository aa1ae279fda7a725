/*
 * Produces a blurred ARGB_8888 copy of a bitmap without changing the input. fastblur scales and
 * copies the bitmap, reads its pixels into an int array, and runs boxBlur four times, alternating
 * rows and columns between two buffers, before writing the result back. boxBlur keeps a running
 * sum per channel, so each output pixel costs the same whatever the radius. clamp repeats the edge
 * pixels beyond either end.
 */
package com.melrazo.chat.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap, used to hide photos that are still locked.
 */
public class BlurImage {

    /**
     * Returns a blurred copy of p_sentBitmap, first scaled by p_fScale (1.0 keeps its size). The
     * blur is two box blurs of half p_nRadius run one after the other in each direction, which
     * gives a triangle-shaped kernel p_nRadius pixels wide on each side. A radius below 1 returns
     * the scaled copy unblurred. Null if p_sentBitmap is null.
     */
    public static Bitmap fastblur(Bitmap p_sentBitmap, float p_fScale, int p_nRadius) {
        if (p_sentBitmap == null) {
            return null;
        }
        // The scaled size is rounded and at least 1 pixel; for example, 101x50 at 0.5 gives
        // Math.round(50.5) = 51 by Math.round(25.0) = 25.
        int w_nWidth = Math.max(1, Math.round(p_sentBitmap.getWidth() * p_fScale));
        int w_nHeight = Math.max(1, Math.round(p_sentBitmap.getHeight() * p_fScale));

        Bitmap w_scaled = p_sentBitmap;
        // At an unchanged size (for example, scale 1.0) no scaled bitmap is made and the input is
        // copied directly.
        if (w_nWidth != p_sentBitmap.getWidth() || w_nHeight != p_sentBitmap.getHeight()) {
            w_scaled = Bitmap.createScaledBitmap(p_sentBitmap, w_nWidth, w_nHeight, true);
        }
        // A mutable ARGB_8888 copy, so setPixels works and every pixel is one packed 32-bit int.
        Bitmap w_bitmap = w_scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (w_scaled != p_sentBitmap) {
            // Only the intermediate scaled bitmap is recycled, never the caller's.
            w_scaled.recycle();
        }
        if (w_bitmap == null || p_nRadius < 1) {
            return w_bitmap;
        }

        // Half the radius, rounded up, with a minimum of 1; for example, a radius of 5 gives 3 and
        // a radius of 4 gives 2.
        int w_nBoxRadius = Math.max(1, (p_nRadius + 1) / 2);
        int[] w_pixels = new int[w_nWidth * w_nHeight];
        // Receives the row-blurred pixels before the column pass writes them back into w_pixels.
        int[] w_work = new int[w_nWidth * w_nHeight];
        w_bitmap.getPixels(w_pixels, 0, w_nWidth, 0, 0, w_nWidth, w_nHeight);

        for (int w_nPass = 0; w_nPass < 2; w_nPass++) {
            // rows into w_work, then columns back into w_pixels
            boxBlur(w_pixels, w_work, w_nWidth, w_nHeight, 1, w_nWidth, w_nBoxRadius);
            // For columns, the line length is the height, neighbours are one row (w_nWidth) apart,
            // and successive columns are 1 apart.
            boxBlur(w_work, w_pixels, w_nHeight, w_nWidth, w_nWidth, 1, w_nBoxRadius);
        }

        w_bitmap.setPixels(w_pixels, 0, w_nWidth, 0, 0, w_nWidth, w_nHeight);
        return w_bitmap;
    }

    /**
     * One box blur along lines of p_nLength pixels: p_nLines lines, neighbouring pixels p_nStep
     * apart, lines p_nLineStep apart. Pixels beyond either end repeat the end pixel.
     */
    private static void boxBlur(int[] p_src, int[] p_dst, int p_nLength, int p_nLines, int p_nStep, int p_nLineStep,
                                int p_nRadius) {
        // The number of pixels in the window and the divisor for the average; a radius of 3 gives
        // 7.
        int w_nWindow = p_nRadius * 2 + 1;
        int w_nLast = p_nLength - 1;

        for (int w_nLine = 0; w_nLine < p_nLines; w_nLine++) {
            int w_nBase = w_nLine * p_nLineStep;
            long w_sumA = 0, w_sumR = 0, w_sumG = 0, w_sumB = 0;

            // Primes the sums for the first output pixel; with radius 2, index 0 is counted three
            // times (for -2, -1 and 0) plus indices 1 and 2.
            for (int i = -p_nRadius; i <= p_nRadius; i++) {
                int w_nPixel = p_src[w_nBase + clamp(i, w_nLast) * p_nStep];
                // An unsigned shift for alpha, because a pixel with alpha of 128 or more is a
                // negative int and a signed shift would carry the sign into the result.
                w_sumA += (w_nPixel >>> 24);
                w_sumR += (w_nPixel >> 16) & 0xff;
                w_sumG += (w_nPixel >> 8) & 0xff;
                w_sumB += w_nPixel & 0xff;
            }

            for (int x = 0; x < p_nLength; x++) {
                // Integer division truncates; for example, a sum of 1000 over a window of 7 gives
                // 142.
                int w_nA = (int) (w_sumA / w_nWindow);
                int w_nR = (int) (w_sumR / w_nWindow);
                int w_nG = (int) (w_sumG / w_nWindow);
                int w_nB = (int) (w_sumB / w_nWindow);
                p_dst[w_nBase + x * p_nStep] = (w_nA << 24) | (w_nR << 16) | (w_nG << 8) | w_nB;

                // slide the window one pixel on
                int w_nIn = p_src[w_nBase + clamp(x + p_nRadius + 1, w_nLast) * p_nStep];
                int w_nOut = p_src[w_nBase + clamp(x - p_nRadius, w_nLast) * p_nStep];
                w_sumA += (w_nIn >>> 24) - (w_nOut >>> 24);
                w_sumR += ((w_nIn >> 16) & 0xff) - ((w_nOut >> 16) & 0xff);
                w_sumG += ((w_nIn >> 8) & 0xff) - ((w_nOut >> 8) & 0xff);
                w_sumB += (w_nIn & 0xff) - (w_nOut & 0xff);
            }
        }
    }

    /**
     * Maps an index to the nearest valid one, 0 to p_nLast, which makes the end pixels repeat.
     */
    private static int clamp(int p_nIndex, int p_nLast) {
        if (p_nIndex < 0) {
            return 0;
        }
        return (p_nIndex > p_nLast) ? p_nLast : p_nIndex;
    }
}
